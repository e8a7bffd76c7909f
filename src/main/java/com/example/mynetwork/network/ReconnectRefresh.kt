/*
 * Waits one second, then asks the server for the participant list.
 */
package com.example.mynetwork.network

internal suspend fun refreshParticipantsAfterDelay() {
    kotlinx.coroutines.delay(1_000)
    NetworkManager.client?.sendRaw("""{"type":"get_participants"}""")
}
