// The start command's runner (not part of the app): Robolectric is the Android host here, so this
// starts the relay from stubs/, launches MainActivity and the service it starts, and saves
// pictures of the screens to target/. Run by the README's start command, not by `mvn test`.
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.mynetwork.MainActivity
import com.example.mynetwork.network.KeepAliveService
import com.example.mynetwork.network.NetworkClient
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val relay = Relay().start(System.getProperty("relay.port", "0").toInt())
        NetworkClient.relayUrl = relay.baseUrl
        println("Relay at ${relay.baseUrl}")
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        if (System.getProperty("start.agreed") == "true") {
            // A returning user: the agreement and the download folder were confirmed before.
            app.getSharedPreferences("mynetwork_prefs", 0).edit()
                .putBoolean("isAgreed", true).putBoolean("isDownloadDirConfirmed", true).commit()
        }
        // Other users of the relay, in the app's default network.
        System.getProperty("start.members", "").split(",").filter { it.isNotBlank() }.forEach {
            NetworkClient(java.util.UUID.randomUUID().toString()).connectWebSocket(it.trim(), "Global")
        }
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        shadowOf(app).nextStartedService?.let {
            Robolectric.buildService(KeepAliveService::class.java, it).create().startCommand(0, 1)
        }
        // Lets the app connect and the screen settle, then saves it.
        repeat(System.getProperty("start.seconds", "3").toInt() * 10) {
            shadowOf(Looper.getMainLooper()).idle()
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
