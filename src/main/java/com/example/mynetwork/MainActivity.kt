package com.example.mynetwork

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import com.example.mynetwork.network.KeepAliveService
import com.example.mynetwork.ui.DownloadDirScreen
import com.example.mynetwork.ui.MainScreen
import com.example.mynetwork.ui.UserAgreementScreen
import java.util.Locale

/**
 * The start: starts KeepAliveService and shows the agreement, then the download folder, then the
 * main screen. The extras open_chat (a node id) and open_tab=downloads come from the notifications.
 */
class MainActivity : ComponentActivity() {
    private val viewModel: AppViewModel by viewModels()
    private val openChat = mutableStateOf<String?>(null)
    private val openTab = mutableStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startForegroundService(Intent(this, KeepAliveService::class.java))
        handleIntent(intent)
        setContent {
            val state by viewModel.uiState.collectAsState()
            val isRu = state.language == "ru" || (state.language == "auto" && Locale.getDefault().language == "ru")
            MaterialTheme(colorScheme = if (state.isDarkTheme) darkColorScheme() else lightColorScheme()) {
                when {
                    !state.isAgreed -> UserAgreementScreen(viewModel, isRu)
                    !state.isDownloadDirConfirmed -> DownloadDirScreen(viewModel, state, isRu)
                    else -> MainScreen(viewModel, state, isRu, openChat, openTab)
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        intent?.getStringExtra("open_chat")?.let { openChat.value = it }
        if (intent?.getStringExtra("open_tab") == "downloads") {
            openTab.value = 1
            openChat.value = null
        }
    }
}
