/*
 * Immutable value pairing notification title, message and free-form status text; equality compares
 * all three.
 */
package eu.telnotor.chronortracking

data class Notification(
    val title: String,
    val message: String,
    val status: String
)
