/*
 * Robolectric test of folder sharing. A folder chosen in Settings through the system picker is
 * listed to the member Alice when she requests the app's file list. A file excluded in the user's
 * own listing disappears for her, and both the folder and the exclusion survive a relaunch.
 */
package com.example.mynetwork

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.mynetwork.network.NetworkManager
import java.io.File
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

    /**
     * Collects the "name" field of each entry, keeping the listing's order.
     */
    private fun names(list: JSONArray) = (0 until list.length()).map { list.getJSONObject(it).getString("name") }

    /**
     * Earlier listings stay in fileLists, so the method waits for the count to grow and reads only
     * the newest one.
     */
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
        // Registers a local documents provider so that a tree URI for a plain directory can be
        // resolved.
        LocalDocumentsProvider.register()
        // a.txt is written after b.txt, so the order in the listing cannot come from creation
        // order.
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
            // Answers the pending folder picker request with the tree URI, as the system picker
            // would.
            shadow.receiveResult(picker, Activity.RESULT_OK, Intent().setData(LocalDocumentsProvider.treeUri(folder)))
        }
        compose.onNodeWithText("Music").assertExists()
        // The directory "sub" comes first, then the files by name.
        assertEquals(listOf("sub", "a.txt", "b.txt"), listingOf(alice))

        // Exclude a.txt from the user's own listing: peers no longer see it.
        compose.onNodeWithText("My files").performScrollTo().performClick()
        waitUntil { compose.shown("a.txt") }
        // Tapping a file in My files excludes it from what members see.
        compose.onNodeWithText("a.txt").performClick()
        assertEquals(listOf("sub", "b.txt"), listingOf(alice))

        // Folders and exclusions are kept across a relaunch.
        scenario.close()
        // A fresh launch must read the shared folder and the exclusion back from storage.
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNodeWithText("Music").assertExists()
        assertEquals(listOf("sub", "b.txt"), listingOf(alice))
    }
}
