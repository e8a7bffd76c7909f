package com.example.mynetwork

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.mynetwork.network.NetworkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class JoinTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun listsItsNetworkKeepsStarsAndReconnects() {
        var relay = startRelay()
        pastStartScreens()
        launchApp()
        val alice = Member("Alice")
        val bob = Member("Bob", "Other")
        waitUntil { alice.sees("User") && compose.shown("Alice") }
        compose.onNodeWithText("online").assertExists()
        assertFalse(compose.shown("Bob") || bob.sees("User"))

        // The star stays through the next participant_update, and starred members come first.
        compose.onNodeWithContentDescription("Star").performClick()
        Member("Carol")
        waitUntil { compose.shown("Carol") }
        compose.onNodeWithContentDescription("Starred").assertExists()
        assertEquals(listOf("Alice", "Carol"), NetworkManager.participants.value.map { it.nickname })

        // The relay goes down and comes back on its port: the app reconnects by itself.
        val port = relay.port
        relay.stop()
        waitUntil { !NetworkManager.connectionState.value }
        relay = startRelay(port)
        waitUntil(40_000) { alice.sees("User") && NetworkManager.connectionState.value }
        waitUntil { NetworkManager.participants.value.any { it.nickname == "Alice" && it.isOnline } && compose.shown("Alice") }
        relay.stop()
    }
}
