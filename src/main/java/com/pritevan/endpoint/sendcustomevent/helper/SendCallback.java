/*
 * Finishes a bulk send of the events read from the cache. On success it deletes them, lets
 * SentEventsCleanup refresh the empty flag and release the sending flag, and calls flushEvents. On
 * failure it only releases the flag, so the events stay cached for a later try.
 */
package com.pritevan.endpoint.sendcustomevent.helper;

import android.util.Log;

import app.events.CachedEvent;
import app.storage.db.DbCallback;
import app.storage.db.SendingState;
import storage.dao.customevent.CustomEventDao;

import java.util.List;

public final class SendCallback implements DbCallback {

    final List<CachedEvent> events;
    final CustomEventSender sender;

    SendCallback(List<CachedEvent> events, CustomEventSender sender) {
        this.events = events;
        this.sender = sender;
    }

    @Override
    public void onSuccess() {
        new CustomEventDao().deleteCustomEvents(events, new SentEventsCleanup(sender));
       CustomEventSender.getConfig(sender).flushEvents();
        Log.d("CordialSdkLog", "Delete cached custom events, that were sent ");
    }

    @Override
    public void onFailure() {
        SendingState.Companion.getSendingFlag().set(false);
    }
}
