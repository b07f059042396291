/*
 * Holds one scheduled sound notification and converts it between public fields, Intent extras
 * (putExtra and createFromIntent) and a JSON string (toJsonString and loadFromJson). Helper
 * methods interpret the fields for scheduling. checkDayOfWeek tests today against a weekday bit
 * mask, and isOnce treats an empty mask as a one-shot. getSubNotificationTimingByCurrentTime uses
 * startTime as an offset for sub notifications. getRequestCodeAndTargetRequestCode builds a key
 * pairing the two request codes. The channel id written to Intents and JSON comes from manifest
 * metadata.
 */
package jp.co.cyberagent.melo;

import android.content.Intent;

import java.util.Calendar;

import org.json.JSONObject;

//プッシュ通知のエントリ。
public class SoundNotificationEntry {
    private static final String KEY_ICON = "icon";
    private static final String KEY_REQUEST_CODE = "requestCode";
    private static final String KEY_TARGET_REQUEST_CODE = "targetRequestCode";
    private static final String KEY_TICKER = "ticker";
    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_SOUND_NAME = "soundName";
    public static final String KEY_IS_PREWARM = "isPrewarm";
    private static final String KEY_DAY_OF_WEEK_MASK = "dayOfWeekMask";
    private static final String KEY_START_TIME = "startTime";
    public static final String KEY_IS_SUB_NOTIFICATION = "isSubNotification";

    private static final String KEY_CALLBACK_ACTIVITY_NAME = "callbackActivityName";    //defaultは初期コンストラクタで代入しない。
    private static final String KEY_CHANNEL_ID = "channelId";

    public int icon;
    public int requestCode;
    public int targetRequestCode;
    /**
     * Placeholder text that stays in place until a caller or a loader overwrites it.
     */
    public String ticker = "ticker";
    public String title = "title";
    public String message = "message";
    public String callbackActivityName;
    public String channelId;

    public String soundName;

    public int dayOfWeekMask = Defines.DayOfWeekMask;     //指定しない場合は毎日ON。該当する曜日の場合のみtrue。

    public long startTime = System.currentTimeMillis() + 2000;    //現在時間の2秒後。

    public boolean isSubNotification = false;   //trueの場合はtargetRequestCodeを使用する。
    /**
     * Defaults to true; createFromIntent keeps this default when the extra is absent.
     */
    public boolean isPrewarm = true;

    public SoundNotificationEntry() {
    }

    //リソースの値と一緒にコンストラクタ。
    public SoundNotificationEntry(int icon) {
        this();
        this.icon = icon;
    }

    //Intentからコンバート。
    public static SoundNotificationEntry createFromIntent(Intent intent) {
        // A missing int extra becomes 0. A missing string extra becomes null and replaces the
        // placeholder defaults, so ticker, title and message can end up null.
        SoundNotificationEntry result = new SoundNotificationEntry(intent.getIntExtra(KEY_ICON, 0));
        result.requestCode = intent.getIntExtra(KEY_REQUEST_CODE, 0);
        result.targetRequestCode = intent.getIntExtra(KEY_TARGET_REQUEST_CODE, 0);
        result.ticker = intent.getStringExtra(KEY_TICKER);
        result.title = intent.getStringExtra(KEY_TITLE);
        result.message = intent.getStringExtra(KEY_MESSAGE);
        result.callbackActivityName = intent.getStringExtra(KEY_CALLBACK_ACTIVITY_NAME);
        result.soundName = intent.getStringExtra(KEY_SOUND_NAME);
        result.dayOfWeekMask = intent.getIntExtra(KEY_DAY_OF_WEEK_MASK, Defines.DayOfWeekMask);
        // When absent, startTime falls back to the new object's own construction time plus 2000
        // ms.
        result.startTime = intent.getLongExtra(KEY_START_TIME, result.startTime);
        result.isSubNotification = intent.getBooleanExtra(KEY_IS_SUB_NOTIFICATION, false);
        result.isPrewarm = intent.getBooleanExtra(KEY_IS_PREWARM, result.isPrewarm);

        //channelIdはMetaDataから読み込み。
        result.channelId = SoundNotificationUtil.getMetadataStringValue(SoundNotificationDefine.KEY_META_DATA_CHANNEL_ID, "channel_00");

        return result;
    }

    //Intentへの埋め込み。
    public Intent putExtra(Intent intent) {
        intent.putExtra(KEY_ICON, this.icon);
        intent.putExtra(KEY_REQUEST_CODE, this.requestCode);
        intent.putExtra(KEY_TARGET_REQUEST_CODE, this.targetRequestCode);
        intent.putExtra(KEY_TICKER, this.ticker);
        intent.putExtra(KEY_TITLE, this.title);
        intent.putExtra(KEY_MESSAGE, this.message);
        intent.putExtra(KEY_CALLBACK_ACTIVITY_NAME, this.callbackActivityName);
        intent.putExtra(KEY_DAY_OF_WEEK_MASK, this.dayOfWeekMask);
        intent.putExtra(KEY_START_TIME, this.startTime);
        intent.putExtra(KEY_IS_SUB_NOTIFICATION, this.isSubNotification);
        intent.putExtra(KEY_IS_PREWARM, this.isPrewarm);
        // The channel id comes from manifest metadata rather than the channelId field.
        // createFromIntent does not read this extra back.
        intent.putExtra(KEY_CHANNEL_ID, getNotificationChannelId());

        //soundNameは空でない場合のみ埋め込む。
        if (this.soundName != null && this.soundName.length() > 0) {
            intent.putExtra(KEY_SOUND_NAME, this.soundName);
        }

        return intent;
    }

    //Json情報からの読込。
    public boolean loadFromJson(String jsonString) {
        try {
            // Null, empty or whitespace-only input returns false without logging.
            if (jsonString == null || jsonString.trim().length() == 0)
                return false;
            JSONObject json = new JSONObject(jsonString);
            // Each getter throws on a missing or mistyped key, which ends in a logged exception
            // and false. Fields assigned before the failing key keep their new values: if title is
            // missing, icon, both request codes, soundName and ticker are already overwritten.
            icon = json.getInt(KEY_ICON);
            requestCode = json.getInt(KEY_REQUEST_CODE);
            targetRequestCode = json.getInt(KEY_TARGET_REQUEST_CODE);
            soundName = json.getString(KEY_SOUND_NAME);
            ticker = json.getString(KEY_TICKER);
            title = json.getString(KEY_TITLE);
            message = json.getString(KEY_MESSAGE);
            callbackActivityName = json.getString(KEY_CALLBACK_ACTIVITY_NAME);
            dayOfWeekMask = json.getInt(KEY_DAY_OF_WEEK_MASK);
            startTime = json.getLong(KEY_START_TIME);
            isSubNotification = json.getBoolean(KEY_IS_SUB_NOTIFICATION);
            isPrewarm = json.getBoolean(KEY_IS_PREWARM);
            channelId = json.getString(KEY_CHANNEL_ID);
            return true;
        } catch (Exception e) {
            SoundNotificationUtil.logException(e);
        }
        return false;
    }


    //Json情報の保存。
    public String toJsonString() {
        try {
            JSONObject json = new JSONObject();
            json.put(KEY_ICON, icon);
            json.put(KEY_REQUEST_CODE, requestCode);
            json.put(KEY_TARGET_REQUEST_CODE, targetRequestCode);
            // Nulls are written as empty strings so that loadFromJson's getString succeeds. After
            // a round trip, a null soundName therefore comes back as an empty string.
            json.put(KEY_SOUND_NAME, soundName != null ? soundName : "");
            json.put(KEY_TICKER, ticker != null ? ticker : "");
            json.put(KEY_TITLE, title != null ? title : "");
            json.put(KEY_MESSAGE, message != null ? message : "");
            json.put(KEY_CALLBACK_ACTIVITY_NAME, callbackActivityName != null ? callbackActivityName : "");
            json.put(KEY_DAY_OF_WEEK_MASK, dayOfWeekMask);
            json.put(KEY_START_TIME, startTime);
            json.put(KEY_IS_SUB_NOTIFICATION, isSubNotification);
            json.put(KEY_IS_PREWARM, isPrewarm);
            json.put(KEY_CHANNEL_ID, getNotificationChannelId());
            return json.toString();
        } catch (Exception e) {
            SoundNotificationUtil.logException(e);
        }
        // Null is returned only when building the JSON threw.
        return null;
    }

    //Callback用activityClass取得。
    public Class<?> getCallbackActivity() {
        return SoundNotificationUtil.stringToClass(this.callbackActivityName);
    }

    //通知チャンネルID取得。
    public String getNotificationChannelId() {
        return SoundNotificationUtil.getMetadataStringValue(SoundNotificationDefine.KEY_META_DATA_CHANNEL_ID, "channel_00");
    }

    //SubNotificationの場合は現在時間にstartTimeを加えた値を返す。SubNotificationでない場合は0。
    public long getSubNotificationTimingByCurrentTime() {
        long result = 0;
        if (isSubNotification) {
            // Here startTime is a delay, not a wall-clock time: with startTime 5000, the result is
            // the current time plus 5000 ms.
            result = System.currentTimeMillis() + startTime;
        }
        return result;
    }

    // 今日が曜日マスクの条件に合っているかチェック。
    public boolean checkDayOfWeek() {
        Calendar calendar = Calendar.getInstance();
        boolean isTargettedDayOfWeek = false;
        // Uses today's weekday from the default calendar and tests only that day's bit. With a
        // mask of 0x41 (Sunday and Saturday) on a Monday, 0x41 & 0x02 is 0, so the result is
        // false.
        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SATURDAY:
                isTargettedDayOfWeek = ((dayOfWeekMask & Defines.SaturdayMask) != 0);
                break;
            case Calendar.SUNDAY:
                isTargettedDayOfWeek = ((dayOfWeekMask & Defines.SundayMask) != 0);
                break;
            case Calendar.MONDAY:
                isTargettedDayOfWeek = ((dayOfWeekMask & Defines.MondayMask) != 0);
                break;
            case Calendar.TUESDAY:
                isTargettedDayOfWeek = ((dayOfWeekMask & Defines.TuesdayMask) != 0);
                break;
            case Calendar.WEDNESDAY:
                isTargettedDayOfWeek = ((dayOfWeekMask & Defines.WednesdayMask) != 0);
                break;
            case Calendar.THURSDAY:
                isTargettedDayOfWeek = ((dayOfWeekMask & Defines.ThursdayMask) != 0);
                break;
            case Calendar.FRIDAY:
                isTargettedDayOfWeek = ((dayOfWeekMask & Defines.FridayMask) != 0);
                break;
        }
        return isTargettedDayOfWeek;
    }

    // 予約が単発通知にあたるかの確認。曜日の指定が一つもない場合は単発予約とする。
    public boolean isOnce() {
        // With mask 0, checkDayOfWeek returns false on every day, so a one-shot has to be
        // recognised here.
        return (dayOfWeekMask == 0);
    }

    public boolean hasSoundFile() {
        // A null or empty name returns false without looking up a file.
        if (this.soundName != null && this.soundName.length() > 0) {
            return SoundNotificationUtil.hasSoundFile(this.soundName);
        }
        return false;
    }

    //requestCode、TargetRequestCodeをまとめたものを出力。
    public RequestCodeAndTargetRequestCode getRequestCodeAndTargetRequestCode() {
        // For a regular entry both codes equal requestCode, so 7 gives (7, 7). A sub notification
        // with targetRequestCode 3 gives (7, 3).
        if (isSubNotification)
            return new RequestCodeAndTargetRequestCode(requestCode, targetRequestCode);
        return new RequestCodeAndTargetRequestCode(requestCode);
    }

    //reqeustCode,targetRequestCodeをまとめたもの
    public static class RequestCodeAndTargetRequestCode {
        public int requestCode;
        public int targetRequestCode;

        public RequestCodeAndTargetRequestCode(int requestCode) {
            this(requestCode, requestCode);
        }

        public RequestCodeAndTargetRequestCode(int requestCode, int targetRequestCode) {
            this.requestCode = requestCode;
            this.targetRequestCode = targetRequestCode;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            RequestCodeAndTargetRequestCode that = (RequestCodeAndTargetRequestCode) o;

            if (requestCode != that.requestCode) return false;
            return targetRequestCode == that.targetRequestCode;

        }

        @Override
        public int hashCode() {
            int result = requestCode;
            // Combines both codes with the factor 31: (7, 7) hashes to 31 * 7 + 7 = 224.
            result = 31 * result + targetRequestCode;
            return result;
        }
    }
}
