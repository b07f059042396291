/*
 * Robolectric tests of the Bridge calls the game makes: setup, user tokens, migrations, device
 * connect, action logs, purchases and local notifications. setUp reads the server address from the
 * app's meta-data, starts a server there, clears Base's static sBase and calls Bridge.init from a
 * started game activity. Bridge answers through the Callback by numeric id, often from other
 * threads, so Answers keeps each answer under its id and each test waits on the ids it used. Ids
 * are only labels, and each test numbers them from 1 because setUp's init answer was already
 * taken.
 */
package jp.co.cyberagent.base.bridge;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.android.vending.billing.StandInStore;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.cyberagent.alternajp.R;
import jp.co.cyberagent.base.Base;
import jp.co.cyberagent.base.notification.NotifierTest;
import jp.co.cyberagent.base.parrot.ParrotIABilling;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Bridge jobs as the game calls them, against the stand-in servers and store.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    /** Keeps the answers by id; each read idles the main looper until its answer came. */
    static class Answers implements Callback {
        /**
         * A ConcurrentHashMap because answers are put from background threads while the test
         * thread reads and removes them.
         */
        final Map<Integer, String[]> got = new ConcurrentHashMap<>();

        @Override
        public void onResult(int id, String resultJson, String errorJson) {
            got.put(id, new String[]{resultJson, errorJson});
        }

        /**
         * Polls up to 1000 times, idling the main looper and sleeping 5 ms between checks, so
         * roughly 5 s plus idle time; the test fails if the id never answered. The answer is
         * removed, so a test may reuse an id.
         */
        String[] await(int id) throws InterruptedException {
            for (int i = 0; i < 1000 && !got.containsKey(id); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(5);
            }
            assertTrue("no answer " + id, got.containsKey(id));
            return got.remove(id);
        }

        JsonNode ok(int id) throws Exception {
            String[] answer = await(id);
            // An answer counts as a success only with a null error, and the error text becomes the
            // failure message.
            assertNull(answer[1], answer[1]);
            // A null result is returned as null instead of being parsed.
            return answer[0] == null ? null : JSON.readTree(answer[0]);
        }

        JsonNode error(int id) throws Exception {
            String[] answer = await(id);
            assertNotNull("no error " + id, answer[1]);
            return JSON.readTree(answer[1]);
        }
    }

    static final ObjectMapper JSON = new ObjectMapper();
    private final Answers answers = new Answers();
    private Application app;
    private StandInServer server;
    private ActivityController<UnityPlayerActivity> game;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WAKE_LOCK);
        // The address is the meta-data value under Base.SERVER_SETTING followed by "STAGING", so
        // the server listens where the SDK is set up to call.
        String address = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString(Base.SERVER_SETTING + "STAGING");
        server = StandInServer.start(address);
        // Base keeps its instance in the static sBase; setting it to null by reflection makes init
        // run a full setup in every test instead of reusing the last one.
        Field base = Base.class.getDeclaredField("sBase");
        base.setAccessible(true);
        base.set(null, null);
        // The game calls in from its activity, which is in front by then.
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        Bridge.setContext(game.get());
        // Waiting on id 1 here removes that answer, so a test's own id 1 is not confused with it.
        Bridge.init(1, "alterna-app", "notify-1", 1, answers);
        answers.ok(1);
    }

    /** The Parrot state of this device: taken away, and given back. */
    private Map<String, ?> leaveDevice() {
        // Copies and then clears the Parrot SharedPreferences and drops the user token, so the
        // next calls act as a new device without a user; the copy lets enterDevice put the first
        // device back.
        SharedPreferences preferences = app.getSharedPreferences("jp.co.cyberagent.base.parrot", Context.MODE_PRIVATE);
        Map<String, ?> state = new HashMap<>(preferences.getAll());
        preferences.edit().clear().commit();
        Bridge.purgeUserToken();
        return state;
    }

    private void enterDevice(Map<String, ?> state) {
        SharedPreferences.Editor editor = app.getSharedPreferences("jp.co.cyberagent.base.parrot", Context.MODE_PRIVATE).edit().clear();
        for (Map.Entry<String, ?> entry : state.entrySet()) {
            // Every value is cast to String, so this restores the preferences only while all of
            // them are strings.
            editor.putString(entry.getKey(), (String) entry.getValue());
        }
        editor.commit();
        Bridge.purgeUserToken();
    }

    private String userId(JsonNode answer) {
        return answer.get("user").get("id").asText();
    }

    @Test
    public void initAndDeviceFacts() throws Exception {
        assertTrue(Base.isSetup());
        // After setup, a second init answers synchronously: the answer is stored before the call
        // returns.
        Bridge.init(2, "other", "other", 0, answers);
        assertTrue("init again answers at once", answers.got.containsKey(2));
        assertNotNull(Bridge.getDeviceId());
        // The device id stays the same across calls.
        assertEquals(Bridge.getDeviceId(), Bridge.getDeviceId());
        assertNotNull(Bridge.getAdvertisingId());
        assertTrue(Bridge.isAdTrackingEnabled());
    }

    @Test
    public void userToken() throws Exception {
        // Before any user exists, checkUserToken fails with user.token.empty.
        Bridge.checkUserToken(1, answers);
        assertEquals("user.token.empty", answers.error(1).get("message").asText());
        Bridge.createUserToken(2, "alice", answers);
        JsonNode user = answers.ok(2);
        assertEquals("alice", user.get("user").get("name").asText());
        String token = Bridge.getUserToken();
        assertEquals(token, user.get("user").get("token").asText());
        Bridge.checkUserToken(3, answers);
        answers.ok(3);

        // resetUserToken keeps the user id but gives a new token.
        Bridge.resetUserToken(4, answers);
        assertEquals(userId(user), userId(answers.ok(4)));
        assertNotEquals(token, Bridge.getUserToken());
        Bridge.purgeUserToken();
        // After purgeUserToken, getUserId still answers with the same user id.
        Bridge.getUserId(5, answers);
        assertEquals(userId(user), userId(answers.ok(5)));

        // No device token exists until registerDevice succeeds.
        assertFalse(Bridge.deviceTokenExists());
        Bridge.registerDevice(6, answers);
        answers.ok(6);
        assertTrue(Bridge.deviceTokenExists());
        Bridge.updateDevice(7, answers);
        answers.ok(7);
    }

    @Test
    public void migrationByCode() throws Exception {
        Bridge.createUserToken(1, "alice", answers);
        String alice = userId(answers.ok(1));
        Bridge.createUserMigration(2, answers);
        String code = answers.ok(2).get("code").asText();

        Map<String, ?> first = leaveDevice();
        // On a cleared device a wrong code fails with 404 migration.not.found, while the right
        // code brings back the same user.
        Bridge.applyUserMigration(3, "WRONG", answers);
        JsonNode wrong = answers.error(3);
        assertEquals(404, wrong.get("code").asInt());
        assertEquals("migration.not.found", wrong.get("message").asText());
        Bridge.applyUserMigration(4, code, answers);
        assertEquals(alice, userId(answers.ok(4)));

        // the user moved: the first device's token is no longer valid
        enterDevice(first);
        Bridge.checkUserToken(5, answers);
        JsonNode expired = answers.error(5);
        assertEquals(408, expired.get("code").asInt());
        assertEquals("api.expired", expired.get("message").asText());
    }

    @Test
    public void linkedAccountMigrations() throws Exception {
        Bridge.createUserToken(1, "bob", answers);
        String bob = userId(answers.ok(1));
        // Four kinds of migration are set up for one user; their answers are then awaited by id,
        // so the order in which they arrive does not matter.
        Bridge.createAmebaMigration(2, "ameba-bob", true, answers);
        Bridge.createGoogleMigration(3, "google-bob", true, answers);
        Bridge.createGooglePlayMigration(4, "play-bob", false, answers);
        Bridge.createAccountMigration(5, "bob@example.com", "secret", answers);
        for (int id = 2; id <= 5; id++) {
            answers.ok(id);
        }

        leaveDevice();
        Bridge.applyAmebaMigration(6, "ameba-bob", answers);
        assertEquals(bob, userId(answers.ok(6)));
        Bridge.applyGoogleMigration(7, "google-bob", answers);
        assertEquals(bob, userId(answers.ok(7)));
        Bridge.applyGooglePlayMigration(8, "play-bob", answers);
        assertEquals(bob, userId(answers.ok(8)));
        // A wrong password fails with 401 and an unknown linked id fails with 404.
        Bridge.applyAccountMigration(9, "bob@example.com", "wrong", answers);
        assertEquals(401, answers.error(9).get("code").asInt());
        Bridge.applyAccountMigration(10, "bob@example.com", "secret", answers);
        assertEquals(bob, userId(answers.ok(10)));
        Bridge.applyAmebaMigration(11, "ameba-nobody", answers);
        assertEquals(404, answers.error(11).get("code").asInt());

        Bridge.checkGooglePlayMigration(12, "play-bob", answers);
        answers.ok(12);
        // After removal, the same check fails with 404.
        Bridge.removeGooglePlayMigration(13, "play-bob", false, answers);
        answers.ok(13);
        Bridge.checkGooglePlayMigration(14, "play-bob", answers);
        assertEquals(404, answers.error(14).get("code").asInt());
    }

    @Test
    public void deviceConnect() throws Exception {
        // Before a key exists, addDeviceConnect fails with device.connect.key.empty.
        Bridge.addDeviceConnect(1, answers);
        assertEquals("device.connect.key.empty", answers.error(1).get("message").asText());
        Bridge.createUserToken(2, "carol", answers);
        String carol = userId(answers.ok(2));
        Bridge.createDeviceConnect(3, "phone", "key-carol", answers);
        assertEquals("phone", answers.ok(3).get("deviceName").asText());
        // createDeviceConnect keeps the key on the device, readable through getDeviceConnectKey.
        assertEquals("key-carol", Bridge.getDeviceConnectKey());
        Bridge.checkDeviceConnect(4, answers);
        answers.ok(4);
        Bridge.checkMigrationKeyDeviceConnect(5, answers);
        answers.ok(5);

        leaveDevice();
        Bridge.createUserToken(6, "dave", answers);
        answers.ok(6);
        // A new device with its own user applies the first user's key and gets the first user's id
        // back.
        Bridge.applyDeviceConnect(7, "tablet", "key-carol", answers);
        assertEquals(carol, answers.ok(7).get("user").get("id").asText());
        Bridge.removeDeviceConnect(8, answers);
        answers.ok(8);
        Bridge.checkDeviceConnect(9, answers);
        assertEquals(404, answers.error(9).get("code").asInt());
        // After removeDeviceConnect the check fails with 404, yet addDeviceConnect succeeds and
        // answers with the name given at apply.
        Bridge.addDeviceConnect(10, answers);
        assertEquals("tablet", answers.ok(10).get("deviceName").asText());
        Bridge.switchDeviceConnect(11, answers);
        assertEquals(carol, answers.ok(11).get("user").get("id").asText());
        Bridge.removeDeviceConnectKey();
        assertNull(Bridge.getDeviceConnectKey());
    }

    @Test
    public void actionLogs() throws Exception {
        // Page ids are passed as one string split on '|' into an array, and contents as JSON text
        // parsed into an object; the second call's invalid JSON gives an empty object.
        Bridge.addActionLog(1, "tap", "1.2", "player-9", true, new String[]{"menu", "shop"}, 0, "top|shop",
                "{\"button\":\"buy\"}", answers);
        answers.ok(1);
        Bridge.addActionLog(2, "tap", "1.2", "player-9", false, null, 0, null, "{not json", answers);
        answers.ok(2);
        // other tests' system logs may still arrive: only this test's action logs count
        List<JsonNode> logs = new ArrayList<>();
        // The server keeps every log it received, so only the logs with actionType tap are
        // counted.
        for (JsonNode log : server.logs()) {
            if ("tap".equals(log.path("actionType").asText())) {
                logs.add(log);
            }
        }
        assertEquals(2, logs.size());
        JsonNode log = logs.get(0);
        assertEquals("action", log.get("type").asText());
        assertEquals("notify-1", log.get("notificationId").asText());
        assertEquals("buy", log.get("contents").get("button").asText());
        assertEquals("[\"menu\",\"shop\"]", log.get("pageCategories").toString());
        assertEquals("[\"top\",\"shop\"]", log.get("pageIds").toString());
        // The timestamp must be ISO 8601 with three fraction digits and a signed hh:mm offset,
        // such as 2000-01-02T03:04:05.678+09:00.
        assertTrue(log.get("timestamp").asText().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}[+-]\\d\\d:\\d\\d"));
        assertEquals(0, logs.get(1).get("contents").size());
    }

    /** The store's purchase screen answers, and the game hands its result to Bridge. */
    private void storeScreen(Activity activity) throws Exception {
        ShadowActivity.IntentSenderRequest request = null;
        // getLastIntentSenderRequest keeps returning the screen already handled, so the loop
        // waits, for about 5 s at most, until a newer request appears.
        for (int i = 0; i < 1000 && (request == null || request == lastScreen); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
            request = shadowOf(activity).getLastIntentSenderRequest();
        }
        assertTrue("no purchase screen", request != null && request != lastScreen);
        lastScreen = request;
        request.send();
        // The store's checkout builds the result intent from the started purchase activity.
        Intent data = StandInStore.get().checkout(shadowOf(app).getNextStartedActivity());
        // RESPONSE_CODE 0 counts as paid; any other code, or a missing one that defaults to 1, is
        // passed as RESULT_CANCELED.
        boolean paid = data.getIntExtra("RESPONSE_CODE", 1) == 0;
        // handleActivityResult must accept the purchase screen's request code and return true.
        assertTrue(Bridge.handleActivityResult(request.requestCode, paid ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data));
    }

    /**
     * The last screen request handled, kept across storeScreen calls within one test.
     */
    private ShadowActivity.IntentSenderRequest lastScreen;

    private Activity purchaseActivity() throws Exception {
        Bridge.createUserToken(1, "erin", answers);
        answers.ok(1);
        // A user must exist before purchasing, and a newly started activity hosts the purchase
        // screens.
        return Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    @Test
    public void purchases() throws Exception {
        Activity activity = purchaseActivity();
        StandInStore store = StandInStore.get();
        Bridge.purchase(2, "jewel_100", "100 jewels", answers);
        // A purchase before setPurchaseActivity fails with "purchase activity is invalid.".
        assertEquals("purchase activity is invalid.", answers.error(2).get("message").asText());
        Bridge.setPurchaseActivity(3, activity, store.publicKey(), answers);
        assertTrue(answers.ok(3).asBoolean());
        Bridge.getProducts(4, answers);
        JsonNode products = answers.ok(4);
        // Three products come back in the store's order, with the price text under priceString.
        assertEquals(3, products.size());
        assertEquals("jewel_100", products.get(0).get("productId").asText());
        assertEquals("jewel_1200", products.get(1).get("productId").asText());
        assertEquals("¥600", products.get(2).get("priceString").asText());

        Bridge.purchase(5, "jewel_100", "100 jewels", answers);
        storeScreen(activity);
        // The store starts unpaid, so the first purchase ends as billing.user.canceled.
        assertEquals("billing.user.canceled", answers.error(5).get("message").asText());

        store.setPaid(true);
        Bridge.purchase(6, "jewel_500", "500 jewels", answers);
        storeScreen(activity);
        // A paid purchase answers with a tid that starts with T.
        assertTrue(answers.ok(6).get("tid").asText().startsWith("T"));

        // a paid purchase left unconsumed is charged and consumed by the next set-up
        Bridge.purchaseGame(7, "jewel_1200", "1200 jewels", answers);
        storeScreen(activity);
        answers.ok(7);
        Bridge.setPurchaseActivity(8, activity, store.publicKey(), answers);
        answers.ok(8);
        assertTrue(store.getPurchases(3, app.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
        // the recovery's log is sent without waiting for its answer
        for (int i = 0; i < 1000 && !server.logs().toString().contains("\"cab_purchase_recover\""); i++) {
            Thread.sleep(5);
        }
        assertTrue(server.logs().toString().contains("\"cab_purchase_recover\""));

        // the game clears the activity before the bought item is consumed: the answer still comes
        Bridge.purchase(9, "jewel_100", "100 jewels", answers);
        storeScreen(activity);
        // Clearing the activity right after the screen makes the consume fail, yet id 9 still gets
        // billing.consume.failed; afterwards results are no longer handled and purchases are
        // refused again.
        Bridge.clearPurchaseActivity();
        assertEquals("billing.consume.failed", answers.error(9).get("message").asText());
        assertFalse(Bridge.handleActivityResult(ParrotIABilling.REQUEST_CODE, Activity.RESULT_OK, null));
        Bridge.purchase(10, "jewel_100", "100 jewels", answers);
        assertEquals("purchase activity is invalid.", answers.error(10).get("message").asText());
    }

    @Test
    public void gamePurchases() throws Exception {
        Activity activity = purchaseActivity();
        StandInStore store = StandInStore.get();
        store.setPaid(true);
        Bridge.setGamePurchaseActivity(2, activity, store.publicKey(), answers);
        // With no pending purchases, game set-up answers with an empty array.
        assertEquals(0, answers.ok(2).size());
        Bridge.getGameProducts(3, answers);
        assertEquals(3, answers.ok(3).size());

        Bridge.purchaseGame(4, "jewel_100", "100 jewels", answers);
        storeScreen(activity);
        JsonNode bought = answers.ok(4);
        // purchaseData is JSON text inside the answer, so it is parsed again to read its sku.
        assertEquals("jewel_100", JSON.readTree(bought.get("purchaseData").asText()).get("sku").asText());
        // This overload takes the tid as given instead of making one.
        Bridge.purchaseGame(5, "jewel_500", "500 jewels", "T-given", answers);
        storeScreen(activity);
        assertEquals("T-given", answers.ok(5).get("tid").asText());

        Bridge.setGamePurchaseActivity(6, activity, store.publicKey(), answers);
        JsonNode pending = answers.ok(6);
        // Both game purchases stay unconsumed, so a new set-up lists two, the first with the
        // signature of the first one bought.
        assertEquals(2, pending.size());
        assertEquals(bought.get("signature").asText(), pending.get(0).get("signature").asText());

        // Malformed purchase data answers with an error before the call returns.
        Bridge.consumeGame(7, "{bad", answers);
        assertTrue(answers.got.containsKey(7));
        assertNotNull(answers.error(7).get("message"));
        Bridge.consumeGame(8, bought.get("purchaseData").asText(), answers);
        assertTrue(answers.ok(8).asBoolean());
        // A request code of 1 is not handled, and the call returns false.
        assertFalse(Bridge.handleGameActivityResult(1, Activity.RESULT_OK, null));

        Bridge.clearGamePurchaseActivity();
        // After clearGamePurchaseActivity, consuming fails with "purchase activity is invalid.".
        Bridge.consumeGame(9, bought.get("purchaseData").asText(), answers);
        assertEquals("purchase activity is invalid.", answers.error(9).get("message").asText());
    }

    @Test
    public void localNotifications() throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        Bridge.createNotificationChannel(1, "cab_channel_id", R.string.notification_channel_name, "news", false, true, true, answers);
        // The answer's result is the bare channel id rather than JSON, so it is read from await
        // instead of ok.
        assertEquals("cab_channel_id", answers.await(1)[0]);
        assertEquals("Game news", manager.getNotificationChannel("cab_channel_id").getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("cab_channel_id").getImportance());
        Bridge.createNotificationChannel(2, "quiet", "Quiet", NotificationManager.IMPORTANCE_LOW, true, "chime.wav",
                "calm", "group", 0, true, false, false, answers);
        assertEquals("quiet", answers.await(2)[0]);
        assertEquals("calm", manager.getNotificationChannel("quiet").getDescription());
        assertFalse(manager.getNotificationChannel("quiet").shouldVibrate());

        long when = System.currentTimeMillis() + 60_000L;
        // Four registrations: the default one, one with flags, one on the quiet channel and one on
        // a channel that does not exist.
        Bridge.registerLocalNotification(3, app, 11, when, "t", "m", R.drawable.ic_stat_notify_template, activity, answers);
        Bridge.registerLocalNotification(4, app, 12, when, "t", "m", R.drawable.ic_stat_notify_template, activity,
                true, false, false, false, answers);
        Bridge.registerLocalNotification(5, app, 13, when, "t", "m", R.drawable.ic_stat_notify_template, activity,
                false, false, false, false, "quiet", answers);
        Bridge.registerLocalNotification(6, app, 14, when, "t", "m", R.drawable.ic_stat_notify_template, activity,
                false, false, false, false, "nowhere", answers);
        for (int id = 3; id <= 5; id++) {
            // Each success answers with the result text 0.
            assertEquals("0", answers.ok(id).toString());
        }
        // The unknown channel fails with code 400 and schedules no alarm, so three alarms are
        // counted.
        assertEquals(400, answers.error(6).get("code").asInt());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(3, shadowOf(alarms).getScheduledAlarms().size());
        // Cancelling by id removes that alarm, and the array form cancels several at once.
        Bridge.cancelLocalNotification(11);
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
        Bridge.cancelLocalNotifications(new int[]{12, 13});
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void localNotificationWhileTheGameIsInFront() throws Exception {
        Bridge.createNotificationChannel(1, "cab_channel_id", R.string.notification_channel_name, "news", false, true, true, answers);
        answers.await(1);
        // In front, the job posts a notification rebuilt with the texts; in the background, the one built at registration.
        assertNull(fire(2, 21).fullScreenIntent);
        game.pause().stop();
        assertNotNull(fire(3, 22).fullScreenIntent);
    }

    /** Registers with keep-lock and repeat (which ask for the rebuild), then runs the job with the alarm's extras. */
    private Notification fire(int id, int notificationId) throws Exception {
        // The boolean arguments turn on keep-lock and repeat, which ask for the rebuild described
        // above.
        Bridge.registerLocalNotification(id, app, notificationId, System.currentTimeMillis() + 60_000L, "t", "m",
                R.drawable.ic_stat_notify_template, game.get(), true, true, false, false, answers);
        answers.ok(id);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Runs the scheduled alarm's job directly instead of waiting for its time.
        NotifierTest.runJob(shadowOf(alarms).peekNextScheduledAlarm());
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(notificationId);
        // Cancelled so that the next fire call's peekNextScheduledAlarm sees only its own alarm.
        Bridge.cancelLocalNotification(notificationId);
        return shown;
    }
}
