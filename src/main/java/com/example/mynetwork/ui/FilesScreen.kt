package com.example.mynetwork.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.mynetwork.AppState
import com.example.mynetwork.AppViewModel
import com.example.mynetwork.network.IsDirDescendingComparator
import com.example.mynetwork.network.ThenByComparator
import java.text.DateFormat
import java.util.Date

/**
 * A member's shared files, folders first and then by name, requested on opening and on Refresh.
 * A tap on a file downloads it; on the user's own listing it excludes the file from what peers
 * see instead.
 */
@Composable
fun FilesScreen(viewModel: AppViewModel, state: AppState, nodeId: String, isRu: Boolean, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    val own = nodeId == state.myNodeId
    val nickname = if (own) (if (isRu) "Мои файлы" else "My files") else state.participants.find { it.nodeId == nodeId }?.nickname ?: nodeId
    var existing by remember { mutableStateOf<Map<String, Any>?>(null) }
    LaunchedEffect(nodeId) { viewModel.requestFiles(nodeId) }

    fun download(file: Map<String, Any>, mode: Int) =
        viewModel.downloadFile(nodeId, file["path"] as String, file["name"] as String, (file["size"] as Number).toLong(), mode)

    Scaffold(
        topBar = {
            BackTopBar(nickname, NavigationIcons.backIcon, onBack) {
                IconButton(onClick = { viewModel.requestFiles(nodeId) }) {
                    Icon(Icons.Default.Refresh, contentDescription = if (isRu) "Обновить" else "Refresh", tint = Color.White)
                }
            }
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            if (nodeId in state.loadingFileLists) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = premiumBlue)
            }
            state.fileListUpdateTimes[nodeId]?.let {
                Text(
                    (if (isRu) "Обновлено: " else "Updated: ") + DateFormat.getTimeInstance().format(Date(it)),
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(8.dp)
                )
            }
            if (own) {
                Text(
                    if (isRu) "Нажмите на файл, чтобы скрыть его от других" else "Tap a file to hide it from the others",
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(horizontal = 8.dp)
                )
            }
            val files = state.fileListsMap[nodeId].orEmpty().sortedWith(ThenByComparator(IsDirDescendingComparator()))
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                items(files) { file ->
                    val isDir = file["is_dir"] as? Boolean ?: false
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable(enabled = !isDir) {
                            when {
                                own -> viewModel.excludeFile(file["path"] as String)
                                viewModel.checkFileExists(file["name"] as String) -> existing = file
                                else -> download(file, 0)
                            }
                        }.padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(if (isDir) Icons.Default.Folder else Icons.Default.Description, contentDescription = null, tint = premiumBlue)
                        Spacer(modifier = Modifier.width(12.dp))
                        Text(file["name"] as? String ?: "", modifier = Modifier.weight(1f))
                        if (!isDir) Text("${((file["size"] as? Number)?.toLong() ?: 0L) / 1024} KB", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }

    existing?.let { file ->
        AlertDialog(
            onDismissRequest = { existing = null },
            title = { Text(if (isRu) "Файл уже есть" else "File exists") },
            text = { Text((file["name"] as String) + if (isRu) " уже есть в папке загрузок." else " is already in the download folder.") },
            confirmButton = {
                Row {
                    TextButton(onClick = { download(file, 1); existing = null }) { Text(if (isRu) "Докачать" else "Resume") }
                    TextButton(onClick = { download(file, 0); existing = null }) { Text(if (isRu) "Заменить" else "Replace") }
                }
            },
            dismissButton = { TextButton(onClick = { existing = null }) { Text(if (isRu) "Оставить" else "Keep") } }
        )
    }
}
