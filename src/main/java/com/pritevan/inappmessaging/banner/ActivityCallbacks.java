package com.pritevan.inappmessaging.banner;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import o.d0.c.r_2;

/**
 * Each default does nothing beyond the r_2.e call on its activity, so implementers override only
 * the lifecycle events they need.
 */
public interface ActivityCallbacks extends Application.ActivityLifecycleCallbacks {
    @Override
    default void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        r_2.e(activity, "activity");
    }

    @Override
    default void onActivityStarted(Activity activity) {
        r_2.e(activity, "activity");
    }

    @Override
    default void onActivityResumed(Activity activity) {
        r_2.e(activity, "activity");
    }

    @Override
    default void onActivityPaused(Activity activity) {
        r_2.e(activity, "activity");
    }

    @Override
    default void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        r_2.e(activity, "activity");
    }

    @Override
    default void onActivityStopped(Activity activity) {
        r_2.e(activity, "activity");
    }

    @Override
    default void onActivityDestroyed(Activity activity) {
        r_2.e(activity, "activity");
    }

}
