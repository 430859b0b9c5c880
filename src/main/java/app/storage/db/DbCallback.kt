package app.storage.db

/**
 * Outcome of sending stored work.
 */
interface DbCallback {
    fun onSuccess()

    fun onFailure()
}
