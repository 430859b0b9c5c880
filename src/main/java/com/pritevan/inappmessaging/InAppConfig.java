package com.pritevan.inappmessaging;

import android.app.Activity;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * displayMode starts as SHOW; activityClasses starts as whatever CollectionsKt.emptyList() returns.
 */
public final class InAppConfig {
    /**
     * Display mode for in-app messages. Default is
     * [DisplayMode.SHOW].
     */
    private DisplayMode displayMode = DisplayMode.SHOW;
    /**
     * Activity classes for in-app messages.
     */
    private List<Class<? extends Activity>> activityClasses = CollectionsKt.emptyList();

    public final DisplayMode getDisplayMode() {
        return displayMode;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public final List<Class<? extends Activity>> getActivityClasses() {
        return activityClasses;
    }
}
