/*
 * Tests the storage and scheduling side of sound notifications through SoundNotificationUtil, and
 * holds the helpers that the receiver tests import. Entries are added, listed as JSON strings,
 * removed and cleared. A fresh SoundNotificationManager built on the application reads back what
 * was saved, which checks persistence apart from the static instance. Alarms are looked up by
 * their PendingIntent's request code. Statics are reset before each test because they outlive
 * Robolectric's per-test application.
 */
package jp.co.cyberagent.melo;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.support.v4.content.FileProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 4 to 6 of the app: sound notifications, sub-notifications and voice files, as the game calls them. */
@RunWith(RobolectricTestRunner.class)
public class SoundNotificationTest {

    /**
     * One hour in milliseconds, shared with the receiver tests.
     */
    static final long HOUR = 60 * 60 * 1000L;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void clear() throws Exception {
        resetStatics();
    }

    /** The manager and FileProvider's path cache are static and outlive each test's application. */
    static void resetStatics() throws Exception {
        // Empties the static manager's entries; the first test shows that a fresh manager then
        // reads no saved entries.
        SoundNotificationUtil.clearNotificationAll();
        // FileProvider caches its path lookup per authority in the static sCache. Clearing it
        // makes the next URI resolve against this test's files directory.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    static ShadowAlarmManager alarms(Context ctx) {
        return shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Scans the scheduled alarms and returns the first whose PendingIntent has this request code,
     * or null if none does. The tests expect null after a cancel, so cancelled alarms are not
     * listed.
     */
    static ScheduledAlarm alarmFor(Context ctx, int requestCode) {
        for (ScheduledAlarm a : alarms(ctx).getScheduledAlarms()) {
            if (shadowOf(a.operation).getRequestCode() == requestCode) {
                return a;
            }
        }
        return null;
    }

    /**
     * Request codes in the order getNotifications returns the entries; tests compare the result as
     * a string such as "[2]".
     */
    static List<Integer> requestCodes() throws Exception {
        List<Integer> codes = new ArrayList<>();
        for (String json : SoundNotificationUtil.getNotifications()) {
            codes.add(new JSONObject(json).getInt("requestCode"));
        }
        return codes;
    }

    /**
     * Writes four bytes into the cache directory, enough for copySoundFile to find an existing
     * source.
     */
    static File writeSource(Context ctx, String name) throws Exception {
        File source = new File(ctx.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(source)) {
            out.write(new byte[]{'R', 'I', 'F', 'F'});
        }
        return source;
    }

    @Test
    public void addListRemoveClearAndPersist() throws Exception {
        long start = System.currentTimeMillis() + HOUR;
        assertTrue(SoundNotificationUtil.addNotification(1, start, 0, "", "Title", "Once"));
        assertTrue(SoundNotificationUtil.addNotification(2, start, Defines.MondayMask, null, "Title", "Weekly"));

        // A one-shot entry's alarm is an exact RTC_WAKEUP five minutes before its start.
        ScheduledAlarm once = alarmFor(app, 1);
        assertEquals(start - 5 * 60 * 1000L, once.triggerAtTime);
        assertEquals(AlarmManager.RTC_WAKEUP, once.type);
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, once.getWindowLengthMs());
        ScheduledAlarm weekly = alarmFor(app, 2);
        // A weekly mask still gets a daily repeating alarm; the day is checked when the alarm
        // fires, as the receiver test for a day mask without today shows.
        assertEquals(AlarmManager.INTERVAL_DAY, weekly.interval);

        // Each listed entry is a JSON string carrying the channel id and the icon's resource id.
        JSONObject json = new JSONObject(SoundNotificationUtil.getNotifications()[0]);
        assertEquals("alterna.sound", json.getString("channelId"));
        assertEquals(app.getResources().getIdentifier("ic_stat_notify_template", "drawable", app.getPackageName()), json.getInt("icon"));
        assertEquals(2, requestCodes().size());

        // A new manager loads the saved entries.
        assertEquals(2, new SoundNotificationManager(app).getEntryJson().length);

        // Removal cancels the entry's PendingIntent and updates the saved file, which a new
        // manager then reads back.
        assertTrue(SoundNotificationUtil.removeNotification(1));
        assertEquals("[2]", requestCodes().toString());
        assertTrue(shadowOf(once.operation).isCanceled());
        assertEquals(1, new SoundNotificationManager(app).getEntryJson().length);

        SoundNotificationUtil.clearNotificationAll();
        assertEquals(0, SoundNotificationUtil.getNotifications().length);
        assertEquals(0, new SoundNotificationManager(app).getEntryJson().length);
    }

    @Test
    public void pastOneShotIsDropped() throws Exception {
        // A one-shot already in the past is accepted with true but is neither stored nor
        // scheduled.
        assertTrue(SoundNotificationUtil.addNotification(3, System.currentTimeMillis() - HOUR, 0, "", "T", "Past"));
        assertEquals(0, SoundNotificationUtil.getNotifications().length);
        assertEquals(null, alarmFor(app, 3));
    }

    @Test
    public void subNotificationsUnderTheirParent() throws Exception {
        SoundNotificationUtil.addNotification(4, System.currentTimeMillis() + HOUR, 0, "", "Parent", "P");
        // The sub keeps its own requestCode, and targetRequestCode points at the parent.
        assertTrue(SoundNotificationUtil.addSubNotification(4, 41, 60000L, "s.wav", "Sub", "S"));
        List<SoundNotificationEntry> subs = SoundNotificationUtil.getSubNotification(4);
        assertEquals(1, subs.size());
        assertEquals(41, subs.get(0).requestCode);
        assertEquals(4, subs.get(0).targetRequestCode);
        assertEquals("Sub", subs.get(0).title);
        assertEquals("s.wav", subs.get(0).soundName);
        // The parent keeps its own entry.
        assertEquals(2, new SoundNotificationManager(app).getEntryJson().length);
        // Looking up subs by the sub's own code finds none.
        assertEquals(0, SoundNotificationUtil.getSubNotification(41).size());
    }

    @Test
    public void voiceFiles() throws Exception {
        File source = writeSource(app, "download.wav");
        assertFalse(SoundNotificationUtil.hasSoundFile("v1.wav"));
        // Copies land in files/voice_cache under the given name, and the URI comes from the app's
        // FileProvider authority.
        assertTrue(SoundNotificationUtil.copySoundFile("v1.wav", source.getPath()));
        assertTrue(SoundNotificationUtil.copySoundFile("v2.wav", source.getPath()));
        assertTrue(new File(app.getFilesDir(), "voice_cache/v1.wav").isFile());
        assertTrue(SoundNotificationUtil.hasSoundFile("v1.wav"));
        assertEquals("content://jp.co.cyberagent.alternajp.fileprovider/voice_cache/v1.wav",
                SoundNotificationUtil.getVoiceFileFileProviderUri("v1.wav").toString());

        assertTrue(SoundNotificationUtil.deleteSoundFile("v1.wav"));
        assertFalse(SoundNotificationUtil.hasSoundFile("v1.wav"));
        // deleteSoundFileAll removes what is left (v2) and returns true.
        assertTrue(SoundNotificationUtil.deleteSoundFileAll());
        assertFalse(SoundNotificationUtil.hasSoundFile("v2.wav"));
        // A missing source makes the copy return false.
        assertFalse(SoundNotificationUtil.copySoundFile("v3.wav", new File(app.getCacheDir(), "missing.wav").getPath()));
    }
}
