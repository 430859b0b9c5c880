/*
 * Takes the cached-event count read after sent events are deleted and stores whether the cache is
 * now empty, so sendCachedEvents can return early when nothing is left.
 */
package com.pritevan.endpoint.sendcustomevent.helper;

import storage.prefs.PreferenceKey;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class EmptyFlagAfterSendUpdater extends Lambda<Unit> implements Function1<Long, Unit> {

    final CustomEventSender sender;

    EmptyFlagAfterSendUpdater( CustomEventSender sender) {
        super(1);
        this.sender = sender;
    }

    void updateEmptyFlag(long count) {
        CustomEventSender.getStorage(sender).put(PreferenceKey.IS_CACHED_EVENTS_EMPTY, count == 0);
    }

    @Override
    public Unit invoke(Long aLong) {
        updateEmptyFlag(aLong);
        return Unit.INSTANCE;
    }
}
