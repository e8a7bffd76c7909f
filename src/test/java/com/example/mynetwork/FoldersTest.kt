package com.example.mynetwork

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.mynetwork.network.NetworkManager
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.LocalDocumentsProvider

@RunWith(AndroidJUnit4::class)
class FoldersTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top
    private fun names(list: JSONArray) = (0 until list.length()).map { list.getJSONObject(it).getString("name") }

    private fun listingOf(member: Member): List<String> {
        val before = member.fileLists.size
        member.client.requestFileList(NetworkManager.myNodeId)
        waitUntil { member.fileLists.size > before }
        return names(member.fileLists.last())
    }

    @Test
    fun sharedFolderIsListedToMembersWithoutExcludedFilesAcrossRestarts() {
        startRelay()
        pastStartScreens()
        LocalDocumentsProvider.register()
        val folder = File(app.filesDir, "Music").apply { mkdirs() }
        File(folder, "b.txt").writeText("bb")
        File(folder, "a.txt").writeText("a")
        File(folder, "sub").mkdirs()
        val (scenario, _) = launchApp()
        val alice = Member("Alice")
        waitUntil { alice.sees("User") }

        // Add the folder in Settings through the system folder picker.
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNodeWithText("Add folder").performScrollTo().performClick()
        scenario.onActivity {
            val shadow = shadowOf(it)
            val picker = shadow.nextStartedActivityForResult.intent
            shadow.receiveResult(picker, Activity.RESULT_OK, Intent().setData(LocalDocumentsProvider.treeUri(folder)))
        }
        compose.onNodeWithText("Music").assertExists()
        assertEquals(listOf("sub", "a.txt", "b.txt"), listingOf(alice))

        // Exclude a.txt from the user's own listing: peers no longer see it.
        compose.onNodeWithText("My files").performScrollTo().performClick()
        waitUntil { shown("a.txt") }
        compose.onNodeWithText("a.txt").performClick()
        assertEquals(listOf("sub", "b.txt"), listingOf(alice))

        // Folders and exclusions are kept across a relaunch.
        scenario.close()
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNodeWithText("Music").assertExists()
        assertEquals(listOf("sub", "b.txt"), listingOf(alice))
    }

    @Test
    fun browsesAMembersFiles() {
        startRelay()
        pastStartScreens()
        launchApp()
        val bob = Member("Bob")
        waitUntil { shown("Bob") }
        compose.onNodeWithContentDescription("Files").performClick()
        val loading = hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)
        compose.onNode(loading).assertExists()
        // Bob does not answer: the loading flag ends after 60 s all the same.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        compose.onNode(loading).assertDoesNotExist()

        bob.files = listOf(
            mapOf("name" to "b.txt", "size" to 2048, "path" to "x/b.txt", "is_dir" to false),
            mapOf("name" to "Docs", "size" to 0, "path" to "x/Docs", "is_dir" to true),
            mapOf("name" to "A.txt", "size" to 10, "path" to "x/A.txt", "is_dir" to false)
        )
        compose.onNodeWithContentDescription("Refresh").performClick()
        waitUntil { shown("b.txt") }
        compose.onNode(loading).assertDoesNotExist()
        assert(top("Docs") < top("A.txt") && top("A.txt") < top("b.txt"))
        compose.onNodeWithText("2 KB").assertExists()
        compose.onNodeWithText("Updated:", substring = true).assertExists()
    }
}
