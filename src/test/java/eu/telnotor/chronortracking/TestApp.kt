package eu.telnotor.chronortracking

import android.content.Context
import android.content.SharedPreferences
import android.os.Looper

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher

import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Shared steps of the tests: MockWebServer in place of the REST server, a registered device in the
// preferences, the stored statuses, and waiting for Retrofit's callbacks on the main looper.
object TestApp {
    val app: Context get() = RuntimeEnvironment.getApplication()
    val prefs: SharedPreferences get() = app.getSharedPreferences("com.example.testchronoreu", Context.MODE_PRIVATE)

    /** Answers the queued responses in turn, then success for anything else. */
    fun server(): MockWebServer {
        val server = MockWebServer()
        server.setDispatcher(QueueDispatcher().apply {
            setFailFast(MockResponse().setBody("""{"success":true,"message":"Saved","uid":7}"""))
        })
        server.start()
        System.setProperty(RetrofitClient.BASE_URL_PROPERTY, server.url("/").toString())
        return server
    }

    fun register(uid: String, name: String = "Ann", email: String = "ann@example.org") {
        prefs.edit()
            .putBoolean("is_registered", true)
            .putString("device_id", uid)
            .putString("device_name", name)
            .putString("device_email", email)
            .commit()
    }

    fun statuses(): List<String> =
        DatabaseHelper(app).readableDatabase
            .rawQuery("SELECT status FROM ${DatabaseHelper.TABLE_NAME} ORDER BY id", null)
            .use { cursor -> generateSequence { if (cursor.moveToNext()) cursor.getString(0) else null }.toList() }

    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
