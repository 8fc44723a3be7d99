/*
 * Keeps every reading in one SQLite table and turns the stored fixes of one status into a path
 * length. insertData appends a row whose id grows with each insert. getDistanceByStatus reads rows
 * back in id order, so its total follows the order in which readings were saved.
 */
package eu.telnotor.chronortracking

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.location.Location

class DatabaseHelper(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        private const val DATABASE_NAME = "chronortracking.db"
        private const val DATABASE_VERSION = 1
        const val TABLE_NAME = "crash_data"
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE $TABLE_NAME (id INTEGER PRIMARY KEY AUTOINCREMENT, latitude REAL, " +
                    "longitude REAL, speed REAL, accuracy REAL, threshold REAL, status TEXT)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Any version change drops the table, so all stored readings are lost rather than
        // migrated.
        db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
        onCreate(db)
    }

    fun insertData(
        latitude: Double,
        longitude: Double,
        speed: Float,
        accuracy: Float,
        threshold: Float,
        status: String
    ) {
        val values = ContentValues().apply {
            put("latitude", latitude)
            put("longitude", longitude)
            put("speed", speed)
            put("accuracy", accuracy)
            put("threshold", threshold)
            put("status", status)
        }
        writableDatabase.insert(TABLE_NAME, null, values)
    }

    /**
     * Metres along the stored fixes of this status, in the order they were stored.
     */
    fun getDistanceByStatus(status: String): Double {
        var distance = 0.0
        // One buffer is reused for every pair; distanceBetween writes the metres into index 0.
        val result = FloatArray(1)
        readableDatabase.rawQuery(
            "SELECT latitude, longitude FROM $TABLE_NAME WHERE status = ? ORDER BY id",
            arrayOf(status)
        ).use { cursor ->
            var previous: Pair<Double, Double>? = null
            while (cursor.moveToNext()) {
                val current = Pair(cursor.getDouble(0), cursor.getDouble(1))
                // Skipped for the first row, so n fixes give n-1 legs, and zero or one fix gives
                // 0.0. The query leaves out rows of other statuses, so they never break the chain.
                // Example: (0, 0) then (0, 0.01) adds about 1113.2 m.
                previous?.let {
                    Location.distanceBetween(it.first, it.second, current.first, current.second, result)
                    distance += result[0]
                }
                previous = current
            }
        }
        return distance
    }
}
