/*
 * Turns a list index into a content type by applying contentType to items[index]; an index outside
 * the list throws.
 */
package com.example.mynetwork.ui

import com.example.mynetwork.ChatMessage

internal class ChatTabItemContentType(
    private val contentType: (ChatMessage) -> Any?,
    private val items: List<ChatMessage>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
