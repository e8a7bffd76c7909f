package com.example.mynetwork.network

// ── Emit chat ack ─────────────────────────────────────────
internal suspend fun emitChatAck(sourceId: String) {
    NetworkManager._chatAcks.emit(sourceId)
}
