package app.lifecycle

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Reports the app's first trip to the foreground once the process is STARTED, which is at once
 * when the SDK starts while an activity is shown. Until then InAppLifecycleTracker reports every
 * resume.
 */
class AppLifecycleInitializer(private val delegate: InAppLifecycleTracker.LifecycleDelegate) {

    fun initialize(context: Context) {
        initializing = true
        ProcessScope(ProcessLifecycleOwner.get().lifecycle).launchWhenStarted {
            if (!InAppLifecycleTracker.companion.isForeground()) {
                InAppLifecycleTracker.companion.setForeground(true)
                delegate.onForeground()
            }
            initializing = false
        }
    }

    private class ProcessScope(override val lifecycle: Lifecycle) : LifecycleCoroutineScope() {
        override val coroutineContext = SupervisorJob() + Dispatchers.Main.immediate
    }

    companion object {
        @Volatile
        private var initializing = false

        fun isInitializing() = initializing
    }
}
