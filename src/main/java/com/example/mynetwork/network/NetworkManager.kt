package com.example.mynetwork.network

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Environment
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.net.toUri
import androidx.documentfile.provider.DocumentFile

import com.example.mynetwork.MainActivity
import com.example.mynetwork.Participant

import java.io.File
import java.util.Collections
import java.util.UUID

import kotlin.coroutines.cancellation.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

import org.json.JSONArray
import org.json.JSONObject

/**
 * Менеджер сетевых подключений.
 */
object NetworkManager {

    internal val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    internal var client: NetworkClient? = null
    internal var appContext: Context? = null

    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    internal var lastNetworkType: String? = null

    internal val _participants = MutableStateFlow<List<Participant>>(emptyList())
    val participants: StateFlow<List<Participant>> = _participants.asStateFlow()

    /**
     * With 100 slots of extra buffer, emit suspends only when a slow collector lags 100 items
     * behind; with no subscribers, values are dropped.
     */
    internal val _incomingMessages = MutableSharedFlow<Pair<String, String>>(extraBufferCapacity = 100)
    val incomingMessages: SharedFlow<Pair<String, String>> = _incomingMessages.asSharedFlow()

    internal val _fileListsMap = MutableStateFlow<Map<String, List<Map<String, Any>>>>(emptyMap())
    val fileListsMap: StateFlow<Map<String, List<Map<String, Any>>>> = _fileListsMap.asStateFlow()

    internal val _fileListUpdateTimes = MutableStateFlow<Map<String, Long>>(emptyMap())
    val fileListUpdateTimes: StateFlow<Map<String, Long>> = _fileListUpdateTimes.asStateFlow()

    internal val _transfers = MutableStateFlow<List<Transfer>>(emptyList())
    val transfers: StateFlow<List<Transfer>> = _transfers.asStateFlow()
    var downloadDir: String? = null
    internal val _connectionState = MutableStateFlow(false)
    val connectionState: StateFlow<Boolean> = _connectionState.asStateFlow()
    internal val _myNodeIdState = MutableStateFlow(UUID.randomUUID().toString())
    val myNodeIdState: StateFlow<String> = _myNodeIdState.asStateFlow()
    var myNodeId = UUID.randomUUID().toString()
        internal set
    var myNickname = "AndroidUser"
    var networkName = "Global"
    var sharedFoldersStrings: List<String> = emptyList()
    /** Files of the shared folders that peers must not see. */
    var excludedUris: Set<String> = emptySet()

    private var isConnected = false

    /**
     * These are synchronized wrappers because they are touched from IO coroutines and from network
     * callbacks.
     */
    private val activeDownloadJobs = Collections.synchronizedMap(mutableMapOf<String, Job>())
    internal val activeUploadSlots = Collections.synchronizedSet(mutableSetOf<String>())

    internal val chatShares = Collections.synchronizedMap(mutableMapOf<String, String>())

    internal val _chatAcks = MutableSharedFlow<String>(extraBufferCapacity = 100)
    val chatAcks: SharedFlow<String> = _chatAcks.asSharedFlow()
    
    internal val _fileListReceivedEvent = MutableSharedFlow<String>(extraBufferCapacity = 100)
    val fileListReceivedEvent: SharedFlow<String> = _fileListReceivedEvent.asSharedFlow()

    fun initAndConnect(context: Context) {
        // Later calls return early, so no second client or network callback is created.
        if (isConnected) return
        appContext = context.applicationContext
        client = NetworkClient(myNodeId)
        client?.setListener(ConnectionListener)
        registerNetworkCallback(context.applicationContext)
        reconnect()
        isConnected = true
    }

    private fun registerNetworkCallback(context: Context) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        networkCallback = NetworkTypeCallback(cm)

        // If registration fails it is only logged; network changes then trigger nothing, but the
        // periodic loop in reconnect still reconnects.
        try {
            cm.registerNetworkCallback(request, networkCallback!!)
            lastNetworkType = getNetworkType(cm)
            Log.d("NetworkManager", "Network callback registered, current type: $lastNetworkType")
        } catch (e: Exception) {
            Log.e("NetworkManager", "Failed to register network callback", e)
        }
    }

    internal fun getNetworkType(cm: ConnectivityManager): String {
        val active = cm.activeNetwork ?: return "none"
        val caps = cm.getNetworkCapabilities(active) ?: return "none"
        return when {
            // VPN is checked first, so a VPN running over Wi-Fi reports "vpn".
            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
    }

    internal fun handleNetworkChange() {
        scope.launch { com.example.mynetwork.network.handleNetworkChange() }
    }

    /**
     * При смене сети перезапускает активные и повторяемые скачивания.
     */
    internal fun retryStuckTransfers() {
        // This works on a snapshot. Both this retry and retryTransfer always pass mode 1, not the
        // mode stored in the record.
        val current = _transfers.value
        current.forEach { transfer ->
            if (transfer.status == "active" || transfer.status == "retrying") {
                if (transfer.type == "download" && transfer.targetId.isNotEmpty()) {
                    Log.d("NetworkManager", "Retrying stuck download: ${transfer.fileName}")
                    // The old job is cancelled first so two coroutines never send requests for the
                    // same id.
                    activeDownloadJobs[transfer.id]?.cancel()
                    downloadFileInternal(transfer.id, transfer.targetId, transfer.path, transfer.fileName, transfer.size, transfer.targetDirUri, 1, isRetry = true)
                }
            }
        }
    }

    fun reconnect() {
        client?.connectWebSocket(myNickname, networkName)
        scope.launch {
            val backoffDelays = longArrayOf(1, 1, 2, 2, 3, 3, 5, 5)
            var attempt = 0
            while (true) {
                // Inside the loop an empty networkName is sent as "Global".
                val name = networkName.ifEmpty { "Global" }
                if (client?.isWebSocketConnected != true) client?.connectWebSocket(myNickname, name)
                // Attempts 0 to 7 wait 1, 1, 2, 2, 3, 3, 5, 5 seconds (22 s in total), then 8 s
                // each. The counter never resets and the loop runs as long as the scope does,
                // calling connectWebSocket only when the socket reports itself disconnected.
                val delaySec = if (attempt < backoffDelays.size) backoffDelays[attempt] else 8
                delay(delaySec * 1000L)
                attempt++
            }
        }
    }

    internal fun jsonArrayToList(array: JSONArray): List<Map<String, Any>> {
        val list = mutableListOf<Map<String, Any>>()
        for (i in 0 until array.length()) {
            // Array elements that are not JSON objects are skipped.
            val obj = array.optJSONObject(i) ?: continue
            list.add(jsonObjectToMap(obj))
        }
        return list
    }

    private fun jsonObjectToMap(obj: JSONObject): Map<String, Any> {
        val map = mutableMapOf<String, Any>()
        val keys = obj.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // Nested arrays and objects are converted recursively; JSONObject.NULL and primitives
            // are stored as they are.
            val value = obj.get(key)
            map[key] = when (value) {
                is JSONArray -> jsonArrayToList(value)
                is JSONObject -> jsonObjectToMap(value)
                else -> value
            }
        }
        return map
    }

    /**
     * Входящий запрос на скачивание от другого узла.
     *
     * Повторный запрос с тем же slotID, пока отправка идёт, игнорируется.
     * Отправка выполняется в корутине с диспетчером IO.
     *
     * @param sourceId  NodeId запрашивающего узла (от кого пришёл запрос)
     * @param req       Данные запроса
     */
    internal fun handleIncomingDownloadRequest(sourceId: String, req: DownloadRequestPayload) {
        // Set.add returns false when the slotID is already in the set, so a repeated request for a
        // slot that is still being sent is dropped. The finally block below removes the id once
        // the send ends, so a later request for it can start again.
        if (!activeUploadSlots.add(req.slotID)) {
            // Эта загрузка уже идёт — игнорируем дубликат
            return
        }

        val context = appContext ?: return

        scope.launch(Dispatchers.IO) {
            handleIncomingDownloadRequest(req, context, sourceId)
        }
    }

    data class Transfer(
        val id: String,
        val fileName: String,
        val size: Long,
        val downloaded: Long,
        val speed: String = "",
        val eta: String = "",
        val status: String = "active",
        val type: String = "download",
        val target: String = "",
        val createdAt: Long = System.currentTimeMillis(),
        val targetId: String = "",     // nodeId источника скачивания
        val path: String = "",         // путь к файлу на удалённом узле
        val targetDirUri: String? = null, // SAF URI папки назначения
        val mode: Int = 0,             // режим загрузки
        val fileUri: String? = null
    )

    fun toggleStar(nodeId: String) {
        _participants.update { current ->
            current.map { if (it.nodeId == nodeId) it.copy(isStarred = !it.isStarred) else it }
                .sortedByDescending { it.isStarred }
        }
    }
    fun sendMessage(targetNodeId: String, text: String) { client?.sendChatMessage(targetNodeId, text) }
    fun sendChatAck(targetNodeId: String) { client?.sendCustomMessage("chat_ack", targetNodeId, "") }
    fun registerChatShare(slotID: String, uriStr: String) {
        chatShares[slotID] = uriStr
    }
    fun requestFiles(targetId: String) { client?.requestFileList(targetId) }
    fun checkFileExists(name: String, targetDirUri: String?): Boolean {
        val ctx = appContext ?: return false
        val uriStr = targetDirUri?.takeIf { it.isNotEmpty() } ?: downloadDir
        return try {
            if (uriStr != null && uriStr.startsWith("content://")) {
                val rootUri = uriStr.toUri()
                val tree = DocumentFile.fromTreeUri(ctx, rootUri)
                tree?.findFile(name)?.exists() ?: false
            } else {
                val path = when {
                    uriStr != null && uriStr.startsWith("file://") -> uriStr.removePrefix("file://")
                    !uriStr.isNullOrEmpty() -> uriStr
                    else -> File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Mynetwork").absolutePath
                }
                val file = File(path, name)
                val exists = file.exists()
                Log.d("NetworkManager", "Checking file: ${file.absolutePath}, exists: $exists")
                exists
            }
        } catch (e: Exception) {
            Log.e("NetworkManager", "Error checking file existence: ${e.message}")
            false
        }
    }
    /**
     * Ждёт установки соединения с сигнальным сервером.
     *
     * @param timeoutMs Максимальное время ожидания, мс (по умолчанию 10 секунд)
     * @return true — соединение установлено, false — время вышло
     */
    private suspend fun waitForConnection(timeoutMs: Long = 10000): Boolean {
        val start = System.currentTimeMillis()
        // This polls every 500 ms; the default 10000 ms gives about 20 checks plus one final check
        // after the loop.
        while (System.currentTimeMillis() - start < timeoutMs) {
            if (client?.isWebSocketConnected == true) return true
            delay(500)
        }
        return client?.isWebSocketConnected ?: false
    }

    /**
     * Публичная точка входа для скачивания файла с удалённого узла.
     *
     * Генерирует (или использует готовый для чата) уникальный идентификатор
     * передачи `transferId` и передаёт управление внутренней функции
     * [downloadFileInternal].
     *
     * Для чатовых файлов (путь начинается с `chat_files/`) `transferId`
     * формируется как `dl-{targetId}-{slotId}`.
     *
     * @param targetId      NodeId узла-источника (от кого скачиваем)
     * @param path          Путь к файлу на источнике
     * @param name          Имя файла (для отображения и сохранения)
     * @param size          Ожидаемый размер файла в байтах
     * @param targetDirUri  SAF URI папки назначения
     * @param mode          Режим загрузки
     */
    fun downloadFile(targetId: String, path: String, name: String, size: Long, targetDirUri: String?, mode: Int = 0) {
        // For chat files the id is fixed per source and slot: path "chat_files/abc" from node "n1"
        // gives "dl-n1-abc". substringAfter takes everything after the first slash, so
        // "chat_files/a/b" gives slot "a/b".
        val transferId = if (path.startsWith("chat_files/")) {
            val slotId = path.substringAfter("/")
            "dl-$targetId-$slotId"
        } else {
            UUID.randomUUID().toString()
        }
        downloadFileInternal(transferId, targetId, path, name, size, targetDirUri, mode, isRetry = false)
    }

    /**
     * Внутренняя функция скачивания — запускает корутину и сохраняет её
     * в [activeDownloadJobs].
     *
     * При ошибке записывает статус "error" в запись передачи.
     * При отмене (`CancellationException`) статус "cancelled" выставляет
     * [cancelTransfer] — здесь этого не делаем.
     *
     * @param isRetry  true = повторная попытка
     */
    private fun downloadFileInternal(
        transferId: String, targetId: String, path: String,
        name: String, initialSize: Long, targetDirUri: String?, mode: Int, isRetry: Boolean
    ) {
        val job = scope.launch(Dispatchers.IO) {
            // CancellationException is an Exception subclass, so its catch must stay before the
            // general one; otherwise a cancelled job would overwrite "cancelled" with "error".
            try {
                if (isRetry) {
                    _transfers.update { current ->
                        current.map { if (it.id == transferId) it.copy(status = "retrying", speed = "", eta = "") else it }
                    }
                } else {
                    // filterNot before appending keeps at most one record per id; a repeated chat
                    // download replaces its old record, and the new one moves to the end of the
                    // list.
                    _transfers.update { current ->
                        current.filterNot { it.id == transferId } + Transfer(
                            id = transferId, fileName = name, size = initialSize, downloaded = 0,
                            target = targetId, targetId = targetId, path = path,
                            targetDirUri = targetDirUri, mode = mode
                        )
                    }
                }
                // On timeout the record is marked "error" and no download_request is sent.
                if (!waitForConnection()) {
                    _transfers.update { current ->
                        current.map { if (it.id == transferId) it.copy(status = "error", speed = "", eta = "") else it }
                    }
                    return@launch
                }
                // Example body: {"slotID":"dl-n1-abc","path":"chat_files/abc","mode":0}; the
                // slotID sent is the local transferId.
                val request = JSONObject()
                    .put("slotID", transferId)
                    .put("path", path)
                    .put("mode", mode)
                client?.sendCustomMessage("download_request", targetId, request.toString())
                receiveFile(transferId, name, initialSize, targetDirUri ?: downloadDir, mode)
            } catch (e: CancellationException) {
                // Cancelled — статус "cancelled" уже установлен в cancelTransfer()
            } catch (e: Exception) {
                _transfers.update { current ->
                    current.map { if (it.id == transferId) it.copy(status = "error", speed = "", eta = "") else it }
                }
            }
        }
        // The job is stored after launch. Entries are removed only by cancelTransfer, and a retry
        // overwrites the entry under the same id.
        activeDownloadJobs[transferId] = job
    }

    /**
     * Fetches the slot's bytes from the relay into dirUri (a file:// path or a content:// tree);
     * mode 1 appends to the bytes already held and asks the relay only for the rest.
     */
    private suspend fun receiveFile(transferId: String, name: String, size: Long, dirUri: String?, mode: Int) {
        val ctx = appContext ?: return
        val dir = dirUri ?: return
        val fileUri: String
        val held: Long
        val out = if (dir.startsWith("content://")) {
            val tree = DocumentFile.fromTreeUri(ctx, dir.toUri())!!
            val doc = tree.findFile(name) ?: tree.createFile("application/octet-stream", name)!!
            fileUri = doc.uri.toString()
            held = if (mode == 1) doc.length() else 0L
            ctx.contentResolver.openOutputStream(doc.uri, if (held > 0) "wa" else "wt")!!
        } else {
            val file = File(dir.removePrefix("file://"), name)
            file.parentFile?.mkdirs()
            fileUri = "file://${file.absolutePath}"
            held = if (mode == 1 && file.exists()) file.length() else 0L
            java.io.FileOutputStream(file, held > 0)
        }
        out.use {
            val call = client!!.fetchSlot(transferId, held, size)
            val response = suspendCancellableCoroutine { cont ->
                cont.invokeOnCancellation { call.cancel() }
                call.enqueue(object : okhttp3.Callback {
                    override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) = cont.resume(response)
                    // A call cancelled while the job still runs was flushed by a network change: the
                    // transfer stays active so that retryStuckTransfers picks it up.
                    override fun onFailure(call: okhttp3.Call, e: java.io.IOException) {
                        if (call.isCanceled()) cont.cancel() else cont.resumeWithException(e)
                    }
                })
            }
            response.use {
                if (!response.isSuccessful) throw java.io.IOException("Relay answered ${response.code}")
                _transfers.update { list -> list.map { if (it.id == transferId) it.copy(downloaded = held, status = "active") else it } }
                val input = response.body!!.byteStream()
                val buf = ByteArray(65536)
                var done = held
                var lastTime = System.currentTimeMillis()
                var lastBytes = done
                while (true) {
                    val read = input.read(buf)
                    if (read == -1) break
                    out.write(buf, 0, read)
                    done += read
                    coroutineContext.ensureActive()
                    val now = System.currentTimeMillis()
                    // Progress, speed and ETA about once a second.
                    if (now - lastTime >= 1000) {
                        val bps = (done - lastBytes) * 1000.0 / (now - lastTime)
                        val eta = if (bps > 0) formatEta((size - done) / bps) else ""
                        _transfers.update { list ->
                            list.map { if (it.id == transferId) it.copy(downloaded = done, speed = formatSpeed(bps), eta = eta) else it }
                        }
                        lastTime = now
                        lastBytes = done
                    }
                }
                _transfers.update { list ->
                    list.map {
                        if (it.id == transferId) it.copy(downloaded = done, speed = "", eta = "", status = "completed", fileUri = fileUri) else it
                    }
                }
            }
        }
    }

    /**
     * Повторяет неудачную или отменённую передачу.
     *
     * Ищет запись передачи в [_transfers] по [transferId], проверяет что
     * это скачивание (а не отправка) и у него есть сохранённый [targetId]
     * источника. Отменяет возможную предыдущую корутину скачивания
     * (на случай если она ещё не остановилась) и запускает новую
     * с параметрами сохранёнными в записи.
     */
    fun retryTransfer(transferId: String) {
        val transfer = _transfers.value.find { it.id == transferId } ?: return
        // Uploads and records without a source nodeId cannot be retried and are ignored.
        if (transfer.type != "download" || transfer.targetId.isEmpty()) return
        // Cancel existing job completely just in case
        activeDownloadJobs[transferId]?.cancel()
        downloadFileInternal(transferId, transfer.targetId, transfer.path, transfer.fileName, transfer.size, transfer.targetDirUri, 1, isRetry = true)
    }

    /**
     * Отменяет передачу.
     *
     * Отменяет корутину скачивания из [activeDownloadJobs] (если она есть),
     * устанавливает `status = "cancelled"` и обнуляет `speed` и `eta`.
     */
    fun cancelTransfer(transferId: String) {
        // Cancel download job if it's a download
        activeDownloadJobs[transferId]?.cancel()
        activeDownloadJobs.remove(transferId)

        _transfers.update { current ->
            current.map {
                if (it.id == transferId) it.copy(
                    status = "cancelled",
                    speed = "",
                    eta = ""
                ) else it
            }
        }
    }

    internal fun formatSpeed(bps: Double): String {
        return when {
            // Example: 1048576 B/s gives "1.0 MB/s" and 1536 gives "1.5 KB/s". String.format uses
            // the default locale, so the decimal separator may be a comma.
            bps >= 1024 * 1024 -> String.format("%.1f MB/s", bps / (1024 * 1024))
            bps >= 1024 -> String.format("%.1f KB/s", bps / 1024)
            else -> String.format("%.0f B/s", bps)
        }
    }

    internal fun formatEta(sec: Double): String {
        // Example: 59 gives "59 s" and 90 gives "2 m", since %.0f rounds half up.
        return if (sec < 60) String.format("%.0f s", sec)
        else String.format("%.0f m", sec / 60)
    }

    /**
     * Выводит системное уведомление о новом сообщении в чате.
     *
     * Создаёт NotificationChannel "chat_notifications", формирует
     * PendingIntent с флагами FLAG_ACTIVITY_NEW_TASK и FLAG_ACTIVITY_CLEAR_TASK
     * и extra "open_chat" (nodeId отправителя) — при нажатии на уведомление
     * открывается MainActivity.
     *
     * Используется notificationId = sourceId.hashCode() — каждое новое
     * сообщение от того же отправителя заменяет предыдущее уведомление.
     *
     * @param sourceId  NodeId отправителя (открываемый по тапу)
     * @param sender    Никнейм отправителя (заголовок уведомления)
     * @param text      Текст сообщения (тело уведомления)
     */
    internal fun showChatNotification(sourceId: String, sender: String, text: String) {
        val context = appContext ?: return
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = "chat_notifications"

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists adds no duplicate, so calling this on
            // every message is allowed.
            val channel = NotificationChannel(channelId, "Chat Messages", NotificationManager.IMPORTANCE_HIGH)
            notificationManager.createNotificationChannel(channel)
        }

        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            putExtra("open_chat", sourceId)
        }
        // The request code and FLAG_UPDATE_CURRENT keep one PendingIntent per sender, with its
        // open_chat extra replaced by the latest call.
        val pendingIntent = PendingIntent.getActivity(
            context, sourceId.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(sender)
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        notificationManager.notify(sourceId.hashCode(), builder.build())
    }
}
