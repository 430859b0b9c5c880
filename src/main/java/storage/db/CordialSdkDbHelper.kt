/*
 * Owns the SQLite file that queues events, contact, cart, order and in-app message records, shared
 * as one helper built by getInstance. onCreate builds the full current schema, while onUpgrade
 * brings an older file to version 9 in a single jump chosen by its old version. A trigger on the
 * events table caps the row count, and setEventLimit replaces that trigger at runtime. The table
 * and trigger SQL is held in fields further down the class.
 */
package storage.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.core.Analytics

class CordialSdkDbHelper(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, VERSION) {

    /**
     * Cap used when the trigger SQL is built. It is read once from a new Analytics object at
     * construction and changed only by setEventLimit.
     */
    private var eventLimit: Int = Analytics().eventLimit

    fun setEventLimit(eventLimit: Int) {
        // Set before the trigger is rebuilt, since createEventsLimitTrigger reads this field.
        this.eventLimit = eventLimit
        // Dropped first because the new trigger reuses the name triggercustomeventslimit, and
        // creating it while the old one exists fails.
        writableDatabase.execSQL(dropEventsLimitTrigger)
        writableDatabase.execSQL(createEventsLimitTrigger())
        // Also written to a fresh Analytics object, the same place the field is read from when a
        // helper is built.
        Analytics().eventLimit = eventLimit
    }

    /**
     * The open and close overrides lock on this helper, so callers on different threads, such as
     * the IO coroutines in BaseDao, open or close the database one at a time.
     */
    @Synchronized
    override fun close() {
        super.close()
    }

    @Synchronized
    override fun getReadableDatabase(): SQLiteDatabase {
        return super.getReadableDatabase()
    }

    @Synchronized
    override fun getWritableDatabase(): SQLiteDatabase {
        return super.getWritableDatabase()
    }

    /**
     * Runs when the file does not exist yet, and builds every table in its current shape.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(createEventsTable)
        db.execSQL(createSetContactTable)
        db.execSQL(createContactLogoutTable)
        db.execSQL(createContactCartItemsTable)
        db.execSQL(createContactCartOrderTable)
        db.execSQL(createContactOrderCartItemsTable)
        // Created after the events table, since SQLite rejects a trigger on a table that does not
        // exist yet.
        db.execSQL(createEventsLimitTrigger())
        db.execSQL(createFetchInAppMessageTable)
        db.execSQL(createInAppMessageTable)
    }

    /**
     * Each branch holds every step from that old version up to version 9, with no fallthrough
     * between branches; newVersion is not read, and an oldVersion without a branch changes
     * nothing. Tables made in a branch use the current CREATE statements, which already carry the
     * newer columns, so ALTERs appear only for tables that existed at that version. For example,
     * from version 4 contactcartorder exists without MC_ID and MC_TAP_TIME and gets both, while
     * from version 3 it is created fresh and gets neither.
     */
    override fun onUpgrade(database: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        when (oldVersion) {
            1 -> {
                database?.execSQL(createSetContactTable)
                database?.execSQL(createContactLogoutTable)
                // Only branches 1 and 2 add MC_ID to events; a file at version 3 or later already
                // has it, and adding it again would fail as a duplicate column.
                database?.execSQL("ALTER TABLE events ADD COLUMN MC_ID TEXT")
                database?.execSQL(createContactCartItemsTable)
                database?.execSQL(createContactCartOrderTable)
                database?.execSQL(createContactOrderCartItemsTable)
                database?.execSQL(createEventsLimitTrigger())
                database?.execSQL("ALTER TABLE events ADD COLUMN LONGITUDE DOUBLE")
                database?.execSQL("ALTER TABLE events ADD COLUMN LATITUDE DOUBLE")
                // setcontact was created above with ATTR and SUBSCRIBE_STATUS already.
                database?.execSQL(createFetchInAppMessageTable)
                database?.execSQL(createInAppMessageTable)
            }

            2 -> {
                database?.execSQL("ALTER TABLE events ADD COLUMN MC_ID TEXT")
                database?.execSQL(createContactCartItemsTable)
                database?.execSQL(createContactCartOrderTable)
                database?.execSQL(createContactOrderCartItemsTable)
                database?.execSQL(createEventsLimitTrigger())
                database?.execSQL("ALTER TABLE events ADD COLUMN LONGITUDE DOUBLE")
                database?.execSQL("ALTER TABLE events ADD COLUMN LATITUDE DOUBLE")
                // setcontact already exists at version 2 without these columns, unlike branch 1,
                // where it is created with them.
                database?.execSQL("ALTER TABLE setcontact ADD COLUMN ATTR TEXT")
                database?.execSQL("ALTER TABLE setcontact ADD COLUMN SUBSCRIBE_STATUS TEXT")
                database?.execSQL(createFetchInAppMessageTable)
                database?.execSQL(createInAppMessageTable)
            }

            3 -> {
                database?.execSQL(createContactCartItemsTable)
                database?.execSQL(createContactCartOrderTable)
                database?.execSQL(createContactOrderCartItemsTable)
                database?.execSQL(createEventsLimitTrigger())
                database?.execSQL("ALTER TABLE events ADD COLUMN LONGITUDE DOUBLE")
                database?.execSQL("ALTER TABLE events ADD COLUMN LATITUDE DOUBLE")
                database?.execSQL("ALTER TABLE setcontact ADD COLUMN ATTR TEXT")
                database?.execSQL("ALTER TABLE setcontact ADD COLUMN SUBSCRIBE_STATUS TEXT")
                database?.execSQL(createFetchInAppMessageTable)
                database?.execSQL(createInAppMessageTable)
            }

            4 -> {
                database?.execSQL(createEventsLimitTrigger())
                database?.execSQL("ALTER TABLE events ADD COLUMN LONGITUDE DOUBLE")
                database?.execSQL("ALTER TABLE events ADD COLUMN LATITUDE DOUBLE")
                database?.execSQL("ALTER TABLE setcontact ADD COLUMN ATTR TEXT")
                database?.execSQL("ALTER TABLE setcontact ADD COLUMN SUBSCRIBE_STATUS TEXT")
                database?.execSQL(createFetchInAppMessageTable)
                database?.execSQL(createInAppMessageTable)
                database?.execSQL("ALTER TABLE contactcartorder ADD COLUMN MC_ID TEXT")
                database?.execSQL("ALTER TABLE contactcartorder ADD COLUMN MC_TAP_TIME TEXT")
            }

            5 -> {
                database?.execSQL("ALTER TABLE setcontact ADD COLUMN ATTR TEXT")
                database?.execSQL("ALTER TABLE setcontact ADD COLUMN SUBSCRIBE_STATUS TEXT")
                database?.execSQL(createFetchInAppMessageTable)
                database?.execSQL(createInAppMessageTable)
                database?.execSQL("ALTER TABLE contactcartorder ADD COLUMN MC_ID TEXT")
                database?.execSQL("ALTER TABLE contactcartorder ADD COLUMN MC_TAP_TIME TEXT")
            }

            6 -> {
                database?.execSQL(createFetchInAppMessageTable)
                database?.execSQL(createInAppMessageTable)
                database?.execSQL("ALTER TABLE contactcartorder ADD COLUMN MC_ID TEXT")
                database?.execSQL("ALTER TABLE contactcartorder ADD COLUMN MC_TAP_TIME TEXT")
            }

            7 -> {
                database?.execSQL("ALTER TABLE contactcartorder ADD COLUMN MC_ID TEXT")
                database?.execSQL("ALTER TABLE contactcartorder ADD COLUMN MC_TAP_TIME TEXT")
            }

            // A version 8 file already has MC_ID on contactcartorder, so only the tap time column
            // is added.
            8 -> {
                database?.execSQL("ALTER TABLE contactcartorder ADD COLUMN MC_TAP_TIME TEXT")
            }
        }
    }

    private val createEventsTable: String = "CREATE TABLE if not exists events (_id integer PRIMARY KEY autoincrement,TIMESTAMP text,EVENT_NAME text,LONGITUDE double,LATITUDE double,PROPERTIES text,MC_ID text)"

    private val createSetContactTable: String = "CREATE TABLE if not exists setcontact (_id integer PRIMARY KEY autoincrement,PRIMARY_KEY text,TOKEN text,ATTR text,SUBSCRIBE_STATUS text)"

    private val createContactLogoutTable: String = "CREATE TABLE if not exists contactlogout (_id integer PRIMARY KEY autoincrement,PRIMARY_KEY text)"

    private val createContactCartItemsTable: String = "CREATE TABLE if not exists contactcartitems (_id integer PRIMARY KEY autoincrement,PRODUCT_ID text,NAME text,SKU text,CATEGORY text,URL text,DESCRIPTION text,QTY int,ITEM_PRICE double,SALE_PRICE double,TIMESTAMP text,ATTR text,IMAGES text,PROPERTIES text)"

    private val createContactCartOrderTable: String = "CREATE TABLE if not exists contactcartorder (_id integer PRIMARY KEY autoincrement,MC_ID text,MC_TAP_TIME text,ORDER_ID text,STATUS text,STORE_ID text,CUSTOMER_ID text,PURCHASE_DATE text,SHIPPING_NAME text,SHIPPING_ADDRESS text,SHIPPING_CITY text,SHIPPING_STATE text,SHIPPING_POSTAL_CODE text,SHIPPING_COUNTRY text,BILLING_NAME text,BILLING_ADDRESS text,BILLING_CITY text,BILLING_STATE text,BILLING_POSTAL_CODE text,BILLING_COUNTRY text,TAX int,SHIPPING_AND_HANDLING text,PROPERTIES text)"

    private val createContactOrderCartItemsTable: String = "CREATE TABLE if not exists contactordercartitems (_id integer PRIMARY KEY autoincrement,PRODUCT_ID text,NAME text,SKU text,CATEGORY text,URL text,DESCRIPTION text,QTY int,ITEM_PRICE double,SALE_PRICE double,TIMESTAMP text,ATTR text,IMAGES text,PROPERTIES text,ORDER_ID text)"

    // Trigger that deletes the oldest events once the events table grows past the limit
    private fun createEventsLimitTrigger(): String {
        // The trigger has no BEFORE or AFTER keyword, so SQLite runs it before each insert. With
        // eventLimit 1000 this value is 999: when the table already holds 1000 rows, count minus
        // 999 rows are deleted (one here), leaving 999, and the insert brings the count back to
        // 1000.
        val limitString = eventLimit - 1

        // _id is autoincrement, so sorting it ascending picks the oldest rows for deletion.
        return ("CREATE TRIGGER triggercustomeventslimit INSERT ON events WHEN (select count(*) from events) > " + limitString + " BEGIN DELETE FROM events WHERE events._id IN  (SELECT events._id FROM events ORDER BY events._id limit (select count(*) -" + limitString + " from events ));END;")
    }

    private val dropEventsLimitTrigger: String = "DROP TRIGGER triggercustomeventslimit"

    private val createFetchInAppMessageTable: String = "CREATE TABLE if not exists fetchinappmessage (_id integer PRIMARY KEY autoincrement,MC_ID text,IN_APP_MESSAGE_TYPE text,IN_APP_MESSAGE_DISPLAY_TYPE text,EXPIRATION_TIME text,TIME_IN_MILLIS int)"

    private val createInAppMessageTable: String = "CREATE TABLE if not exists inappmessage (_id integer PRIMARY KEY autoincrement,MC_ID text,IN_APP_MESSAGE_HMTL text,IN_APP_MESSAGE_TYPE text,IN_APP_MESSAGE_DISPLAY_TYPE text,TOP int,START int,BOTTOM int,END int,EXPIRATION_TIME text,TIME_IN_MILLIS int)"

    companion object Instances {

        /**
         * Raising this makes SQLiteOpenHelper call onUpgrade on existing files, which then needs a
         * branch for the previous version.
         */
        private const val VERSION = 9

        private const val DB_NAME = "cordialSdkDB.db"

        private var instance: CordialSdkDbHelper? = null

        /**
         * Synchronized on the companion, so concurrent first calls build a single helper. The
         * context from the first call is kept, and later context arguments are ignored.
         */
        @Synchronized
        fun getInstance(context: Context): CordialSdkDbHelper {

            if (instance == null) {
                instance = CordialSdkDbHelper(context)
            }

            return instance as CordialSdkDbHelper
        }
    }

}
