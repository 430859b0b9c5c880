/*
 * Stores cached custom events in the SQLite "events" table and reads them back. Each public method
 * runs its work inside doAsyncDbCall, reaches the database through the inherited nullable
 * dbHelper, and reports the outcome through a callback. getAllEvents puts each row's _id into the
 * returned CachedEvent, and deleteCustomEvents deletes rows by that id, so events to delete should
 * come from getAllEvents. The clear, read and count callbacks are switched to Dispatchers.Main,
 * while the delete and insert callbacks run directly in the database block.
 */
package storage.dao.customevent

import android.content.ContentValues
import android.database.DatabaseUtils
import app.events.CachedEvent
import app.util.AttributeJsonCodec
import app.util.NumberUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import storage.db.dao.BaseDao

class CustomEventDao : BaseDao() {

    fun clear() {
        // Passing null means the table is emptied with no completion callback.
        clear(null)
    }

    fun clear(
        block: (() -> Unit)?
    ) {
        doAsyncDbCall {
            // A null whereClause deletes every row; if dbHelper is null nothing is deleted, but
            // the callback below still runs.
            dbHelper?.writableDatabase?.delete("events", null, null)
            withContext(Dispatchers.Main) {
                block?.invoke()
            }
        }
    }

    fun deleteCustomEvents(customEvents: List<CachedEvent>, onDeleteCompleteListener: () -> Unit) {
        doAsyncDbCall {
            for (customEvent in customEvents) {
                // An id of -1 marks an event with no stored row, so nothing is deleted
                // for it.
                if (customEvent.id != -1)
                dbHelper?.writableDatabase?.delete(
                    "events",
                    "_id=" + customEvent.id,
                    null
                ) ?: continue
            }
            // Runs once after the whole list, even when it is empty or some rows were skipped.
            onDeleteCompleteListener()
        }
    }

    fun getAllEvents(onCachedEvents: (List<CachedEvent>) -> Unit) {
        doAsyncDbCall {
            // With no dbHelper the block does nothing, so onCachedEvents is never called.
            dbHelper?.let { dbHelper ->
                val db = dbHelper.readableDatabase
                val cursor = db.query(
                    "events",
                    arrayOf("_id", "TIMESTAMP", "EVENT_NAME", "LONGITUDE", "LATITUDE", "PROPERTIES", "MC_ID"),
                    null, null, null, null, null
                )
                val customEventRequests = mutableListOf<CachedEvent>()
                // moveToFirst is false for an empty table, so the callback receives an empty list.
                if (cursor.moveToFirst()) {
                    // Column indexes are looked up once here and reused for every row in the loop.
                    val columnId = cursor.getColumnIndex("_id")
                    val columnTimestamp = cursor.getColumnIndex("TIMESTAMP")
                    val columnEventName = cursor.getColumnIndex("EVENT_NAME")
                    val columnLongitude = cursor.getColumnIndex("LONGITUDE")
                    val columnLatitude = cursor.getColumnIndex("LATITUDE")
                    val columnProperties = cursor.getColumnIndex("PROPERTIES")
                    val columnMcId = cursor.getColumnIndex("MC_ID")

                    do {
                        val timestamp = cursor.getString(columnTimestamp)
                        val eventName = cursor.getString(columnEventName)
                        // insert leaves LONGITUDE out when it is null, so the raw cursor value
                        // passes through NumberUtils.toNullableDouble before it reaches the event.
                        val longitude = NumberUtils.toNullableDouble(cursor.getDouble(columnLongitude))
                        val latitude = NumberUtils.toNullableDouble(cursor.getDouble(columnLatitude))
                        // Reverses insert's JSONObject(properties).toString(), turning text such
                        // as {"a":"1"} back into a map.
                        val properties = AttributeJsonCodec.parseStringMap(cursor.getString(columnProperties))
                        val mcId = cursor.getString(columnMcId)
                        val customEvent = CachedEvent(
                            "",
                            "",
                            timestamp,
                            eventName,
                            longitude,
                            latitude,
                            properties,
                            mcId
                        )
                        // The row's _id is kept in id so deleteCustomEvents can later
                        // remove exactly this row by key.
                        customEvent.id = cursor.getInt(columnId)
                        customEventRequests.add(customEvent)
                    } while (cursor.moveToNext())
                }
                withContext(Dispatchers.Main) {
                    onCachedEvents(customEventRequests)
                }
                // The cursor is closed only after the list has been handed to the callback, and
                // every row has already been copied into CachedEvent objects.
                cursor.close()
            }
        }
    }

    fun getEventsCount(onEventsCount: (Long?) -> Unit) {
        doAsyncDbCall {
            dbHelper?.let { dbHelper ->
                val db = dbHelper.readableDatabase
                // queryNumEntries always returns a number, so when the callback runs it gets a
                // non-null value, for example 0 for an empty table.
                val numRows = DatabaseUtils.queryNumEntries(db, "events")
                withContext(Dispatchers.Main) {
                    onEventsCount(numRows)
                }
            }
        }
    }

    fun insert(
        customEventRequest: CachedEvent,
        onInsertComplete: (() -> Unit)? = null,
    ) {
        doAsyncDbCall {
            dbHelper?.let { dbHelper ->
                val db = dbHelper.writableDatabase

                val values = ContentValues()
                values.put("TIMESTAMP", customEventRequest.timestamp)
                values.put("EVENT_NAME", customEventRequest.eventName)

                // Null longitude, latitude, properties and mcId are left out of ContentValues, so
                // those columns are not set in the new row.
                customEventRequest.longitude?.let { value ->
                    values.put("LONGITUDE", value)
                }

                customEventRequest.latitude?.let { value ->
                    values.put("LATITUDE", value)
                }

                customEventRequest.properties?.let { properties ->
                    values.put("PROPERTIES", JSONObject(properties).toString())
                }

                customEventRequest.mcId?.let { value ->
                    values.put("MC_ID", value)
                }

                db.insert("events", null, values)
                // The callback runs in the database block, without switching to Dispatchers.Main,
                // and is never called when dbHelper is null.
                onInsertComplete?.invoke()
            }
        }
    }
}
