/*
 * Schedules notifications below Android O by setting an AlarmManager alarm whose PendingIntent
 * broadcasts back to this receiver, carrying the Notification and override texts as extras. When
 * the alarm fires, onReceive repacks those extras into a NotificationIntentService intent and
 * starts it as a wakeful service. That service releases the wake lock through
 * completeWakefulIntent once it has posted the notification. Alarms are keyed by request code, so
 * notifyAt and cancelAlarm must use the same code to refer to the same alarm.
 */
package jp.co.cyberagent.base.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

@SuppressWarnings("unused")
public class NotificationAlarmBroadcastReceiver extends WakefulBroadcastReceiver {

    private static final String TAG = NotificationAlarmBroadcastReceiver.class.getSimpleName();

    private static final String EXTRA_NOTIFICATION = "extra_notification";
    private static final String EXTRA_CONTENT_TITLE = "extra_content_title";
    private static final String EXTRA_CONTENT_TEXT = "extra_content_text";
    private static final String EXTRA_OVERRIDE_NOTIFICATION = "extra_override_notification";

    /**
     * Used by the short notifyAt overload, so every alarm scheduled without an explicit code
     * shares this slot and replaces the previous one.
     */
    private static final int DEFAULT_REQUEST_CODE = 0;

    public static NotificationAlarmBroadcastReceiver to() {
        return new NotificationAlarmBroadcastReceiver();
    }

    private static AlarmManager getAlarm(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    public void setAlarm(Context context, int requestCode, long timeMills, Intent intent) {
        // timeMills is wall-clock time in epoch milliseconds, matching AlarmManager.RTC. Setting
        // an alarm with a PendingIntent equal to an existing one replaces that earlier alarm.
        getAlarm(context).set(AlarmManager.RTC, timeMills, getOperation(context, requestCode, intent));
    }

    /**
     * Builds an intent with no extras. PendingIntent matching ignores extras, so this still finds
     * the one created by setAlarm for the same request code.
     */
    public PendingIntent getOperation(Context context, int requestCode) {
        Intent intent = new Intent(context, getClass());
        return getOperation(context, requestCode, intent);
    }

    @SuppressWarnings("WeakerAccess")
    private PendingIntent getOperation(Context context, int requestCode, Intent intent) {
        // FLAG_UPDATE_CURRENT overwrites the extras of an existing matching PendingIntent, so a
        // second notifyAt with the same code carries the newest notification.
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void cancelAlarm(Context context, int requestCode) {
        // Cancels only the alarm for this request code; alarms set under other codes keep running.
        getAlarm(context).cancel(getOperation(context, requestCode));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive context=" + context.toString() + ", intent=" + intent.toString());
        // On O and above this receiver does nothing, and NotificationAlarmBroadcastReceiverForO
        // handles scheduling there instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // ウェイクする
            Bundle bundle = intent.getExtras();
            Notification notification = bundle.getParcelable(EXTRA_NOTIFICATION);
            String contentTitle = bundle.getString(EXTRA_CONTENT_TITLE);
            String contentText = bundle.getString(EXTRA_CONTENT_TEXT);
            boolean overrideNotification = bundle.getBoolean(EXTRA_OVERRIDE_NOTIFICATION);
            // The extras are repacked under the service's own keys before the service is started.
            Intent service = NotificationIntentService.createIntent(context, notification, contentTitle, contentText, overrideNotification);
            startWakefulService(context, service);
        }
    }

    /**
     * Uses request code 0, for example notifyAt(ctx, n, t, "a", "b", true) followed later by
     * cancelAlarm(ctx, 0) cancels it.
     */
    public void notifyAt(Context context, Notification notification, long timeMills, String contentTitle, String contentText, boolean overrideNotification) {
        notifyAt(context, DEFAULT_REQUEST_CODE, notification, timeMills, contentTitle, contentText, overrideNotification);
    }

    public void notifyAt(Context context, int requestCode, Notification notification, long timeMills, String contentTitle, String contentText, boolean overrideNotification) {
        Intent intent = createIntent(context, notification, contentTitle, contentText, overrideNotification);
        setAlarm(context, requestCode, timeMills, intent);
    }

    private Intent createIntent(Context context, Notification notification, String contentTitle, String contentText, boolean overrideNotification) {
        // Targets this receiver's own class, so a subclass receives its own alarms.
        Intent intent = new Intent(context, getClass());
        intent.putExtra(EXTRA_NOTIFICATION, notification);
        intent.putExtra(EXTRA_CONTENT_TITLE, contentTitle);
        intent.putExtra(EXTRA_CONTENT_TEXT, contentText);
        intent.putExtra(EXTRA_OVERRIDE_NOTIFICATION, overrideNotification);
        return intent;
    }
}
