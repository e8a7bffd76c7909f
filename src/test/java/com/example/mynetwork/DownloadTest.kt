/*
 * End-to-end Robolectric test of downloads from the member Bob. It covers a full download checked
 * byte for byte and a resume from a partial file. It cancels a download Bob never serves, then
 * retries it, and opens a finished file through the FileProvider. It also downloads a file offered
 * in chat. Bob's download requests are recorded, so each step checks both the path and offset he
 * was asked for and the transfer status kept by the app.
 */
package com.example.mynetwork

import android.content.Intent
import android.os.Environment
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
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
import org.robolectric.shadows.ShadowEnvironment

@RunWith(AndroidJUnit4::class)
class DownloadTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun downloadsResumesCancelsAndFailsWithoutRelay() {
        // As on a device, the public Download folder lies in external storage (FileProvider's root).
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // External storage is set to the parent of the Download folder, so saved files fall under
        // the FileProvider's root.
        ShadowEnvironment.setExternalStorageDirectory(downloads.parentFile!!.toPath())
        val relay = startRelay()
        pastStartScreens()
        launchApp()
        // 300,000 random bytes make a truncated or reordered copy show up in the byte comparison.
        val bytes = Random.nextBytes(300_000)
        val bob = Member("Bob").apply {
            files = listOf(mapOf("name" to "big.bin", "size" to bytes.size, "path" to "music/big.bin", "is_dir" to false))
            served = bytes
        }
        waitUntil { compose.shown("Bob") }
        compose.onNodeWithContentDescription("Files").performClick()
        waitUntil { compose.shown("big.bin") }

        // Byte for byte into the download folder.
        compose.onNodeWithText("big.bin").performClick()
        waitUntil { lastTransfer("download")?.status == "completed" }
        val file = File(prefs.getString("downloadDir", "")!!.removePrefix("file://"), "big.bin")
        assertArrayEquals(bytes, file.readBytes())
        assertEquals("file://${file.absolutePath}", lastTransfer("download")?.fileUri)
        assertEquals("music/big.bin", bob.downloadRequests.last().path)

        // A partial file resumes from the bytes already held (mode 1).
        file.writeBytes(bytes.copyOf(100_000))
        compose.onNodeWithText("big.bin").performClick()
        compose.onNodeWithText("Resume").performClick()
        waitUntil { bob.downloadRequests.size == 2 && lastTransfer("download")?.status == "completed" }
        assertEquals(100_000L, bob.downloadRequests.last().offset)
        assertArrayEquals(bytes, file.readBytes())

        // A download that Bob never serves is cancelled from the downloads tab.
        bob.served = null
        compose.onNodeWithText("big.bin").performClick()
        // With served set to null, Bob receives the request but sends no data, so the transfer
        // stays active.
        compose.onNodeWithText("Replace").performClick()
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Downloads").performClick()
        // The third request is the unanswered one, and the downloads tab shows Cancel while it is
        // pending.
        waitUntil { bob.downloadRequests.size == 3 && compose.shown("Cancel") }
        compose.onNodeWithText("Cancel").performClick()
        Thread.sleep(500)
        waitUntil { lastTransfer("download")?.status == "cancelled" && compose.shown("Retry") }

        // Bob answers now: Retry completes with his bytes, though the cancelled fetch was first.
        bob.served = bytes
        compose.onNodeWithText("Retry").performClick()
        waitUntil { bob.downloadRequests.size == 4 && lastTransfer("download")?.status == "completed" }
        assertArrayEquals(bytes, file.readBytes())

        // A completed one opens through the FileProvider.
        compose.onAllNodesWithContentDescription("Open")[0].performClick()
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The view intent's URI must use the app's FileProvider authority rather than a raw file
        // path.
        assertEquals("com.example.mynetwork.fileprovider", view.data!!.authority)

        // A file offered in the chat is downloaded from Bob (chat_files/<id>), then opened.
        bob.served = bytes.copyOf(5000)
        // A JSON object of type file_share, sent as plain chat text, is shown as a file offer.
        val offer = JSONObject().put("id", "c1").put("name", "note.bin").put("size", 5000).put("type", "file_share")
        bob.client.sendChatMessage(NetworkManager.myNodeId, offer.toString())
        compose.onNodeWithText("Participants").performClick()
        compose.onNodeWithText("Bob").performClick()
        // 5000 bytes are shown as "4 KB", since 5000 / 1024 = 4.88 is shown without its fraction.
        waitUntil { compose.shown("📎 note.bin (4 KB)") }
        compose.onNodeWithText("Download").performClick()
        waitUntil { compose.shown("Open") }
        // Chat offers are fetched from Bob under "chat_files/" followed by the offer id.
        assertEquals("chat_files/c1", bob.downloadRequests.last().path)
        // The offered file is saved under its offered name, in the same folder as big.bin.
        assertArrayEquals(bytes.copyOf(5000), File(file.parentFile, "note.bin").readBytes())
        compose.onNodeWithText("Open").performClick()
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)

        // With no relay the download ends in error.
        relay.stop()
        // NetworkManager is called directly because no screen is needed once the relay is down.
        NetworkManager.downloadFile(bob.id, "music/big.bin", "big.bin", bytes.size.toLong(), null)
        waitUntil(20_000) { lastTransfer("download")?.status == "error" }
    }
}
