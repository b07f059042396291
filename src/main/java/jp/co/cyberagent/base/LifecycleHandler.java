package jp.co.cyberagent.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * Counts the application's activities to tell whether the app is in front (an activity resumed)
 * and visible (an activity started). Base's set-up registers it once per Application; the
 * game's activity, handed over before that, counts as started and resumed from then on.
 */
public class LifecycleHandler implements Application.ActivityLifecycleCallbacks {

    private static Application sApplication;
    private static volatile int sResumed;
    private static volatile int sPaused;
    private static volatile int sStarted;
    private static volatile int sStopped;
    private static volatile boolean sActivityInFront;

    /**
     * The context that the game hands to the SDK before its set-up: an Activity is in front then.
     */
    public static void setContext(Context context) {
        sActivityInFront = context instanceof Activity;
    }

    static synchronized void register(Application application) {
        if (sApplication == application) {
            return;
        }
        sApplication = application;
        sResumed = sActivityInFront ? 1 : 0;
        sPaused = 0;
        sStarted = sResumed;
        sStopped = 0;
        application.registerActivityLifecycleCallbacks(new LifecycleHandler());
    }

    public static boolean isApplicationInForeground() {
        return sResumed > sPaused;
    }

    public static boolean isApplicationVisible() {
        return sStarted > sStopped;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        sStarted++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        sResumed++;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        sPaused++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        sStopped++;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
