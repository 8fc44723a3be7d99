/*
 * Robolectric tests of the registration dialog and of sending an alert, checked against what
 * MockWebServer receives and what ends up in the shared preferences. submit drives one round. It
 * queues the server's answer, builds the activity, opens the account dialog if the device is
 * already registered, fills in and confirms the dialog, then pumps the main looper until a toast
 * appears, because Retrofit callbacks are posted there.
 */
package eu.telnotor.chronortracking

import android.app.AlertDialog
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.google.gson.JsonParser

import okhttp3.mockwebserver.MockResponse

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RegistrationTest {
    private val server = TestApp.server()
    private val prefs = TestApp.prefs

    @After
    fun tearDown() = server.shutdown()

    private fun submit(
        name: String,
        email: String,
        answer: MockResponse,
        before: (AlertDialog) -> Unit = {}
    ): MainActivity {
        // Queued first, so the registration request gets this answer rather than TestApp's default
        // success body.
        server.enqueue(answer)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A registered device shows no dialog at start, so the account button has to open it.
        if (prefs.getBoolean("is_registered", false)) {
            activity.findViewById<Button>(R.id.btnAccount).performClick()
        }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Runs before the fields are overwritten, so it sees what the dialog was prefilled with.
        before(dialog)
        dialog.findViewById<EditText>(R.id.editTextName).setText(name)
        dialog.findViewById<EditText>(R.id.editTextEmail).setText(email)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Returns once a toast exists or after five seconds. On timeout the later assertions fail
        // instead.
        TestApp.waitFor { ShadowToast.getTextOfLatestToast() != null }
        return activity
    }

    private fun json(body: String) = MockResponse().setBody(body)

    /**
     * takeRequest blocks until a request arrives and hands out one request per call, in arrival
     * order.
     */
    private fun sentJson() = JsonParser.parseString(server.takeRequest().body.readUtf8()).asJsonObject

    @Test
    fun firstRegistrationKeepsAndShowsTheServersUid() {
        val activity = submit("Ann", "ann@example.org",
            json("""{"success":true,"message":"Device registered","uid":3}"""))

        val sent = sentJson()
        // An unregistered device sends an empty uid and isRegistered false. The server's numeric
        // uid 3 is then kept as the string "3".
        assertEquals("", sent["uid"].asString)
        assertEquals("Ann", sent["name"].asString)
        assertEquals("ann@example.org", sent["email"].asString)
        assertFalse(sent["isRegistered"].asBoolean)
        assertEquals("Device registered", ShadowToast.getTextOfLatestToast())
        assertEquals("Device uid: 3", activity.findViewById<TextView>(R.id.deviceUidTextView).text.toString())
        assertEquals("3", prefs.getString("device_id", null))
        assertEquals("Ann", prefs.getString("device_name", null))
        assertEquals("ann@example.org", prefs.getString("device_email", null))
    }

    @Test
    fun accountDialogComesPrefilledAndUpdatesTheSameUid() {
        TestApp.register("3", "Ann", "ann@example.org")
        // Same email with a new name: the update sends the stored uid with isRegistered true and
        // keeps that uid.
        submit("Bob", "ann@example.org", json("""{"success":true,"message":"Device updated","uid":3}""")) {
            assertEquals("Ann", it.findViewById<EditText>(R.id.editTextName).text.toString())
            assertEquals("ann@example.org", it.findViewById<EditText>(R.id.editTextEmail).text.toString())
        }

        val sent = sentJson()
        assertEquals("3", sent["uid"].asString)
        assertEquals("Bob", sent["name"].asString)
        assertEquals(true, sent["isRegistered"].asBoolean)
        assertEquals("Device updated", ShadowToast.getTextOfLatestToast())
        assertEquals("Bob", prefs.getString("device_name", null))
        assertEquals("3", prefs.getString("device_id", null))
    }

    @Test
    fun refusalsAndHttpErrorsAreShownAndNothingIsKept() {
        // An empty name is still sent. The refusal comes from the answer's success false, and its
        // message is shown as it is.
        submit("", "ann@example.org", json("""{"success":false,"message":"Missing name","uid":0}"""))
        assertEquals("", sentJson()["name"].asString)
        assertEquals("Missing name", ShadowToast.getTextOfLatestToast())
        assertFalse(prefs.contains("is_registered"))
        assertFalse(prefs.contains("device_id"))

        // Cleared so that waitFor in the next submit waits for the new toast instead of returning
        // at once on the old one.
        ShadowToast.reset()
        submit("Ann", "ann@example.org", MockResponse().setResponseCode(500))
        // A 500 answer has no Result body; the toast joins a fixed text to the HTTP reason phrase.
        assertEquals("Device NOT registered! Contact administrator!: Server Error", ShadowToast.getTextOfLatestToast())
        assertFalse(prefs.contains("is_registered"))
    }

    @Test
    fun alertOfARegisteredDeviceReachesTheServer() {
        TestApp.register("3")
        // Queued before the activity is built, so the alert's request gets this answer.
        server.enqueue(json("""{"success":true,"message":"Data saved: click-alert","uid":3}"""))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.alertBtn).performClick()
        TestApp.waitFor { ShadowToast.getTextOfLatestToast() != null }

        // The first request the server saw is the /data send, so starting the activity made none
        // before it.
        val request = server.takeRequest()
        assertEquals("/data", request.path)
        val sent = JsonParser.parseString(request.body.readUtf8()).asJsonObject
        assertEquals("click-alert", sent["status"].asString)
        assertEquals("3", sent["deviceId"].asString)
        assertEquals("Data saved: click-alert", ShadowToast.getTextOfLatestToast())
    }
}
