package eu.telnotor.chronortracking

/**
 * JSON body of the registration; uid is empty until the server has given one.
 */
data class DeviceData(
    val uid: String,
    val name: String,
    val email: String,
    val isRegistered: Boolean
)
