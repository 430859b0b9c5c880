/*
 * Turns the outcome of one bulk POST into calls on the sender and the DbCallback. A system error
 * logs and reports failure, an error response goes to the sender, which may drop rejected events
 * and resend the rest, and success reports straight to the listener.
 */
package com.pritevan.endpoint.sendcustomevent.helper;

import app.events.CachedEvent;
import app.events.FlushReason;
import app.core.ResponseCallback;
import app.storage.db.DbCallback;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class BulkUploadListener implements ResponseCallback {

    final DbCallback listener;
    final CustomEventSender sender;
     /**
      * Kept so an error response can map the indices in its error keys back to the events that
      * were posted.
      */
     final List<CachedEvent> events;

     final  FlushReason reason;

    BulkUploadListener(
      DbCallback listener,
      CustomEventSender sender,
      List<CachedEvent> events,
      FlushReason reason
    ) {
        this.listener = listener;
        this.sender = sender;
        this.events = events;
        this.reason = reason;
    }

    @Override
    public void onError(String error, Function0<Unit> callback) {
        String message = "System error : " + error + ", cannot send custom events";
        CustomEventSender.delegateFailure(this.sender, message, this.listener, callback);
    }

    @Override
    public void onErrorResponse(String response) {
        CustomEventSender.delegateErrorResponse(
     this.sender,
                response,
                this.events,
                this.reason,
                this.listener
        );
    }

    @Override
    public void onSuccess(String response) {
        this.listener.onSuccess();
    }
}
