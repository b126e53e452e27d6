/*
 * Launches MainActivity against a MockWebServer running StubBackend, prints the screen's semantics
 * tree and writes a PNG of the window; it asserts nothing. The base-URL property is set before
 * launch so the app talks to the mock server.
 */
package dev.cyvinex.mpi

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import dev.cyvinex.mpi.stubs.StubBackend
import java.io.File
import okhttp3.mockwebserver.MockWebServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app in its host here (`mvn test -Dtest=StudioLaunch`; `mvn test` alone doesn't run it):
 * the backend replacement, then MainActivity; prints the screen's text and writes target/studio.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StudioLaunch {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun launch() {
        // Given an empty map, the backend has no email-and-password pairs, and the screen opens on
        // sign-in.
        val server = MockWebServer().apply { dispatcher = StubBackend(emptyMap()) }
        System.setProperty("mpi.apiBaseUrl", server.url("/").toString())
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        println(compose.onRoot().printToString())
        // The class's NATIVE graphics mode is what lets draw produce real pixels under
        // Robolectric.
        scenario.onActivity {
            val view = it.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/studio.png").outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
        }
        server.shutdown()
    }
}
