/*
 * Connects this node to a relay: a WebSocket carries JSON control messages (announce, heartbeat,
 * chat, file lists, download requests), and each incoming one is handed to a single Listener,
 * while HTTP calls to /relay/<slot> move file bytes. connectWebSocket stores the nickname and
 * network name and replaces any earlier socket. On open it announces the node and starts a
 * 5-second heartbeat; on failure it retries after 3 seconds. Callbacks from a replaced socket are
 * ignored by comparing it with the webSocket field. onNetworkChanged drops the socket, empties the
 * pool, rebuilds the data client and reconnects if a nickname is known.
 */
package com.example.mynetwork.network

import android.util.Log

import com.google.gson.Gson

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import okhttp3.ConnectionPool
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * myNodeId is sent as the id query parameter on every connect; an id later confirmed by the relay
 * only reaches the listener and never changes this value.
 */
class NetworkClient(private val myNodeId: String) {

    companion object {
        /**
         * Base address of the relay, for both the WebSocket (/ws) and the file slots (/relay);
         * OkHttp opens the WebSocket over the same http(s) address.
         */
        @Volatile
        var relayUrl = "https://relay-host.example"
    }

    /**
     * These callbacks run from the WebSocket listener on OkHttp's threads, not the main thread; a
     * JSONException thrown from them is caught and logged in onMessage.
     */
    interface Listener {
        fun onChatAckReceived(sourceId: String)
        fun onChatMessageReceived(sourceId: String, text: String)
        fun onConnectionStateChanged(connected: Boolean)
        fun onDownloadProgress(nodeId: String, progress: Float)
        fun onDownloadRequest(sourceId: String, req: DownloadRequestPayload)
        @Throws(JSONException::class)
        fun onFileListReceived(sourceId: String, files: JSONArray)
        fun onFileListRequest(sourceId: String)
        fun onIdConfirmed(id: String)
        @Throws(JSONException::class)
        fun onParticipantsUpdated(jsonArray: JSONArray)
    }

    private var listener: Listener? = null

    // Shared by the WebSocket client and the data client; replaced on network change
    private var connectionPool = ConnectionPool(5, 30, TimeUnit.SECONDS)

    /**
     * A read timeout of 0 keeps the long-lived socket from being closed during quiet periods; only
     * the connect step is limited, to 15 seconds.
     */
    private var client: OkHttpClient = OkHttpClient.Builder()
        .connectionPool(connectionPool)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)    // no timeout
        .writeTimeout(0, TimeUnit.SECONDS)   // no timeout
        .build()

    private var webSocket: WebSocket? = null
    private val gson = Gson()
    private val scope = CoroutineScope(Dispatchers.IO)
    private val JSON = "application/json; charset=utf-8".toMediaType()
    private val OCTET_STREAM = "application/octet-stream".toMediaType()
    @Volatile
    var isWebSocketConnected = false
        private set
    private var heartbeatJob: Job? = null
    /**
     * Stays empty until connectWebSocket runs, which is how onNetworkChanged tells whether to
     * reconnect.
     */
    private var currentNickname = ""
    private var currentNetworkName = ""
    /**
     * Starts with no timeouts at all; onNetworkChanged replaces it with one using 30/60/60 second
     * limits.
     */
    private var dataHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectionPool(connectionPool)
        .connectTimeout(0, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .writeTimeout(0, TimeUnit.SECONDS)
        .build()

    fun setListener(l: Listener) {
        listener = l
    }

    fun connectWebSocket(nickname: String, networkName: String) {
        currentNickname = nickname
        currentNetworkName = networkName
        // Close existing if any
        val old = webSocket
        // Clearing the field before cancelling makes the old socket's own callbacks (cancel
        // reports through onFailure) fail the stale check, so they neither report a disconnect nor
        // schedule a reconnect.
        webSocket = null
        try { heartbeatJob?.cancel(); old?.cancel() } catch (_: Exception) {}
        isWebSocketConnected = false

        val request = Request.Builder()
            .url("$relayUrl/ws?id=$myNodeId")
            .build()

        // The listener captures nickname and networkName, so the automatic retry in onFailure
        // reuses them.
        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                Log.d("NetworkClient", "WS Connected")
                isWebSocketConnected = true
                listener?.onConnectionStateChanged(true)
                
                val announcePayload = mapOf(
                    "nickname" to nickname,
                    "network_name" to networkName
                )
                val msg = Message("announce", announcePayload)
                webSocket.send(gson.toJson(msg))

                // Cancels any earlier loop so only one heartbeat runs per client.
                heartbeatJob?.cancel()
                heartbeatJob = scope.launch {
                    // The flag is checked again after each delay, so the loop stops sending within
                    // 5 seconds of a close, even though onClosing does not cancel the job.
                    while (isWebSocketConnected) {
                        delay(5000)
                        if (isWebSocketConnected) {
                            // sendRaw goes through the current webSocket field, not the socket
                            // that started this loop.
                            sendRaw("{\"type\":\"heartbeat\"}")
                        }
                    }
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                try {
                    // Any exception, including one thrown by a listener, drops only this message;
                    // the socket stays open. Unknown types are ignored.
                    val json = JSONObject(text)
                    val type = json.optString("type")
                    val sourceID = json.optString("sourceID")
                    
                    if (type == "participant_update") {
                        // A missing or non-array payload means the update is skipped and the
                        // listener is not called.
                        val payloadArray = json.optJSONArray("payload")
                        if (payloadArray != null) {
                            listener?.onParticipantsUpdated(payloadArray)
                        }
                    } else if (type == "id") {
                        val newId = json.optString("payload")
                        listener?.onIdConfirmed(newId)
                    } else if (type == "chat") {
                         val txt = json.optString("payload")
                         listener?.onChatMessageReceived(sourceID, txt)
                    } else if (type == "file_list_response") {
                         val files = json.optJSONArray("payload")
                         if (files != null) listener?.onFileListReceived(sourceID, files)
                    } else if (type == "download_request") {
                         val payloadJson = json.optJSONObject("payload")
                         if (payloadJson != null) {
                             // The payload is turned back into text so Gson can map it onto
                             // DownloadRequestPayload.
                             val req = gson.fromJson(payloadJson.toString(), DownloadRequestPayload::class.java)
                             listener?.onDownloadRequest(sourceID, req)
                         }
                    } else if (type == "file_list_request") {
                         listener?.onFileListRequest(sourceID)
                    } else if (type == "chat_ack") {
                         listener?.onChatAckReceived(sourceID)
                    }
                } catch (e: Exception) {
                    Log.e("NetworkClient", "Error parsing msg", e)
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // A socket that has been replaced or cleared no longer matches the field, so its
                // close events are ignored.
                if (this@NetworkClient.webSocket != webSocket) return  // Stale socket
                Log.d("NetworkClient", "WS Closing: $code $reason")
                isWebSocketConnected = false
                listener?.onConnectionStateChanged(false)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (this@NetworkClient.webSocket != webSocket) return  // Stale socket
                Log.d("NetworkClient", "WS Closed: $code $reason")
                isWebSocketConnected = false
                listener?.onConnectionStateChanged(false)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (this@NetworkClient.webSocket != webSocket) return  // Stale socket
                Log.e("NetworkClient", "WS Error", t)
                isWebSocketConnected = false
                // The heartbeat is cancelled at once here rather than left to notice the flag.
                heartbeatJob?.cancel()
                listener?.onConnectionStateChanged(false)
                
                // Reconnect after delay, unless the socket was replaced meanwhile
                scope.launch {
                    delay(3000)
                    // If a new connect or onNetworkChanged changed the field during the wait, the
                    // retry is skipped; otherwise repeated failures keep retrying about every 3
                    // seconds.
                    if (this@NetworkClient.webSocket == webSocket) connectWebSocket(nickname, networkName)
                }
            }
        })
    }

    /**
     * Returns whichever client is current; a later onNetworkChanged swaps it, so each call should
     * fetch it anew.
     */
    fun getHttpClient(): OkHttpClient = dataHttpClient

    fun onNetworkChanged() {
        Log.d("NetworkClient", "Network changed — flushing connections and reconnecting")
        // Force close WebSocket
        val old = webSocket
        webSocket = null
        try { old?.cancel() } catch (_: Exception) {}
        isWebSocketConnected = false

        // Flush dead TCP connections from connection pool
        try { dataHttpClient.dispatcher.cancelAll() } catch (_: Exception) {}
        try { connectionPool.evictAll() } catch (_: Exception) {}

        // Only the data client is rebuilt with the new pool; the WebSocket client keeps the pool
        // it was built with.
        connectionPool = ConnectionPool(5, 30, TimeUnit.SECONDS)
        dataHttpClient = OkHttpClient.Builder()
            .connectionPool(connectionPool)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()

        // Reconnect WebSocket if we have credentials
        if (currentNickname.isNotEmpty()) {
            // The 1-second wait runs on the IO scope; connectWebSocket itself cancels any socket
            // made in the meantime.
            scope.launch {
                delay(1000) // brief delay before reconnecting
                connectWebSocket(currentNickname, currentNetworkName)
            }
        }
    }

    fun requestFileList(targetId: String) {
        val msg = Message("file_list_request", null, null, targetId)
        // With no socket the request is silently dropped, as in every send method below.
        webSocket?.send(gson.toJson(msg))
    }

    fun sendFileListResponse(targetId: String, files: List<Any>) {
        // Serializing the file list happens on the IO scope, so a large list does not block the
        // caller.
        scope.launch {
            val msg = Message("file_list_response", files, null, targetId)
            webSocket?.send(gson.toJson(msg))
        }
    }

    fun sendChatMessage(targetId: String, text: String) {
        val msg = Message("chat", text, null, targetId)
        webSocket?.send(gson.toJson(msg))
    }

    fun sendRaw(json: String) {
        // Sent exactly as given, without the Message wrapper or a target.
        webSocket?.send(json)
    }

    fun sendCustomMessage(type: String, targetId: String, payload: Any) {
        val msg = Message(type, payload, null, targetId)
        webSocket?.send(gson.toJson(msg))
    }

    /**
     * Blocks on execute(), so this must run off the main thread. Returns false when the upload
     * fails or the relay answers with an error status; the response body is ignored, and closing
     * the response releases its connection.
     */
    fun performUpload(slotID: String, totalSize: Long, requestBody: okhttp3.RequestBody): Boolean {
        // This local shadows the companion's relayUrl, which it is built from.
        val relayUrl = "$relayUrl/relay/$slotID"
        val httpReq = Request.Builder()
            .url(relayUrl)
            .post(requestBody)
            .header("X-Slot-ID", slotID)
            .header("X-Total-Size", totalSize.toString())
            .build()
            
        return try {
            // execute() blocks until the whole body has been sent and the relay has answered.
            val response = getHttpClient().newCall(httpReq).execute()
            response.close()
            // The status code stays readable after close, so a 2xx reply gives true.
            response.isSuccessful
        } catch (e: Exception) {
            Log.e("NetworkClient", "Upload Error", e)
            false
        }
    }

    /**
     * The downloader's side of a slot: the relay answers with the bytes that the holder uploads
     * for slotID, starting after the offset bytes already held.
     */
    fun fetchSlot(slotID: String, offset: Long, totalSize: Long): okhttp3.Call {
        // A plain GET; the call is returned unexecuted, so the caller runs it and must close its
        // response.
        val httpReq = Request.Builder()
            .url("$relayUrl/relay/$slotID")
            .header("X-Offset", offset.toString())
            .header("X-Total-Size", totalSize.toString())
            .build()
        return getHttpClient().newCall(httpReq)
    }
}
