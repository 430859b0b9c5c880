package app.core

/**
 * Tracks a click on a message, a notification or an in-app action, by its mcID.
 */
class EventSender {
    fun sendClick(mcId: String) {
        Analytics().trackEvent("crdl_message_click", mcId)
    }
}
