// Stand-in for the relay server that the app talks to (not part of the app): routes JSON
// messages between nodes over a WebSocket at /ws?id=<nodeId>, keeps per-network participant
// lists, and passes file bytes from a holder's POST /relay/<slotID> to a downloader's GET.
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.net.InetAddress
import java.net.ServerSocket
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class Relay {
    private class Node(var nickname: String = "", var network: String? = null)
    private class Pending(val requester: String, val holder: String, val path: String)

    private val server = MockWebServer()
    private val lock = Object()
    private val nodes = LinkedHashMap<String, Node>()      // every node that announced itself
    // Open sockets of each node, the one that spoke last at the end: a reconnect's new socket
    // may open on the relay before, or even after, the old one that it replaces.
    private val sockets = HashMap<String, MutableList<WebSocket>>()
    private val pending = HashMap<String, Pending>()       // slotID -> download_request not yet served
    private val uploads = HashMap<String, ByteArray>()     // slotID -> bytes posted by the holder
    private val fetches = HashMap<String, Any>()           // slotID -> its newest GET, the one that takes the upload
    private var stopped = false

    val port: Int get() = server.port
    val baseUrl: String get() = "http://127.0.0.1:$port"
    /** Requests served so far, WebSocket upgrades included. */
    val requestCount: Int get() = server.requestCount

    fun start(port: Int = 0): Relay {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
            override fun shutdown() = release()
        }
        // MockWebServer sets SO_REUSEADDR only for an explicit port, and without it the old
        // connections would keep a later Relay().start(samePort) from binding: so pick one here.
        val host = InetAddress.getByName("127.0.0.1")
        server.start(host, if (port != 0) port else ServerSocket(0, 1, host).use { it.localPort })
        return this
    }

    fun stop() {
        release()
        synchronized(lock) { sockets.clear() }
        // Closes the listening socket and every connection, WebSockets included: clients see
        // onFailure, as when a real relay goes down. (A server-side WebSocket can't cancel().)
        server.shutdown()
    }

    private fun release() = synchronized(lock) {
        stopped = true
        lock.notifyAll()
    }

    private fun handle(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return notFound()
        val segments = url.pathSegments
        if (segments == listOf("ws")) {
            val id = url.queryParameter("id") ?: return notFound()
            return MockResponse().withWebSocketUpgrade(NodeListener(id))
        }
        if (segments.size != 2 || segments[0] != "relay") return notFound()
        val slot = segments[1]
        return when (request.method) {
            "POST" -> upload(slot, request.body.readByteArray())
            "GET" -> fetch(slot, request.getHeader("X-Offset")?.toLongOrNull() ?: 0L,
                request.getHeader("X-Total-Size")?.toLongOrNull())
            else -> notFound()
        }
    }

    private fun upload(slot: String, bytes: ByteArray): MockResponse {
        synchronized(lock) {
            if (slot !in fetches) return notFound() // no downloader has asked for this slot
            uploads[slot] = bytes
            lock.notifyAll()
        }
        return MockResponse().setResponseCode(200)
    }

    private fun fetch(slot: String, offset: Long, totalSize: Long?): MockResponse {
        val fetch = Any()
        synchronized(lock) { fetches[slot] = fetch }
        val request = await(30_000) { pending.remove(slot) } ?: return notFound()
        synchronized(lock) {
            uploads.remove(slot) // drop bytes left over from an earlier, abandoned fetch
            val size = if (totalSize != null && totalSize > offset) totalSize - offset else Long.MAX_VALUE - offset
            val payload = JsonObject().apply {
                addProperty("offset", offset)
                addProperty("path", request.path)
                addProperty("size", size)
                addProperty("slotID", slot)
            }
            socketOf(request.holder)?.send(message("download_request", payload, request.requester))
        }
        // A GET that the app gave up (cancelled, or flushed by a network change) still waits here:
        // only the slot's newest GET takes the bytes.
        val bytes = await(60_000) { if (fetches[slot] === fetch) uploads.remove(slot) else null } ?: return notFound()
        return MockResponse().setResponseCode(200)
            .setHeader("Content-Type", "application/octet-stream")
            .setBody(Buffer().write(bytes))
    }

    /** Waits until [take] yields a value (it runs under the lock), the timeout passes or the relay stops. */
    private fun <T> await(timeoutMs: Long, take: () -> T?): T? {
        val deadline = System.currentTimeMillis() + timeoutMs
        synchronized(lock) {
            while (!stopped) {
                take()?.let { return it }
                val left = deadline - System.currentTimeMillis()
                if (left <= 0) return null
                lock.wait(left)
            }
            return null
        }
    }

    private inner class NodeListener(private val id: String) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(lock) { sockets.getOrPut(id) { mutableListOf() }.add(0, webSocket) }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val msg = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: return
            synchronized(lock) {
                sockets[id]?.let { if (it.remove(webSocket)) it += webSocket }
                runCatching { route(id, msg) } // a malformed message is dropped
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            gone(webSocket)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)

        private fun gone(webSocket: WebSocket) {
            synchronized(lock) {
                // The node stays online while another of its sockets is open.
                val open = sockets[id] ?: return
                if (!open.remove(webSocket) || open.isNotEmpty()) return
                sockets.remove(id)
                nodes[id]?.network?.let { broadcastParticipants(it) }
            }
        }
    }

    private fun route(source: String, msg: JsonObject) {
        val payload = msg.get("payload")
        when (msg.get("type")?.asString) {
            "announce" -> {
                val info = payload?.asJsonObject ?: JsonObject()
                val node = nodes.getOrPut(source) { Node() }
                val oldNetwork = node.network
                node.nickname = info.get("nickname")?.asString ?: ""
                node.network = info.get("network_name")?.asString ?: ""
                socketOf(source)?.send(message("id", JsonPrimitive(source)))
                broadcastParticipants(node.network!!)
                if (oldNetwork != null && oldNetwork != node.network) broadcastParticipants(oldNetwork)
            }
            "get_participants" ->
                nodes[source]?.network?.let { socketOf(source)?.send(participants(it)) }
            "chat", "chat_ack", "file_list_request", "file_list_response" -> {
                val target = msg.get("targetID")?.asString ?: return
                msg.addProperty("sourceID", source)
                socketOf(target)?.send(msg.toString())
            }
            "download_request" -> {
                val target = msg.get("targetID")?.asString ?: return
                val request = (if (payload.isJsonPrimitive) JsonParser.parseString(payload.asString) else payload)
                    .asJsonObject
                val slot = request.get("slotID")?.asString ?: return
                pending[slot] = Pending(source, target, request.get("path")?.asString ?: "")
                lock.notifyAll()
            }
        }
    }

    private fun broadcastParticipants(network: String) {
        val update = participants(network)
        nodes.filterValues { it.network == network }.keys.forEach { socketOf(it)?.send(update) }
    }

    private fun participants(network: String): String {
        val list = JsonArray()
        nodes.filterValues { it.network == network }.forEach { (id, node) ->
            list.add(JsonObject().apply {
                addProperty("node_id", id)
                addProperty("nickname", node.nickname)
                addProperty("is_online", sockets.containsKey(id))
            })
        }
        return message("participant_update", list)
    }

    private fun socketOf(id: String) = sockets[id]?.lastOrNull()

    private fun message(type: String, payload: JsonElement, sourceID: String? = null): String =
        JsonObject().apply {
            addProperty("type", type)
            add("payload", payload)
            if (sourceID != null) addProperty("sourceID", sourceID)
        }.toString()

    private fun notFound() = MockResponse().setResponseCode(404)
}
