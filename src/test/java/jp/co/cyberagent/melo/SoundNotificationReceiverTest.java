/*
 * Drives SoundNotificationReceiver by hand. Each test registers entries through
 * SoundNotificationUtil, takes the intent saved in a scheduled alarm's PendingIntent and passes it
 * to onReceive, then checks the alarms and posted notifications that result. Delivery runs in two
 * steps keyed by request code: the entry's own alarm (code n, five minutes before its start) arms
 * a second alarm with code n*100 at the start, and firing that one posts notification n. Once a
 * parent posts, each sub-notification gets an alarm with code subCode*100. Each test begins from
 * cleared statics.
 */
package jp.co.cyberagent.melo;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Calendar;

import static jp.co.cyberagent.melo.SoundNotificationTest.HOUR;
import static jp.co.cyberagent.melo.SoundNotificationTest.alarmFor;
import static jp.co.cyberagent.melo.SoundNotificationTest.requestCodes;
import static jp.co.cyberagent.melo.SoundNotificationTest.writeSource;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 7 of the app: delivery through SoundNotificationReceiver. */
@RunWith(RobolectricTestRunner.class)
public class SoundNotificationReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One receiver instance handles every delivery in a test and is called directly, not through a
     * broadcast.
     */
    private final SoundNotificationReceiver receiver = new SoundNotificationReceiver();
    /**
     * Shadow of the system NotificationManager; size() and getNotification(id) show what the
     * receiver posted.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        // Cleared first so that entries and FileProvider paths from an earlier test's application
        // do not carry into this one.
        SoundNotificationTest.resetStatics();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Advances the shadowed clock by one minute. Every test that expects a delivery alarm calls
     * this before firing, while nothingIsShownWhenNotDue fires entry 10 without it and expects no
     * alarm 1000.
     */
    private static void afterFirstMinute() {
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
    }

    /**
     * Delivers the intent saved in the alarm with this request code, as AlarmManager would. If no
     * such alarm is scheduled, alarmFor returns null and this throws, so callers fire only codes
     * they expect to be armed.
     */
    private Intent fire(int requestCode) {
        Intent intent = shadowOf(alarmFor(app, requestCode).operation).getSavedIntent();
        receiver.onReceive(app, intent);
        return intent;
    }

    /**
     * Bit for today in the day mask, with Sunday as bit 0: on a Wednesday DAY_OF_WEEK is 4, so 4 -
     * 1 = 3 and the mask is 1 << 3 = 8.
     */
    private static int todayMask() {
        return 1 << (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY);
    }

    @Test
    public void prewarmArmsTheAlarmWhichPostsWithTheVoiceFile() throws Exception {
        afterFirstMinute();
        // Puts the voice file in the cache that the posted notification's tap intent points to.
        SoundNotificationUtil.copySoundFile("v.wav", writeSource(app, "src.wav").getPath());
        long start = System.currentTimeMillis() + HOUR;
        SoundNotificationUtil.addNotification(5, start, 0, "v.wav", "Title", "Body");
        SoundNotificationUtil.addSubNotification(5, 51, 60000L, "", "Sub", "Again");

        // The entry's own alarm only arms delivery alarm 500 at the start time and posts nothing
        // yet.
        fire(5);
        ScheduledAlarm armed = alarmFor(app, 500);
        assertEquals(start, armed.triggerAtTime);
        assertEquals(0, notifications.size());

        // Delivery posts under the entry's request code 5 on the app's sound channel.
        fire(500);
        Notification n = notifications.getNotification(5);
        assertEquals("alterna.sound", n.getChannelId());
        assertEquals("Title", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body", n.extras.getString(Notification.EXTRA_TEXT));
        // Below O it is the notification's sound; from O on, the channel's sound is off and the tap opens the voice.
        Intent launch = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(UnityPlayerActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("content://jp.co.cyberagent.alternajp.fileprovider/voice_cache/v.wav", launch.getDataString());
        assertEquals("audio/wav", launch.getType());
        assertNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel("alterna.sound").getSound());
        // The one-shot is done; its sub-notification is armed from now.
        assertFalse(requestCodes().contains(5));
        ScheduledAlarm sub = alarmFor(app, 5100);
        // The one-second tolerance covers the time between posting and this clock read.
        assertTrue(Math.abs(System.currentTimeMillis() + 60000L - sub.triggerAtTime) < 1000);
    }

    @Test
    public void dailyPrewarmArmsTodaysStart() throws Exception {
        afterFirstMinute();
        // The start lies two days back plus one hour. Firing moves only the delivery alarm forward
        // by whole days, to one hour from now, while its intent keeps the original start in the
        // startTime extra.
        long start = System.currentTimeMillis() - 2 * 24 * HOUR + HOUR;
        SoundNotificationUtil.addNotification(13, start, Defines.DayOfWeekMask, "", "T", "Daily");
        fire(13);
        assertEquals(start + 2 * 24 * HOUR, alarmFor(app, 1300).triggerAtTime);
        assertEquals(start, shadowOf(alarmFor(app, 1300).operation).getSavedIntent().getLongExtra("startTime", 0));
    }

    @Test
    public void subNotificationsStopAndRemove() throws Exception {
        afterFirstMinute();
        // A daily parent with two subs, one and two minutes after it posts.
        SoundNotificationUtil.addNotification(6, System.currentTimeMillis() + HOUR, Defines.DayOfWeekMask, "", "T", "Every day");
        SoundNotificationUtil.addSubNotification(6, 61, 60000L, "", "Sub", "One");
        SoundNotificationUtil.addSubNotification(6, 62, 120000L, "", "Sub", "Two");
        fire(6);
        fire(600);
        assertEquals("Every day", notifications.getNotification(6).extras.getString(Notification.EXTRA_TEXT));
        // With an empty sound name, the tap intent carries no data URI.
        assertNull(shadowOf(notifications.getNotification(6).contentIntent).getSavedIntent().getData());

        // A sub-notification posts under its parent's id.
        fire(6200);
        assertEquals("Two", notifications.getNotification(6).extras.getString(Notification.EXTRA_TEXT));

        // Removing sub 61 cancels its alarm 6100 and leaves one sub. Stopping by the parent's code
        // then cancels the remaining alarm 6200.
        assertTrue(SoundNotificationUtil.removeSubNotification(6, 61));
        assertNull(alarmFor(app, 6100));
        assertEquals(1, SoundNotificationUtil.getSubNotification(6).size());
        assertTrue(SoundNotificationUtil.stopSubNotificationByTargetRequestCode(6));
        assertNull(alarmFor(app, 6200));
    }

    @Test
    public void nothingIsShownWhenNotDue() throws Exception {
        long start = System.currentTimeMillis() + HOUR;
        SoundNotificationUtil.addNotification(10, start, 0, "", "T", "Early");
        // Fired before the clock is advanced, so no alarm 1000 is expected.
        fire(10);
        assertNull(alarmFor(app, 1000));
        afterFirstMinute();

        // Every day but today, so firing the entry's alarm arms no delivery.
        SoundNotificationUtil.addNotification(7, start, Defines.DayOfWeekMask & ~todayMask(), "", "T", "Not today");
        fire(7);
        assertNull(alarmFor(app, 700));

        SoundNotificationUtil.addNotification(8, start, 0, "", "T", "Unregistered");
        // The intent is taken before the entry is removed and delivered after, so the receiver
        // finds no entry and arms nothing.
        Intent stale = shadowOf(alarmFor(app, 8).operation).getSavedIntent();
        SoundNotificationUtil.removeNotification(8);
        receiver.onReceive(app, stale);
        assertNull(alarmFor(app, 800));

        SoundNotificationUtil.addNotification(9, start, 0, "", "T", "In front");
        fire(9);
        // With UnityPlayerActivity set up and in front, delivery posts nothing, yet the one-shot
        // is still taken off the list.
        ActivityController<UnityPlayerActivity> front = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        fire(900);
        front.pause().stop();
        assertEquals(0, notifications.size());
        assertFalse(requestCodes().contains(9));
    }

    @Test
    public void bootAndUpdateReRegisterWithTimesMovedForward() throws Exception {
        afterFirstMinute();
        // A one-shot missed while the device was off, as the saved file holds it.
        SoundNotificationEntry missed = new SoundNotificationEntry();
        missed.requestCode = 12;
        missed.dayOfWeekMask = 0;
        missed.startTime = System.currentTimeMillis() - HOUR;
        java.io.File saved = new java.io.File(app.getFilesDir(), "notification_settings.dat");
        java.util.List<String> lines = SoundNotificationManager.readAllLines(saved);
        lines.add(missed.toJsonString());
        SoundNotificationManager.writeAllLines(lines, saved);
        // After this read the list holds 12 ahead of 11, so the hand-written line is among the
        // manager's entries.
        SoundNotificationUtil.getSubNotification(12);
        long start = System.currentTimeMillis() - 3 * 24 * HOUR + HOUR;
        SoundNotificationUtil.addNotification(11, start, Defines.DayOfWeekMask, "", "T", "Daily");
        assertEquals("[12, 11]", requestCodes().toString());

        // Boot drops the missed one-shot 12 and moves daily entry 11 forward three days, to one
        // hour from now.
        receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals("[11]", requestCodes().toString());
        assertEquals(start + 3 * 24 * HOUR, new JSONObject(SoundNotificationUtil.getNotifications()[0]).getLong("startTime"));
        fire(11);
        fire(1100);
        assertEquals("Daily", notifications.getNotification(11).extras.getString(Notification.EXTRA_TEXT));

        // Cancelled so the next check shows ACTION_MY_PACKAGE_REPLACED arming the entry alarm
        // again, five minutes before the moved start.
        ScheduledAlarm prewarm = alarmFor(app, 11);
        ((android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(prewarm.operation);
        assertNull(alarmFor(app, 11));
        receiver.onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertEquals(start + 3 * 24 * HOUR - 5 * 60 * 1000L, alarmFor(app, 11).triggerAtTime);
    }
}
