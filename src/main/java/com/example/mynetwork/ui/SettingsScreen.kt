/*
 * Renders a settings form where nickname and network name are edited as local drafts and reach the
 * view model only when Save is pressed. Theme, language, download folder and shared folders go to
 * the view model at once and are read back from state on the next composition. Two folder pickers
 * hand the chosen URI to the view model. The download picker passes only its string form, and the
 * share picker adds a display name. Both the system back gesture and the top bar arrow call
 * onBack.
 */
package com.example.mynetwork.ui

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.documentfile.provider.DocumentFile
import com.example.mynetwork.AppState
import com.example.mynetwork.AppViewModel

/**
 * Nickname and network name (Save reconnects), theme, language, the download folder and the
 * shared folders.
 */
@Composable
fun SettingsScreen(viewModel: AppViewModel, state: AppState, isRu: Boolean, onMyFiles: () -> Unit, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    // The drafts are seeded from state only when this composable first enters composition. Later
    // changes to state do not overwrite typed text, and edits left unsaved are lost when the
    // screen leaves composition.
    var nickname by remember { mutableStateOf(state.myNickname) }
    var networkName by remember { mutableStateOf(state.networkName) }
    // The download folder is stored as the URI's string form, which is why it is decoded for
    // display further down.
    val downloadPicker = rememberFolderPicker { viewModel.setDownloadDir(it.toString()) }
    val sharePicker = rememberFolderPicker {
        // The display name comes from the DocumentFile for the tree. If that yields no file or no
        // name, the URI's last path segment is used.
        viewModel.addSharedFolder(it.toString(), DocumentFile.fromTreeUri(context, it)?.name ?: it.lastPathSegment ?: "")
    }

    Scaffold(
        topBar = { BackTopBar(if (isRu) "Настройки" else "Settings", NavigationIcons.backIcon, onBack) }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            OutlinedTextField(nickname, { nickname = it }, label = { Text(if (isRu) "Никнейм" else "Nickname") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(networkName, { networkName = it }, label = { Text(if (isRu) "Имя сети" else "Network name") }, modifier = Modifier.fillMaxWidth())
            // Both values are trimmed only when saved, so "  Bob " is stored as "Bob" while the
            // field still shows the spaces.
            Button(
                onClick = { viewModel.saveSettings(nickname.trim(), networkName.trim()) },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = premiumBlue, contentColor = Color.White)
            ) { Text(if (isRu) "Сохранить" else "Save") }

            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(if (isRu) "Тёмная тема" else "Dark theme", modifier = Modifier.weight(1f))
                // The new checked value is ignored and toggleTheme flips the setting instead. The
                // switch position therefore always comes from state.isDarkTheme.
                Switch(checked = state.isDarkTheme, onCheckedChange = { viewModel.toggleTheme() })
            }

            Text(if (isRu) "Язык" else "Language", fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each pair is a stored code and its label. A chip is selected when state.language
                // equals that code, and only the "auto" label depends on isRu.
                listOf("auto" to (if (isRu) "Авто" else "Auto"), "en" to "English", "ru" to "Русский").forEach { (code, label) ->
                    FilterChip(selected = state.language == code, onClick = { viewModel.setLanguage(code) }, label = { Text(label) })
                }
            }

            Text(if (isRu) "Папка для загрузок" else "Download folder", fontWeight = FontWeight.Bold)
            // Uri.decode turns percent escapes back into characters, so a stored "Download%2Fx" is
            // shown as "Download/x".
            Text(Uri.decode(state.downloadDir))
            OutlinedButton(onClick = { downloadPicker.launch(null) }) { Text(if (isRu) "Изменить" else "Change") }

            Text(if (isRu) "Общие папки" else "Shared folders", fontWeight = FontWeight.Bold)
            // Each folder is removed by its uriStr, the same string that addSharedFolder received
            // from the picker.
            state.sharedFolders.forEach { folder ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(folder.name, modifier = Modifier.weight(1f))
                    IconButton(onClick = { viewModel.removeSharedFolder(folder.uriStr) }, content = NavigationIcons.unshareIcon)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { sharePicker.launch(null) }) { Text(if (isRu) "Добавить папку" else "Add folder") }
                // Navigation to the user's own file list is left to the caller.
                OutlinedButton(onClick = onMyFiles) { Text(if (isRu) "Мои файлы" else "My files") }
            }
        }
    }
}
