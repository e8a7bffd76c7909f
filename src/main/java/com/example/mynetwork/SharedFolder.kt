package com.example.mynetwork

/**
 * A folder shared with the network: its SAF tree URI and the name shown for it.
 */
data class SharedFolder(
    val uriStr: String,
    val name: String
)
