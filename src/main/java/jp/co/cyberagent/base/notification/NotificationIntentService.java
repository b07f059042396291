/*
 * Runs on a worker thread, started by NotificationAlarmBroadcastReceiver as a wakeful service, to
 * post a scheduled notification below O. It reads the Notification from the intent extras and,
 * when override is requested and the app is both in the foreground and visible, rebuilds it with
 * the supplied title and text. The posted notification's fields and tap action are kept. After
 * handling, it always returns the wake lock to the receiver through completeWakefulIntent.
 */
package jp.co.cyberagent.base.notification;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import jp.co.cyberagent.base.LifecycleHandler;

@SuppressWarnings("unused")
public class NotificationIntentService extends IntentService {

    private static final String TAG = NotificationIntentService.class.getSimpleName();

    private static final String EXTRA_NOTIFICATION = "extra_notification";
    private static final String EXTRA_CONTENT_TITLE = "extra_content_title";
    private static final String EXTRA_CONTENT_TEXT = "extra_content_text";
    private static final String EXTRA_OVERRIDE_NOTIFICATION = "extra_override_notification";

    public NotificationIntentService() {
        // The name labels the IntentService worker thread.
        super(NotificationIntentService.class.getSimpleName());
    }

    /**
     * Set in onCreate, which runs before any onHandleIntent call.
     */
    private NotificationManager mNotificationManager;

    /**
     * Package-private so the alarm receiver can build the service intent with the keys this
     * service reads back.
     */
    static Intent createIntent(Context context, Notification notification, String contentTitle, String contentText, boolean overrideNotification) {
        Intent intent = new Intent(context, NotificationIntentService.class);
        intent.putExtra(EXTRA_NOTIFICATION, notification);
        intent.putExtra(EXTRA_CONTENT_TITLE, contentTitle);
        intent.putExtra(EXTRA_CONTENT_TEXT, contentText);
        intent.putExtra(EXTRA_OVERRIDE_NOTIFICATION, overrideNotification);
        return intent;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "NotificationIntentService.onCreate");
        super.onCreate();
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "NotificationIntentService.onHandleIntent " + intent.toString());
        // The finally releases the wake lock taken by startWakefulService even if showNotification
        // throws or returns early.
        try {
            Bundle bundle = intent.getExtras();
            showNotification(bundle);
        } finally {
            // IntentServiceの完了を通知
            NotificationAlarmBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "NotificationIntentService.onDestroy");
        super.onDestroy();
    }

    private void showNotification(Bundle bundle) {
        // Without extras there is nothing to show, but the wake lock is still released by the
        // caller's finally.
        if (bundle == null) {
            return;
        }

        Notification notification = bundle.getParcelable(EXTRA_NOTIFICATION);
        if (notification == null) {
            return;
        }

        // Both flags are read once, here, so the decision reflects the app state at delivery time,
        // not at scheduling time.
        boolean inForeground = LifecycleHandler.isApplicationInForeground();
        boolean visible = LifecycleHandler.isApplicationVisible();
        Log.d(TAG, "showNotification fore = " + inForeground + ", visible = " + visible);

        // 一部テキストを上書きする
        boolean overrideNotification = bundle.getBoolean(EXTRA_OVERRIDE_NOTIFICATION);
        // The override applies only when all three are true; otherwise the stored notification is
        // posted unchanged.
        if (overrideNotification && inForeground && visible) {
            String contentTitle = bundle.getString(EXTRA_CONTENT_TITLE);
            // A missing title or text drops the notification entirely rather than falling back to
            // the original.
            if (contentTitle == null) {
                return;
            }
            String contentText = bundle.getString(EXTRA_CONTENT_TEXT);
            if (contentText == null) {
                return;
            }
            // 上書きする
            notification = new NotificationCompat.Builder(this)
                    .setTicker(notification.tickerText)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setWhen(notification.when)
                    .setAutoCancel(true)
                    .setOngoing(false)
                    .setSmallIcon(notification.icon)
                    .setContentIntent(notification.contentIntent)
                    .build();
        }
        // The id comes from the posted Notification object's hashCode, not from any request code,
        // so it depends on that object.
        mNotificationManager.notify(notification.hashCode(), notification);
    }
}
