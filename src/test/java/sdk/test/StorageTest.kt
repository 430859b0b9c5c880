/*
 * Checks the SDK's database and attribute codec. The database tests cover schema upgrades from
 * every older version, the event-count limit and the contact-logout table. startOffline keeps
 * uploads from touching the events table, while schema reduces a database to table columns and
 * trigger names so two databases can be compared. The codec test writes each attribute kind to
 * JSON and parses the result back.
 */
package sdk.test

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import app.consent.attributes.ArrayAttribute
import app.consent.attributes.BooleanAttribute
import app.consent.attributes.DateAttribute
import app.consent.attributes.GeoAttribute
import app.consent.attributes.NumericAttribute
import app.consent.attributes.StringAttribute
import app.sdk.model.contactlogout.ContactLogout
import app.storage.contactlogout.ContactLogoutDao
import app.util.AttributeJsonCodec
import app.util.ContactValidator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import storage.db.CordialSdkDbHelper

@RunWith(RobolectricTestRunner::class)
class StorageTest : SdkTestBase() {

    /** Starts the SDK offline, so that its install event stays cached and nothing else writes. */
    private fun startOffline(): CordialSdkDbHelper {
        // Offline, the install event cannot upload, so it stays as the only row.
        goOffline()
        startSdk()
        // One cached row also shows the database has been created before the helper is returned.
        waitFor("install event cached") { cached().size == 1 }
        return CordialSdkDbHelper.getInstance(app)
    }

    /** Each table with its column names, and each trigger. */
    private fun schema(db: SQLiteDatabase): Map<String, Set<String>> =
        db.query("sqlite_master", arrayOf("type", "name"), "name NOT LIKE 'sqlite%' AND name != 'android_metadata'",
            null, null, null, null).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) to c.getString(1) else null }.associate { (type, name) ->
                name to if (type == "table") db.query(name, null, null, null, null, null, null, "0").use { it.columnNames.toSet() } else setOf(type)
            }
        }

    @Test
    fun everyOlderVersionIsUpgradedToTheCurrentSchema() {
        val helper = startOffline()
        val current = schema(helper.readableDatabase)
        // Maps each schema object's name to its CREATE statement, read as the first and last
        // column.
        val sql = rows("SELECT name, sql FROM sqlite_master").toMap()
        // Closed so that the loop below can delete and recreate the database file.
        helper.close()
        // What each version added, as read from the upgrade's branches.
        val versions = listOf(
            listOf("CREATE TABLE events (_id integer PRIMARY KEY autoincrement,TIMESTAMP text,EVENT_NAME text,PROPERTIES text)"),
            listOf(sql["setcontact"]!!.replace(",ATTR text,SUBSCRIBE_STATUS text", ""), sql["contactlogout"]!!),
            listOf("ALTER TABLE events ADD COLUMN MC_ID TEXT"),
            listOf(sql["contactcartitems"]!!, sql["contactcartorder"]!!.replace("MC_ID text,MC_TAP_TIME text,", ""),
                sql["contactordercartitems"]!!),
            listOf(sql["triggercustomeventslimit"]!!, "ALTER TABLE events ADD COLUMN LONGITUDE DOUBLE",
                "ALTER TABLE events ADD COLUMN LATITUDE DOUBLE"),
            listOf("ALTER TABLE setcontact ADD COLUMN ATTR TEXT", "ALTER TABLE setcontact ADD COLUMN SUBSCRIBE_STATUS TEXT"),
            listOf(sql["fetchinappmessage"]!!, sql["inappmessage"]!!),
            listOf("ALTER TABLE contactcartorder ADD COLUMN MC_ID TEXT"),
        )
        // For version n, the first n steps are run on an empty file and the user version is set to
        // n. A new helper must then upgrade it to the current schema. From version 2, for example,
        // the file holds events without MC_ID and setcontact without ATTR and SUBSCRIBE_STATUS.
        for (version in 1..8) {
            app.deleteDatabase("cordialSdkDB.db")
            SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("cordialSdkDB.db"), null).use { db ->
                versions.take(version).flatten().forEach(db::execSQL)
                // This sets SQLite's user_version, which the open helper compares with its own
                // version to decide whether to run its upgrade.
                db.version = version
            }
            val upgraded = CordialSdkDbHelper(app)
            // Opening the writable database is what runs the upgrade.
            assertEquals("from version $version", current, schema(upgraded.writableDatabase))
            upgraded.close()
        }
    }

    @Test
    fun eventLimitKeepsTheNewestEvents() {
        val helper = startOffline()
        val db = helper.writableDatabase
        fun add(vararg names: String) = names.forEach { db.insert("events", null, ContentValues().apply { put("EVENT_NAME", it) }) }
        fun names() = rows("SELECT EVENT_NAME FROM events ORDER BY _id").map { it.first }
        // With a limit of 3, inserting four events keeps the three newest: e2, e3, e4.
        helper.setEventLimit(3)
        add("e1", "e2", "e3", "e4")
        assertEquals(listOf("e2", "e3", "e4"), names())
        // The lowered limit applies on the next insert to the whole table: e2, e3, e4 plus e5
        // becomes e4, e5.
        helper.setEventLimit(2)
        add("e5")
        assertEquals(listOf("e4", "e5"), names())
    }

    @Test
    fun contactLogoutIsStoredReadAsTheLastRowAndCleared() {
        startSdk()
        val dao = ContactLogoutDao()
        fun read(): ContactLogout? {
            // Unit marks that the callback has not run yet, because the callback itself may pass
            // null.
            var got: Any? = Unit
            dao.getContactLogout { got = it }
            waitFor("logout read") { got != Unit }
            return got as ContactLogout?
        }
        for (key in listOf("pk-1", "pk-2")) {
            var stored = false
            dao.insert(ContactLogout("", key)) { stored = true }
            waitFor("logout stored") { stored }
        }
        // Two rows are stored; the read returns the last one inserted.
        assertEquals("pk-2", read()?.primaryKey)
        var cleared = false
        dao.clear { cleared = true }
        waitFor("logouts cleared") { cleared }
        assertNull(read())
    }

    @Test
    fun attributesGoToJsonAndTheParsedKindsComeBack() {
        // A linked map keeps insertion order, which the exact string comparison below relies on.
        // The entry with an empty key is expected to be left out.
        val json = AttributeJsonCodec.attributesToJson(linkedMapOf(
            "s" to StringAttribute("x"), "n" to NumericAttribute(1.5), "i" to NumericAttribute(3),
            "b" to BooleanAttribute(true), "a" to ArrayAttribute(arrayOf("p", "q")),
            "d" to DateAttribute(ContactValidator.parseDate("2024-05-06T07:08:09Z")),
            "g" to GeoAttribute().apply { city = "Paris"; timezone = "UTC" }, "" to StringAttribute("no key"),
        ))
        // The integer 3 must stay 3 rather than 3.0, and the geo timezone is written under the key
        // tz.
        assertEquals(
            """{"s":"x","n":1.5,"i":3,"b":true,"a":["p","q"],"d":"2024-05-06T07:08:09Z","g":{"city":"Paris","tz":"UTC"}}""",
            json.toString(),
        )
        // A geo object is not among the kinds the parser reads back; a date comes back as its text.
        json.remove("g")
        // Kinds with a value are unwrapped for comparison, and anything else is kept as it is.
        val back = AttributeJsonCodec.parseAttributes(json.toString())!!.mapValues { (_, a) ->
            when (a) {
                is StringAttribute -> a.value
                is NumericAttribute -> a.value
                is BooleanAttribute -> a.value
                is ArrayAttribute -> a.value.toList()
                else -> a
            }
        }
        // Int 3 only equals a value parsed back as an integer, so this also checks that whole
        // numbers keep their integer type.
        assertEquals(mapOf("s" to "x", "n" to 1.5, "i" to 3, "b" to true, "a" to listOf("p", "q"), "d" to "2024-05-06T07:08:09Z"), back)
    }
}
