/*
 * Shared constants for sound notifications: two package or class names, plus the manifest metadata
 * keys for icon, callback activity and channel settings.
 */
package jp.co.cyberagent.melo;

public class SoundNotificationDefine {

    public final static String ANDROID_SYSTEM = "com.android.systemui";
    public final static String UNITY_ACTIVITY = "com.unity3d.player.UnityPlayerActivity";

    public final static String KEY_META_DATA_ICON_TYPE = "SoundNotification.iconType";
    public final static String KEY_META_DATA_ICON_NAME = "SoundNotification.iconName";

    public final static String KEY_META_DATA_CALLBACK_ACTIVITY = "SoundNotification.callbackActivityName";

    /**
     * SoundNotificationEntry reads this key for the channel id and falls back to channel_00 when
     * it is absent.
     */
    public final static String KEY_META_DATA_CHANNEL_ID = "SoundNotification.channelId";
    public final static String KEY_META_DATA_CHANNEL_NAME = "SoundNotification.channelName";
    public final static String KEY_META_DATA_CHANNEL_DESCRIPTION = "SoundNotification.channelDescription";
}
