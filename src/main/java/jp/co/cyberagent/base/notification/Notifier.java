/*
 * Builds local notifications and schedules them for a given time, using Notification.Builder with
 * channels on Android O and later and NotificationCompat.Builder on earlier versions. onStart
 * stores the notification manager that suits the running version, and every send, channel and
 * cancel method branches on the same SDK check to read that field, so onStart has to run first. A
 * send checks the WAKE_LOCK permission, resolves a channel on O, fills a builder through
 * setBuilder and passes the built Notification to an alarm receiver class. Results reach the
 * Callback as an Either: right on success, left with an ApiException.
 */
package jp.co.cyberagent.base.notification;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.util.Date;
import java.util.List;

import jp.co.cyberagent.base.Base;
import jp.co.cyberagent.base.Callback;
import jp.co.cyberagent.base.Plugin;
import jp.co.cyberagent.base.api.ApiException;
import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.async.AsyncException;
import jp.co.cyberagent.base.async.Either;
import jp.co.cyberagent.base.util.BLog;

/**
 * to() returns whatever getPlugin gives for this class, while create() returns a new instance
 * whose manager fields stay null until onStart runs.
 */
public class Notifier extends Plugin {

    private static final String TAG = Notifier.class.getSimpleName();

    /**
     * Channel id used by the short createNotificationChannel overload, and by sendNotification
     * when the given channel id is null or empty.
     */
    public static final String CHANNEL_ID = "cab_channel_id";

    /**
     * Request code for overloads that take none; notifications sent through them share code 0, so
     * they share one PendingIntent slot and one cancel key.
     */
    private static final int DEFAULT_REQUEST_CODE = 0;

    private static final int LOCK_SCREEN_VISIBILITY = Notification.VISIBILITY_PRIVATE;

    /**
     * Passed as both group id and group name, so the short channel overload never creates or
     * assigns a group.
     */
    private static final String GROUP = null;

    private static final boolean IS_BYPASS_DND = false;

    /**
     * setLights takes a color, an on time and an off time in ms, so the LED blinks blue for 1000
     * ms on and 1000 ms off.
     */
    private static final int NOTIFY_LED_COLOR = Color.BLUE;
    private static final int NOTIFY_LED_DURATION = 1000;

    /**
     * Combined as {offset, duration, stop}, which gives a vibration pattern of 0 ms wait, 1000 ms
     * vibrate and 0 ms pause.
     */
    private static final long NOTIFY_VIBRATION_DURATION = 1000;
    private static final long NOTIFY_VIBRATION_OFFSET = 0;
    private static final long NOTIFY_VIBRATION_STOP_DURATION = 0;

    /**
     * Only one of these two fields is set, chosen by the SDK check in onStart; the other stays
     * null.
     */
    private NotificationManager mNotificationManager;
    private NotificationManagerCompat mNotificationManagerCompat;

    private Notifier() {
    }

    @NonNull
    public static Notifier to() {
        return getPlugin(Notifier.class);
    }

    @NonNull
    public static Notifier create() {
        return new Notifier();
    }

    /**
     * @param date         送信日時
     * @param iconId       ステータスバーアイコン
     * @param title        通知のタイトル（tickerとしても表示される）
     * @param text         通知の本文
     * @param activity     通知を選択した場合に表示される画面
     * @param isShowMotion フルスクリーンインテントを設定するか
     */
    private static <T> void setBuilder(@NonNull T builder, @NonNull Context context, @DrawableRes int iconId, @NonNull Date date, boolean isSound, boolean isLight, int requestCode, @NonNull Activity activity, @NonNull String title, @NonNull String text, boolean isShowMotion) {
        // The path is chosen by the builder's type, not by SDK: sendNotificationForO passes a
        // Notification.Builder and sendNotificationForN passes a NotificationCompat.Builder, so
        // both types run the same steps.
        boolean isO = builder instanceof Notification.Builder;
        if (isO) {
            Notification.Builder notificationBuilder = (Notification.Builder) builder;
            // The package name fills the ticker, title and text as fallbacks; the title and text
            // steps below replace them only when the given strings are non-empty. Auto-cancel
            // removes the notification once it is tapped.
            notificationBuilder.setTicker(context.getPackageName())
                    .setContentTitle(context.getPackageName())
                    .setContentText(context.getPackageName())
                    .setWhen(date.getTime())
                    .setAutoCancel(true)
                    .setOngoing(false)
                    .setSmallIcon(iconId);

            // Shows the timestamp set by setWhen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                notificationBuilder.setShowWhen(true);
            }
        } else {
            NotificationCompat.Builder compatBuilder = (NotificationCompat.Builder) builder;
            compatBuilder.setTicker(context.getPackageName())
                    .setContentTitle(context.getPackageName())
                    .setContentText(context.getPackageName())
                    .setWhen(date.getTime())
                    .setAutoCancel(true)
                    .setOngoing(false)
                    .setSmallIcon(iconId);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                compatBuilder.setShowWhen(true);
            }
        }

        // 通知音
        if (isSound) {
            // Uses the system's default notification sound when sound is requested.
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (isO) {
                ((Notification.Builder) builder).setSound(uri);
            } else {
                ((NotificationCompat.Builder) builder).setSound(uri);
            }
        }

        // Lights are applied only to the compat builder; on the O path they come from the channel,
        // through enableLights in createNotificationChannel.
        if (isLight && builder instanceof NotificationCompat.Builder) {
            NotificationCompat.Builder compatBuilder = (NotificationCompat.Builder) builder;
            compatBuilder.setDefaults(Notification.DEFAULT_LIGHTS).setLights(NOTIFY_LED_COLOR, NOTIFY_LED_DURATION, NOTIFY_LED_DURATION);
        }

        // TextUtils.isEmpty is true for both null and "", so either one keeps the package name
        // fallback; a title replaces both the ticker and the content title.
        if (!TextUtils.isEmpty(title)) {
            if (isO) {
                Notification.Builder notificationBuilder = (Notification.Builder) builder;
                notificationBuilder.setTicker(title);
                notificationBuilder.setContentTitle(title);
            } else {
                NotificationCompat.Builder compatBuilder = (NotificationCompat.Builder) builder;
                compatBuilder.setTicker(title);
                compatBuilder.setContentTitle(title);
            }
        }
        if (!TextUtils.isEmpty(text)) {
            if (isO) {
                ((Notification.Builder) builder).setContentText(text);
            } else {
                ((NotificationCompat.Builder) builder).setContentText(text);
            }
        }

        // 通知がクリックされた際の挙動
        // 任意のアクティビティが起動するようにインテントを構築
        Intent intent = new Intent(context, activity.getClass());
        // アクティビティが既に起動されている場合は、そのアクティビティを前面に出す
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // The request code keys the PendingIntent: different codes keep separate intents for the
        // same activity, while FLAG_CANCEL_CURRENT makes a repeated code cancel and replace the
        // earlier one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        if (isO) {
            ((Notification.Builder) builder).setContentIntent(pendingIntent);
        } else {
            ((NotificationCompat.Builder) builder).setContentIntent(pendingIntent);
        }

        // pops up the activity on the front screen while receiving the notification
        if (isShowMotion) {
            // The same PendingIntent becomes the full-screen intent; callers pass isKeepLock as
            // isShowMotion.
            if (isO) {
                ((Notification.Builder) builder).setFullScreenIntent(pendingIntent, true);
            } else {
                ((NotificationCompat.Builder) builder).setFullScreenIntent(pendingIntent, true);
            }
        }
    }

    @Override
    @NonNull
    protected Async<Void, AsyncException> onStart(Context context, Base base) {
        // On O and later the framework manager is taken from getContext(); earlier versions wrap
        // the given context in NotificationManagerCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        } else {
            mNotificationManagerCompat = NotificationManagerCompat.from(context);
        }
        // The Async returned is the one Plugin's onStart gives.
        return super.onStart(context, base);
    }

    /**
     * Short form: uses the fixed channel id, leaves do-not-disturb bypass off, creates no group
     * and sets private lock-screen visibility.
     */
    public void createNotificationChannel(@NonNull String channelName, int importance, String description, boolean isBadgeShow, boolean isVibration, boolean isLight, Callback<String, ApiException> callback) {
        createNotificationChannel(CHANNEL_ID, channelName, importance, IS_BYPASS_DND, description, GROUP, GROUP, LOCK_SCREEN_VISIBILITY, isBadgeShow, isVibration, isLight, callback);
    }

    /**
     * Creates the channel, or updates it if it exists, and reports its id as right; below O, or
     * when onStart has not set the manager, it reports "" instead. Every branch reports a right
     * value.
     */
    public void createNotificationChannel(@NonNull String channelId, @NonNull String channelName, int importance, boolean bypassDnd, String description, String groupId, String groupName, int lockscreenVisibility, boolean isBadgeShow, boolean isVibration, boolean isLight, Callback<String, ApiException> callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            if (mNotificationManager != null) {
                NotificationChannel notificationChannel = null;

                List<NotificationChannel> channelList = mNotificationManager.getNotificationChannels();

                if (channelList.size() > 0) {
                    for (NotificationChannel channel : channelList) {
                        // Ids are compared ignoring case, so a request for "CAB_CHANNEL_ID" finds
                        // an existing "cab_channel_id" and reports the existing id's spelling.
                        // Name and importance changes on the found object reach the system only
                        // through the createNotificationChannel call below.
                        if (channel.getId().equalsIgnoreCase(channelId)) {
                            notificationChannel = channel;
                            channel.setName(channelName);
                            channel.setImportance(importance);
                            break;
                        }
                    }
                    if (notificationChannel == null) {
                        notificationChannel = new NotificationChannel(channelId, channelName, importance);
                    }
                } else {
                    // With no channels yet, a new one is built directly.
                    notificationChannel = new NotificationChannel(channelId, channelName, importance);
                }

                notificationChannel.setBypassDnd(bypassDnd);

                if (description != null) {
                    notificationChannel.setDescription(description);
                }

                // グループ
                if (groupId != null && groupName != null) {
                    // グループを作成.
                    mNotificationManager.createNotificationChannelGroup(new NotificationChannelGroup(groupId, groupName));
                    // The group is created before the channel refers to it, and only when both the
                    // group id and the group name are non-null.
                    notificationChannel.setGroup(groupId);
                }

                // ロック画面での通知表示設定
                notificationChannel.setLockscreenVisibility(lockscreenVisibility);

                // アプリ起動アイコンに番号表示設定
                notificationChannel.setShowBadge(isBadgeShow);

                // バイブレーション
                notificationChannel.enableVibration(isVibration);
                if (isVibration) {
                    // Sets the 0/1000/0 ms pattern from the constants only when vibration is on.
                    notificationChannel.setVibrationPattern(new long[]{NOTIFY_VIBRATION_OFFSET, NOTIFY_VIBRATION_DURATION, NOTIFY_VIBRATION_STOP_DURATION});
                }

                // ライト
                if (isLight) {
                    // Lights are only switched on here; a false flag makes no call, so nothing is
                    // turned off.
                    notificationChannel.enableLights(true);
                }

                // チャンネル作成
                mNotificationManager.createNotificationChannel(notificationChannel);

                // Reports the channel object's own id, which for an existing channel may differ in
                // case from channelId.
                callback(callback, Either.right(notificationChannel.getId()));
            } else {
                callback(callback, Either.right(""));
            }
        } else {
            callback(callback, Either.right(""));
        }
    }

    /**
     * 通知を送る
     *
     * @param context  コンテキスト
     * @param date     通知を出す日時
     * @param title    通知のタイトル（tickerとしても表示される）
     * @param text     通知の本文
     * @param iconId   ステータスバーに表示されるようのアイコンID
     * @param activity 通知をタップした際の挙動
     */
    public void sendNotification(@NonNull Context context, Date date, String title, String text, @DrawableRes int iconId, Activity activity, Callback<Integer, ApiException> callback) {
        // Defaults: request code 0, no full-screen intent, no repeat, no sound, no lights, and a
        // null channel, which on O falls back to CHANNEL_ID.
        sendNotification(context, DEFAULT_REQUEST_CODE, date, title, text, iconId, activity, false, false, false, false, null, callback);
    }

    /**
     * TargetApi only affects lint; below O the channel id is not used at all.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public void sendNotification(@NonNull Context context, Date date, String title, String text, @DrawableRes int iconId, Activity activity, String channelId, Callback<Integer, ApiException> callback) {
        sendNotification(context, DEFAULT_REQUEST_CODE, date, title, text, iconId, activity, false, false, false, false, channelId, callback);
    }

    public void sendNotification(@NonNull Context context, int requestCode, Date date, String title, String text, @DrawableRes int iconId, Activity activity, Callback<Integer, ApiException> callback) {
        sendNotification(context, requestCode, date, title, text, iconId, activity, false, false, false, false, null, callback);
    }

    @TargetApi(Build.VERSION_CODES.O)
    public void sendNotification(@NonNull Context context, int requestCode, Date date, String title, String text, @DrawableRes int iconId, Activity activity, String channelId, Callback<Integer, ApiException> callback) {
        sendNotification(context, requestCode, date, title, text, iconId, activity, false, false, false, false, channelId, callback);
    }

    /**
     * 通知を送る
     *
     * @param context    コンテキスト
     * @param date       通知を出す日時
     * @param title      通知のタイトル（tickerとしても表示される）
     * @param text       通知の本文
     * @param iconId     ステータスバーに表示されるようのアイコンID
     * @param activity   通知をタップした際の挙動
     * @param isKeepLock 通知受信時に通知したActivityを最前面に出すかのフラグ
     * @param isRepeat   繰り返し設定するかのフラグ
     * @param isSound    通知音を鳴らすかのフラグ
     * @param isLight    LEDを点灯させるかのフラグ
     */
    public void sendNotification(@NonNull Context context, int requestCode, Date date, String title, String text, @DrawableRes int iconId, Activity activity, boolean isKeepLock, boolean isRepeat, boolean isSound, boolean isLight, String channelId, Callback<Integer, ApiException> callback) {
        // context and activity are dereferenced here, so both must be non-null before any check
        // runs.
        BLog.d(TAG, "sendNotification date=" + date + ", context=" + context.toString() + ", activity=" + activity.toString());
        // Without WAKE_LOCK the callback gets a left ApiException with code 403 and nothing is
        // scheduled.
        final int permission = context.checkCallingOrSelfPermission(Manifest.permission.WAKE_LOCK);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            callback(callback, Either.left(new ApiException(HttpURLConnection.HTTP_FORBIDDEN, "permission.not.granted", "localhost")));
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelIdToUse;
            // A null or empty channel id falls back to CHANNEL_ID.
            if (channelId == null || channelId.isEmpty()) {
                channelIdToUse = CHANNEL_ID;
            } else {
                channelIdToUse = channelId;
            }
            // The channel must already exist, matched ignoring case; otherwise the callback gets a
            // left ApiException with code 400 and "unknown". A right of 0 means the notification
            // was handed on for scheduling.
            if (findChannel(channelIdToUse) != -1) {
                sendNotificationForO(context, requestCode, date, title, text, iconId, activity, isKeepLock, isRepeat, isSound, isLight, channelIdToUse);
                callback(callback, Either.right(0));
            } else {
                callback(callback, Either.left(new ApiException(HttpURLConnection.HTTP_BAD_REQUEST, "unknown", "localhost")));
            }
        } else {
            // Below O no channel lookup happens and channelId is not used.
            sendNotificationForN(context, requestCode, date, title, text, iconId, activity, isKeepLock, isRepeat, isSound, isLight);
            callback(callback, Either.right(0));
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private int findChannel(String channelId) {
        // Relies on mNotificationManager having been set by onStart on O and later.
        List<NotificationChannel> channelList = mNotificationManager.getNotificationChannels();
        // Returns the channel's index, or -1 for a null or empty id, a null or empty list, or no
        // match; callers only test against -1.
        if (channelId != null && !channelId.isEmpty() && channelList != null && channelList.size() > 0) {
            for (int i = 0; i < channelList.size(); i++) {
                if (channelList.get(i).getId().equalsIgnoreCase(channelId)) {
                    return i;
                }
            }
        }
        return -1;
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void sendNotificationForO(@NonNull Context context, int requestCode, Date date, String title, String text, @DrawableRes int iconId, Activity activity, boolean isKeepLock, boolean isRepeat, boolean isSound, boolean isLight, String channelId) {
        // Binds the notification to the resolved channel id.
        Notification.Builder builder = new Notification.Builder(context, channelId);

        Notifier.setBuilder(builder, context, iconId, date, isSound, isLight, requestCode, activity, title, text, isKeepLock);

        Notification notification = builder.build();
        // The repeat flag is true only when both flags are: isKeepLock=false with isRepeat=true
        // gives false. date must be non-null, since its epoch milliseconds set the trigger time,
        // and the channel is fetched again by id for the receiver.
        NotificationAlarmBroadcastReceiverForO.to().notifyAt(context, requestCode, notification, date.getTime(), title, text, isKeepLock & isRepeat, mNotificationManager.getNotificationChannel(channelId));
    }

    private void sendNotificationForN(@NonNull Context context, int requestCode, Date date, String title, String text, @DrawableRes int iconId, Activity activity, boolean isKeepLock, boolean isRepeat, boolean isSound, boolean isLight) {
        // The compat builder is made without a channel id, which matches the pre-O path.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        Notifier.setBuilder(builder, context, iconId, date, isSound, isLight, requestCode, activity, title, text, isKeepLock);

        Notification notification = builder.build();
        // Same hand-off as the O path, with the repeat flag again the AND of isKeepLock and
        // isRepeat, but with no channel.
        NotificationAlarmBroadcastReceiver.to().notifyAt(context, requestCode, notification, date.getTime(), title, text, isKeepLock & isRepeat);
    }

    /**
     * 出現済み通知をすべてをキャンセルする
     */
    public void cancelAllShownNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Removes every notification this app has shown, using the manager that onStart stored
            // for this version.
            mNotificationManager.cancelAll();
        } else {
            mNotificationManagerCompat.cancelAll();
        }
    }

    /**
     * 出現済み通知をキャンセルする
     */
    public void cancelShownNotification(int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Passes the request code as the notification id to cancel.
            mNotificationManager.cancel(requestCode);
        } else {
            mNotificationManagerCompat.cancel(requestCode);
        }
    }

    /**
     * まだ出現していない通知をキャンセルする
     */
    public void cancelSendingNotification(Context context, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Cancels the pending alarm for that request code, through the same receiver class the
            // send path used for this SDK version.
            NotificationAlarmBroadcastReceiverForO.to().cancelAlarm(context, requestCode);
        } else {
            NotificationAlarmBroadcastReceiver.to().cancelAlarm(context, requestCode);
        }
    }

}
