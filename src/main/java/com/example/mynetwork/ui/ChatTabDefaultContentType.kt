/*
 * Content-type function that gives every chat message the same null type.
 */
package com.example.mynetwork.ui

import com.example.mynetwork.ChatMessage

internal object ChatTabDefaultContentType :
    (ChatMessage) -> Any? {
    override fun invoke(item: ChatMessage): Nothing? = null
}
