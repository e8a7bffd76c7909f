package com.example.mynetwork

import android.provider.DocumentsContract
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.mynetwork.network.NetworkManager
import java.io.File
import kotlin.random.Random
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import stubs.LocalDocumentsProvider

@RunWith(AndroidJUnit4::class)
class PickedFolderTest {
    @Test
    fun downloadsIntoAPickedFolderAndServesFromAnOffset() {
        startRelay()
        pastStartScreens()
        LocalDocumentsProvider.register()
        val folder = File(app.filesDir, "Picked").apply { mkdirs() }
        val tree = LocalDocumentsProvider.treeUri(folder)
        launchApp()
        val bytes = Random.nextBytes(50_000)
        val bob = Member("Bob").apply { served = bytes }
        waitUntil { bob.sees("User") }

        // Into a content:// tree: a new document, then a resume that appends to it.
        assertFalse(NetworkManager.checkFileExists("x.bin", tree.toString()))
        NetworkManager.downloadFile(bob.id, "p/x.bin", "x.bin", bytes.size.toLong(), tree.toString())
        waitUntil { lastTransfer("download")?.status == "completed" }
        val file = File(folder, "x.bin")
        assertArrayEquals(bytes, file.readBytes())
        assertTrue(NetworkManager.checkFileExists("x.bin", tree.toString()))
        file.writeBytes(bytes.copyOf(1000))
        NetworkManager.downloadFile(bob.id, "p/x.bin", "x.bin", bytes.size.toLong(), tree.toString(), mode = 1)
        waitUntil { bob.downloadRequests.size == 2 && lastTransfer("download")?.status == "completed" }
        assertEquals(1000L, bob.downloadRequests[1].offset)
        assertArrayEquals(bytes, file.readBytes())

        // Serving from an offset: only the rest is sent, and the upload counts the whole file.
        val doc = DocumentsContract.buildDocumentUriUsingTree(tree, file.absolutePath).toString()
        val request = JSONObject().put("slotID", "s9").put("path", doc).put("mode", 1)
        bob.client.sendCustomMessage("download_request", NetworkManager.myNodeId, request.toString())
        val rest = bob.client.fetchSlot("s9", 300, bytes.size.toLong()).execute().use { it.body!!.bytes() }
        assertArrayEquals(bytes.copyOfRange(300, bytes.size), rest)
        waitUntil { lastTransfer("upload")?.status == "completed" }
        assertEquals(bytes.size.toLong(), lastTransfer("upload")?.downloaded)
    }
}
