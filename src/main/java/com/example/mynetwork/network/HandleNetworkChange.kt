package com.example.mynetwork.network

import android.util.Log
import kotlinx.coroutines.delay

internal suspend fun handleNetworkChange() {
    Log.d("NetworkManager", "=== NETWORK CHANGE DETECTED — Full reconnect ===")

    val client = NetworkManager.client
    if (client != null) {
        // Full reset of the client connection
        client.onNetworkChanged()
    }

    // Wait 3s, then retry any transfers that were stuck.
    delay(3000)
    NetworkManager.retryStuckTransfers()
}
