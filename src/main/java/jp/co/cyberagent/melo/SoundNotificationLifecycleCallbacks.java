/*
 * Implements only the start and stop activity callbacks. It counts the activities between
 * onActivityStarted and onActivityStopped, and isForeground is true while that count is above
 * zero.
 */
package jp.co.cyberagent.melo;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the app's started activities, so that the receiver can tell whether the app is in front.
 */
public class SoundNotificationLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

	private int startedCount = 0;

	public boolean isForeground() {
		return startedCount > 0;
	}

	@Override
	public void onActivityStarted(Activity activity) {
		startedCount++;
	}

	@Override
	public void onActivityStopped(Activity activity) {
		// The check keeps the count from going below zero when a stop arrives without a matching
		// start, for example for an activity started before these callbacks were registered.
		if (startedCount > 0) {
			startedCount--;
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
