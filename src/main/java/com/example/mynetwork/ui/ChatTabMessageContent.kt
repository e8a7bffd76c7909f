/*
 * Draws one chat message as a padded column of selectable text, with a time and delivery-tick row
 * added for the user's own messages. Web URLs in the text get a style span and a URL annotation. A
 * tap on a tagged URL only writes that URL into linkToOpen, so whoever owns that state decides how
 * to open it. The click handler finds the tapped link by character offset in the same annotated
 * string that is drawn.
 */
package com.example.mynetwork.ui

import android.util.Patterns
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.mynetwork.ChatMessage

@Composable
internal fun ChatTabMessageContent(message: ChatMessage, linkToOpen: MutableState<String>): Unit =
        Column(modifier = Modifier.padding(8.dp)) {
            SelectionContainer {
                val text = message.text
                // URLs are underlined and tagged so a tap on them can be resolved to the link
                val annotatedString = buildAnnotatedString {
                    // The full text goes in first, so match offsets taken from text line up with
                    // positions in the annotated string.
                    append(text)
                    val urlPattern = Patterns.WEB_URL
                    val matcher = urlPattern.matcher(text)
                    // Each match gets a span and an annotation over the same range, and text with
                    // no URLs stays plain.
                    while (matcher.find()) {
                        val start = matcher.start()
                        val end = matcher.end()
                        addStyle(
                            style =
                                SpanStyle(
                                    color = Color(0xFF0056B3), // Blue
                                    textDecoration = TextDecoration.Underline
                                ),
                            start = start,
                            end = end
                        )
                        // The annotation holds the matched substring itself, so a match over
                        // positions 6 to 17 stores those 11 characters.
                        addStringAnnotation(
                            tag = "URL",
                            annotation = matcher.group(),
                            start = start,
                            end = end
                        )
                    }
                }

                // Chat text is always drawn in black
                val textStyle = MaterialTheme.typography.bodyMedium.copy(color = Color.Black)

                ClickableText(
                    text = annotatedString,
                    style = textStyle,
                    onClick = { offset ->
                        annotatedString.getStringAnnotations(tag = "URL", start = offset, end = offset)
                            .firstOrNull()
                            ?.let { linkToOpen.value = it.item }
                    }
                )
            }

            // The row is shown only when isMine is true and sits at the column's end edge.
            if (message.isMine) {
                Row(
                    modifier = Modifier.align(Alignment.End),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "12:00",
                        fontSize = 10.sp,
                        color = Color.Gray,
                        modifier = Modifier.padding(end = 4.dp)
                    )

                    // A delivered message shows the double tick in premiumBlue, and any other
                    // message shows a single grey tick.
                    Icon(
                        imageVector = if (message.isDelivered) Icons.Filled.DoneAll else Icons.Filled.Done,
                        contentDescription = null,
                        tint = if (message.isDelivered) premiumBlue else Color.Gray,
                        modifier = Modifier.size(14.dp)
                    )
                }
            }
        }
