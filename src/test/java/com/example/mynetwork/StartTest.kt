package com.example.mynetwork

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun agreementThenDownloadFolderThenMainScreen() {
        val (scenario, service) = launchApp()
        compose.onNodeWithText("Get Started").assertIsNotEnabled()
        compose.onNodeWithText("I fully understand the risks and accept the agreement").performScrollTo().performClick()
        compose.onNodeWithText("Get Started").performScrollTo().assertIsEnabled().performClick()
        compose.onNodeWithText("Download folder").assertExists()
        compose.onNodeWithText("Download/Mynetwork", substring = true).assertExists()

        // The service runs in the foreground with its ongoing notification.
        val shadowService = shadowOf(service!!.get())
        assertEquals(1, shadowService.lastForegroundNotificationId)
        assertTrue(shadowService.isLastForegroundNotificationAttached)

        // A relaunch does not ask again; confirming shows the main screen.
        scenario.close()
        androidx.test.core.app.ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Get Started").assertDoesNotExist()
        compose.onNodeWithText("Confirm").performClick()
        compose.onNodeWithText("Participants").assertExists()
        compose.onNodeWithContentDescription("Settings").assertExists()
    }
}
