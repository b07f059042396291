/*
 * Schedules notifications on Android O and above: notifyAt stores the Notification, override
 * texts, optional NotificationChannel and request code as extras, then sets an exact alarm that
 * broadcasts back to this receiver. When the alarm fires, onReceive copies those extras into a
 * NotificationJobIntentService intent and enqueues it as work. The job service posts the
 * notification using the request code as the notification id. Alarms are identified by request
 * code, so cancelAlarm must be given the code used when scheduling.
 */
package jp.co.cyberagent.base.notification;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

/**
 * O 以降のためのNotificationBroadcastReceiver
 */
@SuppressWarnings("unused")
public class NotificationAlarmBroadcastReceiverForO extends BroadcastReceiver {

    private static final String TAG = NotificationAlarmBroadcastReceiverForO.class.getSimpleName();

    private static final String EXTRA_REQUEST_CODE = "extra_request_code";
    private static final String EXTRA_NOTIFICATION = "extra_notification";
    private static final String EXTRA_CONTENT_TITLE = "extra_content_title";
    private static final String EXTRA_CONTENT_TEXT = "extra_content_text";
    private static final String EXTRA_OVERRIDE_NOTIFICATION = "extra_override_notification";
    private static final String EXTRA_NOTIFICATION_CHANNEL = "extra_notification_channel";

    /**
     * Shared by the notifyAt overloads without a request code, so their alarms overwrite one
     * another.
     */
    private static final int DEFAULT_REQUEST_CODE = 0;

    public static NotificationAlarmBroadcastReceiverForO to() {
        return new NotificationAlarmBroadcastReceiverForO();
    }

    @TargetApi(Build.VERSION_CODES.O)
    public void setAlarm(Context context, int requestCode, long timeMills, Intent intent) {
        // setExactAndAllowWhileIdle lets the alarm fire at timeMills even while the device is
        // idle; it requires API 23, and this class is meant for O and later.
        getAlarm(context).setExactAndAllowWhileIdle(AlarmManager.RTC, timeMills, getOperation(context, requestCode, intent));
    }

    private static AlarmManager getAlarm(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Builds an intent without extras, which still matches the scheduled PendingIntent because
     * extras are ignored in PendingIntent matching.
     */
    public PendingIntent getOperation(Context context, int requestCode) {
        Intent intent = new Intent(context, getClass());
        return getOperation(context, requestCode, intent);
    }

    @SuppressWarnings("WeakerAccess")
    private PendingIntent getOperation(Context context, int requestCode, Intent intent) {
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code, so the latest notifyAt wins.
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void cancelAlarm(Context context, int requestCode) {
        // Only the alarm registered under this request code is removed.
        getAlarm(context).cancel(getOperation(context, requestCode));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive context=" + context.toString() + ", intent=" + intent.toString());
        // Below O nothing happens here, since NotificationAlarmBroadcastReceiver handles those
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // ウェイクする
            Bundle bundle = intent.getExtras();
            // getInt returns 0 when the extra is missing, which is what the overloads without a
            // channel produce, because they never store a request code.
            int requestCode = bundle.getInt(EXTRA_REQUEST_CODE);
            Notification notification = bundle.getParcelable(EXTRA_NOTIFICATION);
            String contentTitle = bundle.getString(EXTRA_CONTENT_TITLE);
            String contentText = bundle.getString(EXTRA_CONTENT_TEXT);
            boolean overrideNotification = bundle.getBoolean(EXTRA_OVERRIDE_NOTIFICATION);
            // Null when scheduled without a channel; the job service then posts the original
            // notification even if the override conditions hold.
            NotificationChannel notificationChannel = bundle.getParcelable(EXTRA_NOTIFICATION_CHANNEL);
            // Every enqueue uses job id 1, so all work goes to the same job for
            // NotificationJobIntentService.
            NotificationJobIntentService.enqueueWork(
                    context,
                    NotificationJobIntentService.createIntent(context,
                            notification,
                            contentTitle,
                            contentText,
                            overrideNotification,
                            notificationChannel,
                            requestCode), 1);
        }
    }

    /**
     * Stores neither a channel nor a request code, so the job service later posts under id 0.
     */
    public void notifyAt(Context context, Notification notification, long timeMills, String title, String text, boolean overrideNotification) {
        notifyAt(context, DEFAULT_REQUEST_CODE, notification, timeMills, title, text, overrideNotification);
    }

    @TargetApi(Build.VERSION_CODES.O)
    public void notifyAt(Context context, Notification notification, long timeMills, String title, String text, boolean overrideNotification, NotificationChannel channel) {
        // Schedules under request code 0 and also carries the channel and the request code to the
        // job service.
        notifyAt(context, DEFAULT_REQUEST_CODE, notification, timeMills, title, text, overrideNotification, channel);
    }

    @TargetApi(Build.VERSION_CODES.O)
    public void notifyAt(Context context, int requestCode, Notification notification, long timeMills, String title, String text, boolean overrideNotification) {
        // Uses the extras-only createIntent, so the alarm slot is requestCode but the posted
        // notification id will be 0.
        Intent intent = createIntent(context, notification, title, text, overrideNotification);
        setAlarm(context, requestCode, timeMills, intent);
    }

    @TargetApi(Build.VERSION_CODES.O)
    public void notifyAt(
            Context context,
            int requestCode,
            Notification notification,
            long timeMills,
            String title, String text, boolean overrideNotification, NotificationChannel channel) {
        // Stores requestCode in the extras too, so the notification id matches the alarm's request
        // code. For example, code 5 means cancelAlarm(ctx, 5) cancels the alarm and notification
        // id 5 is posted.
        Intent intent = createIntent(context, notification, title, text, overrideNotification, channel, requestCode);
        setAlarm(context, requestCode, timeMills, intent);
    }

    private Intent createIntent(Context context, Notification notification, String contentTitle, String contentText, boolean overrideNotification) {
        Intent intent = new Intent(context, getClass());
        intent.putExtra(EXTRA_NOTIFICATION, notification);
        intent.putExtra(EXTRA_CONTENT_TITLE, contentTitle);
        intent.putExtra(EXTRA_CONTENT_TEXT, contentText);
        intent.putExtra(EXTRA_OVERRIDE_NOTIFICATION, overrideNotification);
        return intent;
    }

    @TargetApi(Build.VERSION_CODES.O)
    private Intent createIntent(Context context, Notification notification, String contentTitle, String contentText, boolean overrideNotification, NotificationChannel notificationChannel, int requestCode) {
        // Builds on the base extras so both intent forms share the same keys, which onReceive
        // reads.
        Intent intent = createIntent(context, notification, contentTitle, contentText, overrideNotification);
        intent.putExtra(EXTRA_NOTIFICATION_CHANNEL, notificationChannel);
        intent.putExtra(EXTRA_REQUEST_CODE, requestCode);
        return intent;
    }
}
