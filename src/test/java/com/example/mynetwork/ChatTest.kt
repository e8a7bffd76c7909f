/*
 * End-to-end Robolectric test of one chat with the member Bob over a test relay. It follows a sent
 * message from one tick to delivered once Bob acks. It checks that an incoming message is shown,
 * acked and notified, and that it raises an unread badge while the chat is closed. Both
 * onNewIntent and a relaunch from the notification's intent must open the chat. A tapped link must
 * offer Copy and Open, and clearing history must empty both the screen and the view model's state.
 */
package com.example.mynetwork

import android.app.Notification
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import com.example.mynetwork.network.NetworkManager
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real text layout, so that a tap lands on the link
class ChatTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Reads the view model's current message list for id on the activity's thread. An unknown id
     * yields an empty list.
     */
    private fun messages(scenario: ActivityScenario<MainActivity>, id: String): List<ChatMessage> {
        var list = emptyList<ChatMessage>()
        scenario.onActivity { list = ViewModelProvider(it)[AppViewModel::class.java].uiState.value.messagesMap[id].orEmpty() }
        return list
    }

    @Test
    fun sendReceiveNotifyKeepClearAndLinks() {
        startRelay()
        pastStartScreens()
        // Only the scenario from launchApp's pair is kept. It is a var because it is replaced when
        // the app is relaunched from the notification.
        var scenario = launchApp().first
        val bob = Member("Bob")
        waitUntil { bob.sees("User") && compose.shown("Bob") }
        // The app's node id is the address Bob uses for chat messages and for chat_ack.
        val appId = NetworkManager.myNodeId

        // Send: one tick, then two once Bob acks.
        compose.onNodeWithText("Bob").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("hello Bob")
        compose.onNodeWithContentDescription("Send").performClick()
        compose.onNodeWithText("hello Bob").assertExists()
        waitUntil { bob.chats.contains(appId to "hello Bob") }
        // Before any ack there is exactly one message, and it is not yet delivered.
        assertEquals(listOf(false), messages(scenario, bob.id).map { it.isDelivered })
        // A chat_ack with an empty payload is enough to mark the sent message delivered.
        bob.client.sendCustomMessage("chat_ack", appId, "")
        waitUntil { messages(scenario, bob.id).single().isDelivered }

        // Receive in the open chat: shown, acked, notified.
        bob.client.sendChatMessage(appId, "hi there")
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // singleOrNull yields null both when no notification is titled "Bob" and when more than
        // one is.
        fun notification() = notifications.allNotifications.singleOrNull { it.extras.getString(Notification.EXTRA_TITLE) == "Bob" }
        waitUntil { compose.shown("hi there") && bob.acks.contains(appId) && notification() != null }
        val notification = notification()!!
        val tapIntent = shadowOf(notification.contentIntent).savedIntent
        // The tap intent carries Bob's id under "open_chat". The same intent is reused below to
        // relaunch the app.
        assertEquals(bob.id, tapIntent.getStringExtra("open_chat"))

        // Receive with the chat closed: a badge until the chat is opened.
        compose.onNodeWithContentDescription("Back").performClick()
        bob.client.sendChatMessage(appId, "see https://example.org now")
        // "1" is the unread badge for the one message received while the chat was closed.
        waitUntil { compose.shown("1") }
        compose.onNodeWithText("Bob").performClick()
        compose.onNodeWithText("see https://example.org now").assertExists()
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Bob").assertExists()
        compose.onNodeWithText("1").assertDoesNotExist()

        // onNewIntent with open_chat opens the chat.
        scenario.onActivity {
            // Delivers the intent to the running activity, as a notification tap does while the
            // app is open.
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent().putExtra("open_chat", bob.id))
        }
        compose.onNodeWithText("hi there").assertExists()

        // A relaunch from the notification's intent opens the chat with its history.
        scenario.close()
        // The chat history must survive closing the activity, since all three messages are
        // expected after this launch.
        scenario = ActivityScenario.launch(tapIntent)
        listOf("hello Bob", "hi there", "see https://example.org now").forEach { compose.onNodeWithText(it).assertExists() }

        // A tapped link offers Copy and Open; Copy puts it on the clipboard.
        compose.onNodeWithText("see https://example.org now").performClick()
        // The menu labels carry a leading space, so the match must include it.
        compose.onNodeWithText(" Open").assertExists()
        compose.onNodeWithText(" Copy").performClick()
        compose.onNodeWithText(" Copy").assertDoesNotExist()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Only the URL is copied, not the whole message text.
        assertEquals("https://example.org", clipboard.primaryClip!!.getItemAt(0).text)

        // Clear history empties the chat.
        compose.onNodeWithContentDescription("Clear history").performClick()
        compose.onNodeWithText("hi there").assertDoesNotExist()
        // The view model's list must be empty too, not merely the screen.
        assertEquals(emptyList<ChatMessage>(), messages(scenario, bob.id))
        scenario.close()
    }
}
