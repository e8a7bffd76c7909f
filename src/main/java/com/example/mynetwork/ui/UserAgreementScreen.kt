/*
 * Shows a scrollable agreement screen that lets the user call viewModel.acceptAgreement() only
 * after ticking a checkbox. UserAgreementScreen keeps one remembered boolean. Tapping either the
 * row or the checkbox flips it, and that flips the button's enabled state. AgreementSection draws
 * each titled block of bullet lines inside the shared card. isRu picks between two strings for the
 * heading, the checkbox label and the button label, while the section texts are fixed.
 */
package com.example.mynetwork.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.mynetwork.AppViewModel

@Composable
fun UserAgreementScreen(viewModel: AppViewModel, isRu: Boolean) {
    // Held with remember, so it starts as false each time the screen enters composition and is not
    // kept when the activity is recreated.
    var isChecked by remember { mutableStateOf(false) }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background
    ) {
        // Padding comes before verticalScroll, so the 24dp margin stays fixed and the content
        // scrolls inside it. Scrolling lets the card and button be reached on short screens.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // A null contentDescription marks the icon as decorative, so accessibility services
            // skip it.
            Icon(
                imageVector = Icons.Default.Gavel,
                contentDescription = null,
                modifier = Modifier.size(64.dp),
                tint = premiumBlue
            )
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = if (isRu) "Важное уведомление и соглашение" else "Important Notice & Agreement",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                color = premiumBlue,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(24.dp))

            // Card content is a column scope, so the four sections and their 16dp spacers stack
            // vertically inside one rounded container.
            Card(
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)),
                shape = RoundedCornerShape(12.dp)
            ) {
                AgreementSection(
                    "!! DATA LOSS RISK !!",
                    listOf(
                        "The app uses DHT. Your data WILL BE SHARED with other nodes.",
                        "By clicking 'Get Started', you separately confirm your readiness to share content.",
                        "We are not responsible for any lost messages or information leaks.",
                        "Uninstalling the app will PERMANENTLY DELETE all chats and media history."
                    )
                )
                Spacer(modifier = Modifier.height(16.dp))
                AgreementSection(
                    "2. Use at your own risk",
                    listOf("We are not responsible for any loss, damage, or data privacy."))
                Spacer(modifier = Modifier.height(16.dp))
                AgreementSection(
                    "3. Limitation of Liability",
                    listOf("The application is provided «as is», without any guarantees of stability."))
                Spacer(modifier = Modifier.height(16.dp))
                AgreementSection(
                    "4. Acceptance of Conditions",
                    listOf("By clicking «Accept» in the dialog box, you confirm that you have fully read, understood, and agree to the terms described above."))
            }

            Spacer(modifier = Modifier.height(24.dp))
            // The whole row is clickable, so tapping the label text also toggles the state. Taps
            // on the box itself go through the checkbox's own onCheckedChange, and both paths
            // write the same isChecked.
            Row(
                modifier = Modifier.fillMaxWidth().clickable { isChecked = !isChecked },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Checkbox(
                    checked = isChecked,
                    onCheckedChange = { isChecked = it },
                    colors = CheckboxDefaults.colors(checkedColor = premiumBlue)
                )
                Text(
                    text = if (isRu) "Я полностью осознаю риски и принимаю соглашение" else "I fully understand the risks and accept the agreement",
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(start = 8.dp)
                )
            }

            Spacer(modifier = Modifier.height(24.dp))
            // The lambda is remembered per viewModel, so it keeps the same instance across
            // recompositions. It still sees the current isChecked because the delegated read goes
            // to the MutableState when clicked, not to a captured copy. For example, after one
            // tick it reads true and calls acceptAgreement.
            val onAcceptAction = remember(viewModel) { { if (isChecked) viewModel.acceptAgreement() } }
            // With enabled tied to isChecked, the button ignores clicks until the box is ticked.
            // The check inside onAcceptAction repeats the same condition.
            Button(
                onClick = onAcceptAction,
                modifier = Modifier.fillMaxWidth().height(56.dp),
                enabled = isChecked,
                shape = RoundedCornerShape(28.dp),
                colors = ButtonDefaults.buttonColors(containerColor = premiumBlue)
            ) {
                Text(if (isRu) "Начать работу" else "Get Started", fontWeight = FontWeight.Bold)
            }
            // The 48dp spacer leaves room below the button when the column is scrolled to its end.
            Spacer(modifier = Modifier.height(48.dp))
        }
    }
}

/**
 * Draws the title, then one row per item, each with a bold bullet and 4dp top padding. An empty
 * list shows only the title, and items appear in list order.
 */
@Composable
fun AgreementSection(title: String, items: List<String>) {
    Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(text = title, color = premiumBlue, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
        items.forEach { item ->
            Row(modifier = Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                Text("• ", fontWeight = FontWeight.Bold)
                Text(text = item, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
