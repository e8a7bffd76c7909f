package com.example.mynetwork.network

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import kotlinx.coroutines.flow.update
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.buffer
import okio.source

// req.size is the remaining size for this chunk, not the full file size,
// so req.offset is added when computing the global `uploaded` value.

internal suspend fun handleIncomingDownloadRequest(
    req: DownloadRequestPayload, ctx: Context, sourceId: String
) {
    try {
        var path = req.path
        // Resolve Android chat file share slot IDs
        if (path.startsWith("chat_files/")) {
            val slotID = path.substringAfter("chat_files/")
            path = NetworkManager.chatShares[slotID] ?: ""
        }

        if (path.isEmpty()) {
            Log.e("NetworkManager", "Could not resolve path: ${req.path}")
            NetworkManager.activeUploadSlots.remove(req.slotID)
            return
        }

        // Resolve file name + total file size for progress tracking
        val fileName = if (path.startsWith("content://"))
            DocumentFile.fromSingleUri(ctx, Uri.parse(path))?.name ?: "Unknown"
        else
            File(path).name

        // Read the total file size from the file/URI itself;
        // req.size is only the remaining bytes of this chunk.
        val totalFileSize: Long = if (path.startsWith("content://"))
            DocumentFile.fromSingleUri(ctx, Uri.parse(path))?.length() ?: req.size
        else
            File(path).length()

        val transferId = "up-$sourceId-$fileName"

        // Track bytes uploaded IN THIS CHUNK to add to the global offset
        var currentUploadedInChunk = 0L
        var lastUpdateTime = System.currentTimeMillis()
        var lastUpdateBytes = 0L

        NetworkManager._transfers.update { list ->
            if (list.any { it.id == transferId }) list.map {
                if (it.id == transferId) it.copy(size = totalFileSize, status = "active") else it
            } else {
                list + NetworkManager.Transfer(transferId, fileName, totalFileSize, 0L, type = "upload", target = sourceId)
            }
        }

        val requestBody = object : RequestBody() {
            override fun contentType(): MediaType = "application/octet-stream".toMediaType()
            override fun writeTo(sink: BufferedSink) {
                try {
                    val buf = ByteArray(65536)
                    // remain is how many bytes remain TO BE UPLOADED (the chunk size)
                    var remain = req.size

                    val inputStream: InputStream? = if (path.startsWith("content://")) {
                        ctx.contentResolver.openInputStream(Uri.parse(path))
                    } else {
                        FileInputStream(File(path))
                    }

                    if (inputStream == null) {
                        Log.e("NetworkManager", "Failed to open upload source: ${req.path}")
                        return
                    }

                    inputStream.source().buffer().use { src ->
                        if (req.offset > 0) {
                            src.skip(req.offset)
                        }
                        while (remain > 0) {
                            // Read only up to the chunk size remaining
                            val read = src.read(buf, 0, minOf(remain, buf.size.toLong()).toInt())
                            if (read == -1) break
                            sink.write(buf, 0, read)
                            remain -= read
                            currentUploadedInChunk += read

                            // Progress reporting
                            val now = System.currentTimeMillis()
                            if (now - lastUpdateTime > 1000) {
                                // Add the offset so progress is relative to the total file
                                val globalUploaded = req.offset + currentUploadedInChunk
                                val speedBytes = currentUploadedInChunk - lastUpdateBytes
                                val speedStr = NetworkManager.formatSpeed(speedBytes.toDouble())
                                val etaStr = if (speedBytes > 0) NetworkManager.formatEta((totalFileSize - globalUploaded).toDouble() / speedBytes) else ""

                                NetworkManager._transfers.update { list ->
                                    list.map {
                                        if (it.id == transferId) it.copy(downloaded = globalUploaded, speed = speedStr, eta = etaStr) else it
                                    }
                                }
                                lastUpdateTime = now
                                lastUpdateBytes = currentUploadedInChunk
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.e("NetworkManager", "Error in upload writeTo: ${e.message}")
                    throw e
                }
            }
        }

        val sent = NetworkManager.client?.performUpload(req.slotID, totalFileSize, requestBody) == true

        // Finalize: mark the transfer completed once the whole file has been sent, or "error"
        // when the relay did not take the upload.
        // uploaded is the global position (offset + what we just sent)
        val finalUploaded = req.offset + currentUploadedInChunk
        NetworkManager._transfers.update { list ->
            list.map {
                if (it.id == transferId) {
                    val isFinished = finalUploaded >= totalFileSize
                    it.copy(
                        downloaded = finalUploaded,
                        speed = if (isFinished || !sent) "" else it.speed,
                        eta = if (isFinished || !sent) "" else it.eta,
                        status = if (!sent) "error" else if (isFinished) "completed" else "active"
                    )
                } else it
            }
        }

    } catch (e: Exception) {
        Log.e("NetworkManager", "Upload task failed: ${e.message}")
    } finally {
        NetworkManager.activeUploadSlots.remove(req.slotID)
    }
}
