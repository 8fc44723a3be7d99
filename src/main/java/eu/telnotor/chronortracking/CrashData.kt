package eu.telnotor.chronortracking

/**
 * One reading as saved by MainActivity, sent to the server as the JSON body of sendData.
 */
data class CrashData(
    val id: Int,
    val latitude: Double,
    val longitude: Double,
    val speed: Float,
    val accuracy: Float,
    val threshold: Float,
    val dateTime: String,
    val status: String,
    val deviceId: String
)
