/*
 * Posts scheduled notifications on O and above as JobIntentService work queued by
 * NotificationAlarmBroadcastReceiverForO. It reads the Notification, optional override texts and
 * optional NotificationChannel from the extras. When override is requested, the app is foreground
 * and visible, and a channel is present, it registers the channel and builds a replacement
 * notification on it. It posts under the request code stored in the extras, so a later
 * notification with the same code replaces the earlier one.
 */
package jp.co.cyberagent.base.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import jp.co.cyberagent.base.LifecycleHandler;

/**
 * O 以降
 */
public class NotificationJobIntentService extends JobIntentService {

    private static final String TAG = NotificationJobIntentService.class.getSimpleName();

    private static final String EXTRA_NOTIFICATION = "extra_notification";
    private static final String EXTRA_CONTENT_TITLE = "extra_content_title";
    private static final String EXTRA_CONTENT_TEXT = "extra_content_text";
    private static final String EXTRA_OVERRIDE_NOTIFICATION = "extra_override_notification";
    private static final String EXTRA_REQUEST_CODE = "extra_request_code";
    private static final String EXTRA_NOTIFICATION_CHANNEL = "extra_notification_channel";

    public static void enqueueWork(Context context, Intent work, int jobId) {
        // Delegates to JobIntentService with this class, so callers only supply the intent and job
        // id.
        enqueueWork(context, NotificationJobIntentService.class, jobId, work);
    }

    /**
     * Request code is always stored here, so intents from either createIntent overload carry a
     * notification id.
     */
    static Intent createIntent(Context context, Notification notification, String contentTitle, String contentText, boolean overrideNotification, int requestCode) {
        Intent intent = new Intent(context, NotificationJobIntentService.class);
        intent.putExtra(EXTRA_NOTIFICATION, notification);
        intent.putExtra(EXTRA_CONTENT_TITLE, contentTitle);
        intent.putExtra(EXTRA_CONTENT_TEXT, contentText);
        intent.putExtra(EXTRA_OVERRIDE_NOTIFICATION, overrideNotification);
        intent.putExtra(EXTRA_REQUEST_CODE, requestCode);
        return intent;
    }

    @TargetApi(Build.VERSION_CODES.O)
    static Intent createIntent(Context context, Notification notification, String contentTitle, String contentText, boolean overrideNotification, NotificationChannel notificationChannel, int requestCode) {
        Intent intent = createIntent(context, notification, contentTitle, contentText, overrideNotification, requestCode);
        // The channel is only needed when the notification is rebuilt; a null channel is stored as
        // is.
        intent.putExtra(EXTRA_NOTIFICATION_CHANNEL, notificationChannel);
        return intent;
    }

    /**
     * Assigned in onCreate before any work is handled.
     */
    private NotificationManager mNotificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Work delivered below O is ignored, and no notification is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Bundle bundle = intent.getExtras();
            showNotification(bundle);
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void showNotification(Bundle bundle) {
        // Logs and drops work that arrived without extras.
        if (bundle == null) {
            Log.w(TAG, "bundle is null.");
            return;
        }

        Notification notification = bundle.getParcelable(EXTRA_NOTIFICATION);
        if (notification == null) {
            return;
        }

        // 一部テキストを上書きする
        boolean overrideNotification = bundle.getBoolean(EXTRA_OVERRIDE_NOTIFICATION);
        // The app state is checked when the work runs, not when the alarm was set.
        if (overrideNotification &&
                LifecycleHandler.isApplicationInForeground() &&
                LifecycleHandler.isApplicationVisible()) {
            String contentTitle = bundle.getString(EXTRA_CONTENT_TITLE);
            // A missing title or text drops the notification rather than posting the original.
            if (contentTitle == null) {
                return;
            }
            String contentText = bundle.getString(EXTRA_CONTENT_TEXT);
            if (contentText == null) {
                return;
            }

            // チャンネルがなければ元の通知をそのまま出す
            NotificationChannel notificationChannel = bundle.getParcelable(EXTRA_NOTIFICATION_CHANNEL);
            if (notificationChannel != null) {
                // The channel must exist before posting on it; creating a channel whose id already
                // exists does not add a duplicate.
                mNotificationManager.createNotificationChannel(notificationChannel);

                // The tap opens what the original notification opens.
                Notification.Builder builder = new Notification.Builder(this, notificationChannel.getId());
                builder.setTicker(notification.tickerText)
                        .setContentTitle(contentTitle)
                        .setContentText(contentText)
                        .setWhen(notification.when)
                        .setAutoCancel(true)
                        .setOngoing(false)
                        .setSmallIcon(notification.icon);
                builder.setContentIntent(notification.contentIntent);

                notification = builder.build();
            }
        }

        // Missing request code reads as 0, so all such notifications share id 0 and replace each
        // other.
        mNotificationManager.notify(bundle.getInt(EXTRA_REQUEST_CODE), notification);
    }
}
