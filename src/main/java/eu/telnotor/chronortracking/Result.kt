package eu.telnotor.chronortracking

/**
 * The server's answer to both calls; uid is the server's id for the device.
 */
data class Result(
    val success: Boolean,
    val message: String,
    val uid: Int
)
