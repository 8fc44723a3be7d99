/*
 * Robolectric tests of what MainActivity shows at start-up, depending on the stored registration
 * and the stored readings. Each test instance takes a fresh MockWebServer from TestApp, which also
 * points RetrofitClient at it, and shuts the server down after the test.
 */
package eu.telnotor.chronortracking

import android.widget.EditText
import android.widget.TextView

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = TestApp.server()

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun firstStartAsksForRegistration() {
        Robolectric.buildActivity(MainActivity::class.java).setup()

        // With no registration in the preferences, the dialog is already open after setup and has
        // name and email fields.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertNotNull(dialog.findViewById<EditText>(R.id.editTextName))
        assertNotNull(dialog.findViewById<EditText>(R.id.editTextEmail))
    }

    @Test
    fun registeredStartShowsUidAndStoredDistanceAndStartsLocationService() {
        TestApp.register("7")
        // 0.01 degrees of longitude at the equator are about 1113.2 m; the click-ok row is far away
        // and must not count.
        DatabaseHelper(TestApp.app).apply {
            insertData(0.0, 0.0, 0f, 0f, 0f, "current-location")
            insertData(45.0, 45.0, 0f, 0f, 0f, "click-ok")
            insertData(0.0, 0.01, 0f, 0f, 0f, "current-location")
        }

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("Device uid: 7", activity.findViewById<TextView>(R.id.deviceUidTextView).text.toString())
        // 1113.2 m is 1.1132 km, and the expected 1.12km shows kilometres rounded up to two
        // decimals.
        assertEquals("Distance: 1.12km", activity.findViewById<TextView>(R.id.distanceTextView).text.toString())
        // The shadow only records the start request; the service itself does not run here.
        assertEquals(
            LocationService::class.java.name,
            shadowOf(activity).nextStartedService.component!!.className
        )
    }

    @Test
    @Config(qualifiers = "de-rDE")
    fun commaLocaleStartShowsAFractionalDistance() {
        TestApp.register("7")
        DatabaseHelper(TestApp.app).apply {
            insertData(0.0, 0.0, 0f, 0f, 0f, "current-location")
            insertData(0.0, 0.001, 0f, 0f, 0f, "current-location")
        }

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertEquals("Distance: 111.32m", activity.findViewById<TextView>(R.id.distanceTextView).text.toString())
    }
}
