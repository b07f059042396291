/*
 * Sets up push notifications at application start. On Android O and later it first makes sure a
 * notification channel exists. It then reads the app id, secret, sender id and environment from
 * the manifest's application metadata and initializes the GrowthPush singleton. Next it requests a
 * registration id and records a launch event. Finally it installs a receive handler that records
 * launches from opened notifications. Everything runs in one try block, so any exception is logged
 * and the steps after it are skipped.
 */
package jp.co.cyberagent.melo;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.growthpush.GrowthPush;
import com.growthpush.handler.BaseReceiveHandler;
import com.growthpush.handler.DefaultReceiveHandler;
import com.growthpush.model.Environment;

public class GrowthPushInitializer {

    /**
     * The same id names the Android channel created below and is passed to GrowthPush.initialize,
     * tying pushes to that channel.
     */
    public static final String GROWTH_PUSH_CHANNEL_ID = "alterna.push.growthpush";

    /**
     * Metadata keys read from the manifest's application meta-data bundle.
     */
    public static final String KEY_APP_ID = "gbp.app";
    public static final String KEY_SECRET_ID = "gbp.sid";
    public static final String KEY_SENDER_ID = "gbp.rri";
    public static final String KEY_ENVIRONMENT = "gbp.env";

    public static final String EVENT_LAUNCH = "Launch";
    public static final String EVENT_LAUNCH_VIA_PUSH_NOTIFICATION = "Launch via push notification";

    public static final String ENVIRONMENT_PRODUCTION = "Production";

    public static void initialize(Application application) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager manager = (NotificationManager) application.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel channel = manager
                        .getNotificationChannel(GROWTH_PUSH_CHANNEL_ID);
                // A new channel is built and configured only when none exists yet under this id.
                if (channel == null) {
                    //if metadata key "GrowthPush.channelName" has not appended to android manifest, use "Notification" as default notification name.
                    String notificationName = SoundNotificationUtil.getMetadataStringValue("GrowthPush.channelName", "Notification");
                    channel = new NotificationChannel(GROWTH_PUSH_CHANNEL_ID, notificationName, NotificationManager.IMPORTANCE_DEFAULT);

                    channel.enableLights(true);
                    channel.enableVibration(true);
                    channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                }
                // This runs for both new and existing channels. For an existing channel the object
                // fetched from the manager is passed back.
                manager.createNotificationChannel(channel);
            }
            final ApplicationInfo info = application.getPackageManager().getApplicationInfo(
                    application.getPackageName(), PackageManager.GET_META_DATA);

            final Bundle bundle = info.metaData;

            String appId = bundle.getString(KEY_APP_ID);
            // Only the secret id is trimmed; if this key is absent, trim throws and the catch
            // below ends initialization.
            String secretId = bundle.getString(KEY_SECRET_ID).trim();
            String senderId = bundle.getString(KEY_SENDER_ID);
            String envStr = bundle.getString(KEY_ENVIRONMENT);
            // Only the exact string Production selects production. Any other value, including a
            // missing key or "production" in lower case, selects development.
            Environment env = ENVIRONMENT_PRODUCTION.equals(envStr) ? Environment.production : Environment.development;

            // Configuration is logged only in development. The secret id is not among the logged
            // values.
            if(Environment.development.equals(env)) {
                Log.i(MeloApplication.TAG, "appId: " + appId);
                Log.i(MeloApplication.TAG, "senderId: " + senderId);
                Log.i(MeloApplication.TAG, "envStr: " + envStr);
                Log.i(MeloApplication.TAG, "env: " + env);
            }

            GrowthPush growthPush = GrowthPush.getInstance();
            // Initialization comes before requesting the registration id and tracking the launch
            // event, which both use this same instance.
            growthPush.initialize(application.getApplicationContext(), appId, secretId, env, true, GROWTH_PUSH_CHANNEL_ID);
            growthPush.requestRegistrationId(senderId);
            growthPush.trackEvent(EVENT_LAUNCH);

            // The handler keeps the default behaviour by calling super.onOpen, then records a
            // separate launch event for opens that come from a notification.
            GrowthPush.getInstance().setReceiveHandler(new DefaultReceiveHandler(new BaseReceiveHandler.Callback() {
                @Override
                public void onOpen(Context context, Intent intent) {
                    super.onOpen(context, intent);
                    GrowthPush.getInstance().trackEvent(EVENT_LAUNCH_VIA_PUSH_NOTIFICATION);
                }
            }));

        } catch (Exception e) {
            Log.e(MeloApplication.TAG, "GrowthPushInitializeError", e);
        }
    }
}
