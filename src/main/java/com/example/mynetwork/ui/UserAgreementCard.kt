/*
 * Builds the fixed agreement text shown in a card. One lambda lays out two text blocks in a single
 * padded column, and a faint premiumBlue divider separates them. Each block has a premiumBlue
 * heading, a red warning line and two titled lists passed to AgreementSection. The second block's
 * text is written as Unicode escapes. Column's Top arrangement adds no gaps of its own, so the
 * vertical rhythm comes only from the explicit Spacer heights. content exposes the lambda to
 * callers that already provide a ColumnScope.
 */
@file:Suppress(
    "KotlinRedundantDiagnosticSuppress", "LocalVariableName", "PrivatePropertyName",
    "FunctionName", "ClassName", "RemoveRedundantQualifierName", "ObjectPropertyName",
    "ObjectPropertyNaming", "PropertyName", "HasPlatformType", "ComposableNaming",
    "UnusedImport", "unused"
)

package com.example.mynetwork.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Content of the user agreement card, in English and Russian.
 */
object UserAgreementCard {
    /**
     * Backing field for [content].
     */
    private var lambda_926906661: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {
            // Heading of the first block. The premiumBlue colour and ExtraBold weight mark it as a
            // section title, and the escaped heading further down repeats exactly this styling.
            Text(
                text = "English Version",
                color = premiumBlue,
                fontWeight = FontWeight.ExtraBold)
            // An 8dp gap separates each heading from its warning line. The second block uses the
            // same gap, so the two blocks only line up if both spacers change together.
            Spacer(modifier = Modifier.height(8.dp))
            // Warning shown in red at 80% alpha and bold, on top of bodyMedium. The explicit color
            // and fontWeight take precedence over what the typography style would otherwise
            // supply.
            Text(
                text = "ATTENTION: This software is not Open Source. The program is provided \"AS IS\", without any warranties.",
                color = Color.Red.copy(alpha = 0.8f),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyMedium)
            // An 8dp gap between the warning and the block's first list.
            Spacer(modifier = Modifier.height(8.dp))
            // First titled list, with four items. AgreementSection takes the heading and the list
            // by position, so the title must come first and the items second.
            AgreementSection(
                "Disclaimer:",
                listOf(
                    "Security: Traffic is NOT ENCRYPTED. Do not send passwords or private data.",
                    "Service: Provided by relay server relay.example.",
                    "Usage: Prohibited for illegal content or rights violation.",
                    "Liability: You bear full responsibility for your actions."))
            // 16dp between the two lists of a block, twice the 8dp gaps around the warning.
            Spacer(modifier = Modifier.height(16.dp))
            // Second list, with five items against four in the first, passed to AgreementSection
            // the same way.
            AgreementSection(
                "System Features:",
                listOf(
                    "Direct chat and file exchange of any size.",
                    "File server: access to your folders for friends.",
                    "Watchdog: auto-reconnection.",
                    "Flexible networks: isolated rooms via Network Name.",
                    "Web-interaction: guest access via browser."))
            // 24dp above the divider and 24dp below it make the gap between blocks the widest in
            // the card: 48dp in total, plus the divider itself.
            Spacer(modifier = Modifier.height(24.dp))
            // The divider is premiumBlue at 30% alpha, a muted form of the heading colour.
            Divider(color = premiumBlue.copy(alpha = 0.3f))
            // Matches the 24dp above, so the divider sits centred between the two blocks.
            Spacer(modifier = Modifier.height(24.dp))
            // Heading of the second block, kept as Unicode escapes. It copies the first heading's
            // colour and weight, so restyling one heading means editing both.
            Text(
                text = "\u0420\u0443\u0441\u0441\u043a\u0430\u044f \u0432\u0435\u0440\u0441\u0438\u044f",
                color = premiumBlue,
                fontWeight = FontWeight.ExtraBold)
            // The same 8dp heading-to-warning gap as in the first block.
            Spacer(modifier = Modifier.height(8.dp))
            // Second warning, styled exactly like the first: red at 80% alpha, bold, bodyMedium.
            // Its inner quotes are escaped, as in the first warning.
            Text(
                text = "\u0412\u041d\u0418\u041c\u0410\u041d\u0418\u0415: \u0414\u0430\u043d\u043d\u043e\u0435 \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u043d\u043e\u0435 \u043e\u0431\u0435\u0441\u043f\u0435\u0447\u0435\u043d\u0438\u0435 \u043d\u0435 \u044f\u0432\u043b\u044f\u0435\u0442\u0441\u044f Open Source. \u041f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u0430 \u043f\u0440\u0435\u0434\u043e\u0441\u0442\u0430\u0432\u043b\u044f\u0435\u0442\u0441\u044f \"\u041a\u0410\u041a \u0415\u0421\u0422\u042c\", \u0431\u0435\u0437 \u043a\u0430\u043a\u0438\u0445-\u043b\u0438\u0431\u043e \u0433\u0430\u0440\u0430\u043d\u0442\u0438\u0439.",
                color = Color.Red.copy(alpha = 0.8f),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyMedium)
            // 8dp before this block's first list, mirroring the first block.
            Spacer(modifier = Modifier.height(8.dp))
            // First list of the second block: four escaped items, the same count as the first
            // block's first list.
            AgreementSection(
                "\u041e\u0442\u043a\u0430\u0437 \u043e\u0442 \u043e\u0442\u0432\u0435\u0442\u0441\u0442\u0432\u0435\u043d\u043d\u043e\u0441\u0442\u0438:",
                listOf(
                    "\u0411\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u043e\u0441\u0442\u044c: \u0422\u0440\u0430\u0444\u0438\u043a \u041d\u0415 \u0428\u0418\u0424\u0420\u0423\u0415\u0422\u0421\u042f. \u041d\u0435 \u043f\u0435\u0440\u0435\u0434\u0430\u0432\u0430\u0439\u0442\u0435 \u043f\u0430\u0440\u043e\u043b\u0438 \u0438\u043b\u0438 \u043b\u0438\u0447\u043d\u044b\u0435 \u0434\u0430\u043d\u043d\u044b\u0435.",
                    "\u0421\u0435\u0440\u0432\u0438\u0441: \u0420\u0430\u0431\u043e\u0442\u0430 \u043e\u0431\u0435\u0441\u043f\u0435\u0447\u0438\u0432\u0430\u0435\u0442\u0441\u044f \u0440\u0435\u043b\u0435-\u0441\u0435\u0440\u0432\u0435\u0440\u043e\u043c relay.example.",
                    "\u0418\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u043d\u0438\u0435: \u0417\u0430\u043f\u0440\u0435\u0449\u0435\u043d\u043e \u0434\u043b\u044f \u043d\u0435\u043b\u0435\u0433\u0430\u043b\u044c\u043d\u043e\u0433\u043e \u043a\u043e\u043d\u0442\u0435\u043d\u0442\u0430 \u0438\u043b\u0438 \u043d\u0430\u0440\u0443\u0448\u0435\u043d\u0438\u044f \u043f\u0440\u0430\u0432.",
                    "\u041e\u0442\u0432\u0435\u0442\u0441\u0442\u0432\u0435\u043d\u043d\u043e\u0441\u0442\u044c: \u0412\u044b \u043d\u0435\u0441\u0435\u0442\u0435 \u043f\u043e\u043b\u043d\u0443\u044e \u043e\u0442\u0432\u0435\u0442\u0441\u0442\u0432\u0435\u043d\u043d\u043e\u0441\u0442\u044c \u0437\u0430 \u0441\u0432\u043e\u0438 \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u044f."))
            // 16dp between the lists, as in the first block.
            Spacer(modifier = Modifier.height(16.dp))
            // Final list, with five escaped items. Nothing follows it, so the space at the bottom
            // comes only from the Column's 16dp padding.
            AgreementSection(
                "\u0412\u043e\u0437\u043c\u043e\u0436\u043d\u043e\u0441\u0442\u0438 \u0441\u0438\u0441\u0442\u0435\u043c\u044b:",
                listOf(
                    "\u041f\u0440\u044f\u043c\u043e\u0439 \u0447\u0430\u0442 \u0438 \u043e\u0431\u043c\u0435\u043d \u0444\u0430\u0439\u043b\u0430\u043c\u0438 \u043b\u044e\u0431\u043e\u0433\u043e \u0440\u0430\u0437\u043c\u0435\u0440\u0430.",
                    "\u0424\u0430\u0439\u043b\u043e\u0432\u044b\u0439 \u0441\u0435\u0440\u0432\u0435\u0440: \u0434\u043e\u0441\u0442\u0443\u043f \u043a \u0432\u0430\u0448\u0438\u043c \u043f\u0430\u043f\u043a\u0430\u043c \u0434\u043b\u044f \u0434\u0440\u0443\u0437\u0435\u0439.",
                    "Watchdog: \u0430\u0432\u0442\u043e-\u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u044f.",
                    "\u0413\u0438\u0431\u043a\u0438\u0435 \u0441\u0435\u0442\u0438: \u0438\u0437\u043e\u043b\u0438\u0440\u043e\u0432\u0430\u043d\u043d\u044b\u0435 \u043a\u043e\u043c\u043d\u0430\u0442\u044b \u0447\u0435\u0440\u0435\u0437 \u0418\u043c\u044f \u0441\u0435\u0442\u0438.",
                    "Web-\u0432\u0437\u0430\u0438\u043c\u043e\u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0435: \u0433\u043e\u0441\u0442\u0435\u0432\u043e\u0439 \u0434\u043e\u0441\u0442\u0443\u043f \u0447\u0435\u0440\u0435\u0437 \u0431\u0440\u0430\u0443\u0437\u0435\u0440."))
        }
    }

    /**
     * Returns the same lambda on every read. It has a ColumnScope receiver, so a caller invokes it
     * inside its own column. There it adds one nested Column instead of placing items directly in
     * the caller's column.
     */
    internal val content: @Composable ColumnScope.() -> Unit
        get() = lambda_926906661
}
