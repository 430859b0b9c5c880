/*
 * Runs after sent events are deleted: it starts a fresh count read to update the empty flag, then
 * clears the sending flag so the next sendCachedEvents call can claim it.
 */
package com.pritevan.endpoint.sendcustomevent.helper;

import app.storage.db.SendingState;
import storage.dao.customevent.CustomEventDao;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class SentEventsCleanup extends Lambda<Unit> implements Function0<Unit> {

     final CustomEventSender sender;

    SentEventsCleanup(CustomEventSender sender) {
        super(0);
        this.sender = sender;
    }

    @Override
    public Unit invoke() {
        runBody();
        return Unit.INSTANCE;
    }

    void runBody() {
        new CustomEventDao().getEventsCount(new EmptyFlagAfterSendUpdater(sender));
        SendingState.Companion.getSendingFlag().set(false);
    }
}
