package jp.co.cyberagent.melo;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.solvoria.android.sdk.common.Config;
import com.solvoria.android.sdk.common.LoginPlay;
import com.solvoria.android.sdk.common.SsoWebDialogFragment;
import com.solvoria.android.sdk.common.dto.Result;
import com.solvoria.stub.LoginServer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: does the Unity engine's part and no more. Robolectric creates the
 * app from the manifest (MeloApplication.onCreate runs), UnityPlayerActivity is started, and the
 * calls that the game makes are made with sample values, printing what comes back. Not a test:
 * surefire's default includes skip it; run it with mvn -q test -Dtest=UnityHostExample.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    static void print(String call, Object result) {
        System.out.println(call + " -> " + result);
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        app(activity);
        login();
    }

    /**
     * The login SDK's SSO login dialog, opened as the SDK's own start would, against the stand-in
     * login server; plays a normal login to its end, then makes one call of each of the SDK's
     * other jobs (LoginPlay.otherCalls). The support-library dialogs need a
     * FragmentActivity host, so one is built beside the Unity activity.
     */
    static void login() throws Exception {
        LoginServer server = new LoginServer(Config.SERVER_URL);
        try {
            FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            final LoginPlay.Outcome<Result> outcome = new LoginPlay.Outcome<>();
            SsoWebDialogFragment dialog = LoginPlay.openSsoLogin(host, outcome, false, true, false);
            print("SSO login dialog loads", LoginPlay.shown(dialog));
            String redirect = LoginPlay.follow(LoginPlay.shown(dialog) + "&login_id=alice");
            print("login page (login_id=alice) redirects to", redirect);
            LoginPlay.visit(dialog, redirect);
            LoginPlay.await(() -> outcome.done);
            print("SSO login callback", outcome.error != null ? outcome.error
                    : "onSuccess isRegister=" + outcome.result.isRegister);
            LoginPlay.otherCalls(host);
        } finally {
            server.stop();
        }
    }

    /** The game's calls into jp.co.cyberagent.melo. */
    static void app(Activity activity) throws Exception {
        NativeMessenger.ShowToastShort("short toast");
        ShadowLooper.idleMainLooper();
        print("NativeMessenger.ShowToastShort", ShadowToast.getTextOfLatestToast());
        NativeMessenger.ShowToastLong("long toast");
        ShadowLooper.idleMainLooper();
        print("NativeMessenger.ShowToastLong", ShadowToast.getTextOfLatestToast());

        PermissionUtil.ShowPermissionSetting();
        Intent settings = shadowOf(activity.getApplication()).getNextStartedActivity();
        print("PermissionUtil.ShowPermissionSetting", settings.getAction() + " " + settings.getData());

        long inOneHour = System.currentTimeMillis() + 60 * 60 * 1000L;
        print("SoundNotificationUtil.addNotification(1, one-shot)",
                SoundNotificationUtil.addNotification(1, inOneHour, 0, "voice1.wav", "Morning call", "Time to get up"));
        print("SoundNotificationUtil.addNotification(2, weekly Mon|Wed|Fri)",
                SoundNotificationUtil.addNotification(2, inOneHour, Defines.MondayMask | Defines.WednesdayMask | Defines.FridayMask, "", "Training", "Today's training"));
        print("SoundNotificationUtil.getNotifications", Arrays.toString(SoundNotificationUtil.getNotifications()));
        print("SoundNotificationUtil.addSubNotification(1 <- 11)",
                SoundNotificationUtil.addSubNotification(1, 11, 60 * 1000L, "", "Still there?", "One more minute"));
        print("SoundNotificationUtil.getSubNotification(1)", SoundNotificationUtil.getSubNotification(1).get(0).toJsonString());

        File source = new File(activity.getCacheDir(), "download.wav");
        try (FileOutputStream out = new FileOutputStream(source)) {
            out.write(new byte[]{'R', 'I', 'F', 'F'});
        }
        print("SoundNotificationUtil.copySoundFile", SoundNotificationUtil.copySoundFile("voice1.wav", source.getPath()));
        print("SoundNotificationUtil.hasSoundFile", SoundNotificationUtil.hasSoundFile("voice1.wav"));
        print("SoundNotificationUtil.removeNotification(2)", SoundNotificationUtil.removeNotification(2));
        print("SoundNotificationUtil.getNotifications", SoundNotificationUtil.getNotifications().length + " entries");
        print("SoundNotificationUtil.deleteSoundFile", SoundNotificationUtil.deleteSoundFile("voice1.wav"));
        SoundNotificationUtil.clearNotificationAll();
        print("SoundNotificationUtil.clearNotificationAll", SoundNotificationUtil.getNotifications().length + " entries");
    }
}
