/*
 * Runs the app once under Robolectric as a hand-driven launcher rather than an assertion test. It
 * starts the stub server and the media provider, builds the launcher intent and reshapes it from
 * system properties, and clicks each listed label. It then idles for the requested seconds, prints
 * the whole semantics tree, and can save a PNG through PixelCopy. The properties are applied in
 * order (share, vehicle, uri), so a uri replaces a share's action but keeps its text extra. main
 * runs the class through JUnitCore and exits with status 0 or 1.
 */
package it.oblania.app

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.Window
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import it.oblania.stubs.MediaStub
import it.oblania.stubs.StubServer
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The start: Robolectric plays the phone, starts NomadApplication and MainActivity with the
 * launcher intent (or a shared text, the openVehicle extra, a VIEW uri of the app's scheme), clicks
 * the given texts and prints what the screen shows. Not a test: run it with
 *   mvn -q test-compile exec:exec@start [-Dlaunch.click="Utilità,Torcia"] [-Dlaunch.share=TEXT]
 *     [-Dlaunch.vehicle=true] [-Dlaunch.uri=it.oblania.app://...] [-Dlaunch.seconds=5]
 * On x86_64, -Dlaunch.graphics=NATIVE -Dlaunch.screenshot=target/screen.png also writes a picture.
 */
@RunWith(AndroidJUnit4::class)
class NomadLauncher {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun launch() {
        println("NomadLauncher: stand-ins at ${StubServer.start()}")
        // Registers MediaStub under the "media" authority before the activity can query it.
        Robolectric.setupContentProvider(MediaStub::class.java, "media")
        val context = ApplicationProvider.getApplicationContext<Context>()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // A blank property counts as absent, so an empty -D value leaves the launcher intent as it
        // is.
        System.getProperty("launch.share").orEmpty().ifBlank { null }?.let {
            intent.setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, it)
        }
        if (System.getProperty("launch.vehicle") == "true") intent.putExtra("openVehicle", true)
        System.getProperty("launch.uri").orEmpty().ifBlank { null }?.let { intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(it)) }
        // Not closed: a consumed share or callback replaces the intent, which ActivityScenario.close() then waits for.
        ActivityScenario.launch<MainActivity>(intent).let { scenario ->
            for (label in System.getProperty("launch.click", "").split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
                println("NomadLauncher: click \"$label\"")
                // A label not yet composed may sit in a lazy list, so the first scrollable
                // container is asked to scroll to it. Failures are ignored.
                if (compose.onAllNodesWithText(label).fetchSemanticsNodes().isEmpty()) {
                    runCatching { compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(label)) }
                }
                // Scrolling is best effort, but the click fails if no node has the label, and that
                // ends the run.
                compose.onAllNodesWithText(label).onFirst().apply { runCatching { performScrollTo() } }.performClick()
                compose.waitForIdle()
            }
            // The default of 0 skips the loop. Each pass advances 16 ms of looper time and also
            // sleeps 16 ms, so 5 seconds is at most about 312 passes.
            val end = System.nanoTime() + System.getProperty("launch.seconds", "0").toLong() * 1_000_000_000
            while (System.nanoTime() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
                Thread.sleep(16)
            }
            compose.waitForIdle()
            // Unbounded depth prints every node of every root.
            println(compose.onAllNodes(isRoot()).printToString(maxDepth = Int.MAX_VALUE))
            System.getProperty("launch.screenshot").orEmpty().ifBlank { null }?.let { path ->
                scenario.onActivity { activity ->
                    val png = File(path).apply { parentFile?.mkdirs() }
                    // PNG is lossless, so the quality argument of 100 has no effect.
                    png.outputStream().use { pixelCopy(activity.window).compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("NomadLauncher: screenshot -> ${png.absolutePath}")
                }
            }
        }
    }

    private fun pixelCopy(window: Window): Bitmap {
        val view = window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val done = CountDownLatch(1)
        PixelCopy.request(window, bitmap, { done.countDown() }, Handler(Looper.getMainLooper()))
        // The callback is posted to the main looper, which is idled here so that it can run.
        shadowOf(Looper.getMainLooper()).idle()
        // After 5 seconds the bitmap is returned whether or not the copy has finished.
        done.await(5, TimeUnit.SECONDS)
        return bitmap
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(NomadLauncher::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            // The exit status carries the JUnit outcome to whatever started the process.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
