/*
 * Turns a list index into an item key by applying key to items[index].
 */
package com.example.mynetwork.ui

import com.example.mynetwork.ChatMessage

internal class ChatTabItemKey(private val key: (ChatMessage) -> Any, private val items: List<ChatMessage>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
