/*
 * Robolectric tests of what the app sets up at start and of its native-facing helpers. The first
 * test reads state left by the Application's onCreate: the push channel, the GrowthPush settings
 * and handler, and the sound-notification manager's foreground tracking. The toast tests show that
 * NativeMessenger posts its toasts to the main looper and only logs when its static context
 * reference is gone. The last test checks the intent that PermissionUtil starts.
 */
package jp.co.cyberagent.melo;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Toast;

import com.growthpush.GrowthPush;
import com.growthpush.model.Environment;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 to 3 of the app: start, toasts, the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Robolectric creates the Application, and runs its onCreate, before each test, so start-up
     * state is ready when a test reads it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void onCreateSetsUpPushSoundNotificationsAndLifecycle() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = nm.getNotificationChannel(GrowthPushInitializer.GROWTH_PUSH_CHANNEL_ID);
        assertEquals("Push", channel.getName().toString());

        GrowthPush push = GrowthPush.getInstance();
        assertEquals("alterna-app", push.getApplicationId());
        assertEquals("alterna-sender", push.getSenderId());
        assertEquals(Environment.development, push.getEnvironment());
        assertEquals(GrowthPushInitializer.GROWTH_PUSH_CHANNEL_ID, push.getChannelId());
        List<String> events = push.getTrackedEvents();
        // The launch event is the most recent one tracked at start.
        assertEquals(GrowthPushInitializer.EVENT_LAUNCH, events.get(events.size() - 1));

        // Opening a push reaches the handler that the app set: the launcher starts and the event is tracked.
        push.getReceiveHandler().onOpen(app, new Intent());
        // The open handler records the push-launch event after the plain launch event.
        assertEquals(GrowthPushInitializer.EVENT_LAUNCH_VIA_PUSH_NOTIFICATION, events.get(events.size() - 1));
        assertEquals(UnityPlayerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The sound-notification manager reads the manifest's meta-data.
        assertEquals("alterna.sound", SoundNotificationUtil.getNotificationChannelId());
        assertFalse(SoundNotificationUtil.isForeground());
        ActivityController<UnityPlayerActivity> activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // Setting up the activity moves the app to the foreground; pausing and stopping it moves
        // it back.
        assertTrue(SoundNotificationUtil.isForeground());
        activity.pause().stop();
        assertFalse(SoundNotificationUtil.isForeground());
    }

    @Test
    public void toastsAreShownOnTheMainLooper() {
        NativeMessenger.ShowToastShort("short");
        // No toast yet, because the toast is only posted to the main looper, and the looper has
        // not run.
        assertNull(ShadowToast.getLatestToast());
        ShadowLooper.idleMainLooper();
        assertEquals("short", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());

        NativeMessenger.ShowToastLong("long");
        ShadowLooper.idleMainLooper();
        assertEquals("long", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void withoutContextNoToastButALogLine() throws Exception {
        // Clears the static context reference through reflection; the null instance works because
        // the field is static.
        Field ref = NativeMessenger.class.getDeclaredField("_contextReference");
        ref.setAccessible(true);
        ref.set(null, null);
        NativeMessenger.ShowToastShort("lost");
        ShadowLooper.idleMainLooper();
        assertEquals(0, ShadowToast.shownToastCount());
        // Without a context no toast is shown, and one line is logged under the tag
        // "NativeMessage".
        assertEquals("null context", ShadowLog.getLogsForTag("NativeMessage").get(0).msg);
    }

    @Test
    public void permissionSettingOpensTheAppsDetails() {
        PermissionUtil.ShowPermissionSetting();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The data URI names this app's package, which opens its own details page.
        assertEquals("package:jp.co.cyberagent.alternajp", intent.getDataString());
        // NEW_TASK is needed because the activity is started from a non-activity context.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
