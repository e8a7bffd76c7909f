/*
 * Keeps the app's settings, chat history, shared folders and excluded URIs in SharedPreferences
 * and mirrors them in a private MutableStateFlow. Most public methods do three things: write
 * prefs, update that flow, and copy the value onto NetworkManager. The public uiState merges this
 * local state with NetworkManager's live flows. The init block has an order of steps. It loads
 * stored data and resolves the download directory. It pushes the nickname, network name, directory
 * and shared folders to NetworkManager before reconnect. Only then does it start collectors for
 * incoming messages, delivery acks and file-list arrivals.
 */
package com.example.mynetwork

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.mynetwork.network.NetworkManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs = application.getSharedPreferences("mynetwork_prefs", Context.MODE_PRIVATE)
    private val gson = Gson()

    
    /**
     * Seeded from prefs, with defaults for missing keys. Participants, node id, file lists and
     * downloads are left at AppState defaults here because uiState overlays them from
     * NetworkManager.
     */
    private val _uiState = MutableStateFlow(
        AppState(
            isDarkTheme = prefs.getBoolean("isDarkTheme", true),
            language = prefs.getString("language", "auto") ?: "auto",
            myNickname = prefs.getString("nickname", "User") ?: "User",
            networkName = prefs.getString("networkName", "Global") ?: "Global",
            downloadDir = prefs.getString("downloadDir", "") ?: "",
            isAgreed = prefs.getBoolean("isAgreed", false),
            isDownloadDirConfirmed = prefs.getBoolean("isDownloadDirConfirmed", false)
        )
    )
    
    
    
    

    /**
     * The six-flow combine uses the array overload, so each entry is cast by position and the
     * argument order must match indices 0 to 5. Every emission copies the local state and
     * overwrites the network-derived fields. Lazily starts collecting on the first subscriber, and
     * until then the value is the local state alone.
     */
    val uiState: StateFlow<AppState> = combine(
        _uiState,
        NetworkManager.participants,
        NetworkManager.fileListsMap,
        NetworkManager.fileListUpdateTimes,
        NetworkManager.transfers,
        NetworkManager.myNodeIdState
    ) { args ->
        val core = args[0] as AppState
        val participants = args[1] as List<Participant>
        val filesMap = args[2] as Map<String, List<Map<String, Any>>>
        val timesMap = args[3] as Map<String, Long>
        val transfers = args[4] as List<NetworkManager.Transfer>
        val myNodeId = args[5] as String
        
        // Newest transfer first, so createdAt 200 is listed before createdAt 100.
        core.copy(
            participants = participants,
            myNodeId = myNodeId,
            fileListsMap = filesMap,
            fileListUpdateTimes = timesMap,
            downloads = transfers.sortedByDescending { it.createdAt }
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.Lazily,
        initialValue = _uiState.value
    )

    init {
        loadChatMessages()
        loadExcludedUris()

        
        var currentDir = _uiState.value.downloadDir
        if (currentDir.isEmpty()) {
            // No directory chosen yet: fall back to Downloads/Mynetwork
            val defaultDownloads = android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_DOWNLOADS
            )
            val networkDir = java.io.File(defaultDownloads, "Mynetwork")
            if (!networkDir.exists()) {
                networkDir.mkdirs()
            }
            currentDir = "file://${networkDir.absolutePath}"
            
            _uiState.update { it.copy(downloadDir = currentDir) }
            // Persisting the fallback means later launches take the non-empty branch and skip this
            // computation.
            prefs.edit().putString("downloadDir", currentDir).apply()
        }

        
        // These fields are set before reconnect at the end of init, so the connection uses the
        // stored nickname, network and directory.
        NetworkManager.myNickname = _uiState.value.myNickname
        NetworkManager.networkName = _uiState.value.networkName
        NetworkManager.downloadDir = currentDir
        
        
        loadSharedFolders()
        
        NetworkManager.reconnect()

        viewModelScope.launch {
            // Appends the text to the sender's conversation, creating it if absent, and raises
            // that sender's unread count (absent counts as 0, so the first message gives 1). Both
            // maps change in one update, then history is persisted and an ack is sent back.
            NetworkManager.incomingMessages.collect { (sourceParticipantId, text) ->
                val currentMap = _uiState.value.messagesMap.toMutableMap()
                val list = currentMap[sourceParticipantId].orEmpty().toMutableList()
                list.add(ChatMessage(sender = sourceParticipantId, text = text, isMine = false))
                currentMap[sourceParticipantId] = list
                
                val unreadMap = _uiState.value.unreadCountMap.toMutableMap()
                unreadMap[sourceParticipantId] = (unreadMap[sourceParticipantId] ?: 0) + 1
                
                _uiState.update { it.copy(messagesMap = currentMap, unreadCountMap = unreadMap) }
                saveChatMessages()

                
                NetworkManager.sendChatAck(sourceParticipantId)
            }
        }

        viewModelScope.launch {
            // Marks every own message in that conversation as delivered, not only the latest. If
            // no conversation exists for the id, an empty list is stored under it.
            NetworkManager.chatAcks.collect { fromNodeId ->
                val currentMap = _uiState.value.messagesMap.toMutableMap()
                val list = currentMap[fromNodeId].orEmpty()
                val updatedList = list.map { if (it.isMine) it.copy(isDelivered = true) else it }
                currentMap[fromNodeId] = updatedList
                _uiState.update { it.copy(messagesMap = currentMap) }
                saveChatMessages()
            }
        }

        viewModelScope.launch {
            // Clears the loading flag set by requestFiles as soon as a list arrives, ahead of its
            // 60-second timeout.
            NetworkManager.fileListReceivedEvent.collect { nodeId ->
                _uiState.update { it.copy(loadingFileLists = it.loadingFileLists - nodeId) }
            }
        }
    }

    fun toggleTheme() {
        val newVal = !_uiState.value.isDarkTheme
        prefs.edit().putBoolean("isDarkTheme", newVal).apply()
        _uiState.update { it.copy(isDarkTheme = newVal) }
    }

    fun setLanguage(lang: String) {
        prefs.edit().putString("language", lang).apply()
        _uiState.update { it.copy(language = lang) }
    }

    fun toggleStar(nodeId: String) {
        NetworkManager.toggleStar(nodeId)
    }

    /**
     * Reconnects after saving so the new nickname and network name take effect on the connection.
     */
    fun saveSettings(nickname: String, networkName: String) {
        prefs.edit()
            .putString("nickname", nickname)
            .putString("networkName", networkName)
            .apply()

        NetworkManager.myNickname = nickname
        NetworkManager.networkName = networkName

        _uiState.update { it.copy(myNickname = nickname, networkName = networkName) }
        NetworkManager.reconnect()
    }

    fun setDownloadDir(path: String) {
        prefs.edit().putString("downloadDir", path).apply()
        _uiState.update { it.copy(downloadDir = path) }
        NetworkManager.downloadDir = path
    }

    fun acceptAgreement() {
        prefs.edit().putBoolean("isAgreed", true).apply()
        _uiState.update { it.copy(isAgreed = true) }
    }

    fun confirmDownloadDir() {
        prefs.edit().putBoolean("isDownloadDirConfirmed", true).apply()
        _uiState.update { it.copy(isDownloadDirConfirmed = true) }
    }

    /**
     * Folders are stored as folder_count plus indexed folder_uri_i and folder_name_i keys. Only
     * indexes below the count are read, and entries with an empty URI are skipped.
     */
    private fun loadSharedFolders() {
        val count = prefs.getInt("folder_count", 0)
        val folders = mutableListOf<SharedFolder>()
        for (i in 0 until count) {
            val uriStr = prefs.getString("folder_uri_$i", "") ?: ""
            val name = prefs.getString("folder_name_$i", "") ?: ""
            if (uriStr.isNotEmpty()) {
                folders.add(SharedFolder(uriStr, name))
            }
        }
        _uiState.update { it.copy(sharedFolders = folders) }
        NetworkManager.sharedFoldersStrings = folders.map { it.uriStr }
    }

    /**
     * A URI already in the list is ignored, so adding the same folder twice changes nothing.
     */
    fun addSharedFolder(uriStr: String, name: String) {
        val currentList = _uiState.value.sharedFolders.toMutableList()
        if (!currentList.any { it.uriStr == uriStr }) {
            currentList.add(SharedFolder(uriStr, name))
            _uiState.update { it.copy(sharedFolders = currentList) }
            NetworkManager.sharedFoldersStrings = currentList.map { it.uriStr }
            saveSharedFolders()
        }
    }

    fun removeSharedFolder(uriStr: String) {
        val currentList = _uiState.value.sharedFolders.filter { it.uriStr != uriStr }
        _uiState.update { it.copy(sharedFolders = currentList) }
        NetworkManager.sharedFoldersStrings = currentList.map { it.uriStr }
        saveSharedFolders()
    }

    /**
     * Rewrites indexes 0 to size-1 and the count. After a shrink from 3 to 2, folder_uri_2 stays
     * in prefs but is never read, because loading stops at the count.
     */
    private fun saveSharedFolders() {
        val list = _uiState.value.sharedFolders
        val editor = prefs.edit()
        editor.putInt("folder_count", list.size)
        list.forEachIndexed { index, folder ->
            editor.putString("folder_uri_$index", folder.uriStr)
            editor.putString("folder_name_$index", folder.name)
        }
        editor.apply()
    }

    /**
     * Held as a set, so excluding the same URI again leaves the contents unchanged.
     */
    fun excludeFile(uri: String) {
        val current = _uiState.value.excludedUris.toMutableSet()
        current.add(uri)
        _uiState.update { it.copy(excludedUris = current) }
        NetworkManager.excludedUris = current
        saveExcludedUris()
    }

    private fun saveExcludedUris() {
        prefs.edit().putStringSet("excluded_uris", _uiState.value.excludedUris).apply()
    }

    private fun loadExcludedUris() {
        val saved = prefs.getStringSet("excluded_uris", emptySet()) ?: emptySet()
        _uiState.update { it.copy(excludedUris = saved) }
        NetworkManager.excludedUris = saved
    }

    /**
     * The local copy starts undelivered and is saved before sending. The chatAcks collector later
     * flips isDelivered when the peer acknowledges.
     */
    fun sendMessage(targetNodeId: String, text: String) {
        val currentMap = _uiState.value.messagesMap.toMutableMap()
        val list = currentMap[targetNodeId].orEmpty().toMutableList()
        list.add(ChatMessage(sender = "Me", text = text, isMine = true, isDelivered = false))
        currentMap[targetNodeId] = list
        _uiState.update { it.copy(messagesMap = currentMap) }
        saveChatMessages()
        NetworkManager.sendMessage(targetNodeId, text)
    }

    fun markAsRead(nodeId: String) {
        // Only emits when there is something to clear, so opening an already-read chat triggers no
        // state update.
        if (_uiState.value.unreadCountMap.containsKey(nodeId)) {
            val unreadMap = _uiState.value.unreadCountMap.toMutableMap()
            unreadMap.remove(nodeId)
            _uiState.update { it.copy(unreadCountMap = unreadMap) }
        }
    }

    fun clearChatHistory(nodeId: String) {
        val currentMap = _uiState.value.messagesMap.toMutableMap()
        currentMap.remove(nodeId)
        _uiState.update { it.copy(messagesMap = currentMap) }
        saveChatMessages()
    }

    /**
     * Serialises the whole messagesMap under one key on each change. A failure is only printed,
     * and the previously saved history stays.
     */
    private fun saveChatMessages() {
        try {
            val json = gson.toJson(_uiState.value.messagesMap)
            prefs.edit().putString("chat_history_v2", json).apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * With no saved key the default empty map stays. A parse failure is printed and also leaves
     * the map untouched.
     */
    private fun loadChatMessages() {
        val json = prefs.getString("chat_history_v2", null)
        if (json != null) {
            try {
                val type = object : TypeToken<Map<String, List<ChatMessage>>>() {}.type
                val map: Map<String, List<ChatMessage>> = gson.fromJson(json, type)
                _uiState.update { it.copy(messagesMap = map) }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * A fresh random slot id is registered against the URI, and the offer is sent as an ordinary
     * chat message whose JSON body has type file_share. The node id is read from uiState rather
     * than _uiState, because only the combined state carries NetworkManager's node id.
     */
    fun sendFile(targetNodeId: String, uriStr: String, name: String, size: Long) {
        val slotId = UUID.randomUUID().toString()
        NetworkManager.registerChatShare(slotId, uriStr)
        val url = "http://mynetwork.example/node/${uiState.value.myNodeId}/chat_files/$slotId"
        val json = org.json.JSONObject().apply {
            put("id", slotId)
            put("name", name)
            put("size", size)
            put("url", url)
            put("type", "file_share")
        }.toString()
        sendMessage(targetNodeId, json)
    }

    /**
     * The flag is added before the request and dropped after 60000 ms (60 s) whatever happens. If
     * the list arrived earlier, its collector already removed the id and this removal has no
     * effect.
     */
    fun requestFiles(targetId: String) {
        _uiState.update { it.copy(loadingFileLists = it.loadingFileLists + targetId) }
        viewModelScope.launch {
            NetworkManager.requestFiles(targetId)
            // Drop the loading flag after a timeout even if no list arrives
            delay(60000L)
            _uiState.update { it.copy(loadingFileLists = it.loadingFileLists - targetId) }
        }
    }

    fun checkFileExists(name: String): Boolean {
        // An empty download directory is passed as null rather than as an empty string.
        return NetworkManager.checkFileExists(name, _uiState.value.downloadDir.takeIf { it.isNotEmpty() })
    }

    fun downloadFile(targetId: String, path: String, name: String, size: Long, mode: Int = 0) {
        NetworkManager.downloadFile(targetId, path, name, size, _uiState.value.downloadDir.takeIf { it.isNotEmpty() }, mode)
    }

    fun getFileUri(name: String): String? {
        if (_uiState.value.downloadDir.isNotEmpty()) {
            val dir = _uiState.value.downloadDir
            if (dir.startsWith("content://")) {
                val context = getApplication<Application>().applicationContext
                val parentDir = androidx.documentfile.provider.DocumentFile.fromTreeUri(context, android.net.Uri.parse(dir))
                val file = parentDir?.findFile(name)
                return file?.uri?.toString()
            } else {
                val path = dir.removePrefix("file://")
                val file = java.io.File(path, name)
                if (file.exists()) return "file://${file.absolutePath}"
            }
        }
        return null
    }
}
