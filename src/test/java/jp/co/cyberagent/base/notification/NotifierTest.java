/*
 * Robolectric tests that start Notifier as a plugin of Base and check channel creation, scheduling
 * through AlarmManager, delivery through the job and intent services, and cancelling. setUp grants
 * WAKE_LOCK, starts Base with the notifier on staging with debug on, and waits for the start
 * callback. Each test then shares the notifier, the NotificationManager and the shadow
 * AlarmManager. Every asynchronous Notifier call answers into an Answer, and the tests call get()
 * on it before checking any effect, because get() is what runs the main looper. sendAndFire covers
 * the path from sendNotification through the alarm to the job, and stores the fired alarm in a
 * field for the intent-service step that follows.
 */
package jp.co.cyberagent.base.notification;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;

import jp.co.cyberagent.alternajp.R;
import jp.co.cyberagent.base.Base;
import jp.co.cyberagent.base.Callback;
import jp.co.cyberagent.base.Plugin;
import jp.co.cyberagent.base.api.ApiException;
import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.async.AsyncException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Local notifications through Notifier as Base starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class NotifierTest {

    /** Catches one callback; get() idles the main looper until it came. */
    static class Answer<T, E> implements Callback<T, E> {
        /**
         * Volatile because onResult may run on another thread while get() polls this flag.
         */
        volatile boolean came;
        T result;
        E error;

        @Override
        public void onResult(T result, E error) {
            this.result = result;
            this.error = error;
            came = true;
        }

        /**
         * Polls up to 500 times with 10 ms sleeps, about 5 seconds, and idles the main looper on
         * each turn so callbacks posted there can run. It fails with "no answer" on timeout. After
         * an error the returned result is whatever onResult received, so callers read error
         * separately.
         */
        T get() throws InterruptedException {
            for (int i = 0; i < 500 && !came; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
            assertTrue("no answer", came);
            return result;
        }
    }

    private Application app;
    private Notifier notifier;
    private NotificationManager manager;
    private ShadowAlarmManager alarms;
    /**
     * JUnit builds a new instance per test, so each test gets one hour from its own start;
     * sendAndFire compares the alarm's trigger time to this exact millisecond value.
     */
    private final Date inOneHour = new Date(System.currentTimeMillis() + 3600_000L);

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // a normal permission, granted at install on a device
        shadowOf(app).grantPermissions(Manifest.permission.WAKE_LOCK);
        notifier = Notifier.create();
        Answer<Void, AsyncException> started = new Answer<>();
        Base.with(app).plugin(notifier).setEnvironment(Base.Environment.STAGING).setDebug(true).create(started);
        // The tests below need Base set up, so setUp blocks here until the start callback arrives.
        started.get();
        assertNull(started.error);
        manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void baseStartsNotifierAndReadsAdvertisingId() throws Exception {
        assertTrue(Base.isSetup());
        assertSame(notifier, Notifier.to());
        // A one-element array lets the lambda hand back its value. The read runs on its own thread
        // because AdvertisingIdClient refuses calls from the main thread.
        final String[] id = new String[1];
        Thread reader = new Thread(() -> {
            try {
                id[0] = AdvertisingIdClient.getAdvertisingIdInfo(app).getId();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        reader.start();
        reader.join();
        assertNotNull(id[0]);
        assertEquals(id[0], Base.to().getAdvertisingId());
        assertTrue(Base.to().isAdTrackingEnabled());
    }

    @Test
    public void failingPluginFailsSetUp() throws Exception {
        Answer<Void, AsyncException> started = new Answer<>();
        // The second plugin rejects its start, so the whole create fails with that plugin's
        // message, and Base reports not set up even though setUp had succeeded.
        Base.with(app).plugin(Notifier.create()).plugin(new Plugin() {
            @Override
            protected Async<Void, AsyncException> onStart(Context context, Base base) {
                return Async.reject(new AsyncException("down"));
            }
        }).create(started);
        started.get();
        assertEquals("down", started.error.getMessage());
        assertFalse(Base.isSetup());
    }

    @Test
    public void createsAndUpdatesChannels() throws Exception {
        Answer<String, ApiException> shortForm = new Answer<>();
        // The short form takes no id and answers with Notifier.CHANNEL_ID.
        notifier.createNotificationChannel("Alerts", NotificationManager.IMPORTANCE_HIGH, "all alerts", true, true, true, shortForm);
        assertEquals(Notifier.CHANNEL_ID, shortForm.get());

        Answer<String, ApiException> grouped = new Answer<>();
        notifier.createNotificationChannel("game", "Game", NotificationManager.IMPORTANCE_LOW, false, "news",
                "grp", "Group", Notification.VISIBILITY_PUBLIC, false, false, false, grouped);
        assertEquals("game", grouped.get());
        int channels = manager.getNotificationChannels().size();
        assertEquals("grp", manager.getNotificationChannel("game").getGroup());
        assertEquals(1, manager.getNotificationChannelGroups().size());

        Answer<String, ApiException> update = new Answer<>();
        // The id "GAME" resolves to the existing "game" channel, so this updates it in place: the
        // count stays the same and the name changes. The null description leaves "news" as it was.
        notifier.createNotificationChannel("GAME", "Renamed", NotificationManager.IMPORTANCE_DEFAULT, false, null,
                null, null, Notification.VISIBILITY_PUBLIC, true, false, false, update);
        assertEquals("game", update.get());
        assertEquals(channels, manager.getNotificationChannels().size());
        assertEquals("Renamed", manager.getNotificationChannel("game").getName().toString());
        assertEquals("news", manager.getNotificationChannel("game").getDescription());
    }

    @Test
    public void sendsThroughAlarmAndJob() throws Exception {
        notifier.createNotificationChannel("game", "Game", NotificationManager.IMPORTANCE_HIGH, false, null,
                null, null, Notification.VISIBILITY_PUBLIC, true, true, false, new Answer<>());
        ActivityController<UnityPlayerActivity> front = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        Activity activity = front.get();

        // in front and visible: title and text are set anew on a rebuilt notification
        Notification shown = sendAndFire(activity, 7);
        assertEquals("Wake up", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Breakfast", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(shown.fullScreenIntent);
        assertEquals(UnityPlayerActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        // below O the intent service rebuilds it likewise, under the notification's hashCode
        Robolectric.buildService(NotificationIntentService.class).create().get()
                .onHandleIntent(shadowOf(fired.operation).getSavedIntent());
        assertEquals(2, manager.getActiveNotifications().length);
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            if (posted.getId() != 7) {
                assertEquals(shown.contentIntent, posted.getNotification().contentIntent);
                manager.cancel(posted.getId());
            }
        }

        // in the background the scheduled notification is posted as it was built
        front.pause().stop();
        shown = sendAndFire(activity, 8);
        // Unlike the rebuilt foreground case, the background post keeps the full-screen intent it
        // was built with.
        assertNotNull(shown.fullScreenIntent);
        assertEquals("game", shown.getChannelId());
        // Ids 7 and 8 are both shown now; the other one was cancelled above.
        assertEquals(2, manager.getActiveNotifications().length);

        // the short forms fall back to CHANNEL_ID, which does not exist yet
        Answer<Integer, ApiException> unknown = new Answer<>();
        notifier.sendNotification(app, inOneHour, "t", "x", R.drawable.ic_stat_notify_template, activity, unknown);
        unknown.get();
        // Status 400 because CHANNEL_ID has not been created yet.
        assertEquals(400, unknown.error.getStatus());
        // The short form creates CHANNEL_ID, so the same fallback send then answers 0.
        notifier.createNotificationChannel("Default", NotificationManager.IMPORTANCE_DEFAULT, null, false, false, false, new Answer<>());
        Answer<Integer, ApiException> fallback = new Answer<>();
        notifier.sendNotification(app, 5, inOneHour, "t", "x", R.drawable.ic_stat_notify_template, activity, fallback);
        assertEquals(Integer.valueOf(0), fallback.get());

        // With WAKE_LOCK denied, a send on the existing "game" channel fails with status 403.
        shadowOf(app).denyPermissions(Manifest.permission.WAKE_LOCK);
        Answer<Integer, ApiException> denied = new Answer<>();
        notifier.sendNotification(app, 9, inOneHour, "t", "x", R.drawable.ic_stat_notify_template, activity, "game", denied);
        denied.get();
        assertEquals(403, denied.error.getStatus());
    }

    /**
     * Holds the last alarm that sendAndFire fired, so the intent-service step can reuse its
     * PendingIntent.
     */
    private ScheduledAlarm fired;

    /** Schedules with keep-lock and repeat (which ask for the override), fires the alarm, runs the job. */
    private Notification sendAndFire(Activity activity, int requestCode) throws Exception {
        Answer<Integer, ApiException> sent = new Answer<>();
        notifier.sendNotification(app, requestCode, inOneHour, "Wake up", "Breakfast", R.drawable.ic_stat_notify_template,
                activity, true, true, false, false, "game", sent);
        assertEquals(Integer.valueOf(0), sent.get());
        // The next scheduled alarm must be the one just set, which triggers at inOneHour.
        ScheduledAlarm alarm = fired = alarms.peekNextScheduledAlarm();
        assertEquals(inOneHour.getTime(), alarm.triggerAtTime);

        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Clears earlier jobs so that the pending job 1 found after firing can only come from this
        // alarm.
        jobs.cancelAll();
        alarms.fireAlarm(alarm);
        // Lets the alarm's broadcast work on the main looper run before the job is checked.
        ShadowLooper.idleMainLooper();
        assertNotNull(jobs.getPendingJob(1));
        runJob(alarm);
        // Null if nothing was posted under requestCode.
        return shadowOf(manager).getNotification(requestCode);
    }

    /** Robolectric keeps the job but drops its work item: the job runs the alarm's extras here. */
    public static void runJob(ScheduledAlarm alarm) {
        // Passes the intent saved in the alarm's PendingIntent straight to onHandleWork, in place
        // of the dropped work item.
        Robolectric.buildService(NotificationJobIntentService.class).create().get()
                .onHandleWork(shadowOf(alarm.operation).getSavedIntent());
    }

    @Test
    public void cancelsPendingAndShown() throws Exception {
        notifier.createNotificationChannel("Default", NotificationManager.IMPORTANCE_DEFAULT, null, false, false, false, new Answer<>());
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        notifier.sendNotification(app, 3, inOneHour, "t", "x", R.drawable.ic_stat_notify_template, activity, new Answer<>());
        notifier.sendNotification(app, 4, inOneHour, "t", "x", R.drawable.ic_stat_notify_template, activity, new Answer<>());
        // Each request code keeps its own alarm, so two sends leave two alarms.
        assertEquals(2, alarms.getScheduledAlarms().size());
        notifier.cancelSendingNotification(app, 3);
        assertEquals(1, alarms.getScheduledAlarms().size());
        // Only the alarm with request code 3 is removed; the one left is for 4.
        assertEquals(4, shadowOf(alarms.peekNextScheduledAlarm().operation).getRequestCode());

        // One notification object posted under three ids gives three separate active entries.
        Notification n = new Notification.Builder(app, Notifier.CHANNEL_ID).setSmallIcon(R.drawable.ic_stat_notify_template).build();
        manager.notify(3, n);
        manager.notify(4, n);
        manager.notify(5, n);
        // Removes only id 3, so 4 and 5 stay; cancelAllShownNotification then clears the rest.
        notifier.cancelShownNotification(3);
        assertNull(shadowOf(manager).getNotification(3));
        assertEquals(2, manager.getActiveNotifications().length);
        notifier.cancelAllShownNotification();
        assertEquals(0, manager.getActiveNotifications().length);
    }
}
