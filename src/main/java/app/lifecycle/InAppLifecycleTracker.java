/*
 * Tracks whether the app is in the foreground for in-app message display, from activity resumes
 * and memory-trim signals, and reports changes to a LifecycleDelegate. The foreground flag is
 * static, so every tracker instance and the companion helper read and write the same value. A
 * resume reports foreground unless the helper already allows in-app display, and in ACTIVITIES
 * display mode it also sets suppression from the resumed activity's class. A trim at the UI-hidden
 * level or above clears the flag and reports background once.
 */
package app.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.pritevan.inappmessaging.DisplayMode;
import com.pritevan.inappmessaging.InAppConfig;

import kotlin.jvm.internal.Intrinsics;

/**
 * Tracks app lifecycle for in-app message display logic
 */
public final class InAppLifecycleTracker implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

    public static final InAppLifecycleHelper companion = new InAppLifecycleHelper();
    private static boolean appInForeground = false;

    private final LifecycleDelegate lifecycleDelegate;
    private InAppConfig inAppConfig;

    public InAppLifecycleTracker(
        LifecycleDelegate lifecycleDelegate,
        InAppConfig inAppConfig
    ) {
        Intrinsics.checkNotNullParameter(lifecycleDelegate, "lifecycleDelegate");
        Intrinsics.checkNotNullParameter(inAppConfig, "inAppConfig");
        this.lifecycleDelegate = lifecycleDelegate;
        this.inAppConfig = inAppConfig;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(activity, "activity");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        // shouldShowInApp is true only when the flag is set and AppLifecycleInitializer is not
        // initializing, so onForeground fires on the first resume after background and again on
        // every resume while initialization is running.
        if(!companion.shouldShowInApp()) {
            appInForeground = true;
            lifecycleDelegate.onForeground();
        }
        if(inAppConfig.getDisplayMode() == DisplayMode.ACTIVITIES) {
            // The match is on the exact class, so an activity whose class is not in the configured
            // list, a subclass included, suppresses in-app display.
            boolean inAppSuppressed = !inAppConfig.getActivityClasses()
                    .contains(activity.getClass());
            lifecycleDelegate.setInAppSuppressed(inAppSuppressed);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(bundle, "bundle");
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
    }

    @Override
    public void onLowMemory() {

    }

    @Override
    public void onTrimMemory(int level) {
        Log.d("CordialSdkLog", String.valueOf(level));
        // Higher trim levels, such as the background ones, also count, and the flag check makes
        // onBackground fire only once per switch to background.
        if (level >= TRIM_MEMORY_UI_HIDDEN) {
            if(appInForeground) {
                appInForeground = false;
                lifecycleDelegate.onBackground();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Intrinsics.checkNotNullParameter(newConfig, "newConfig");
    }

    public static final class InAppLifecycleHelper {
        private InAppLifecycleHelper() {}

        public final boolean isForeground() {

            return appInForeground;
        }

        public final boolean shouldShowInApp() {

            return isForeground() && !AppLifecycleInitializer.Companion.isInitializing();
        }

        /**
         * Writes the shared flag directly without calling the delegate.
         */
        public final void setForeground(boolean value) {
            appInForeground = value;
        }
    }

    public interface LifecycleDelegate {

        void onForeground();

        void onBackground();

        void setInAppSuppressed(boolean isSuppressed);
    }

}
