/*
 * Watches connectivity and asks NetworkManager to reconnect when the active network type switches
 * while a network is up. lastNetworkType holds the previous type, and null means none is known
 * yet. So the first network after start, or after a loss, only records its type. Losing the
 * network clears the type and marks the connection down.
 */
package com.example.mynetwork.network

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log

internal class NetworkTypeCallback(private val cm: ConnectivityManager) :
    ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        Log.d("NetworkManager", "Network available: $network")
        val newType = NetworkManager.getNetworkType(cm)
        // The null check keeps the first available network from forcing a reconnect.
        if (NetworkManager.lastNetworkType != null && NetworkManager.lastNetworkType != newType) {
            Log.d("NetworkManager", "Network TYPE changed: ${NetworkManager.lastNetworkType} -> $newType — triggering reconnect")
            NetworkManager.handleNetworkChange()
        }
        NetworkManager.lastNetworkType = newType
    }

    override fun onLost(network: Network) {
        Log.d("NetworkManager", "Network lost: $network")
        // Cleared so that the next onAvailable only records the new type and does not reconnect.
        NetworkManager.lastNetworkType = null
        NetworkManager._connectionState.value = false
    }

    override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
        val newType = NetworkManager.getNetworkType(cm)
        if (NetworkManager.lastNetworkType != null && NetworkManager.lastNetworkType != newType) {
            Log.d("NetworkManager", "Network capabilities changed: ${NetworkManager.lastNetworkType} -> $newType — triggering reconnect")
            NetworkManager.handleNetworkChange()
        }
        NetworkManager.lastNetworkType = newType
    }
}
