package storage.prefs

/**
 * Keys of the SDK's stored values.
 */
enum class PreferenceKey {
    DEVICE_ID,
    PRIMARY_KEY,
    JWT_TOKEN,
    IS_LOGGED_IN,
    IS_CACHED_EVENTS_EMPTY,
    FIREBASE_TOKEN,
    NOTIFICATION_STATUS,
    WAS_LAUNCHED_BEFORE,
    PROPERTIES,
    LAST_SET_CONTACT_TIMESTAMP,
    EVENT_LIMIT
}
