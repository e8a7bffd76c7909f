package com.example.mynetwork

import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.mynetwork.network.ConnectionListener
import com.example.mynetwork.network.KeepAliveService
import com.example.mynetwork.network.NetworkClient
import com.example.mynetwork.network.NetworkManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
class RulesTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    @Config(qualifiers = "ru")
    fun autoLanguageFollowsARussianLocale() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Начать работу").assertExists()
    }

    @Test
    fun formatsSpeedAndEta() {
        assertEquals("500 B/s", NetworkManager.formatSpeed(500.0))
        assertEquals("1.5 KB/s", NetworkManager.formatSpeed(1536.0))
        assertEquals("1.0 MB/s", NetworkManager.formatSpeed(1048576.0))
        assertEquals("59 s", NetworkManager.formatEta(59.0))
        assertEquals("2 m", NetworkManager.formatEta(90.0))
    }

    @Test
    fun participantUpdatesDropSelfAndKeepStarsOfThoseStillListed() {
        fun update(vararg members: Pair<String, Boolean>) = ConnectionListener.onParticipantsUpdated(JSONArray(members.map { (id, online) ->
            JSONObject().put("node_id", id).put("nickname", id.uppercase()).put("is_online", online)
        }))
        fun list() = NetworkManager.participants.value.map { "${it.nickname}${if (it.isStarred) "*" else ""}${if (it.isOnline) "" else "-"}" }
        ConnectionListener.onIdConfirmed("me")
        update("me" to true, "a" to true, "b" to true)
        assertEquals(listOf("A", "B"), list())
        NetworkManager.toggleStar("b")
        update("a" to true, "b" to false, "c" to true)
        assertEquals(listOf("B*-", "A", "C"), list())
        update("a" to true)
        update("a" to true, "b" to true)
        assertEquals(listOf("A", "B"), list())
    }

    @Test
    fun ongoingNotificationAveragesActiveTransfers() {
        NetworkClient.relayUrl = "http://127.0.0.1:9"
        Robolectric.buildService(KeepAliveService::class.java).create()
        NetworkManager._transfers.value = listOf(
            NetworkManager.Transfer("1", "a.bin", 100, 25),
            NetworkManager.Transfer("2", "b.bin", 100, 75, type = "upload"),
            NetworkManager.Transfer("3", "c.bin", 100, 0, status = "error")
        )
        waitUntil { shadowOf(app.getSystemService(NotificationManager::class.java)!!).getNotification(1)?.extras?.getInt(Notification.EXTRA_PROGRESS) == 50 }
        val extras = shadowOf(app.getSystemService(NotificationManager::class.java)!!).getNotification(1).extras
        assertEquals("2 active transfers...", extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("↓ a.bin: 25% (, )\n↑ b.bin: 75% (, )", extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
    }
}
