package com.growthpush.handler;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for the GrowthPush SDK (no registry serves it): logs a received push; opening it goes
 * to the Callback.
 */
public class DefaultReceiveHandler extends BaseReceiveHandler {

    public DefaultReceiveHandler(Callback callback) {
        super(callback);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("GrowthPush", "push received: " + intent);
    }
}
