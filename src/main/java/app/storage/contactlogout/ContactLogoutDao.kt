/*
 * Caches a contact logout request in the "contactlogout" table, keeping only its primary key. Each
 * public method runs its database work inside BaseDao's doAsyncDbCall and then reports back
 * through an optional callback. The clear and read methods switch to the main dispatcher before
 * calling back, while insert calls back from inside the doAsyncDbCall block.
 */
package app.storage.contactlogout

import android.content.ContentValues
import app.sdk.model.contactlogout.ContactLogout
import storage.db.dao.BaseDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * @suppress "Internal Class"
 */
internal class ContactLogoutDao : BaseDao() {
    fun clear() {
        clear(null)
    }

    fun clear(callback: (() -> Unit)?) {
        doAsyncDbCall {
            // A null where clause deletes every row. If dbHelper is null the delete is skipped,
            // but the callback still runs.
            dbHelper?.writableDatabase?.delete("contactlogout", null, null)
            withContext(Dispatchers.Main) {
                callback?.invoke()
            }
        }
    }

    // The listener receives null when no logout request is cached.
    fun getContactLogout(onCachedContactLogoutListener: (ContactLogout?) -> Unit) {
        doAsyncDbCall {
            dbHelper?.let {
                val db = it.readableDatabase

                val cursor = db.query(
                    "contactlogout",
                    arrayOf(
                            "PRIMARY_KEY",
                    ),
                    null,
                    null,
                    null,
                    null,
                    null,
                )

                // Every row overwrites this value, so the last row the cursor returns wins. appId
                // is always empty because only PRIMARY_KEY is stored.
                var logoutResponse: ContactLogout? = null
                if (cursor.moveToFirst()) {
                    val primaryKeyColumnIndex = cursor.getColumnIndex("PRIMARY_KEY")
                    do {
                        val pk = cursor.getString(primaryKeyColumnIndex)

                        logoutResponse =
                        ContactLogout(
                            appId = "",
                            primaryKey = pk,
                        )
                    } while (cursor.moveToNext())
                }

                withContext(Dispatchers.Main) {
                    onCachedContactLogoutListener(logoutResponse)
                }

                // When dbHelper is null, this whole block is skipped and the listener is never
                // called.
                cursor.close()
            }
        }
    }

    fun insert(contactLogoutRequest: ContactLogout, callback: (() -> Unit)?) {
        doAsyncDbCall {
            dbHelper?.let {
                ContentValues().apply {
                    put("PRIMARY_KEY", contactLogoutRequest.primaryKey)
                }.also { contentValues ->
                    it.writableDatabase.insert("contactlogout", null, contentValues)
                    // No switch to the main dispatcher here, unlike clear and getContactLogout.
                    callback?.invoke()
                }
            }
        }
    }
}
