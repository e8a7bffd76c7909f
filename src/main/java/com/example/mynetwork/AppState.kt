/*
 * Holds the whole app state as one immutable value; as a data class, each change is made through
 * copy(), which returns a new instance compared by field values.
 */
package com.example.mynetwork

import com.example.mynetwork.network.NetworkManager

/**
 * Defaults give the starting state: no peers, messages or downloads, dark theme, language auto,
 * and both agreement and the download folder unconfirmed.
 */
data class AppState(
    val participants: List<Participant> = emptyList(),
    val isDarkTheme: Boolean = true,
    val language: String = "auto",
    val myNickname: String = "User",
    val networkName: String = "Global",
    val myNodeId: String = "",
    val sharedFolders: List<SharedFolder> = emptyList(),
    val excludedUris: Set<String> = emptySet(),
    val messagesMap: Map<String, List<ChatMessage>> = emptyMap(),
    val unreadCountMap: Map<String, Int> = emptyMap(),
    val fileListsMap: Map<String, List<Map<String, Any>>> = emptyMap(),
    val fileListUpdateTimes: Map<String, Long> = emptyMap(),
    val loadingFileLists: Set<String> = emptySet(), // 현재 목록을 불러오는 중인 유저들
    val downloads: List<NetworkManager.Transfer> = emptyList(),
    val downloadDir: String = "",
    val isAgreed: Boolean = false,
    val isDownloadDirConfirmed: Boolean = false
)
