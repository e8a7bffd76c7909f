package com.example.mynetwork.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.documentfile.provider.DocumentFile
import com.example.mynetwork.AppState
import com.example.mynetwork.AppViewModel
import com.example.mynetwork.ChatMessage
import org.json.JSONObject

/**
 * The chat with one member: its messages, the text field with Send, Attach for a file offer and
 * an action that clears the history. Opening it, and each message that arrives while it is
 * open, marks the chat read.
 */
@Composable
fun ChatScreen(viewModel: AppViewModel, state: AppState, nodeId: String, isRu: Boolean, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    val nickname = state.participants.find { it.nodeId == nodeId }?.nickname ?: nodeId
    val messages = state.messagesMap[nodeId].orEmpty()
    val linkToOpen = remember { mutableStateOf("") }
    var text by remember { mutableStateOf("") }
    LaunchedEffect(nodeId, messages.size) { viewModel.markAsRead(nodeId) }
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val doc = uri?.let { DocumentFile.fromSingleUri(context, it) }
        if (uri != null && doc != null) viewModel.sendFile(nodeId, uri.toString(), doc.name ?: "file", doc.length())
    }

    Scaffold(
        topBar = {
            BackTopBar(nickname, NavigationIcons.chatBackIcon, onBack) {
                IconButton(onClick = { viewModel.clearChatHistory(nodeId) }) {
                    Icon(Icons.Default.Delete, contentDescription = if (isRu) "Очистить историю" else "Clear history", tint = Color.White)
                }
            }
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                items(
                    messages.size,
                    key = ChatTabItemKey({ m -> messages.indexOfFirst { it === m } }, messages),
                    contentType = ChatTabItemContentType(ChatTabDefaultContentType, messages)
                ) { index ->
                    val message = messages[index]
                    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
                        if (message.isMine) androidx.compose.foundation.layout.Spacer(modifier = Modifier.weight(0.2f))
                        Card(
                            modifier = Modifier.weight(0.8f, fill = false),
                            colors = CardDefaults.cardColors(containerColor = if (message.isMine) Color(0xFFDCE8FF) else Color(0xFFF1F1F1))
                        ) {
                            val offer = remember(message.text) { fileOffer(message.text) }
                            if (offer != null) FileOffer(viewModel, state, nodeId, message, offer, isRu) else ChatTabMessageContent(message, linkToOpen)
                        }
                    }
                }
            }
            Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { filePicker.launch(arrayOf("*/*")) }, content = NavigationIcons.attachIcon)
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text(if (isRu) "Сообщение" else "Message") }
                )
                IconButton(
                    onClick = {
                        if (text.isNotBlank()) viewModel.sendMessage(nodeId, text.trim())
                        text = ""
                    },
                    modifier = Modifier.padding(start = 4.dp).semantics { contentDescription = if (isRu) "Отправить" else "Send" },
                    colors = androidx.compose.material3.IconButtonDefaults.iconButtonColors(containerColor = premiumBlue),
                    content = NavigationIcons.sendIcon
                )
            }
        }
    }

    if (linkToOpen.value.isNotEmpty()) {
        val link = linkToOpen.value
        AlertDialog(
            onDismissRequest = { linkToOpen.value = "" },
            title = { Text(link) },
            confirmButton = {
                TextButton(onClick = {
                    val uri = Uri.parse(if (link.contains("://")) link else "http://$link")
                    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                    linkToOpen.value = ""
                }) {
                    NavigationIcons.openIcon()
                    Text(if (isRu) " Открыть" else " Open")
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("link", link))
                    linkToOpen.value = ""
                }) {
                    NavigationIcons.copyIcon()
                    Text(if (isRu) " Копировать" else " Copy")
                }
            }
        )
    }
}

/** The file offer that sendFile puts in a chat text, or null for a plain message. */
private fun fileOffer(text: String): JSONObject? =
    runCatching { JSONObject(text) }.getOrNull()?.takeIf { it.optString("type") == "file_share" }

/**
 * A file offer: its name and size; the receiver downloads it from the sender and, once it is in
 * the download folder, opens it.
 */
@Composable
private fun FileOffer(viewModel: AppViewModel, state: AppState, nodeId: String, message: ChatMessage, offer: JSONObject, isRu: Boolean) {
    val context = LocalContext.current
    val name = offer.optString("name")
    val size = offer.optLong("size")
    Column(modifier = Modifier.padding(8.dp)) {
        Text("📎 $name (${size / 1024} KB)", color = Color.Black)
        val path = "chat_files/${offer.optString("id")}"
        val running = state.downloads.any { it.id == "dl-$nodeId-${offer.optString("id")}" && it.status != "completed" }
        if (!message.isMine && !running) {
            val fileUri = viewModel.getFileUri(name)
            if (fileUri != null) {
                TextButton(onClick = { openFile(context, fileUri) }, colors = ButtonDefaults.textButtonColors(contentColor = premiumBlue)) { Text(if (isRu) "Открыть" else "Open") }
            } else {
                TextButton(onClick = { viewModel.downloadFile(nodeId, path, name, size) }, colors = ButtonDefaults.textButtonColors(contentColor = premiumBlue)) {
                    Text(if (isRu) "Скачать" else "Download")
                }
            }
        }
    }
}
