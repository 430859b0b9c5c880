/*
 * Stores fetched in-app messages in the "fetchinappmessage" table. Each method runs its query
 * inside doAsyncDbCall and does nothing when dbHelper is null. insert writes one row,
 * getInAppMessageProperties reads back the newest row with its _id, and deleteById removes a row
 * by that id.
 */
package app.storage.db.dao.inappmessage

import android.content.ContentValues
import storage.db.dao.BaseDao
import com.pritevan.inappmessaging.DisplayType
import com.pritevan.inappmessaging.InAppMessage
import com.pritevan.inappmessaging.MessageType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Storage for fetched messages
 */
class FetchInAppMessageDao() : BaseDao() {

    /**
     * A null where clause deletes every row, and there is no callback, so callers get no signal
     * when the clear finishes.
     */
    fun clear() {
        doAsyncDbCall {
            dbHelper?.writableDatabase?.delete("fetchinappmessage", null, null)
        }
    }

    fun deleteById(id: Int, callback: (() -> Unit) ?= null) {
        doAsyncDbCall {
            dbHelper?.let { dbHelper ->
                val db = dbHelper.writableDatabase
                // The id is put straight into the where clause, so id 7 gives "_id=7". The
                // callback still runs when no row matched, because the returned count is ignored.
                db.delete("fetchinappmessage", "_id=$id", null)
                withContext(Dispatchers.Main) { callback?.invoke() }
            }
        }
    }

    fun getInAppMessageProperties(callback: ((inAppMessage: InAppMessage?, id: Int) -> Unit)? = null) {
        doAsyncDbCall {
            dbHelper?.let { dbHelper ->
                val db = dbHelper.readableDatabase
                // When the table is empty, the callback receives these starting values, -1 and
                // null.
                var id = -1
                var message: InAppMessage? = null

                // With ORDER BY TIME_IN_MILLIS DESC LIMIT 1, at most one row comes back, so the
                // do/while body runs at most once and yields the message with the largest
                // timestamp.
                val cursor = db.rawQuery("SELECT * FROM fetchinappmessage ORDER BY TIME_IN_MILLIS DESC LIMIT 1", null)

                if (cursor.moveToFirst()) {
                    val idIndex = cursor.getColumnIndex("_id")
                    val mcIdIndex = cursor.getColumnIndex("MC_ID")
                    val typeIndex = cursor.getColumnIndex("IN_APP_MESSAGE_TYPE")
                    val displayTypeIndex = cursor.getColumnIndex("IN_APP_MESSAGE_DISPLAY_TYPE")
                    val expirationTimeIndex = cursor.getColumnIndex("EXPIRATION_TIME")
                    val timestampIndex = cursor.getColumnIndex("TIME_IN_MILLIS")

                    do {
                        id = cursor.getInt(idIndex)

                        val mcId = cursor.getString(mcIdIndex)
                        val type = MessageType.companion.fromValue(cursor.getString(typeIndex))
                        val displayType = DisplayType.companion.fromValue(cursor.getString(displayTypeIndex))
                        val expirationTime = cursor.getString(expirationTimeIndex)
                        val timestamp = cursor.getLong(timestampIndex)

                        message = InAppMessage(mcId, type, displayType, expirationTime, timestamp)
                    } while (cursor.moveToNext())
                }
                // The callback is switched to the main dispatcher and finishes before cursor.close
                // runs.
                withContext(Dispatchers.Main) { callback?.invoke(message, id) }
                cursor.close()
            }
        }
    }

    fun insert(
        inAppMessageProperties: InAppMessage,
        callback: (() -> Unit) ?= null
    ) {
        doAsyncDbCall {
            dbHelper?.let { dbHelper ->
                val db = dbHelper.writableDatabase

                val values = ContentValues()
                values.put("MC_ID", inAppMessageProperties.mcId)
                values.put("IN_APP_MESSAGE_TYPE", inAppMessageProperties.type.value)
                values.put("IN_APP_MESSAGE_DISPLAY_TYPE", inAppMessageProperties.displayType.value)
                values.put("EXPIRATION_TIME", inAppMessageProperties.expirationTime)
                values.put("TIME_IN_MILLIS", inAppMessageProperties.timestamp)

                db.insert("fetchinappmessage", null, values)

                // Unlike the other callbacks, this one stays on the context doAsyncDbCall provides
                // and runs whatever db.insert returned.
                callback?.invoke()
            }
        }
    }
}
