/*
 * Turns callbacks from the network client into updates of NetworkManager's shared state. Each
 * handler writes a state flow, emits an event, or launches work on NetworkManager's scope, so
 * folder scans and delays run off the calling thread. Participant lists leave out this device's
 * own node and keep the star flags already set locally. File-list requests are answered from the
 * shared folders, leaving out excluded URIs.
 */
package com.example.mynetwork.network

import android.util.Log
import androidx.documentfile.provider.DocumentFile
import android.net.Uri
import com.example.mynetwork.Participant
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray

object ConnectionListener : NetworkClient.Listener {

    override fun onIdConfirmed(id: String) {
        // Kept both as a plain field, which the participant filter below reads, and as observable
        // state.
        NetworkManager.myNodeId = id
        NetworkManager._myNodeIdState.value = id
    }

    override fun onParticipantsUpdated(jsonArray: JSONArray) {
        val newList = mutableListOf<Participant>()
        for (i in 0 until jsonArray.length()) {
            val obj = jsonArray.getJSONObject(i)
            val pid = obj.optString("node_id")
            // Skip this device's own entry so it never lists itself.
            if (pid == NetworkManager.myNodeId) continue
            val nick = obj.optString("nickname", "Unknown")
            val online = obj.optBoolean("is_online", true)
            newList.add(Participant(pid, nick, online))
        }

        // Keep the star flag of participants already known, starred ones first
        NetworkManager._participants.update { currentList ->
            newList.map { newParticipant ->
                val existing = currentList.find { it.nodeId == newParticipant.nodeId }
                // Participants missing from the new list drop out, and new ones start unstarred;
                // the sort is stable, so each group keeps the server's order.
                newParticipant.copy(isStarred = existing?.isStarred ?: false)
            }.sortedByDescending { it.isStarred }
        }
    }

    override fun onChatMessageReceived(sourceId: String, text: String) {
        NetworkManager._incomingMessages.tryEmit(sourceId to text)

        // Falls back to "Web Guest" when the sender is not in the current participant list.
        val nickname = NetworkManager._participants.value.find { it.nodeId == sourceId }?.nickname ?: "Web Guest"
        NetworkManager.showChatNotification(sourceId, nickname, text)
    }

    override fun onFileListRequest(sourceId: String) {
        // Without an application context, no reply is sent at all.
        val ctx = NetworkManager.appContext ?: return
        NetworkManager.scope.launch {
            val fileList = mutableListOf<Map<String, Any>>()

            for (folderStr in NetworkManager.sharedFoldersStrings) {
                try {
                    val uri = Uri.parse(folderStr)
                    val docFile = DocumentFile.fromTreeUri(ctx, uri)
                    // A folder that fails to parse or read throws into the empty catch and adds
                    // nothing, while the other folders still load.
                    docFile?.listFiles()?.filter { it.uri.toString() !in NetworkManager.excludedUris }?.forEach { f ->
                        fileList.add(mapOf(
                            "name" to (f.name ?: "Unknown"),
                            "size" to f.length(),
                            "path" to f.uri.toString(),
                            "is_dir" to f.isDirectory
                        ))
                    }
                } catch (_: Exception) {}
            }

            // Directories come first, then entries by name: [b.txt, docs, a.txt] becomes [docs,
            // a.txt, b.txt].
            fileList.sortWith(compareByDescending<Map<String, Any>> {
                it["is_dir"] as? Boolean ?: false
            }.thenBy { it["name"] as? String })
            NetworkManager.client?.sendFileListResponse(sourceId, fileList)
        }
    }

    override fun onFileListReceived(sourceId: String, files: JSONArray) {
        NetworkManager._fileListsMap.update { currentMap ->
            currentMap.toMutableMap().apply {
                // Only this source's entry is replaced, and the map is copied so the flow sees a
                // new value.
                this[sourceId] = NetworkManager.jsonArrayToList(files)
            }
        }
        NetworkManager._fileListUpdateTimes.update { currentTimes ->
            currentTimes.toMutableMap().apply {
                this[sourceId] = System.currentTimeMillis()
            }
        }
        // Emitted after both maps are updated, so listeners read the new list and timestamp.
        NetworkManager._fileListReceivedEvent.tryEmit(sourceId)
    }

    override fun onChatAckReceived(sourceId: String) {
        NetworkManager.scope.launch { emitChatAck(sourceId) }
    }

    override fun onDownloadProgress(nodeId: String, progress: Float) {
        // Ignored
    }

    override fun onDownloadRequest(sourceId: String, req: DownloadRequestPayload) {
        NetworkManager.handleIncomingDownloadRequest(sourceId, req)
    }

    override fun onConnectionStateChanged(connected: Boolean) {
        NetworkManager._connectionState.value = connected
        // The participant list is requested again after every reconnect, one second later.
        if (connected) NetworkManager.scope.launch { refreshParticipantsAfterDelay() }
        Log.d("NetworkManager", "WebSocket connection state: $connected")
    }
}
