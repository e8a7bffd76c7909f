package com.example.mynetwork.network

internal suspend fun emitChatAck(sourceId: String) {
    NetworkManager._chatAcks.emit(sourceId)
}
