package com.growthpush.handler;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the GrowthPush SDK (no registry serves it): hands a push's opening to the
 * Callback.
 */
public abstract class BaseReceiveHandler {

    private final Callback callback;

    public BaseReceiveHandler(Callback callback) {
        this.callback = callback;
    }

    /** The user opened the push. */
    public void onOpen(Context context, Intent intent) {
        callback.onOpen(context, intent);
    }

    public static class Callback {
        /** Brings the app's launcher activity to the front. */
        public void onOpen(Context context, Intent intent) {
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launch != null) {
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launch);
            }
        }
    }
}
