/*
 * Tests the level, compass and torch screens under Utilità by feeding them shadow sensor events
 * and camera state, then unit-tests the pure rules behind them: wheel correction and excess,
 * heading wrap-around, and acceptance of a course. Each test registers its sensors with sensor()
 * before start(). send delivers one event to every registered listener. idle advances both the
 * main looper and the compose clock, so timed loops can run. bubble renders the decor view onto a
 * bitmap canvas and reads back the last circle of radius 15.
 */
package it.oblania.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLegacyCanvas
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder

@RunWith(AndroidJUnit4::class)
class InstrumentsTest : AppTest() {
    private val sensors get() = context.getSystemService(SensorManager::class.java)

    private fun sensor(type: Int): Sensor = ShadowSensor.newInstance(type).also { shadowOf(sensors).addSensor(it) }

    /**
     * System.nanoTime makes the timestamps of successive events increase.
     */
    private fun send(sensor: Sensor, vararg values: Float) {
        shadowOf(sensors).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(System.nanoTime()).build()
        )
    }

    /** Lets the screen's loops run a while, on the test clock and the main looper's. */
    private fun idle(millis: Long) {
        // Both clocks are moved: work posted to the looper and compose frame time each wait on
        // their own clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        compose.mainClock.advanceTimeBy(millis)
        compose.waitForIdle()
    }

    /** The centre of the level's bubble, in the drawing's units: the dial's centre is (180, 286) and the nose is up. */
    private fun bubble(app: ActivityScenario<MainActivity>): Pair<Float, Float> {
        // Stays at (0, 0) if onActivity never runs the block.
        var centre = 0f to 0f
        app.onActivity { activity ->
            val view = activity.window.decorView
            val canvas = Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888))
            // The host's legacy graphics record each circle; they stop at the back arrow's icon, drawn after the level.
            runCatching { view.draw(canvas) }
            val drawn = Shadow.extract<ShadowLegacyCanvas>(canvas)
            // last throws if no circle of radius 15 was recorded, which fails the test rather than
            // returning a wrong point.
            centre = (0 until drawn.circlePaintHistoryCount).map { drawn.getDrawnCircle(it) }.last { it.radius == 15f }.let { it.centerX to it.centerY }
        }
        return centre
    }

    @Test
    fun levelReadsTiltNamesWheelsAndCalibrates() {
        val accelerometer = sensor(Sensor.TYPE_ACCELEROMETER)
        val app = start()
        click("Utilità")
        click("Livella")
        assertTrue(shown("In attesa del sensore di inclinazione"))
        // With z at 10, an x of 1 is the reading the screen shows as lateral +10,0%.
        send(accelerometer, 1f, 0f, 10f)
        compose.waitForIdle()
        assertTrue(shown("Laterale +10,0%", substring = true))
        assertTrue(shown("Alza ant. sinistra · post. sinistra"))
        // The bubble drifts toward the raised side: right, then also toward the nose.
        assertTrue(bubble(app).let { it.first > 180f && it.second == 286f })
        // Adding y = 2 must move the bubble above the centre line, to a y below 286.
        send(accelerometer, 1f, 2f, 10f)
        compose.waitForIdle()
        assertTrue(bubble(app).second < 286f)
        // After the long press, Azzera takes the current reading as level, so the same tilt then
        // shows +0,0%.
        compose.onNode(hasContentDescription("Sagoma del camper e bolla")).performSemanticsAction(SemanticsActions.OnLongClick)
        click("Azzera")
        assertTrue(shown("Camper in piano"))
        assertTrue(shown("Laterale +0,0%", substring = true))
    }

    @Test
    fun compassShowsTheSensorHeadingAndFacesCanBeChosen() {
        val magnet = sensor(Sensor.TYPE_MAGNETIC_FIELD)
        val accelerometer = sensor(Sensor.TYPE_ACCELEROMETER)
        start()
        click("Utilità")
        click("Quadranti bussola")
        click("Cruscotto")
        // The Cruscotto choice is stored as index 1 under "compass" in the "instruments"
        // preferences.
        assertEquals(1, context.getSharedPreferences("instruments", 0).getInt("compass", 0))
        click("Bussola")
        // Phone flat, field pointing north and down: heading 0.
        send(accelerometer, 0f, 0f, 9.81f)
        send(magnet, 0f, 22f, -40f)
        // 400 ms lets the heading pass through the screen's timed updates before its description
        // is read.
        idle(400)
        // runCatching turns a missing node into false, which assertTrue then reports as a failure.
        assertTrue(runCatching { compose.onNode(hasContentDescription("Cruscotto, 0 gradi, N")).assertExists() }.isSuccess)
    }

    @Test
    fun torchTurnsTheFlashOnAndOff() {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        // Camera "0", which declares a flash, is the only camera the manager knows about.
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        val cameras = context.getSystemService(CameraManager::class.java)
        shadowOf(cameras).addCamera("0", characteristics)
        start()
        click("Utilità")
        click("Torcia")
        click("Accendi torcia")
        assertTrue(shadowOf(cameras).getTorchMode("0"))
        click("Spegni torcia")
        assertFalse(shadowOf(cameras).getTorchMode("0"))
    }

    @Test
    fun wheelRulesRaiseTheLowSideBeyondTolerance() {
        // Raising one side by 4 puts 4 on list positions 0 and 2. A value of 3 on the other axis
        // puts 3 on positions 2 and 3.
        assertEquals(listOf(4f, 0f, 4f, 0f), wheelCorrection(4f, 0f))
        assertEquals(listOf(0f, 0f, 3f, 3f), wheelCorrection(0f, 3f))
        // wheelExcess gives 2 for an input of 4, and nothing for 1.5 or 0, so small tilts need no
        // correction.
        assertEquals(listOf(2f, 0f, 2f, 0f), wheelExcess(4f, 0f))
        assertEquals(listOf(0f, 0f, 0f, 0f), wheelExcess(1.5f, 0f))
        assertEquals(listOf(0f, 0f, 0f, 0f), wheelExcess(0f, 0f))
    }

    @Test
    fun headingRulesWrapAroundNorthAndRejectPoorCourses() {
        // The delta takes the short way across north: 350 to 10 is +20, not −340.
        assertEquals(20f, headingDelta(350f, 10f))
        assertEquals(-20f, headingDelta(10f, 350f))
        // Headings fold back into one turn: −30 becomes 330 and 370 becomes 10.
        assertEquals(330f, normalizeHeading(-30f))
        assertEquals(10f, normalizeHeading(370f))
        // A null second value is accepted. A first value of 1.5, a second of 45, a third of 11 000
        // or a negative third is each refused on its own.
        assertTrue(canUseCourse(5f, null, 1_000))
        assertFalse(canUseCourse(1.5f, 5f, 1_000))
        assertFalse(canUseCourse(5f, 45f, 1_000))
        assertFalse(canUseCourse(5f, 5f, 11_000))
        assertFalse(canUseCourse(5f, 5f, -1))
    }
}
