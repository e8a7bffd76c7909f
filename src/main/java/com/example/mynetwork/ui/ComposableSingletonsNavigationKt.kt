@file:Suppress(
    "KotlinRedundantDiagnosticSuppress", "LocalVariableName", "PrivatePropertyName",
    "FunctionName", "ClassName", "RemoveRedundantQualifierName", "ObjectPropertyName",
    "ObjectPropertyNaming", "PropertyName", "HasPlatformType", "ComposableNaming",
    "UnusedImport", "unused"
)

package com.example.mynetwork.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Launch
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Shared icon lambdas used by the navigation screens.
 */
object `ComposableSingletons$NavigationKt` {
    /**
     * Backing field for [`lambda$686471047`]; draws nothing.
     */
    private var lambda_686471047: @Composable () -> Unit = {}

    /**
     * Read-only access to a private var that nothing in this object reassigns, so every call
     * returns the same lambda instance. This empty lambda fills an icon slot while drawing
     * nothing.
     */
    internal val `lambda$686471047`: @Composable () -> Unit
        get() = lambda_686471047

    /**
     * Backing field for [`lambda$248110881`].
     */
    private var lambda_248110881: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ArrowBack,
            contentDescription = "Back",
            tint = Color.White)
    }

    /**
     * Identical to the lambda at 71 but a separate instance, so editing one back arrow leaves the
     * other unchanged.
     */
    internal val `lambda$248110881`: @Composable () -> Unit
        get() = lambda_248110881

    /**
     * Backing field for [`lambda$-1554394983`].
     */
    private var lambdaNeg_1554394983: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ContentCopy,
            contentDescription = "Copy",
            tint = premiumBlue)
    }

    /**
     * Tinted with premiumBlue, as is the attach icon at 84, so changing premiumBlue recolours
     * both.
     */
    internal val `lambda$-1554394983`: @Composable () -> Unit
        get() = lambdaNeg_1554394983

    /**
     * Backing field for [`lambda$-1558177787`].
     */
    private var lambdaNeg_1558177787: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ArrowBack,
            contentDescription = "Back",
            tint = Color.White)
    }

    internal val `lambda$-1558177787`: @Composable () -> Unit
        get() = lambdaNeg_1558177787

    /**
     * Backing field for [`lambda$102212659`].
     */
    private var lambda_102212659: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.AttachFile,
            contentDescription = "Attach",
            tint = premiumBlue)
    }

    internal val `lambda$102212659`: @Composable () -> Unit
        get() = lambda_102212659

    /**
     * Backing field for [`lambda$1863797098`].
     */
    private var lambda_1863797098: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.DeleteSweep,
            contentDescription = "Unshare",
            tint = Color.Gray)
    }

    /**
     * The label "Unshare" is what accessibility services announce, whatever the DeleteSweep glyph
     * suggests visually.
     */
    internal val `lambda$1863797098`: @Composable () -> Unit
        get() = lambda_1863797098

    /**
     * Backing field for [`lambda$-518111394`].
     */
    private var lambdaNeg_518111394: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Launch,
            contentDescription = "Open",
            tint = onlineColor)
    }

    /**
     * Uses onlineColor rather than premiumBlue, so this icon follows the online-status colour.
     */
    internal val `lambda$-518111394`: @Composable () -> Unit
        get() = lambdaNeg_518111394

    /**
     * Backing field for [`lambda$237245656`].
     */
    private var lambda_237245656: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Send,
            contentDescription = null,
            tint = Color.White)
    }

    /**
     * The null contentDescription makes accessibility services skip this icon, so the control
     * holding it must carry its own label.
     */
    internal val `lambda$237245656`: @Composable () -> Unit
        get() = lambda_237245656

    /**
     * Backing field for [`lambda$1015852070`].
     */
    private var lambda_1015852070: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Settings,
            contentDescription = "Settings",
            tint = Color.White)
    }

    internal val `lambda$1015852070`: @Composable () -> Unit
        get() = lambda_1015852070
}
