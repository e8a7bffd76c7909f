package com.example.mynetwork

/**
 * A member of the network as the relay lists it; isStarred is kept locally and starts false.
 */
data class Participant(
    val nodeId: String,
    val nickname: String,
    val isOnline: Boolean,
    val isStarred: Boolean = false
)
