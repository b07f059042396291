/*
 * One shared instance only records what initialize, requestRegistrationId, trackEvent and
 * setReceiveHandler pass in and returns it through getters; the context, credentialId and
 * adInfoEnabled arguments are ignored.
 */
package com.growthpush;

import android.content.Context;
import android.util.Log;

import com.growthpush.handler.BaseReceiveHandler;
import com.growthpush.model.Environment;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the GrowthPush SDK (push service; no registry serves it). It keeps what the app
 * hands it (settings, sender id, tracked events, receive handler) and sends nothing.
 */
public class GrowthPush {

    private static final String TAG = "GrowthPush";
    private static final GrowthPush instance = new GrowthPush();

    private final List<String> trackedEvents = new ArrayList<>();
    private String applicationId;
    private Environment environment;
    private String channelId;
    private String senderId;
    private BaseReceiveHandler receiveHandler;

    public static GrowthPush getInstance() {
        return instance;
    }

    public void initialize(Context context, String applicationId, String credentialId, Environment environment, boolean adInfoEnabled, String channelId) {
        this.applicationId = applicationId;
        this.environment = environment;
        this.channelId = channelId;
        Log.i(TAG, "initialize: " + applicationId + " " + environment + " channel=" + channelId);
    }

    public void requestRegistrationId(String senderId) {
        this.senderId = senderId;
    }

    public void trackEvent(String name) {
        trackedEvents.add(name);
        Log.i(TAG, "trackEvent: " + name);
    }

    public void setReceiveHandler(BaseReceiveHandler receiveHandler) {
        this.receiveHandler = receiveHandler;
    }

    public BaseReceiveHandler getReceiveHandler() {
        return receiveHandler;
    }

    public List<String> getTrackedEvents() {
        return trackedEvents;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getSenderId() {
        return senderId;
    }
}
