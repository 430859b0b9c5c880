/*
 * Names why cached events are being sent, and each constant carries the log line for that case.
 */
package app.events;

/**
 * Reasons for sending cached events, each with its log message
 */
public enum FlushReason {
    EVENTS_BULK_UPLOAD_INTERVAL("Sending cached events: events bulk upload interval"),
    APP_CLOSE("Sending cached events: app is closed"),
    EVENTS_BULK_SIZE_REACHED("Sending cached events: events bulk size is reached"),
    EVENTS_FLUSH("Sending cached events: events flush is triggered"),
    DEFAULT("");

    FlushReason(String message) {
        this.message = message;
    }
    private final String message;

    /**
     * Returns the text fixed in the constructor; constants cannot change it since the field is
     * final.
     */
    public String getMessage() {
        return this.message;
    }
}
