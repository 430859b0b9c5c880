package sdk.test

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import storage.db.CordialSdkDbHelper

/** What the in-app and push tests share: what this test's requests and events are, and the stored rows. */
abstract class MessagingTestBase : SdkTestBase() {
    private var eventsBefore = 0
    private var requestsBefore = 0

    /** The server is shared by the run: only what it received from here on belongs to this test. */
    @Before
    fun markServer() {
        eventsBefore = server.events().size
        requestsBefore = server.received().size
    }

    protected fun rows(sql: String): List<Pair<String, String?>> =
        CordialSdkDbHelper.getInstance(app).readableDatabase.rawQuery(sql, null).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) to c.getString(c.columnCount - 1) else null }.toList()
        }

    protected fun stored(table: String) = rows("SELECT MC_ID FROM $table").map { it.first }

    protected fun fetched() = server.received().drop(requestsBefore).map { it.path() }
        .filter { it.startsWith("inapp/") }.map { it.substring(6) }

    /** Events tracked in this test: those the server took and those still cached. */
    protected fun tracked() = server.events().drop(eventsBefore).map { it.getString("event") to it.optString("mcID", null) } +
        rows("SELECT EVENT_NAME, MC_ID FROM events")

    protected fun awaitTracked(vararg expected: Pair<String, String?>) =
        waitFor("events ${expected.toList()}") { tracked().containsAll(expected.toList()) }

    /** An app activity that opens deep links of this scheme. */
    protected fun handleScheme(scheme: String) {
        val handler = ComponentName(app, "app.DeepLinkActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(handler)
        shadowOf(app.packageManager).addIntentFilterForActivity(handler,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme(scheme) })
    }
}
