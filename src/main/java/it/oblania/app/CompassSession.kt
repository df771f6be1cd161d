/*
 * Produces a compass heading from Android sensors and falls back to the GPS course. Sensor
 * callbacks keep two timestamped samples: a raw heading from accelerometer plus magnetometer, and
 * a fused heading from a rotation vector. read() picks a recent sample and turns GPS on only when
 * none exists after warm-up. It smooths the result against the previous reading of the same source
 * and builds a status text. start() registers listeners before polling, and close() unregisters
 * them and stops GPS.
 */
package it.oblania.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.SystemClock
import android.view.Surface
import kotlin.math.exp
import kotlin.math.hypot

internal class CompassSession(
    private val activity: Activity,
) : SensorEventListener, LocationListener {
    private val sensors = activity.getSystemService(SensorManager::class.java)
    private val location = activity.getSystemService(LocationManager::class.java)
    private val matrix = FloatArray(9)
    private val screen = FloatArray(9)
    private val angles = FloatArray(3)
    private val gravity = FloatArray(3)
    private val magnet = FloatArray(3)
    private var hasGravity = false
    private var hasMagnet = false
    private var lastFieldAt = 0L
    private var raw: Sample? = null
    private var fused: Sample? = null
    private var lowAccuracy = false
    private var course: Location? = null
    private var gpsRunning = false
    private var magneticRegistered = false
    private var anyMagneticHardware = false
    private var last: HeadingReading? = null
    private var lastTick = 0L
    /**
     * Starting at -5000 lets the first GPS request pass the 5 s throttle in setGps, since elapsed
     * realtime is never negative.
     */
    private var lastGpsAttempt = -5_000L
    private val hasLocationPermission = activity.checkSelfPermission(
        Manifest.permission.ACCESS_FINE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED
    /**
     * lastTick starts at construction time, so the first smoothing interval is measured from here.
     */
    private val started = SystemClock.elapsedRealtime().also { lastTick = it }

    private data class Sample(val heading: Float, val time: Long)

    /**
     * False when the device lacks the sensor or registration is refused.
     */
    private fun registerSensor(sensor: Sensor?): Boolean =
        sensor != null && sensors.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME)

    fun start() {
        val geomagnetic = sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
        val geomagneticRotation = sensors.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR)
        val rotation = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        /**
         * Without either magnetic sensor, plain rotation-vector events must report an accuracy to
         * be used, as checked in onSensorChanged.
         */
        anyMagneticHardware = geomagnetic != null || geomagneticRotation != null
        // Magnetometer + accelerometer give the raw heading; a rotation vector
        // (geomagnetic one if present) gives the fused heading.
        val fusion = registerSensor(geomagnetic) &&
            registerSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
        val fallback = registerSensor(geomagneticRotation ?: rotation)
        magneticRegistered = fusion || fallback
    }

    override fun onSensorChanged(event: SensorEvent) {
        val now = SystemClock.elapsedRealtime()
        when (event.sensor.type) {
            Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ACCELEROMETER -> {
                if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
                    // The first reading seeds gravity; later ones low-pass it by 0.22, so 9.8 with
                    // a new value of 10.8 becomes 10.02.
                    if (!hasGravity) event.values.copyInto(gravity, 0, 0, 3)
                    else for (i in 0..2) gravity[i] += 0.22f * (event.values[i] - gravity[i])
                    hasGravity = true
                } else {
                    event.values.copyInto(magnet, 0, 0, 3)
                    hasMagnet = true
                    lastFieldAt = now
                }
                if (hasGravity && hasMagnet &&
                    SensorManager.getRotationMatrix(matrix, null, gravity, magnet)
                ) {
                    // The timestamp is that of the last magnetometer event, so accelerometer-only
                    // updates do not make stale magnetic data look fresh to read().
                    azimuth()?.let { raw = Sample(it, lastFieldAt) }
                }
            }
            Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR,
            Sensor.TYPE_ROTATION_VECTOR,
            -> {
                // values[4] is the sensor's estimated heading accuracy when present; a missing,
                // NaN or negative value counts as absent.
                val hasAccuracy = event.values.getOrNull(4)
                    ?.let { it.isFinite() && it >= 0f } == true
                if (!anyMagneticHardware && !hasAccuracy) return
                SensorManager.getRotationMatrixFromVector(matrix, event.values)
                azimuth()?.let { fused = Sample(it, now) }
            }
        }
    }

    private fun azimuth(): Float? {
        // The axes are remapped so the azimuth refers to the screen's top edge whatever the
        // display rotation.
        val axes = when (activity.windowManager.defaultDisplay.rotation) {
            Surface.ROTATION_90 -> SensorManager.AXIS_Y to SensorManager.AXIS_MINUS_X
            Surface.ROTATION_180 -> SensorManager.AXIS_MINUS_X to SensorManager.AXIS_MINUS_Y
            Surface.ROTATION_270 -> SensorManager.AXIS_MINUS_Y to SensorManager.AXIS_X
            else -> SensorManager.AXIS_X to SensorManager.AXIS_Y
        }
        if (!SensorManager.remapCoordinateSystem(matrix, axes.first, axes.second, screen)) return null
        // screen[1] and screen[4] are the east and north parts of the screen's Y axis. Below 0.12
        // that axis points almost straight up or down, and the azimuth is unstable.
        if (hypot(screen[1], screen[4]) < 0.12f) return null

        val heading = Math.toDegrees(
            SensorManager.getOrientation(screen, angles)[0].toDouble()
        ).toFloat()
        if (!heading.isFinite()) return null
        return normalizeHeading(heading)
    }

    /**
     * Only magnetometer accuracy matters here; it swaps the raw and fused order in read() and adds
     * a warning to the status.
     */
    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        if (sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
            lowAccuracy = accuracy == SensorManager.SENSOR_STATUS_ACCURACY_LOW ||
                accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE
        }
    }

    override fun onLocationChanged(fix: Location) { course = fix }
    @Deprecated("Required on Android 8 and 9")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
    override fun onProviderEnabled(provider: String) = Unit
    /**
     * Clearing the course stops read() from using a fix after the provider is switched off.
     */
    override fun onProviderDisabled(provider: String) { course = null }

    @SuppressLint("MissingPermission")
    private fun setGps(enabled: Boolean) {
        // Stopping also drops the stored fix so an old course is not reused after a restart.
        if (!enabled && gpsRunning) {
            location.removeUpdates(this)
            gpsRunning = false
            course = null
        }
        val now = SystemClock.elapsedRealtime()
        // Requests are retried at most every 5 s. A throwing request leaves gpsRunning false, so
        // it is tried again later.
        if (enabled && !gpsRunning && hasLocationPermission &&
            now - lastGpsAttempt >= 5_000L
        ) {
            lastGpsAttempt = now
            gpsRunning = runCatching {
                location.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1_000L, 0f, this)
            }.isSuccess
        }
    }

    fun read(): CompassState {
        val now = SystemClock.elapsedRealtime()
        // The raw heading is preferred unless accuracy is low. A sample older than 1.6 s is
        // ignored, so both may fail and leave magnetic null.
        val candidates = if (lowAccuracy) listOf(fused, raw) else listOf(raw, fused)
        val magnetic = candidates.firstOrNull { it != null && now - it.time <= 1_600L }
        // For 2.5 s after construction, with a magnetic sensor registered, GPS stays off to give
        // the sensors time to report.
        val warmingUp = magneticRegistered && now - started < 2_500L
        setGps(magnetic == null && !warmingUp)

        // The fix's age is its elapsed-realtime stamp converted from nanoseconds to milliseconds
        // and compared with now.
        val currentCourse = course?.takeIf { location ->
            location.hasBearing() && location.hasSpeed() && location.bearing.isFinite() &&
                canUseCourse(
                    location.speed,
                    if (location.hasBearingAccuracy()) location.bearingAccuracyDegrees else null,
                    now - location.elapsedRealtimeNanos / 1_000_000L,
                )
        }

        var target = when {
            magnetic != null -> HeadingReading(
                magnetic.heading, HeadingSource.MAGNETIC, lowAccuracy
            )
            currentCourse != null -> HeadingReading(
                normalizeHeading(currentCourse.bearing), HeadingSource.GPS
            )
            else -> null
        }
        val previous = last
        val dt = (now - lastTick).coerceAtLeast(0L)
        lastTick = now
        // Smoothing applies only when the source is unchanged; a switch snaps to the new value.
        // With dt 40 ms, the factor is 1 - exp(-40/150), about 0.23 of the delta per tick.
        if (target != null && previous != null && target.source == previous.source) {
            val smoothing = (1.0 - exp(-dt / 150.0)).toFloat()
            target = target.copy(
                degrees = normalizeHeading(
                    previous.degrees +
                        headingDelta(previous.degrees, target.degrees) * smoothing
                )
            )
        }
        last = target
        // The branches are checked in order: the low-accuracy warning comes first, then the active
        // source, then warm-up, permission and provider state.
        val status = when {
            magnetic?.let { lowAccuracy } == true ->
                tr("Nord magnetico · allontana metalli e magneti")
            last?.source == HeadingSource.MAGNETIC -> tr("Nord magnetico")
            last?.source == HeadingSource.GPS -> tr("Direzione GPS · in movimento")
            warmingUp -> tr("Lettura dei sensori…")
            !hasLocationPermission -> {
                if (anyMagneticHardware) {
                    tr("Segnale magnetico assente · tieni il telefono in piano")
                } else {
                    tr("Sensore magnetico assente · abilita la posizione da Utilità per usare il GPS")
                }
            }
            // An exception from isProviderEnabled is reported as GPS disabled.
            !runCatching {
                location.isProviderEnabled(LocationManager.GPS_PROVIDER)
            }.getOrDefault(false) -> tr("GPS disattivato")
            else -> tr("Direzione GPS disponibile in movimento")
        }
        return CompassState(last, status)
    }

    /**
     * setGps(false) also clears the stored course, besides removing location updates.
     */
    fun close() {
        sensors.unregisterListener(this)
        setGps(false)
    }
}
