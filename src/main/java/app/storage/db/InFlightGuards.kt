package app.storage.db

import java.util.concurrent.atomic.AtomicBoolean

/** Lets one flush of the stored contact cart run at a time. */
class SyncState {
    companion object {
        val syncInProgress = AtomicBoolean(false)
    }
}

/** Lets one upload of the cached events run at a time. */
class SendingState {
    companion object {
        val sendingFlag = AtomicBoolean(false)
    }
}

/** Lets one send of the stored contact orders run at a time. */
class SyncFlags {
    val sendingFlag = AtomicBoolean(false)

    companion object {
        @JvmField
        val instance = SyncFlags()
    }
}

/** Lets one fetch from the queue of in-app messages run at a time. */
class FetchGuard {
    companion object {
        val flag = AtomicBoolean(false)
    }
}
