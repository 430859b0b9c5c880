package sdk.test

import android.app.Application
import android.content.ComponentName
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
import com.pritevan.endpoint.sendcustomevent.helper.EventSenderService
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

/**
 * Plays the host: one stand-in server for the run, trusted like a device trusts its server, and
 * the SDK's process-wide state reset before each test as a new process would have it.
 */
abstract class SdkTestBase {
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    protected val server: StandInServer get() = sharedServer

    @Before
    fun resetProcess() {
        for ((holder, field) in listOf(
            "app.core.CordialApi" to "instance", "storage.db.CordialSdkDbHelper" to "instance",
            "app.dependency.DependencyConfiguration" to "instance", "app.security.SdkSecurity" to "instance",
            "com.pritevan.inappmessaging.InAppMessageProcess" to "instance", "app.tracking.Tracker" to "instance",
        )) Class.forName(holder).getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        Class.forName("app.lifecycle.InAppLifecycleTracker").getDeclaredField("appInForeground")
            .apply { isAccessible = true }.setBoolean(null, false)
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

    protected fun startSdk(batchSize: Int = 1000): CordialApi =
        CordialApi.init().apply { initializeWithHost(app, server.baseUrl(), "account-key", "channel-key", batchSize) }

    /** Runs the main looper and waits for background work until the condition holds. */
    protected fun waitFor(what: String = "condition", timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    companion object {
        private val sharedServer: StandInServer by lazy { StandInServer.start().also { it.trustOnThisJvm() } }
    }
}
