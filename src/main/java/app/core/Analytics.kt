package app.core

import android.os.Build
import app.cart.sync.ContactCartSaver
import app.consent.ContactProfile
import app.consent.OptStatus
import app.dependency.DependencyConfiguration
import app.events.FlushReason
import app.inapp.fetch.InAppMessageHandler
import app.network.request.ApiRequest
import app.quadedex.QuadeDexUploader
import app.security.SdkSecurity
import app.tracking.Tracker
import app.util.AttributeJsonCodec
import app.util.ContactValidator
import com.pritevan.endpoint.sendcustomevent.helper.CustomEventSender
import com.pritevan.endpoint.sendcustomevent.helper.EventPayloadBuilder
import org.json.JSONArray
import org.json.JSONObject
import storage.db.dao.setcontact.SetContactDao
import storage.prefs.AndroidContext
import storage.prefs.PreferenceKey

/**
 * The SDK's facade over its stored identity, its events and its contact.
 */
class Analytics {
    private val api = CordialApi.init()
    private val preferences = AndroidContext(api.appContext)

    val deviceId: String get() = preferences.getString(PreferenceKey.DEVICE_ID)

    /** The size that the events table's trigger keeps, as last applied. */
    var eventLimit: Int
        get() = preferences.getString(PreferenceKey.EVENT_LIMIT, "1000").toInt()
        set(value) = preferences.put(PreferenceKey.EVENT_LIMIT, value.toString())

    fun getPrimaryKey() = preferences.getString(PreferenceKey.PRIMARY_KEY)

    fun getAccountKey() = api.accountKey

    fun getChannelKey() = api.channelKey

    fun getAuthToken() = preferences.getString(PreferenceKey.JWT_TOKEN)

    fun getUserAgent() = "Android SDK (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"

    fun getLatitude(): Double? = Tracker.getInstance(api.appContext).location?.latitude

    fun getLongitude(): Double? = Tracker.getInstance(api.appContext).location?.longitude

    /** A new JWT lets the requests that waited for one go. */
    fun saveToken(jwt: String) {
        preferences.put(PreferenceKey.JWT_TOKEN, jwt)
        sendStoredRequests()
    }

    fun trackEvent(eventName: String, mcId: String? = null, properties: Map<String, String>? = null) {
        CustomEventSender().cacheCustomEvent(EventPayloadBuilder().createEventRequest(eventName, properties, mcId))
    }

    fun getUpsertContactRequest() = ContactProfile(
        getPrimaryKey(),
        preferences.getString(PreferenceKey.FIREBASE_TOKEN),
        null,
        OptStatus.Companion.fromValue(preferences.getString(PreferenceKey.NOTIFICATION_STATUS)),
        null
    )

    /**
     * Sends the contact; one that can't be sent waits in SetContactDao. Once the server has taken
     * it, the device counts as logged in and the work that waited for a contact goes.
     */
    fun upsertContact(contact: ContactProfile) {
        val jwt = getAuthToken()
        if (!api.networkStateHandler.isConnected() || jwt == "") {
            // The JWT is asked for once the contact is stored, so that its arrival finds it there.
            val security = SdkSecurity.getInstance()
            SetContactDao().insert(contact) { if (jwt == "") security.requestJwt() }
            return
        }
        val request = ApiRequest(toJson(contact), api.baseUrl + "contacts", HttpMethod.POST)
        DependencyConfiguration.getInstance().requestSenderFactory().send(request, object : ResponseCallback {
            override fun onSuccess(response: String) {
                preferences.put(PreferenceKey.IS_LOGGED_IN, true)
                preferences.put(PreferenceKey.LAST_SET_CONTACT_TIMESTAMP, ContactValidator.getTimestamp())
                SetContactDao().clear(null)
                sendContactWork()
            }

            override fun onErrorResponse(response: String) {
                SetContactDao().insert(contact, null)
            }

            override fun onError(error: String, onExpired: (() -> Unit)?) {
                SetContactDao().insert(contact) { onExpired?.invoke() }
            }
        })
    }

    /** Sends what waited for the network or a JWT: the stored contact first, and the in-app queue. */
    fun sendStoredRequests() {
        SetContactDao().getSetContacts { stored ->
            if (stored.isEmpty()) sendContactWork() else SetContactDao().clear { upsertContact(stored[0]) }
        }
        InAppMessageHandler().receiveNext()
    }

    private fun sendContactWork() {
        ContactCartSaver().flushPendingCart()
        QuadeDexUploader().sendCachedQuadeDex()
        CustomEventSender().sendCachedEvents(FlushReason.EVENTS_FLUSH)
    }

    private fun toJson(contact: ContactProfile): String {
        val json = JSONObject()
            .put("deviceId", deviceId)
            .put("primaryKey", contact.primaryKey.ifEmpty { null })
            .put("token", contact.token)
            .put("status", contact.getStatus().value)
            .put("subscribeStatus", contact.subscriptionStatus?.value)
        contact.attributes?.let { json.put("attributes", AttributeJsonCodec.attributesToJson(it)) }
        return JSONArray().put(json).toString()
    }
}
