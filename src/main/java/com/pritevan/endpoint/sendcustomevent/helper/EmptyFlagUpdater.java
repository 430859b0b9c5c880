/*
 * Takes the event count read after rejected events are deleted and sets IS_CACHED_EVENTS_EMPTY to
 * true only when that count is zero, false otherwise.
 */
package com.pritevan.endpoint.sendcustomevent.helper;

import storage.prefs.PreferenceKey;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class EmptyFlagUpdater extends Lambda<Unit>  implements Function1<Long, Unit> {

    final CustomEventSender sender;

    EmptyFlagUpdater( CustomEventSender sender) {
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
