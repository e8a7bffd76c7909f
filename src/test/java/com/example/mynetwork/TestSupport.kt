package com.example.mynetwork

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.mynetwork.network.DownloadRequestPayload
import com.example.mynetwork.network.KeepAliveService
import com.example.mynetwork.network.NetworkManager
import com.example.mynetwork.network.NetworkClient
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.Relay

val app: Application get() = ApplicationProvider.getApplicationContext()

val prefs get() = app.getSharedPreferences("mynetwork_prefs", Context.MODE_PRIVATE)

/** Starts the relay from stubs/ and points the app at it. */
fun startRelay(port: Int = 0): Relay = Relay().start(port).also { NetworkClient.relayUrl = it.baseUrl }

/** What a user has done before: agreed and confirmed the download folder. */
fun pastStartScreens() = prefs.edit().putBoolean("isAgreed", true).putBoolean("isDownloadDirConfirmed", true).commit()

/**
 * Launches MainActivity as the launcher does and creates the service that it starts, which
 * Robolectric only records.
 */
fun launchApp(): Pair<ActivityScenario<MainActivity>, ServiceController<KeepAliveService>?> {
    val scenario = ActivityScenario.launch(MainActivity::class.java)
    val started = shadowOf(app).nextStartedService
    val service = started?.let { Robolectric.buildService(KeepAliveService::class.java, it).create().startCommand(0, 1) }
    return scenario to service
}

fun ComposeTestRule.shown(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

fun lastTransfer(type: String) = NetworkManager.transfers.value.lastOrNull { it.type == type }

/** Runs the main looper and waits in real time until the condition holds. */
fun waitUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(50)
    }
}

/** A second member of the network: the app's own NetworkClient driven by the test. */
class Member(val nickname: String, network: String = "Global") : NetworkClient.Listener {
    val id = UUID.randomUUID().toString()
    val client = NetworkClient(id).also { it.setListener(this); it.connectWebSocket(nickname, network) }
    @Volatile var participants = JSONArray()
    val chats = CopyOnWriteArrayList<Pair<String, String>>()
    val acks = CopyOnWriteArrayList<String>()
    val fileLists = CopyOnWriteArrayList<JSONArray>()
    val downloadRequests = CopyOnWriteArrayList<DownloadRequestPayload>()
    /** The listing it answers a file_list_request with, and the bytes it uploads when asked. */
    @Volatile var files: List<Map<String, Any>>? = null
    @Volatile var served: ByteArray? = null

    fun sees(nickname: String) = (0 until participants.length()).any {
        participants.getJSONObject(it).optString("nickname") == nickname && participants.getJSONObject(it).optBoolean("is_online")
    }

    override fun onChatAckReceived(sourceId: String) { acks += sourceId }
    override fun onChatMessageReceived(sourceId: String, text: String) { chats += sourceId to text }
    override fun onConnectionStateChanged(connected: Boolean) {}
    override fun onDownloadProgress(nodeId: String, progress: Float) {}
    override fun onDownloadRequest(sourceId: String, req: DownloadRequestPayload) {
        downloadRequests += req
        val bytes = served ?: return
        val part = bytes.copyOfRange(req.offset.toInt(), minOf(bytes.size.toLong(), req.offset + req.size).toInt())
        Thread { client.performUpload(req.slotID, bytes.size.toLong(), part.toRequestBody()) }.start()
    }
    override fun onFileListReceived(sourceId: String, files: JSONArray) { fileLists += files }
    override fun onFileListRequest(sourceId: String) { files?.let { client.sendFileListResponse(sourceId, it) } }
    override fun onIdConfirmed(id: String) {}
    override fun onParticipantsUpdated(jsonArray: JSONArray) { participants = jsonArray }
}
