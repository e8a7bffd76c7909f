/*
 * A foreground service that keeps the network connection running and shows its state in one
 * ongoing notification. onCreate copies the saved nickname, network name and download folder into
 * NetworkManager, falling back to a "Mynetwork" folder under the public Downloads folder. It then
 * creates the channel, calls startForeground and only after that calls initAndConnect. A coroutine
 * combines the transfer list with the connection flag and rebuilds notification 1 on every change,
 * using createNotification for the text, the progress bar and the tap action.
 */
package com.example.mynetwork.network

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.example.mynetwork.MainActivity
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class KeepAliveService : Service() {
    /**
     * Cancelled in onDestroy, so the collector launched in onCreate stops with the service.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Main + Job())

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        
        // Initialize preferences
        val prefs = getSharedPreferences("mynetwork_prefs", MODE_PRIVATE)
        NetworkManager.myNickname = prefs.getString("nickname", "User") ?: "User"
        NetworkManager.networkName = prefs.getString("networkName", "Global") ?: "Global"
        var currentDownloadDir = prefs.getString("downloadDir", null)
        // A stored empty string also falls back to the default folder.
        if (currentDownloadDir.isNullOrEmpty()) {
            val downloadFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val mynetworkFolder = File(downloadFolder, "Mynetwork")
            if (!mynetworkFolder.exists()) {
                mynetworkFolder.mkdirs()
            }
            currentDownloadDir = "file://" + mynetworkFolder.absolutePath
            prefs.edit().putString("downloadDir", currentDownloadDir).apply()
        }
        NetworkManager.downloadDir = currentDownloadDir
        
        // Uses the same ID 1 as updateNotification, so each update replaces this notification. A
        // progress of 0f shows no bar.
        startForeground(1, createNotification("Connecting to P2P network...", 0f))

        NetworkManager.initAndConnect(this)

        // Observe transfers and connection state to update the ongoing notification
        serviceScope.launch {
            // combine emits only after both flows have a value, then again whenever either one
            // changes.
            combine(NetworkManager.transfers, NetworkManager.connectionState) { transfers, connected -> 
                Pair(transfers, connected) 
            }.collectLatest { (transfers, connected) ->
                val activeTransfers = transfers.filter { 
                    // Transfers with any other status are left out of the count and the average.
                    it.status == "active" || it.status == "retrying" 
                }

                if (activeTransfers.isEmpty()) {
                    val status = if (connected) "Connected — Deep connection maintained" else "Reconnecting..."
                    updateNotification(status, 0f)
                } else {
                    // Summarise active transfers and their average progress
                    val bigText = StringBuilder()
                    var totalProgress = 0f
                    activeTransfers.forEach { t ->
                        val p = if (t.size > 0) t.downloaded.toFloat() / t.size.toFloat() else 0f
                        totalProgress += p
                        val dir = if (t.type == "upload") "↑" else "↓"
                        val warn = if (t.status == "retrying") "⏳" else ""
                        // Each line reads like "↓ name: 25% (speed, eta)", with "⏳" before the
                        // name while retrying.
                        bigText.append("$dir $warn${t.fileName}: ${(p * 100).toInt()}% (${t.speed}, ${t.eta})\n")
                    }
                    // The list is known to be non-empty here. For example, 0.25 and 0.75 average
                    // to 0.5.
                    val avgProgress = totalProgress / activeTransfers.size
                    // trimEnd drops the last newline, so a single transfer becomes one plain line
                    // and two or more show as expandable text.
                    updateNotification(bigText.toString().trimEnd(), avgProgress, hasActiveTransfers = true)
                }
            }
        }
    }

    /**
     * START_STICKY asks the system to recreate the service if it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        super.onDestroy()
        serviceScope.cancel()
    }

    fun updateNotification(contentText: String, progress: Float, hasActiveTransfers: Boolean = false) {
        val notification = createNotification(contentText, progress, hasActiveTransfers)
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(1, notification)
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26. On older versions, NotificationCompat
        // ignores the channel ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel(
                "mynetwork_channel",
                "Mynetwork P2P Connection",
                NotificationManager.IMPORTANCE_LOW
            )
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(serviceChannel)
        }
    }

    private fun createNotification(contentText: String, progress: Float, hasActiveTransfers: Boolean = false): Notification {
        val notificationIntent = Intent(this, MainActivity::class.java).apply {
            setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            if (hasActiveTransfers) {
                putExtra("open_tab", "downloads")
            }
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // on each update.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, notificationIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        
        val builder = NotificationCompat.Builder(this, "mynetwork_channel")
            .setContentTitle("Mynetwork")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(pendingIntent)

        // For example, three lines give a collapsed text of "3 active transfers...".
        if (contentText.contains("\n")) {
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(contentText))
            builder.setContentText("${contentText.lineSequence().count()} active transfers...")
        } else {
            builder.setContentText(contentText)
        }

        // The bar shows only for values strictly between 0 and 1. For example, 0.5 becomes 50 of
        // 100, while 0 or 1 remove the bar.
        if (progress > 0f && progress < 1f) {
            builder.setProgress(100, (progress * 100).toInt(), false)
        } else {
            builder.setProgress(0, 0, false)
        }

        return builder.build()
    }
}
