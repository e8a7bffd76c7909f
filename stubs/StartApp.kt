// The start command's runner (not part of the app): Robolectric is the Android host here, so this
// starts the relay from stubs/, launches MainActivity and the service it starts, and saves
// pictures of the screens to target/. Run by the README's start command, not by `mvn test`.
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.mynetwork.MainActivity
import com.example.mynetwork.network.KeepAliveService
import com.example.mynetwork.network.NetworkClient
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val relay = Relay().start(System.getProperty("relay.port", "0").toInt())
        NetworkClient.relayUrl = relay.baseUrl
        println("Relay at ${relay.baseUrl}")
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // Other users of the relay, in the app's default network.
        System.getProperty("start.members", "").split(",").filter { it.isNotBlank() }.forEach {
            NetworkClient(java.util.UUID.randomUUID().toString()).connectWebSocket(it.trim(), "Global")
        }
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        shadowOf(app).nextStartedService?.let {
            Robolectric.buildService(KeepAliveService::class.java, it).create().startCommand(0, 1)
        }
        if (System.getProperty("start.accept") == "true") {
            // Ticks the agreement, accepts it and confirms the download folder, as a user does.
            compose.onNodeWithText("I fully understand the risks and accept the agreement").performScrollTo().performClick()
            compose.onNodeWithText("Get Started").performScrollTo().performClick()
            compose.onNodeWithText("Confirm").performClick()
        }
        // Lets the app connect and the screen settle, then saves it.
        repeat(System.getProperty("start.seconds", "3").toInt() * 10) {
            compose.waitForIdle()
            Thread.sleep(100)
        }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Saved target/screen.png")
        relay.stop()
    }
}
