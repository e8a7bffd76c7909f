/*
 * Robolectric UI test of browsing a member's shared files. Opening Bob's files shows an
 * indeterminate progress bar, which must clear by itself when no listing arrives. Once Bob has a
 * listing, Refresh must show it in a fixed order, with a formatted size and an update time.
 */
package com.example.mynetwork

import android.os.Looper
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class BrowseTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Returns the node's top edge in root coordinates, so a smaller value means the node is higher
     * on screen. The test uses it to check list order.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun browsesAMembersFiles() {
        startRelay()
        pastStartScreens()
        launchApp()
        val bob = Member("Bob")
        waitUntil { compose.shown("Bob") }
        compose.onNodeWithContentDescription("Files").performClick()
        // An indeterminate progress bar is the loading indicator shown while a listing is awaited.
        val loading = hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)
        compose.onNode(loading).assertExists()
        // Bob does not answer: the loading flag ends after 60 s all the same.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        compose.onNode(loading).assertDoesNotExist()

        // The entries are deliberately unsorted, so the order check below proves that the app
        // sorts them.
        bob.files = listOf(
            mapOf("name" to "b.txt", "size" to 2048, "path" to "x/b.txt", "is_dir" to false),
            mapOf("name" to "Docs", "size" to 0, "path" to "x/Docs", "is_dir" to true),
            mapOf("name" to "A.txt", "size" to 10, "path" to "x/A.txt", "is_dir" to false)
        )
        compose.onNodeWithContentDescription("Refresh").performClick()
        waitUntil { compose.shown("b.txt") }
        compose.onNode(loading).assertDoesNotExist()
        // The directory comes first, then the files by name: "A.txt" before "b.txt".
        assert(top("Docs") < top("A.txt") && top("A.txt") < top("b.txt"))
        // 2048 bytes are shown as 2048 / 1024 = "2 KB".
        compose.onNodeWithText("2 KB").assertExists()
        compose.onNodeWithText("Updated:", substring = true).assertExists()
    }
}
