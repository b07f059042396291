/*
 * Runs the game's side of the app inside Robolectric as a printing walkthrough rather than an
 * assertion test. It sets up UnityPlayerActivity, then calls the app's toast, permission and sound
 * notification helpers, then the Bridge API, then the login SDK, printing each call beside its
 * result. Bridge answers arrive on one callback that files them by call id in ANSWERS, and
 * answer() idles the main looper until that id appears. Purchases go through storeScreen, which
 * waits for the activity's next intent-sender request and hands the store's checkout result back
 * to Bridge.
 */
package jp.co.cyberagent.melo;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.FragmentActivity;

import com.android.vending.billing.StandInStore;
import com.solvoria.android.sdk.common.AuthorizeDialogFragment;
import com.solvoria.android.sdk.common.Config;
import com.solvoria.android.sdk.common.CustomAuthDialogFragment;
import com.solvoria.android.sdk.common.Solvoria;
import com.solvoria.android.sdk.common.SsoManager;
import com.solvoria.android.sdk.common.SsoWebDialogFragment;
import com.solvoria.android.sdk.common.dialog.CustomWebDialog;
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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.cyberagent.alternajp.R;
import jp.co.cyberagent.base.Base;
import jp.co.cyberagent.base.bridge.Bridge;
import standin.StandInServer;

import static com.solvoria.android.sdk.common.LoginPlay.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: does the Unity engine's part and no more. Robolectric creates the
 * app from the manifest (MeloApplication.onCreate runs), UnityPlayerActivity is started, and the
 * calls that the game makes are made with sample values, printing what comes back. Not a test:
 * surefire's default includes skip it; run it with mvn -q test -Dtest=UnityHostExample.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = LastWebView.class)
public class UnityHostExample {

    /**
     * Prints the call and its result joined by an arrow; a null result prints as "null".
     */
    static void print(String call, Object result) {
        System.out.println(call + " -> " + result);
    }

    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume, so the calls that follow
        // run with it in front.
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        app(activity);
        bridge(activity);
        login(activity);
    }

    /**
     * The login SDK's starts (Solvoria) against the stand-in login server: the shipped login from its
     * first page (LoginPlay plays the pages), then each other start once. The dialogs need a
     * FragmentActivity host, built beside the Unity activity.
     */
    static void login(Activity activity) throws Exception {
        // Started at the SDK's configured URL and stopped in the finally block even if a step
        // throws.
        LoginServer server = new LoginServer(Config.SERVER_URL);
        try {
            FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            Solvoria solvoria = Solvoria.getInstance();
            Outcome<Result> login = new Outcome<>();
            // The last argument receives the login result, and its done flag is what the later
            // wait checks.
            solvoria.showLoginDialog(host, null, false, false, false, login);
            SsoWebDialogFragment dialog = dialog(host, SsoWebDialogFragment.TAG);
            // Waits until the dialog reports a loaded URL before reading and printing it.
            await(() -> shown(dialog) != null);
            print("Solvoria.showLoginDialog loads", shown(dialog));
            String page;
            print("DSSO page redirects to", page = follow(shown(dialog)));
            // Cleared so that the next started activity seen below is the one opened by visiting
            // this page.
            shadowOf(host.getApplication()).clearNextStartedActivities();
            visit(dialog, page);
            await(() -> shadowOf(host.getApplication()).peekNextStartedActivity() != null);
            print("sso/_lg opens the browser at", page = shadowOf(host.getApplication()).getNextStartedActivity().getDataString());
            // The browser step is played by following the page with a login id added. The result
            // comes back as an intent, and the print resolves it against the manifest to show
            // which activity would receive it.
            Intent back = view(follow(page + "&login_id=alice"));
            print("browser page (login_id=alice) sends", back.getData() + " to "
                    + activity.getPackageManager().resolveActivity(back, 0).activityInfo.name);
            print("Solvoria.handleSchemeIntent", solvoria.handleSchemeIntent(host, back));
            // Handing the intent back makes the dialog load a /hand_stamp page, whose redirect is
            // then visited to finish the login.
            await(() -> shown(dialog).contains("/hand_stamp"));
            print("sso/_code: the dialog loads", shown(dialog));
            print("hand stamp page redirects to", page = follow(shown(dialog)));
            visit(dialog, page);
            await(() -> login.done);
            print("SSO login callback", login);

            Outcome<Result> authorized = new Outcome<>();
            solvoria.showAuthorizationDialog(host, authorized);
            AuthorizeDialogFragment authorize = dialog(host, AuthorizeDialogFragment.TAG);
            // Follows the page the authorize dialog shows and visits the result; the callback's
            // outcome is printed beside the dialog's URL.
            visit(authorize, follow(shown(authorize)));
            print("Solvoria.showAuthorizationDialog " + shown(authorize) + ", its redirect", authorized);
            Outcome<Boolean> reauth = new Outcome<>();
            // Opens no dialog and answers only on the callback, so just its completion is awaited.
            solvoria.checkReauthRequired(reauth);
            await(() -> reauth.done);
            print("Solvoria.checkReauthRequired", reauth + " " + reauth.result);
            Outcome<Result> custom = new Outcome<>();
            // The custom dialog takes layout and view ids from the app's resources; visiting the
            // success callback URL directly ends it.
            solvoria.showCustomDialog(host, Config.SERVER_URL + "/campaign", new CustomWebDialog(R.layout.custom_web_dialog,
                    R.id.custom_web_view, R.id.custom_progress, R.id.custom_cancel), custom);
            CustomAuthDialogFragment campaign = dialog(host, CustomAuthDialogFragment.TAG);
            visit(campaign, Config.SERVER_URL + "/callback/success");
            print("Solvoria.showCustomDialog (custom layout) " + shown(campaign) + ", success URL", custom);
            Outcome<Void> refreshed = new Outcome<>();
            solvoria.startTokenRefresh(host, refreshed);
            // Runs the work posted to the main looper before the redirect step acts on
            // LastWebView.view.
            ShadowLooper.idleMainLooper();
            redirect(LastWebView.view);
            await(() -> refreshed.done);
            print("Solvoria.startTokenRefresh", refreshed);

            // Whichever of the two callbacks runs prints the outcome; nothing here waits for it.
            new SsoManager(host, solvoria).saveTicket("ticket", new SsoManager.TicketCallback() {
                @Override
                public void onTicket(String ticket) {
                    print("SsoManager.saveTicket", "onTicket " + ticket);
                }

                @Override
                public void onError(Exception exception) {
                    print("SsoManager.saveTicket", "onError " + exception);
                }
            });

            // Prints the handler's return value for a bootstrap link, whether the host is
            // finishing, and the data of the activity that was started next.
            print("Solvoria.handleSchemeIntent(alterna://bootstrap?frm_id=spring)",
                    solvoria.handleSchemeIntent(host, view("alterna://bootstrap?frm_id=spring")) + ", finishing "
                    + host.isFinishing() + ", starts " + shadowOf(host.getApplication()).getNextStartedActivity().getData());
        } finally {
            server.stop();
        }
    }

    /** The game's calls into jp.co.cyberagent.melo. */
    static void app(Activity activity) throws Exception {
        NativeMessenger.ShowToastShort("short toast");
        // Idled before reading so any toast posted to the main thread has been shown.
        ShadowLooper.idleMainLooper();
        print("NativeMessenger.ShowToastShort", ShadowToast.getTextOfLatestToast());
        NativeMessenger.ShowToastLong("long toast");
        ShadowLooper.idleMainLooper();
        print("NativeMessenger.ShowToastLong", ShadowToast.getTextOfLatestToast());

        PermissionUtil.ShowPermissionSetting();
        // Robolectric records the started settings intent instead of showing it; its action and
        // data are printed.
        Intent settings = shadowOf(activity.getApplication()).getNextStartedActivity();
        print("PermissionUtil.ShowPermissionSetting", settings.getAction() + " " + settings.getData());

        long inOneHour = System.currentTimeMillis() + 60 * 60 * 1000L;
        // A one-shot entry one hour ahead, then a weekly entry whose three day bits are combined
        // with OR.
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
        // The four bytes written above are enough of a download for copySoundFile to copy into the
        // voice cache.
        print("SoundNotificationUtil.copySoundFile", SoundNotificationUtil.copySoundFile("voice1.wav", source.getPath()));
        print("SoundNotificationUtil.hasSoundFile", SoundNotificationUtil.hasSoundFile("voice1.wav"));
        print("SoundNotificationUtil.removeNotification(2)", SoundNotificationUtil.removeNotification(2));
        print("SoundNotificationUtil.getNotifications", SoundNotificationUtil.getNotifications().length + " entries");
        print("SoundNotificationUtil.deleteSoundFile", SoundNotificationUtil.deleteSoundFile("voice1.wav"));
        SoundNotificationUtil.clearNotificationAll();
        print("SoundNotificationUtil.clearNotificationAll", SoundNotificationUtil.getNotifications().length + " entries");
    }

    /**
     * Filled by the Bridge callback and keyed by call id; answer() removes each entry as it reads
     * it, so the map holds only answers not yet printed.
     */
    private static final Map<Integer, String> ANSWERS = new ConcurrentHashMap<>();
    /** Makes one Bridge call's answer come (idling the main looper) and prints it. */
    static String answer(String call, int id) throws InterruptedException {
        // Up to 1000 rounds of idling plus a 5 ms sleep, so at least five seconds. If the id never
        // arrives, the loop ends and null is printed and returned.
        for (int i = 0; i < 1000 && !ANSWERS.containsKey(id); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        String answer = ANSWERS.remove(id);
        print(call, answer);
        return answer;
    }

    /** The store's purchase screen (the stand-in store) answers; the game hands the result on. */
    static void storeScreen(Activity activity, ShadowActivityRequests seen) throws Exception {
        // Waits while the activity's last intent-sender request is still the one seen before,
        // compared by reference; after 1000 rounds it continues with whatever is there.
        for (int i = 0; i < 1000 && shadowOf(activity).getLastIntentSenderRequest() == seen.last; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        // Remembered so the next purchase waits for a newer request.
        seen.last = shadowOf(activity).getLastIntentSenderRequest();
        seen.last.send();
        Intent data = StandInStore.get().checkout(shadowOf(activity.getApplication()).getNextStartedActivity());
        // RESPONSE_CODE 0 maps to RESULT_OK; any other value, including a missing extra read as 1,
        // maps to RESULT_CANCELED.
        int result = data.getIntExtra("RESPONSE_CODE", 1) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        // Passed back with the sent request's own code, as an activity result would be.
        print("Bridge.handleActivityResult", Bridge.handleActivityResult(seen.last.requestCode, result, data));
    }

    /** The last purchase screen seen. */
    static class ShadowActivityRequests {
        org.robolectric.shadows.ShadowActivity.IntentSenderRequest last;
    }

    /** The game's calls into jp.co.cyberagent.base through Bridge, against the stand-in servers and store. */
    static void bridge(Activity activity) throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WAKE_LOCK); // granted at install
        // The server address is the staging URL read from the manifest meta-data under
        // Base.SERVER_SETTING + "STAGING".
        StandInServer server = StandInServer.start(activity.getPackageManager()
                .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData.getString(Base.SERVER_SETTING + "STAGING"));
        // Every Bridge callback lands here, filed by the id passed with the call. Each call below
        // uses a fresh id, so answers cannot overwrite one another before answer() reads them.
        jp.co.cyberagent.base.bridge.Callback cb = (id, result, error) -> ANSWERS.put(id, "result=" + result + " error=" + error);
        Bridge.setContext(activity);
        Bridge.init(1, "alterna-app", "notify-1", 1, cb);
        // Each asynchronous call is followed by answer() with the same id, so the calls complete
        // one at a time in this order.
        answer("Bridge.init(staging)", 1);
        print("Bridge.getDeviceId", Bridge.getDeviceId());
        print("Bridge.getAdvertisingId", Bridge.getAdvertisingId() + " tracking=" + Bridge.isAdTrackingEnabled());

        Bridge.createUserToken(2, "player", cb);
        answer("Bridge.createUserToken", 2);
        Bridge.checkUserToken(3, cb);
        answer("Bridge.checkUserToken", 3);
        Bridge.registerDevice(4, cb);
        answer("Bridge.registerDevice", 4);
        print("Bridge.deviceTokenExists", Bridge.deviceTokenExists());
        Bridge.updateDevice(5, cb);
        answer("Bridge.updateDevice", 5);
        Bridge.getUserId(6, cb);
        answer("Bridge.getUserId", 6);
        Bridge.createUserMigration(7, cb);
        answer("Bridge.createUserMigration", 7);
        Bridge.applyUserMigration(8, "NO-CODE", cb);
        // A code that was never issued, so the answer printed is the error path.
        answer("Bridge.applyUserMigration(wrong code)", 8);
        Bridge.createGooglePlayMigration(9, "play-account", true, cb);
        answer("Bridge.createGooglePlayMigration", 9);
        Bridge.checkGooglePlayMigration(10, "play-account", cb);
        answer("Bridge.checkGooglePlayMigration", 10);
        Bridge.createAccountMigration(11, "player@example.com", "secret", cb);
        answer("Bridge.createAccountMigration", 11);
        Bridge.createDeviceConnect(12, "phone", "connect-key", cb);
        answer("Bridge.createDeviceConnect", 12);
        Bridge.checkDeviceConnect(13, cb);
        answer("Bridge.checkDeviceConnect", 13);
        print("Bridge.getDeviceConnectKey", Bridge.getDeviceConnectKey());

        Bridge.addActionLog(14, "start", "1.0", "player-1", true, new String[]{"home"}, 0, "top|news", "{\"from\":\"icon\"}", cb);
        answer("Bridge.addActionLog", 14);
        // The logged action should appear as the log server's latest entry.
        print("log server: last log", server.logs().get(server.logs().size() - 1));

        StandInStore store = StandInStore.get();
        Bridge.setPurchaseActivity(15, activity, store.publicKey(), cb);
        answer("Bridge.setPurchaseActivity", 15);
        Bridge.getProducts(16, cb);
        answer("Bridge.getProducts", 16);
        ShadowActivityRequests screens = new ShadowActivityRequests();
        Bridge.purchase(17, "jewel_100", "100 jewels", cb);
        // storeScreen plays the store's side before the answer for id 17 is awaited.
        storeScreen(activity, screens);
        answer("Bridge.purchase(unpaid store)", 17);
        Bridge.clearPurchaseActivity();
        Bridge.purchase(18, "jewel_100", "100 jewels", cb);
        // No storeScreen step follows this purchase, so its answer is awaited with no store
        // checkout.
        answer("Bridge.purchase(after clearPurchaseActivity)", 18);
        Bridge.setGamePurchaseActivity(19, activity, store.publicKey(), cb);
        answer("Bridge.setGamePurchaseActivity", 19);
        Bridge.consumeGame(20, "not json", cb);
        // Malformed purchase data, so the answer printed is the error path.
        answer("Bridge.consumeGame(bad json)", 20);
        Bridge.clearGamePurchaseActivity();

        Bridge.createNotificationChannel(21, "cab_channel_id", R.string.notification_channel_name, "news", false, true, true, cb);
        answer("Bridge.createNotificationChannel", 21);
        // Local notification 31 is set a minute ahead and cancelled right after its answer, with
        // nothing waiting on the cancel.
        Bridge.registerLocalNotification(22, activity, 31, System.currentTimeMillis() + 60_000L, "Stamina full",
                "Come back and play", R.drawable.ic_stat_notify_template, activity, cb);
        answer("Bridge.registerLocalNotification", 22);
        Bridge.cancelLocalNotification(31);
        print("Bridge.cancelLocalNotification(31)", "done");
    }
}
