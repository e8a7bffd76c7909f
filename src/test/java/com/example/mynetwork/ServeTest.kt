package com.example.mynetwork

import android.app.Activity
import android.content.Intent
import android.provider.DocumentsContract
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.mynetwork.network.ConnectionListener
import com.example.mynetwork.network.DownloadRequestPayload
import com.example.mynetwork.network.NetworkManager
import java.io.File
import kotlin.random.Random
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.LocalDocumentsProvider

@RunWith(AndroidJUnit4::class)
class ServeTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun servesSharedFolderAndChatFiles() {
        val relay = startRelay()
        pastStartScreens()
        LocalDocumentsProvider.register()
        val folder = File(app.filesDir, "Shared").apply { mkdirs() }
        val song = File(folder, "song.bin").apply { writeBytes(Random.nextBytes(200_000)) }
        prefs.edit().putInt("folder_count", 1).putString("folder_uri_0", LocalDocumentsProvider.treeUri(folder).toString())
            .putString("folder_name_0", "Shared").commit()
        val (scenario, _) = launchApp()
        val alice = Member("Alice")
        waitUntil { alice.sees("User") && compose.shown("Alice") }
        val appId = NetworkManager.myNodeId

        fun fetch(slot: String, path: String): ByteArray {
            alice.client.sendCustomMessage("download_request", appId, JSONObject().put("slotID", slot).put("path", path).put("mode", 0).toString())
            return alice.client.fetchSlot(slot, 0, 200_000).execute().use { it.body!!.bytes() }
        }

        // A file of a shared folder, shown as an upload.
        alice.client.requestFileList(appId)
        waitUntil { alice.fileLists.isNotEmpty() }
        val path = alice.fileLists[0].getJSONObject(0).getString("path")
        assertArrayEquals(song.readBytes(), fetch("slot-1", path))
        waitUntil { lastTransfer("upload")?.status == "completed" }
        compose.onNodeWithText("Downloads").performClick()
        waitUntil { compose.shown("↑ song.bin") }

        // A second request for a slot still running is ignored.
        val before = relay.requestCount
        val request = DownloadRequestPayload(0, path, 200_000, "slot-2")
        ConnectionListener.onDownloadRequest(alice.id, request)
        ConnectionListener.onDownloadRequest(alice.id, request)
        waitUntil { relay.requestCount > before }
        Thread.sleep(1000)
        assertEquals(before + 1, relay.requestCount)
        // No downloader fetches slot-2, so the relay refuses the upload: it shows as failed.
        waitUntil { lastTransfer("upload")?.status == "error" }

        // A file sent in the chat: Alice sees the offer and downloads it (chat_files/<id>).
        compose.onNodeWithText("Participants").performClick()
        compose.onNodeWithText("Alice").performClick()
        compose.onNodeWithContentDescription("Attach").performClick()
        scenario.onActivity {
            val shadow = shadowOf(it)
            val picker = shadow.nextStartedActivityForResult.intent
            val doc = DocumentsContract.buildDocumentUri(LocalDocumentsProvider.AUTHORITY, song.absolutePath)
            shadow.receiveResult(picker, Activity.RESULT_OK, Intent().setData(doc))
        }
        waitUntil { alice.chats.isNotEmpty() }
        val offer = JSONObject(alice.chats[0].second)
        assertEquals("file_share", offer.getString("type"))
        assertEquals("song.bin", offer.getString("name"))
        compose.onNodeWithText("📎 song.bin (195 KB)").assertExists()
        assertArrayEquals(song.readBytes(), fetch("slot-3", "chat_files/${offer.getString("id")}"))
    }
}
