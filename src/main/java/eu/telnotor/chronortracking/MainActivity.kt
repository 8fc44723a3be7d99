package eu.telnotor.chronortracking

import android.Manifest
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Vibrator
import android.provider.Settings
import android.telephony.SmsManager
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.sqrt

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

@Suppress("DEPRECATION")
class MainActivity : ComponentActivity(), SensorEventListener {
    private lateinit var sensorManager: SensorManager
    private lateinit var vibrator: Vibrator
    private lateinit var thresholdTextView: TextView
    private lateinit var gpsInfoTextView: TextView
    private lateinit var distanceTextView: TextView
    private lateinit var deviceUidTextView: TextView
    private lateinit var okButton: Button
    private lateinit var alertButton: Button
    private lateinit var tripButton: Button
    private lateinit var sharedPreferences: SharedPreferences

    private val REQUEST_SEND_SMS = 123

    //TRACKING CONFIGURATION parameters
    private var lastAcceleration: Float = 0.0f
    /**
     * This keeps the last reading at or above the threshold and is 0 until the first one.
     */
    private var lastProblemThreshold: Float = 0.0f//get threshold when problem accours, with last value 0.0f not null
    private var alertStatus: Boolean = false

    //CRASH WARNING LEVELS accelerations
    private val threshold =
        20 //(m/s^2) Gst – Sensitivity values are most often verified in Gs. 1g = about 9.8 meters per second.

    //values that reference Location state
    private var deviceId: String? = null
    private var lastLocation: Location? = null //for potensial movement detection
    private var overAllDistance: Double = 0.0
    private var trip: Double = 0.0

    //Interface that communicates with REST API server
    private lateinit var apiInterface: ApiInterface

    //SQLite DB to store data offline
    private lateinit var dbHelper: DatabaseHelper

    //shared preferences
    companion object {
        private const val PREFS_NAME = "com.example.testchronoreu"
        private const val KEY_IS_REGISTERED = "is_registered"
        private const val DEVICE_ID = "device_id"
        private const val DEVICE_NAME = "device_name"
        private const val DEVICE_EMAIL = "device_email"
        private val STATUS_CLICK_OK = "click-ok"
        private val STATUS_CLICK_ALERT = "click-alert"
        private val STATUS_THRESHOLD_100_ERROR = "threshold-100-error"
        private val STATUS_THRESHOLD_1000_ERROR = "threshold-1000-error"
        private val STATUS_CURRENT_LOCATION = "current-location"
        private val LOCATION_PERMISSION_REQUEST_CODE = 1
        private const val TAG = "MainActivity"
    }

    fun notify(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        findViewById<Button>(R.id.btnAccount).setOnClickListener {
            showRegistrationDialog()
        }

        // Sensor events only arrive while the activity is resumed (see onPause), so keeping the
        // screen on keeps crash detection running.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Initialize the SensorManager and Accelerometer sensor
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

        // Initialize the Vibrator
        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

        // Initialize UI elements
        thresholdTextView = findViewById(R.id.thresholdTextView)
        sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        // initialize other UI elements you want to change color for
        gpsInfoTextView = findViewById<TextView>(R.id.gpsInfoTextView)
        distanceTextView = findViewById(R.id.distanceTextView)
        deviceUidTextView = findViewById<TextView>(R.id.deviceUidTextView)
        okButton = findViewById<Button>(R.id.okBtn)
        alertButton = findViewById<Button>(R.id.alertBtn)
        tripButton = findViewById(R.id.tripBtn)
        okButton.setOnClickListener { onOkButtonClick() }
        alertButton.setOnClickListener { onAlertButtonClick() }
        tripButton.setOnClickListener { onTripButtonClick() }

        //create SQLite instanse
        dbHelper = DatabaseHelper(this)

        // Request location updates
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                ),
                LOCATION_PERMISSION_REQUEST_CODE
            )
        }
        startLocationService()
        //listen to REST API server
        getApiInterface()
        //calculate overall distance
        calculateUserDistance()

        if (!isUserRegistered()) {
            //ask user to register
            showRegistrationDialog()
        } else {
            // An empty string is used if the key is missing, although the registered flag and the
            // uid are written together on registration.
            deviceId = sharedPreferences.getString(DEVICE_ID, "").toString()
            deviceUidTextView.text = "Device uid: ${deviceId}"
        }
    }

    private fun showRegistrationDialog() {
        val dialogView = layoutInflater.inflate(R.layout.activity_registration, null)
        val editTextName = dialogView.findViewById<EditText>(R.id.editTextName)
        val editTextEmail = dialogView.findViewById<EditText>(R.id.editTextEmail)
        // The form is pre-filled only for a registered device. Register submits whatever was
        // typed, including empty fields.
        if (isUserRegistered()) {
            editTextName.setText(sharedPreferences.getString(DEVICE_NAME, ""))
            editTextEmail.setText(sharedPreferences.getString(DEVICE_EMAIL, ""))
        }

        AlertDialog.Builder(this)
            .setView(dialogView)
            .setPositiveButton("Register") { dialog, _ ->
                val name = editTextName.text.toString()
                val email = editTextEmail.text.toString()
                // send name and email to the server
                registerDevice(name, email)
            }
            .setNegativeButton("Cancel", null)
            .create()
            .show()
    }

    private fun isUserRegistered(): Boolean {
        return sharedPreferences.getBoolean(KEY_IS_REGISTERED, false)
    }


    //Round off Decimal Value after calculations
    fun roundOffDecimal(number: Double): Double {
        // Ceiling rounding to at most two decimals, for example 1.532 becomes 1.54 and 0.0 formats
        // as "0", which parses back to 0.0.
        val df = DecimalFormat("#.##", DecimalFormatSymbols(Locale.US))
        df.roundingMode = RoundingMode.CEILING
        return df.format(number).toDouble()
    }

    private fun getApiInterface() {
        // Create a new server interface instance.
        apiInterface = RetrofitClient.getInstance().create(ApiInterface::class.java)
    }

    private val locationUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {

            val location = intent?.getParcelableExtra<Location>("location")

            // Process the location
            if (location != null) {
                //move meters from last update
                val distance = if (lastLocation != null) {
                    lastLocation!!.distanceTo(location)
                } else {
                    0f
                }
                // lastLocation must be updated before saveInfo so that the stored current-location
                // row carries this fix and not the previous one.
                lastLocation = location
                saveInfo(0f, STATUS_CURRENT_LOCATION)

                // Format the date and time for display
                val dateFormat = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault())
                val formattedDateTime = dateFormat.format(Date())
                // Format the speed for display
                val speedKPH = convertSpeed(location.speed)
                val latitude = location.latitude
                val longitude = location.longitude
                val accuracy = location.accuracy
                // Update the location info text view
                val locationInfo = "Latitude: ${latitude}\n" +
                        "Longitude: ${longitude}\n" +
                        "Speed: ${speedKPH} km/h\n" +
                        "Accuracy: ${accuracy} meters\n" +
                        "Last update: $formattedDateTime"
                gpsInfoTextView.text = locationInfo
                updateTripInfo(distance)
                updateDistanceInfo(distance)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        stopLocationService()
    }

    private fun startLocationService() {
        // The receiver is registered before the service starts so that its first broadcast is not
        // missed. Only broadcasts with the action "LocationBroadcast" and a "location" extra
        // update the screen.
        val intentFilter = IntentFilter("LocationBroadcast")

        // From API 33 an export flag is passed. RECEIVER_NOT_EXPORTED limits delivery to
        // broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            //add mode, receiver must be exported or not
            registerReceiver(locationUpdateReceiver, intentFilter, RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(locationUpdateReceiver, intentFilter)
        }

        val intent = Intent(this, LocationService::class.java)
        this.startService(intent)
    }

    private fun stopLocationService() {
        // This pairs with the registration done in onCreate via startLocationService.
        unregisterReceiver(locationUpdateReceiver)
    }


    private fun onOkButtonClick() {
        alertStatus = false
        val greenColor = Color.parseColor("#008000") // Darker green color
        changeBackgroundColor(greenColor)
        saveInfo(0f, STATUS_CLICK_OK)
        okButton.visibility = View.INVISIBLE
        alertButton.visibility = View.VISIBLE
    }

    private fun onAlertButtonClick() {
        // Handle alert button click
        alertStatus = true
        changeBackgroundColor(Color.RED)
        saveInfo(0f, STATUS_CLICK_ALERT)
        okButton.visibility = View.VISIBLE
        alertButton.visibility = View.GONE
    }

    private fun onTripButtonClick() {
        Toast.makeText(this, "Reset trip distance", Toast.LENGTH_SHORT).show()
        // Handle trip button click and reset the trip
        trip = roundOffDecimal(0.0)
        // update text view
        tripButton.text = "$trip m"
    }

    /**
     * Without the permission this only requests it and returns. Nothing is sent after the grant
     * unless this is called again.
     */
    private fun sendSms() {
        // Check whether permission is granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS)
            != PackageManager.PERMISSION_GRANTED
        ) {

            // Request permission
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.SEND_SMS),
                REQUEST_SEND_SMS
            )
        } else {
            val phoneNumber = "+15555550100" // Replace with emergency number
            val message = "SOS! I need help!"

            // Getting instance of SmsManager
            val smsManager = SmsManager.getDefault()

            // Sending SMS
            smsManager.sendTextMessage(phoneNumber, null, message, null, null)

            Toast.makeText(this, "SMS sent!", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_SEND_SMS) {
            // An empty result array means the request was interrupted, and it is treated the same
            // as a denial.
            if (grantResults.size == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(
                    this,
                    "SMS permission denied. Cannot send SOS message.",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Register the listener for the Accelerometer sensor
        accelerometer?.also { accelerometer ->
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL)
        }
    }

    override fun onPause() {
        super.onPause()

        // Unregister the listener to save battery when the activity is no longer in focus
        sensorManager.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Update the threshold value and UI when Accelerometer data changes
        if (event.sensor?.type == Sensor.TYPE_ACCELEROMETER) {
            val ax = event.values[0]
            val ay = event.values[1]
            val az = event.values[2]
            // This is the magnitude of the acceleration vector including gravity, so a phone lying
            // still reads about 9.8 m/s².
            val acceleration = sqrt(ax * ax + ay * ay + az * az)

            // These are two bands above the field value of 20. A reading of 20 up to 30 is orange
            // with the "100" status, and 30 or more is red with the "1000" status. Every sample in
            // either band saves a row, sends a request and vibrates, so a single impact can
            // produce several records.
            if (acceleration >= threshold && acceleration < threshold + 10) {
                lastProblemThreshold = acceleration
                alertAction(acceleration, STATUS_THRESHOLD_100_ERROR, Color.rgb(255, 165, 0))
            } else if (acceleration >= threshold + 10) {
                lastProblemThreshold = acceleration
                alertAction(acceleration, STATUS_THRESHOLD_1000_ERROR, Color.RED)
            }

            // Update the UI with threshold values
            val thresholdText = "Threshold:\n${acceleration}"
            thresholdTextView.text = thresholdText

            lastAcceleration = acceleration
        }
    }

    private fun alertAction(
        threshold: Float,
        problemKey: String,
        color: Int
    ) {
        // The OK button is shown so the user can clear the alert. onOkButtonClick reverses these
        // steps.
        alertStatus = true
        alertButton.visibility = View.GONE
        okButton.visibility = View.VISIBLE
        saveInfo(threshold, problemKey)
        changeBackgroundColor(color)
        vibrate()
    }


    private var accelerometer: Sensor? = null

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        // Not used in this example, but it's a required method for SensorEventListener
    }


    private fun changeBackgroundColor(color: Int) {
        val mainLayout = findViewById<RelativeLayout>(R.id.mainLayout)
        mainLayout.setBackgroundColor(color)
    }

    private fun vibrate() {
        // The duration is in milliseconds (one second).
        vibrator.vibrate(1000)
    }


    /**
     * Nothing is stored or sent until deviceId is set, either from preferences in onCreate or by a
     * successful registration. Location fixes and crash readings arriving before that are dropped,
     * and the distance total read from the database will not include them.
     */
    private fun saveInfo(threshold: Float, status: String) {
        if (deviceId == null) {
            return
        }
        //add data to sqlite
        var data: CrashData = CrashData(
            0,
            0.0,
            0.0,
            0f,
            0f,
            threshold,
            getCurrentDateTimeAsString(),
            status,
            deviceId!!
        )
        lastLocation?.let {
            data = CrashData(
                0,
                it.latitude,
                it.longitude,
                convertSpeed(it.speed),
                it.accuracy,
                threshold,
                getCurrentDateTimeAsString(),
                status,
                deviceId!!
            )
        }

        dbHelper.insertData(
            data.latitude,
            data.longitude,
            data.speed,
            data.accuracy,
            data.threshold,
            data.status
        )

        //send data to server
        val dataStatuses: List<String> =
            listOf(
                STATUS_CURRENT_LOCATION,
                STATUS_THRESHOLD_100_ERROR,
                STATUS_CLICK_OK,
                STATUS_CLICK_ALERT,
                STATUS_THRESHOLD_1000_ERROR
            )
        if (status in dataStatuses) {
            sendData(data)
        }
    }

    fun getCurrentDateTimeAsString(): String {
        val currentDate = Date()
        // This is device local time without a zone. The same string goes to SQLite and the server.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        return dateFormat.format(currentDate)
    }

    fun registerDevice(name: String, email: String) {
        // The stored uid (empty before the first registration) and the current flag are sent, so
        // the same call serves both first registration and later updates of name and email.
        val deviceData = DeviceData(
            sharedPreferences.getString(DEVICE_ID, "").toString(),
            name,
            email,
            sharedPreferences.getBoolean(KEY_IS_REGISTERED, false)
        )
        val callAddUser = apiInterface.registerDevice(deviceData)
        callAddUser.enqueue(object : Callback<Result> {
            override fun onResponse(call: Call<Result>, response: Response<Result>) {
                // The server message is shown for any successful response, even when success is
                // false. Only success = true stores the uid, name and email.
                if (response.isSuccessful && response.body() != null) {
                    if (response.body()!!.success) {
                        //save deviceId to local storage and server
                        deviceId = response.body()!!.uid.toString()
                        deviceUidTextView.text = "Device uid: ${deviceId}"
                        //save to shared prefs
                        with(sharedPreferences.edit()) {
                            putBoolean(KEY_IS_REGISTERED, true)
                            putString(DEVICE_ID, deviceId)
                            putString(DEVICE_NAME, name)
                            putString(DEVICE_EMAIL, email)
                            apply()
                        }
                    }
                    notify(response.body()!!.message)
                } else {
                    notify("Device NOT registered! Contact administrator!: " + response.message())
                }
            }

            // On a network failure the device stays unregistered and the user is told.
            override fun onFailure(call: Call<Result>, t: Throwable) {
                t.printStackTrace()
                notify("Device NOT registered! Contact administrator!: " + t.message)
            }

        })
    }

    //send data to server
    fun sendData(data: CrashData) {
        val call = apiInterface.sendData(data)
        // Enqueue the Retrofit Call and handle the response.
        call.enqueue(object : Callback<Result> {
            override fun onResponse(call: Call<Result>, response: Response<Result>) {
                // When success is returned, show the success message.
                if (response.isSuccessful && (response.body() != null)) {
                    notify(response.body()!!.message)
                }
            }

            override fun onFailure(call: Call<Result>, t: Throwable) {
                t.printStackTrace()
            }
        })
    }

    fun getAndroidID(context: Context): String? {
        return Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        )
    }


    //create DB call(SQLite) get distance
    fun calculateUserDistance() {
        // The total starts from the database and afterwards grows by increments in
        // updateDistanceInfo. This relies on dbHelper being created earlier in onCreate.
        overAllDistance = dbHelper.getDistanceByStatus(STATUS_CURRENT_LOCATION)
        //to detect measurement unit m or km use unit
        val unit: String = getUnit(overAllDistance)
        val convertedDistance = convertByUnit(overAllDistance)
        distanceTextView.text = "Distance: ${convertedDistance}${unit}"
    }

    /**
     * Calculates measure unit based on meters
     */
    fun getUnit(distance: Double): String {
        // The comparison is strict, so exactly 1000 m is still shown in metres as "1000.0m".
        val unit: String = if (distance > 1000) {
            "km"
        } else {
            "m"
        }
        return unit
    }


    /** Local function to convert distance if is needed
     * @param distance: distance in meters
     * @return: returns distance in km if more than 1000m
     */
    fun convertByUnit(distance: Double): Double {
        // For example, 1532 m gives 1.532 and is shown as "1.54km".
        return roundOffDecimal(
            if (distance > 1000) {
                distance / 1000
            } else {
                distance
            }
        )
    }

    //update trip
    fun updateTripInfo(distance: Float) {
        // trip and overAllDistance are kept in metres, so they must both get the same increment.
        trip += distance
        val unit: String = getUnit(trip)
        // trip stays in meters, only the displayed value is converted
        val convertedTrip = convertByUnit(trip)
        //distance from last position
        //only can be reset by click
        tripButton.text = "$convertedTrip${unit}"
    }

    //update GPS distance information
    fun updateDistanceInfo(distance: Float) {
        overAllDistance += distance
        val unit: String = getUnit(overAllDistance)
        // overAllDistance stays in meters, only the displayed value is converted
        val convertedDistance = convertByUnit(overAllDistance)
        distanceTextView.text = "Distance: ${convertedDistance}${unit}"
    }

    fun convertSpeed(speedMps: Float): Float {
        // Convert m/s to km/h
        val speedKph = speedMps * 3.6f
        return speedKph
    }
}
