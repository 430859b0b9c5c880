package app.storage.db.dao.inappmessage

import android.content.ContentValues
import android.util.Log

import app.inapp.InAppMessageData
import com.pritevan.inappmessaging.DisplayType
import com.pritevan.inappmessaging.MessageType

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import storage.db.dao.BaseDao

/**
 * Wraps the "inappmessage" table. Every method hands its work to doAsyncDbCall and does nothing
 * when dbHelper is null, so in that case getInAppMessageByType never calls its callback.
 */
class InAppMessageDao : BaseDao() {

    /**
     * Stores one message as a new row. Nothing here checks for an existing row with the same
     * MC_ID, so duplicates can coexist, and deleteInAppIfExist removes all of them.
     */
    fun insert(inAppMessageData: InAppMessageData) {
        doAsyncDbCall {
            dbHelper?.let { database ->
                val values = ContentValues().apply {
                    put("MC_ID", inAppMessageData.mcId)
                    put("IN_APP_MESSAGE_HMTL", inAppMessageData.html)
                    put(
                        "IN_APP_MESSAGE_TYPE",
                        inAppMessageData.type.value
                    )

                    put(
                        "IN_APP_MESSAGE_DISPLAY_TYPE",
                        inAppMessageData.displayType.value
                    )
                    put("TOP", inAppMessageData.marginTop)
                    // marginLeft goes to START and marginRight to END. getInAppMessageByType reads
                    // them back through the same pairing, so a change on one side must be mirrored
                    // on the other.
                    put("START", inAppMessageData.marginLeft)
                    put("BOTTOM", inAppMessageData.marginBottom)
                    put("END", inAppMessageData.marginRight)
                    put("EXPIRATION_TIME", inAppMessageData.expirationTime)
                    // TIME_IN_MILLIS is the sort key for reads, so the message with the newest
                    // timestamp is offered first.
                    put("TIME_IN_MILLIS", inAppMessageData.timestamp)
                }
                database.writableDatabase.insert(
                    "inappmessage",
                    null, values
                )
            }
        }
    }

    /**
     * Passing a null where clause deletes every row in the table.
     */
    fun clear() {
        doAsyncDbCall {
            dbHelper?.let { database ->
                database.writableDatabase?.delete(
                    "inappmessage",
                    null, null
                )
            }
        }
    }

    /**
     * Deletes each row with this MC_ID; the logged count is zero when none matched.
     */
    fun deleteInAppIfExist(mcID: String) {
        doAsyncDbCall {
            dbHelper?.let { database ->
                val numberOfDeletedRows = database.writableDatabase.delete(
                    "inappmessage",
                    "MC_ID =?",
                    arrayOf(mcID)
                )
                Log.d(
                    "CordialSdkLog",
                    "delete in-app(count = $numberOfDeletedRows) after tapped on notification"
                )
            }
        }
    }

    /**
     * Returns at most one message and removes it from storage, so two calls with the same type
     * yield different rows or null.
     */
    fun getInAppMessageByType(
        displayType: DisplayType,
        callback: ((InAppMessageData?) -> Unit)?
    ) {
        doAsyncDbCall {
            dbHelper?.let { database ->
                val sqLiteDatabase = database.readableDatabase
                val cursor = sqLiteDatabase.rawQuery(
                    "SELECT * FROM inappmessage ORDER BY TIME_IN_MILLIS DESC",
                    null
                )

                // An empty table skips the loop and falls through to the null callback.
                if (cursor.moveToFirst()) {

                    val idCellIndex = cursor.getColumnIndex("_id")
                    val mcIdCellIndex = cursor.getColumnIndex("MC_ID")

                    val inAppHmtlIndex =
                        cursor.getColumnIndex("IN_APP_MESSAGE_HMTL")

                    val inAppTypeIndex =
                        cursor.getColumnIndex("IN_APP_MESSAGE_TYPE")

                    val inAppDisplayTypeIndex =
                        cursor.getColumnIndex("IN_APP_MESSAGE_DISPLAY_TYPE")

                    val marginTopIndex = cursor.getColumnIndex("TOP")
                    val marginLeftIndex = cursor.getColumnIndex("START")
                    val marginBottomIndex = cursor.getColumnIndex("BOTTOM")
                    val marginRightIndex = cursor.getColumnIndex("END")

                    val expirationTimeIndex = cursor.getColumnIndex("EXPIRATION_TIME")

                    val timeIndex = cursor.getColumnIndex("TIME_IN_MILLIS")

                    // Rows are scanned newest first, and the first whose display type equals the
                    // argument wins. Example: rows stamped 300 (app-open), 200 (immediate) and 100
                    // (immediate) are queried for immediate. Row 300 is skipped, row 200 is built,
                    // deleted and returned, and row 100 stays for a later call.
                    do {
                        val dbDisplayType =
                            DisplayType.companion.fromValue(cursor.getString(inAppDisplayTypeIndex))
                        if (dbDisplayType == displayType) {
                            val actualMcId = cursor.getString(mcIdCellIndex)
                            val actualHtml = cursor.getString(inAppHmtlIndex)
                            val actualType = MessageType.companion.fromValue(cursor.getString(inAppTypeIndex))
                            val marginTop = cursor.getInt(marginTopIndex)
                            val marginLeft = cursor.getInt(marginLeftIndex)
                            val marginBottom = cursor.getInt(marginBottomIndex)
                            val marginRight = cursor.getInt(marginRightIndex)
                            val actualExpirationTime = cursor.getString(expirationTimeIndex)
                            val actualTimestamp = cursor.getLong(timeIndex)

                            val inAppMessageData = InAppMessageData(
                                actualMcId,
                                actualHtml,
                                actualType,
                                dbDisplayType,
                                marginTop,
                                marginLeft,
                                marginBottom,
                                marginRight,
                                actualExpirationTime,
                                actualTimestamp
                            )

                            // the message is consumed: remove it before handing it out
                            database.writableDatabase.delete(
                                "inappmessage",
                                "_id=${cursor.getInt(idCellIndex)}",
                                null
                            )
                            // withContext needs a suspending caller, so the block given to
                            // doAsyncDbCall is a suspend lambda. The callback runs on the main
                            // dispatcher after the delete has finished.
                            withContext(Dispatchers.Main) {
                                callback?.invoke(inAppMessageData)
                            }
                            cursor.close()
                            // Leaving the let here skips the close and the null callback below, so
                            // the callback fires exactly once per call when dbHelper is present.
                            return@let
                        }
                    } while (cursor.moveToNext())
                }
                // Reached only when no row matched or the table was empty.
                cursor.close()
                withContext(Dispatchers.Main) {
                    callback?.invoke(null)
                }
            }
        }
    }

    // falls back to app-open messages when no immediate one is stored
    fun getImmediateMessage(callback: ((InAppMessageData?) -> Unit)?) = getInAppMessageByType(
        DisplayType.DISPLAY_IMMEDIATELY
    ) { inAppMessageData ->
        if (inAppMessageData == null) {
            // The second lookup is started from inside the first callback, so it runs as a
            // separate doAsyncDbCall after the first query has completed and delivered null.
            getInAppMessageByType(
                DisplayType.DISPLAY_ON_APP_OPEN_EVENT
            ) { message: InAppMessageData? ->
                callback?.invoke(message)
            }
        } else {
            callback?.invoke(inAppMessageData)
        }
    }
}
