/*
 * Immutable chat message; isDelivered is false unless passed explicitly.
 */
package com.example.mynetwork

data class ChatMessage(
    val sender: String,
    val text: String,
    val isMine: Boolean,
    val isDelivered: Boolean = false
)
