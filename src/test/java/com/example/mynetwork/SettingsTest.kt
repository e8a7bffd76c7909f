package com.example.mynetwork

import android.app.Notification
import android.app.NotificationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.mynetwork.network.NetworkManager
import java.io.File
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

// One flow: the app's statics (NetworkManager's network callback, the ViewModel factory's
// Application) stay bound to the first test's Application for the whole class.
@RunWith(AndroidJUnit4::class)
class SettingsTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun caps(transport: Int) = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(transport) }

    @Test
    fun notificationNetworkTypeChangeAndSettings() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val network = cm.activeNetwork!!
        shadowOf(cm).setNetworkCapabilities(network, caps(NetworkCapabilities.TRANSPORT_WIFI))
        var relay = startRelay()
        pastStartScreens()
        val (scenario, _) = launchApp()
        val ongoing = { shadowOf(app.getSystemService(NotificationManager::class.java)!!).getNotification(1) }
        val text = { ongoing()?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString() }
        val connected = "Connected — Deep connection maintained"
        waitUntil { text() == connected }

        // The relay drops and comes back.
        relay.stop()
        waitUntil { text() == "Reconnecting..." }
        relay = startRelay(relay.port)
        waitUntil { text() == connected }

        // A download from a member that doesn't answer its first request stays active.
        val bob = Member("Bob")
        waitUntil { bob.sees("User") }
        NetworkManager.downloadFile(bob.id, "x", "f.bin", 1000, null)
        waitUntil { bob.downloadRequests.size == 1 && text() == "↓ f.bin: 0% (, )" }
        bob.served = Random.nextBytes(1000)
        assertEquals("downloads", shadowOf(ongoing()!!.contentIntent).savedIntent.getStringExtra("open_tab"))

        // Wi-Fi to cellular: the app reconnects and asks for the stuck download again, which Bob serves.
        val cellular = caps(NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(cm).setNetworkCapabilities(network, cellular)
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(network, cellular) }
        waitUntil { bob.sees("User") && bob.downloadRequests.size == 2 && NetworkManager.transfers.value.single().status == "completed" }
        assertArrayEquals(bob.served, File(NetworkManager.transfers.value.single().fileUri!!.removePrefix("file://")).readBytes())

        // Settings: a new nickname and network.
        val carol = Member("Carol", "Home")
        waitUntil { compose.shown("Bob") }
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNodeWithText("Nickname").performTextReplacement("Neo")
        compose.onNodeWithText("Network name").performTextReplacement("Home")
        compose.onNodeWithText("Save").performClick()
        compose.onNodeWithContentDescription("Back").performClick()
        waitUntil { compose.shown("Carol") && !compose.shown("Bob") && carol.sees("Neo") && !bob.sees("Neo") }
        Thread.sleep(4_000) // past the 3 s after which a failed socket reconnects with its own nickname and network
        assertTrue(carol.sees("Neo") && !bob.sees("Neo"))

        // Language and theme.
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNodeWithText("Русский").performScrollTo().performClick()
        compose.onNodeWithText("Настройки").assertExists()
        compose.onNode(isToggleable()).performScrollTo().performClick()
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Участники").assertExists()

        // All of it survives a relaunch.
        scenario.close()
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Участники").assertExists()
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNodeWithText("Neo").assertExists()
        compose.onNodeWithText("Home").assertExists()
        compose.onNode(isToggleable()).performScrollTo().assertIsOff()
        assertEquals("Neo", prefs.getString("nickname", null))
        assertEquals("Home", prefs.getString("networkName", null))
        assertFalse(prefs.getBoolean("isDarkTheme", true))
        waitUntil { carol.sees("Neo") && !bob.sees("Neo") }
    }
}
