package com.pritevan.endpoint.sendcustomevent.helper;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.events.CachedEvent;
import app.events.FlushReason;
import app.core.CordialApi;
import app.storage.db.DbCallback;
import app.storage.db.SendingState;
import storage.dao.customevent.CustomEventDao;
import storage.prefs.AndroidContext;
import storage.prefs.PreferenceKey;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Caches custom events and uploads them in bulk. The shared SendingState flag allows only one
 * upload at a time.
 */
public final class CustomEventSender {

    private final EventUploader uploader = new EventUploader();
    private final CordialApi config = CordialApi.init();
    private final AndroidContext storage = new AndroidContext(config.getAppContext());

    // Accessors for the callback classes of this package
    public static final CordialApi getConfig(CustomEventSender sender) {
        return sender.config;
    }

    public static final AndroidContext getStorage(CustomEventSender sender) {
        return sender.storage;
    }

    public static final void delegateErrorResponse(
            CustomEventSender sender,
            String response,
            List<CachedEvent> events,
            FlushReason reason,
            DbCallback result
    ) {
        sender.handleErrorResponse(response, events, reason, result);
    }

    public static final void delegateFailure(
            CustomEventSender sender,
            String message,
            DbCallback result,
            Function0<Unit> callback
    ) {
        sender.logAndFail(message, result, callback);
    }


    /**
     * Sends the cached events once their count reaches the bulk size.
     */
    public final void checkBulkSize() {
        // The count is read asynchronously. The threshold is config.getEventsBulkSize(), so with a
        // value of 5 the send starts once five events are stored.
        new CustomEventDao().getEventsCount(new Function1<Long, Unit>() {
            @Override
            public Unit invoke(Long count) {
                // This count includes the new event, so the empty flag follows it even when an
                // older count, taken before the insert, set it after cacheCustomEvent cleared it.
                storage.put(PreferenceKey.IS_CACHED_EVENTS_EMPTY, count == 0);
                if (count >= config.getEventsBulkSize()) {
                    sendCachedEvents(FlushReason.EVENTS_BULK_SIZE_REACHED);
                }
                return Unit.INSTANCE;
            }
        });
    }

    /**
     * Deletes the given events from the cache and updates the empty-cache flag
     */
    private void deleteFailedEvents(List<CachedEvent> failedEvents) {
        // The empty-cache flag is refreshed only after deletion completes, so the count reflects
        // the removed events.
        new CustomEventDao().deleteCustomEvents(failedEvents, new Function0<Unit>() {
            @Override
            public Unit invoke() {

                new CustomEventDao().getEventsCount(new EmptyFlagUpdater(CustomEventSender.this));
                return Unit.INSTANCE;
            }
        });
    }

    /**
     * Parse backend response.
     * If there was an validation error, we will filter invalid events out and resend the rest
     */
    private void handleErrorResponse(
            final String response,
            final List<CachedEvent> savedCustomEvents,
            final FlushReason reason,
            final DbCallback result
    ) {
        boolean resent = false;
        try {
            // The expected shape is {"error": {"code": ..., "errors": {...}}}. Any other shape
            // ends in the catch blocks, and codes other than 422 only report failure.
            JSONObject jsonObject = new JSONObject(response);

            JSONObject errors = jsonObject.getJSONObject("error");

            int errorCode = errors.getInt("code");

            if (errorCode == 422) {
                JSONObject subArray = errors.getJSONObject("errors");

                // This is a set, so several errors for one event remove and report that event
                // once.
                LinkedHashSet<CachedEvent> incorrectMessages = new LinkedHashSet();

                Iterator<String> iterator = subArray.keys();

                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // The number before the first dot of each error key indexes the sent list,
                    // e.g. key "12.event" names the thirteenth event.
                    int incorrectIndex = Integer.parseInt(key.split("\\.")[0]);

                    CachedEvent event = savedCustomEvents.get(incorrectIndex);

                    incorrectMessages.add(event);
                }

                for (CachedEvent message : incorrectMessages) {
                    // Rejected events are dropped from the list before it is posted again.
                    savedCustomEvents.remove(message);
                }

                deleteFailedEvents(CollectionsKt.toMutableList(incorrectMessages));
                broadcastFailedEvents(CollectionsKt.toMutableList(incorrectMessages));

                // Only the remaining events are resent. If all were rejected, nothing is posted.
                if (savedCustomEvents.size() > 0) {
                    sendEvents(savedCustomEvents, reason, result);
                    resent = true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        } finally {
            // Runs on every path that resends nothing, including parse errors, so the listener
            // always hears of the failure; a resend reports to the listener itself when it ends,
            // so the upload stays claimed meanwhile.
            if (!resent) result.onFailure();
        }

    }

    /**
     * Logs the message, runs the optional callback, and only then reports failure.
     */
    private void logAndFail(String message, DbCallback result, Function0<Unit> callback) {
        Log.d("CordialSdkLog", message);
        if (callback != null) {
            callback.invoke();
        }
        result.onFailure();
    }

    private void storeEvent(CachedEvent event, String message, Function0<Unit> callback) {

        Log.d("CordialSdkLog", message + " : " + event.getEventName());
        new CustomEventDao().insert(event, callback);
    }


    /**
     * Posts the events if the network is available and a JWT token is present
     */
    private void sendEvents(
            List<CachedEvent> events,
            FlushReason reason,
            DbCallback result
        ) {
        if (!config.getNetworkStateHandler().isConnected()) {
            logAndFail("No network connection, cannot send custom events", result, null);

        } else {
            // An empty token counts as absent. ResetAction then requests a new JWT before failure
            // is reported.
            String jwtToken = this.storage.getString(PreferenceKey.JWT_TOKEN, "");

            if (Intrinsics.areEqual(jwtToken, "")) {
                logAndFail("System error : jwt token is absent", result, ResetAction.INSTANCE);

            } else {
                Log.d("CordialSdkLog", reason.getMessage());
                this.uploader.postEvents(events, new BulkUploadListener(result, this, events, reason));
            }
        }
    }

    /**
     * Notify listeners about events that aren't sent because of validation error
     */
    private void broadcastFailedEvents(List<CachedEvent> events) {

        // This is a local broadcast, so only receivers inside this app get FAILED_CUSTOM_EVENTS.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this.config.getAppContext());
        Intent intent = new Intent("FAILED_CUSTOM_EVENTS");
        intent.putExtra("CUSTOM_EVENTS", (Serializable) events);
        broadcastManager.sendBroadcast(intent);

    }


    /**
     * Get all saved events from Storage and send them
     */
    public final void sendCachedEvents(final FlushReason reason) {
        // Each early return happens before the sending flag is taken, so nothing needs releasing.
        if (storage.getBoolean(PreferenceKey.IS_CACHED_EVENTS_EMPTY, false)) return;

        if (!CordialApi.init().getNetworkStateHandler().isConnected()) {
            Log.d("CordialSdkLog", "No network connection, cannot send custom events");
            return;
        }
        if (!(this.storage.getBoolean(PreferenceKey.IS_LOGGED_IN, false))) {
            Log.d("CordialSdkLog", "Contact is not registered, cannot send custom events");
            return;
        }
        // Atomically claims the sending flag. Every later path must clear it: an empty cache,
        // SendCallback.onFailure, or SentEventsCleanup.
        if (!SendingState.Companion.getSendingFlag().compareAndSet(false, true)) {
            Log.d("CordialSdkLog", "Error with " + reason.getMessage() + " - events is already sending");
            return;
        }

        new CustomEventDao().getAllEvents(new Function1<List<? extends CachedEvent>, Unit>() {
            public void handleCachedEvents(List<CachedEvent> cachedCustomEvents) {

                // Releases the flag here, since no send will follow.
                if (cachedCustomEvents.isEmpty()) {
                    SendingState.Companion.getSendingFlag().set(false);
                    return;
                }

                // Stamps every stored event with the device id and primary key stored now, not the
                // values saved when the event was cached.
                for (CachedEvent event : cachedCustomEvents) {
                    event.setDeviceId(CustomEventSender.this.storage.getString(PreferenceKey.DEVICE_ID, ""));
                    event.setPrimaryKey(CustomEventSender.this.storage.getString(PreferenceKey.PRIMARY_KEY, ""));
                }

                // A mutable copy is sent, so removals during 422 handling leave untouched the list
                // SendCallback deletes on success.
                sendEvents(CollectionsKt.toMutableList(cachedCustomEvents), reason, new SendCallback(cachedCustomEvents, CustomEventSender.this));
            }

            @Override
            @SuppressWarnings("unchecked")
            public Unit invoke(List<? extends CachedEvent> events) {
                handleCachedEvents((List<CachedEvent>) events);
                return Unit.INSTANCE;
            }
        });
    }

    /**
     * Save current event in the storage util number of saved events becomes greater then bulk size.
     * After that send events to the backend
     */
    public final void cacheCustomEvent(CachedEvent customEventRequest) {

        // The flag is cleared before the insert, so a flush that overlaps the insert does not
        // return early on a stale empty flag.
        storage.put(PreferenceKey.IS_CACHED_EVENTS_EMPTY, false);

        storeEvent(
                customEventRequest, "Cache custom event until bulk size isn't reached", new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                            // The bulk check runs only after the insert completes, so the count
                            // includes this event.
                            checkBulkSize();
                            return Unit.INSTANCE;
                    }
                }
        );
    }





}
