package com.growthpush.handler;

/**
 * Stand-in for the GrowthPush SDK (no registry serves it): opening a push goes to the Callback.
 */
public class DefaultReceiveHandler extends BaseReceiveHandler {

    public DefaultReceiveHandler(Callback callback) {
        super(callback);
    }
}
