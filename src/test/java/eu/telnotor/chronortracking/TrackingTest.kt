/*
 * Robolectric tests of the tracking screen: accelerometer readings sorted into alert bands, the OK
 * and alert buttons, and GPS fixes that pass through LocationService to the screen, the database
 * and the server. setUp registers device 7, adds an accelerometer and grants fine location before
 * it builds the activity, so both are in place when the activity starts. Statuses are read back
 * from the database in insertion order, so each assertion lists every row expected so far.
 */
package eu.telnotor.chronortracking

import android.Manifest
import android.app.Application
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.os.Vibrator
import android.view.View
import android.widget.TextView

import java.time.Duration

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    private val server = TestApp.server()
    private val sensorManager = TestApp.app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * newInstance only creates the sensor; addSensor in setUp is what makes SensorManager offer
     * it.
     */
    private val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        TestApp.register("7")
        shadowOf(sensorManager).addSensor(accelerometer)
        shadowOf(TestApp.app as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun tearDown() = server.shutdown()

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun visibility(id: Int) = activity.findViewById<View>(id).visibility

    private fun background() = (activity.findViewById<View>(R.id.mainLayout).background as ColorDrawable).color

    /**
     * x and y are zero, so the size of the reading equals z.
     */
    private fun accelerate(z: Float) = shadowOf(sensorManager).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(floatArrayOf(0f, 0f, z)).build()
    )

    /** Two fixes about 110.6 m apart, fed to LocationManager for the LocationService the app started. */
    private fun track() {
        // The activity's start request is only recorded by the shadow. Building the service from
        // that intent and calling startCommand runs onStartCommand, which can now register for GPS
        // updates because the permission was granted.
        Robolectric.buildService(LocationService::class.java, shadowOf(activity).nextStartedService)
            .create().startCommand(0, 1)
        val locationManager = TestApp.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        for (latitude in listOf(0.0, 0.001)) {
            shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                this.latitude = latitude
                // 10 m/s is expected on screen as 36.0 km/h, that is 10 × 3.6.
                speed = 10f
                accuracy = 5f
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            // A device sends a fix a second, and the service asks for no more.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        // The broadcasts are handled asynchronously, so this waits up to five seconds for both
        // rows to be stored.
        TestApp.waitFor { TestApp.statuses().size == 2 }
    }

    @Test
    fun crashReadingsAlertByBand() {
        val vibrator = shadowOf(TestApp.app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        // 9.8, about gravity, lies below the first band: the threshold text changes, but nothing
        // is stored and nothing vibrates.
        accelerate(9.8f)
        assertEquals("Threshold:\n9.8", text(R.id.thresholdTextView))
        assertEquals(emptyList<String>(), TestApp.statuses())
        assertFalse(vibrator.isVibrating)

        // 25 lies in the band from 20 to 30: orange screen, OK shown, alert hidden, a one-second
        // vibration and one threshold-100-error row.
        accelerate(25f)
        assertEquals(Color.rgb(255, 165, 0), background())
        assertEquals(View.VISIBLE, visibility(R.id.okBtn))
        assertEquals(View.GONE, visibility(R.id.alertBtn))
        assertEquals(1000L, vibrator.milliseconds)
        assertEquals(listOf("threshold-100-error"), TestApp.statuses())

        // 35 is at or above 30, so it stores threshold-1000-error and the screen turns red.
        accelerate(35f)
        assertEquals(Color.RED, background())
        assertEquals(listOf("threshold-100-error", "threshold-1000-error"), TestApp.statuses())
    }

    @Test
    fun bandEdges() {
        // Each band includes its lower bound: 19.99 stores nothing, 20 and 29.99 store
        // threshold-100-error, and 30 stores threshold-1000-error.
        accelerate(19.99f)
        accelerate(20f)
        accelerate(29.99f)
        accelerate(30f)
        assertEquals(
            listOf("threshold-100-error", "threshold-100-error", "threshold-1000-error"),
            TestApp.statuses()
        )
    }

    @Test
    fun okAndAlertButtons() {
        // An alert click turns the screen red and shows OK. OK restores green, hides itself while
        // keeping its space, and shows alert again. Each click stores its own status.
        activity.findViewById<View>(R.id.alertBtn).performClick()
        assertEquals(Color.RED, background())
        assertEquals(View.VISIBLE, visibility(R.id.okBtn))

        activity.findViewById<View>(R.id.okBtn).performClick()
        assertEquals(Color.parseColor("#008000"), background())
        assertEquals(View.INVISIBLE, visibility(R.id.okBtn))
        assertEquals(View.VISIBLE, visibility(R.id.alertBtn))
        assertEquals(listOf("click-alert", "click-ok"), TestApp.statuses())
    }

    @Test
    fun locationFixesReachScreenDatabaseAndServer() {
        track()

        // Only the last fix is shown. Everything after "Last update" holds a time, so it is cut
        // off.
        assertEquals("Latitude: 0.001\nLongitude: 0.0\nSpeed: 36.0 km/h\nAccuracy: 5.0 meters",
            text(R.id.gpsInfoTextView).substringBefore("\nLast update"))
        // 0.001 degrees of latitude along longitude 0 are about 110.574 m, shown rounded up as
        // 110.58m on both the trip button and the total.
        assertEquals("110.58m", text(R.id.tripBtn))
        assertEquals("Distance: 110.58m", text(R.id.distanceTextView))
        assertEquals(listOf("current-location", "current-location"), TestApp.statuses())
        // The first request is the data send for the first fix.
        val sent = server.takeRequest().body.readUtf8()
        assertTrue(sent, sent.contains("\"status\":\"current-location\"") && sent.contains("\"deviceId\":\"7\""))
    }

    @Test
    fun tripResetKeepsTheTotal() {
        track()
        activity.findViewById<View>(R.id.tripBtn).performClick()

        // A reset zeroes only the trip figure, which is written with a space. The total distance
        // stays at 110.58m.
        assertEquals("0.0 m", text(R.id.tripBtn))
        assertEquals("Reset trip distance", ShadowToast.getTextOfLatestToast())
        assertEquals("Distance: 110.58m", text(R.id.distanceTextView))
    }

    @Test
    fun distanceNeedsTwoFixesAndSwitchesToKmAbove1000m() {
        // A single fix gives no leg, so the distance is 0.0.
        DatabaseHelper(TestApp.app).insertData(1.0, 1.0, 0f, 0f, 0f, "current-location")
        assertEquals(0.0, DatabaseHelper(TestApp.app).getDistanceByStatus("current-location"), 0.0)

        // 1000 m stays in metres, so km applies only above 1000. 1532 m is 1.532 km, rounded up to
        // 1.54.
        assertEquals("m", activity.getUnit(1000.0))
        assertEquals(1000.0, activity.convertByUnit(1000.0), 0.0)
        assertEquals("km", activity.getUnit(1532.0))
        assertEquals(1.54, activity.convertByUnit(1532.0), 0.0)
    }
}
