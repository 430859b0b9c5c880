package androidx.lifecycle

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * [CoroutineScope] tied to a [Lifecycle].
 */
abstract class LifecycleCoroutineScope internal constructor() : CoroutineScope {
  abstract val lifecycle: Lifecycle

  /**
   * Launches and runs the given block when the [Lifecycle] controlling this
   * [LifecycleCoroutineScope] is at least in [Lifecycle.State.STARTED] state.
   */
  fun launchWhenStarted(block: suspend CoroutineScope.() -> Unit) = launch {
    // The coroutine starts at once, but the block runs only after the lifecycle reaches STARTED.
    lifecycle.whenStarted(block)
  }
}
