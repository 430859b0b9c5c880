/*
 * Turns Application.ActivityLifecycleCallbacks into an interface in which every lifecycle callback
 * has a body. Each body only rejects a null activity by throwing through Intrinsics, so an
 * implementation can be registered with an Application while overriding just a few methods.
 */
package com.pritevan.inappmessaging.banner;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import kotlin.jvm.internal.Intrinsics;

/**
 * Each default does nothing beyond the null check on its activity, so implementers override only
 * the lifecycle events they need.
 */
public interface ActivityCallbacks extends Application.ActivityLifecycleCallbacks {
    @Override
    default void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // savedInstanceState is not checked and may be null, as it is for an activity created
        // fresh.
        Intrinsics.checkNotNullParameter(activity, "activity");
    }

    @Override
    default void onActivityStarted(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
    }

    @Override
    default void onActivityResumed(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
    }

    @Override
    default void onActivityPaused(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
    }

    @Override
    default void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // outState is likewise left unchecked.
        Intrinsics.checkNotNullParameter(activity, "activity");
    }

    @Override
    default void onActivityStopped(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
    }

    @Override
    default void onActivityDestroyed(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
    }

}
