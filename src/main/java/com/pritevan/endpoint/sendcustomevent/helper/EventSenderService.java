package com.pritevan.endpoint.sendcustomevent.helper;

import android.app.IntentService;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import app.events.FlushReason;
import app.core.CordialApi;

/**
 *
 * EventSenderService implementation by IntentService. The service which will send cached events
 * one a certain period of time, if it has at least one event
 */
public final class EventSenderService extends IntentService {

    private final LocalBinder binder = new LocalBinder();
    private final CordialApi config = CordialApi.init();
    private Handler handler;
    private Runnable uploadRunnable;

    public final class LocalBinder extends Binder {
        public final EventSenderService getService() {
            return EventSenderService.this;
        }
    }

    public EventSenderService() {
        super(EventSenderService.class.getSimpleName());
    }

    /**
     * Starts the periodic upload loop. It does nothing unless getEventsBulkSize() is above 1 and the
     * flush interval is at least one second.
     */
    private void scheduleUpload() {
        if (config.getEventsBulkSize() <= 1 || config.getFlushIntervalSeconds() < 1) return;
        handler = new Handler();
        // Converts seconds to milliseconds as a long, e.g. 30 s gives 30000 ms.
        final long intervalMillis = config.getFlushIntervalSeconds() * 1000L;
            uploadRunnable = () -> {

                new CustomEventSender().sendCachedEvents(FlushReason.EVENTS_BULK_UPLOAD_INTERVAL);
                // Re-posts itself so uploads repeat every interval. The null check ends the loop
                // once onDestroy has cleared the handler.
                if (handler != null) handler.postDelayed(uploadRunnable, intervalMillis);
            };
        if (handler != null) handler.postDelayed(uploadRunnable, intervalMillis);
    }

    public void reschedule() {
        if (handler != null) {
            // Clears every pending upload before scheduling again, so two loops never run side by
            // side. It only acts if a loop was already scheduled.
            handler.removeCallbacksAndMessages(null);
            scheduleUpload();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        scheduleUpload();
    }

    @Override
    public void onDestroy() {
        // Cancels pending uploads so the runnable does not outlive the service.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        handler = null;
        super.onDestroy();
    }
}
