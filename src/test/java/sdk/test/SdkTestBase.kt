package sdk.test

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import org.robolectric.RuntimeEnvironment
import app.core.CordialApi
import app.storage.db.FetchGuard
import app.storage.db.SendingState
import app.storage.db.SyncFlags
import app.storage.db.SyncState
import com.lorvira.TMFirebaseMessagingService
import com.pritevan.endpoint.sendcustomevent.helper.EventSenderService
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import standin.StandInServer
import storage.db.CordialSdkDbHelper
import storage.prefs.AndroidContext
import storage.prefs.PreferenceKey

/**
 * Plays the host: one stand-in server for the run, trusted like a device trusts its server, and
 * the SDK's process-wide state reset before each test as a new process would have it.
 */
abstract class SdkTestBase {
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    protected val server: StandInServer get() = sharedServer
    protected val prefs get() = AndroidContext(app)
    private val connectivity get() = app.getSystemService(ConnectivityManager::class.java)

    @Before
    fun resetProcess() {
        for ((holder, field) in listOf(
            "app.core.CordialApi" to "instance", "storage.db.CordialSdkDbHelper" to "instance",
            "app.dependency.DependencyConfiguration" to "instance", "app.security.SdkSecurity" to "instance",
            "com.pritevan.inappmessaging.InAppMessageProcess" to "instance", "app.tracking.Tracker" to "instance",
        )) Class.forName(holder).getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        for ((holder, field) in listOf("app.lifecycle.InAppLifecycleTracker" to "appInForeground",
            "app.lifecycle.AppLifecycleInitializer" to "initializing")
        ) Class.forName(holder).getDeclaredField(field).apply { isAccessible = true }.setBoolean(null, false)
        listOf(SyncState.syncInProgress, SendingState.sendingFlag, SyncFlags.instance.sendingFlag, FetchGuard.flag)
            .forEach { it.set(false) }
        // Android starts the process lifecycle's provider, named in the manifest, before the app.
        val owner = ProcessLifecycleOwner.get()
        for ((name, value) in listOf("mStartedCounter" to 0, "mResumedCounter" to 0, "mPauseSent" to true,
            "mStopSent" to true, "mRegistry" to LifecycleRegistry(owner))
        ) owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(owner, value)
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        // The host binds the SDK's event service for it.
        val service = Robolectric.setupService(EventSenderService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, EventSenderService::class.java), service.onBind(null)
        )
    }

    // The server is shared by the run: each test reads only what came after its start.
    private var marks = listOf<Int>()
    @Before fun markServer() {
        marks = server.run { listOf(received(), events(), contacts(), carts(), orders(), issuedTokens()) }.map { it.size }
    }
    protected fun requests(path: String? = null) = server.received().drop(marks[0]).filter { path == null || it.path() == path }
    protected fun sentEvents() = server.events().drop(marks[1])
    protected fun sentNames() = sentEvents().map { it.getString("event") }
    protected fun sentContacts() = server.contacts().drop(marks[2])
    protected fun sentCarts() = server.carts().drop(marks[3])
    protected fun sentOrders() = server.orders().drop(marks[4])
    protected fun tokens() = server.issuedTokens().drop(marks[5])
    protected fun fetched() = requests().map { it.path() }.filter { it.startsWith("inapp/") }.map { it.substring(6) }

    /** Lets answers still under way land in this test, not in the next one. */
    @After fun drain() { settle() }

    protected fun startSdk(batchSize: Int = 1000): CordialApi =
        CordialApi.init().apply { initializeWithHost(app, server.baseUrl(), "account-key", "channel-key", batchSize) }

    protected fun newToken(token: String = "token-1") =
        Robolectric.setupService(TMFirebaseMessagingService::class.java).onNewToken(token)

    protected fun activity() = Robolectric.buildActivity(Activity::class.java).setup()

    protected fun loggedIn() = prefs.getBoolean(PreferenceKey.IS_LOGGED_IN)

    /** The upload has ended and found the cache empty. */
    protected fun flushed() = prefs.getBoolean(PreferenceKey.IS_CACHED_EVENTS_EMPTY)

    /** Starts the SDK and lets a push token make the contact, which flushes the install event. */
    protected fun startLoggedIn() {
        startSdk()
        newToken()
        waitFor("logged in and flushed") { loggedIn() && flushed() }
    }

    /**
     * Runs the main looper and waits for background work until the condition holds. Without
     * [runMain], background work alone goes on; what it hands to the main thread waits meanwhile.
     */
    protected fun waitFor(what: String = "condition", timeoutMs: Long = 10_000, runMain: Boolean = true, condition: () -> Boolean) {
        if (!idleUntil(timeoutMs, runMain, condition)) throw AssertionError("timed out waiting for $what")
    }

    /** Lets the main looper and the background work run a short while, for "nothing happens". */
    protected fun settle(ms: Long = 400) { idleUntil(ms) { false } }

    private fun idleUntil(timeoutMs: Long, runMain: Boolean = true, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            if (runMain) shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(20)
        }
    }

    private var network: NetworkInfo? = null

    /** The device loses its network. */
    protected fun goOffline() {
        network = network ?: connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
    }

    /** The device has its network again; unless [tell] is false the system tells the registered callbacks. */
    protected fun goOnline(tell: Boolean = true) {
        network?.let { shadowOf(connectivity).setActiveNetworkInfo(it) }
        network = null
        if (tell) shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
    }

    /** The rows of a query on the SDK's database, read now: first and last column. */
    protected fun rows(sql: String): List<Pair<String, String?>> =
        CordialSdkDbHelper.getInstance(app).readableDatabase.rawQuery(sql, null).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) to c.getString(c.columnCount - 1) else null }.toList()
        }

    protected fun cached() = rows("SELECT EVENT_NAME FROM events").map { it.first }

    protected fun stored(table: String) = rows("SELECT MC_ID FROM $table").map { it.first }

    /** Events tracked in this test: those the server took and those still cached. */
    protected fun tracked() = sentEvents().map { it.getString("event") to it.optString("mcID", null) } +
        rows("SELECT EVENT_NAME, MC_ID FROM events")

    protected fun awaitTracked(vararg expected: Pair<String, String?>) =
        waitFor("events ${expected.toList()}") { tracked().containsAll(expected.toList()) }

    /** Robolectric leaves the paused flag of ActivityThread's records alone: set it as the framework does. */
    protected fun markPaused(activity: Activity, paused: Boolean) {
        val thread = Class.forName("android.app.ActivityThread").getMethod("currentActivityThread").invoke(null)
        val records = thread.javaClass.getDeclaredField("mActivities").apply { isAccessible = true }.get(thread) as Map<*, *>
        fun field(record: Any, name: String) = record.javaClass.getDeclaredField(name).apply { isAccessible = true }
        val record = records.values.first { field(it!!, "activity").get(it) === activity }!!
        field(record, "paused").setBoolean(record, paused)
    }

    /** An app activity that opens deep links of this scheme. */
    protected fun handleScheme(scheme: String) {
        val handler = ComponentName(app, "app.DeepLinkActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(handler)
        shadowOf(app.packageManager).addIntentFilterForActivity(handler,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme(scheme) })
    }

    companion object {
        private val sharedServer: StandInServer by lazy { StandInServer.start().also { it.trustOnThisJvm() } }
    }
}
