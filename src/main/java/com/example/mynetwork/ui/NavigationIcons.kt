/*
 * Holds one shared set of Compose icon slots. Each internal getter returns a private lambda that
 * draws a single filled Material icon with a fixed content description and tint; emptyIcon is the
 * exception and draws nothing. The lambdas are built once, when the object initialises, so every
 * read of a getter returns the same instance. Nothing in the object reassigns them afterwards, so
 * no call order is needed.
 */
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
object NavigationIcons {
    /**
     * Backing field for [emptyIcon]; draws nothing.
     */
    private var lambda_686471047: @Composable () -> Unit = {}

    /**
     * Lets a caller fill a required icon slot while drawing nothing; the same no-op lambda comes
     * back on every read.
     */
    internal val emptyIcon: @Composable () -> Unit
        get() = lambda_686471047

    /**
     * Backing field for [chatBackIcon].
     */
    private var lambda_248110881: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ArrowBack,
            contentDescription = "Back",
            tint = Color.White)
    }

    /**
     * Identical to [backIcon] but a separate instance, so editing one back arrow leaves the
     * other unchanged.
     */
    internal val chatBackIcon: @Composable () -> Unit
        get() = lambda_248110881

    /**
     * Backing field for [copyIcon].
     */
    private var lambdaNeg_1554394983: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ContentCopy,
            contentDescription = "Copy",
            tint = premiumBlue)
    }

    /**
     * Tinted with premiumBlue, as is [attachIcon], so changing premiumBlue recolours
     * both.
     */
    internal val copyIcon: @Composable () -> Unit
        get() = lambdaNeg_1554394983

    /**
     * Backing field for [backIcon].
     */
    private var lambdaNeg_1558177787: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ArrowBack,
            contentDescription = "Back",
            tint = Color.White)
    }

    /**
     * Draws the filled ArrowBack with the description Back. Its tint is hard-coded White rather
     * than taken from the theme, so it does not follow light or dark mode.
     */
    internal val backIcon: @Composable () -> Unit
        get() = lambdaNeg_1558177787

    /**
     * Backing field for [attachIcon].
     */
    private var lambda_102212659: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.AttachFile,
            contentDescription = "Attach",
            tint = premiumBlue)
    }

    /**
     * Draws AttachFile, which accessibility services announce as Attach.
     */
    internal val attachIcon: @Composable () -> Unit
        get() = lambda_102212659

    /**
     * Backing field for [unshareIcon].
     */
    private var lambda_1863797098: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.DeleteSweep,
            contentDescription = "Unshare",
            tint = Color.Gray)
    }

    /**
     * Draws DeleteSweep in fixed gray with the description Unshare. The icon shape and its spoken
     * label are set separately, so changing one does not update the other.
     */
    internal val unshareIcon: @Composable () -> Unit
        get() = lambda_1863797098

    /**
     * Backing field for [openIcon].
     */
    private var lambdaNeg_518111394: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Launch,
            contentDescription = "Open",
            tint = onlineColor)
    }

    /**
     * Draws Launch tinted with onlineColor. It is the only icon here that uses that value, so
     * recolouring onlineColor changes just this one among these icons.
     */
    internal val openIcon: @Composable () -> Unit
        get() = lambdaNeg_518111394

    /**
     * Backing field for [sendIcon].
     */
    private var lambda_237245656: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Send,
            contentDescription = null,
            tint = Color.White)
    }

    /**
     * Send is the only icon here with a null contentDescription, so accessibility services treat
     * it as decorative. Whatever hosts it has to supply its own label if one is needed.
     */
    internal val sendIcon: @Composable () -> Unit
        get() = lambda_237245656

    /**
     * Backing field for [settingsIcon].
     */
    private var lambda_1015852070: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Settings,
            contentDescription = "Settings",
            tint = Color.White)
    }

    /**
     * Draws the Settings gear described as Settings. Like the back and send icons, its tint is
     * hard-coded White.
     */
    internal val settingsIcon: @Composable () -> Unit
        get() = lambda_1015852070
}
