/*
 * Stores contact profiles in the setcontact table and reads the newest one back. Each method runs
 * its body through BaseDao's doAsyncDbCall and leaves the database untouched when dbHelper is
 * null. Attributes are stored as JSON text written and read by AttributeJsonCodec.
 */
package storage.db.dao.setcontact

import android.content.ContentValues
import app.consent.ContactProfile
import app.consent.OptStatus
import app.consent.SubscriptionStatus
import app.core.CordialApi
import app.util.AttributeJsonCodec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import storage.db.dao.BaseDao
import storage.prefs.AndroidContext
import storage.prefs.PreferenceKey

class SetContactDao : BaseDao() {
    // Reads only the most recently stored contact row
    fun getSetContacts(onCachedSetContactListener: (MutableList<ContactProfile>) -> Unit) {
        doAsyncDbCall {
            val sqLiteHelper = dbHelper

            if (sqLiteHelper == null) {
                // With no helper the listener is never called.
                return@doAsyncDbCall
            }
            val cursor = sqLiteHelper.readableDatabase.rawQuery("SELECT * FROM setcontact ORDER BY _id DESC LIMIT 1", null)
            val arrayList = ArrayList<ContactProfile>()
            // With LIMIT 1 the loop runs at most once; an empty table still delivers an empty
            // list.
            if (cursor.moveToFirst()) {
                val primaryKeyIndex = cursor.getColumnIndex("PRIMARY_KEY")
                val tokenIndex = cursor.getColumnIndex("TOKEN")
                val attrIndex = cursor.getColumnIndex("ATTR")
                val subscribeStatusIndex = cursor.getColumnIndex("SUBSCRIBE_STATUS")
                do {
                    // Opt status comes from the stored notification preference, not the row, and a
                    // null SUBSCRIBE_STATUS column gives a null status.
                    arrayList.add(ContactProfile(
                            cursor.getString(primaryKeyIndex), cursor.getString(tokenIndex),
                            cursor.getString(subscribeStatusIndex)?.let { SubscriptionStatus.Companion.fromValue(cursor.getString(subscribeStatusIndex)) },
                            OptStatus.Companion.fromValue(AndroidContext(CordialApi.init().appContext).getString(PreferenceKey.NOTIFICATION_STATUS)),
                            AttributeJsonCodec.parseAttributes(cursor.getString(attrIndex))))
                } while (cursor.moveToNext())
            }
            cursor.close()
            // The listener runs on the main dispatcher, after the cursor is closed.
            withContext(Dispatchers.Main) {
                onCachedSetContactListener(arrayList)
            }
        }
    }


    fun insert(upsertContactRequest: ContactProfile, callback: (() -> Unit?)?) {
        doAsyncDbCall {
            val sqLiteHelper = dbHelper

            if (sqLiteHelper == null) {
                return@doAsyncDbCall
            }

            val contentValues = ContentValues()
            contentValues.put("PRIMARY_KEY", upsertContactRequest.primaryKey)
            // Token, attributes and subscription status are put only when non-null, so missing
            // ones leave their columns unset in the new row.
            upsertContactRequest.token?.let { contentValues.put("TOKEN", upsertContactRequest.token) }
            upsertContactRequest.attributes?.let { contentValues.put("ATTR", AttributeJsonCodec.attributesToJson(it).toString()) }
            upsertContactRequest.subscriptionStatus?.let { contentValues.put("SUBSCRIBE_STATUS", it.value) }
            // Each call inserts a new row; getSetContacts reads back the row with the highest _id.
            sqLiteHelper.writableDatabase.insert("setcontact", null, contentValues)
            // The callback runs in the database call's context, not on the main dispatcher, and is
            // skipped when there is no helper.
            callback?.invoke()
        }

    }

    fun clear(callback: (() -> Unit?)?) {
        doAsyncDbCall {
            val sqLiteHelper = dbHelper
            sqLiteHelper?.writableDatabase?.delete("setcontact", null, null)
            // Unlike insert, the callback runs even when there is no helper and nothing was
            // deleted.
            callback?.invoke()
        }
    }
}
