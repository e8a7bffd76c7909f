/*
 * A network message with a type tag, an untyped payload and optional source and target IDs.
 */
package com.example.mynetwork.network

data class Message(
    val type: String,
    val payload: Any? = null,
    val sourceID: String? = null,
    val targetID: String? = null
)
