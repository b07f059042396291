/*
 * Exposes a flat set of static entry points that forward to the Parrot, Mine, Notifier and Base
 * plugins, and report each asynchronous outcome as strings. Every asynchronous method hands the
 * plugin's future a callback that converts the result and the error to JSON through the private
 * toJson helpers. It then calls the caller's Callback with the caller's request id. Two static
 * fields hold shared state: sContext must be set through setContext before init or any
 * notification-channel or cancel call, and sActivity is set by the purchase-activity setters, read
 * by the purchase and consume methods, and cleared by clearPurchaseActivity. Results that
 * represent a user pass through UserFilter, which wraps them as a map under the key "user".
 */
package jp.co.cyberagent.base.bridge;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.cyberagent.base.ActionLogBuilder;
import jp.co.cyberagent.base.Base;
import jp.co.cyberagent.base.LifecycleHandler;
import jp.co.cyberagent.base.Mine;
import jp.co.cyberagent.base.api.ApiException;
import jp.co.cyberagent.base.async.AsyncException;
import jp.co.cyberagent.base.async.Filter;
import jp.co.cyberagent.base.bridge.dto.BridgeException;
import jp.co.cyberagent.base.bridge.dto.PurchaseException;
import jp.co.cyberagent.base.dto.ParrotDeviceConnectAddResponse;
import jp.co.cyberagent.base.dto.ParrotDeviceConnectApplyResponse;
import jp.co.cyberagent.base.dto.ParrotDeviceConnectCreateResponse;
import jp.co.cyberagent.base.dto.ParrotMigrationCreateResponse;
import jp.co.cyberagent.base.dto.ParrotProduct;
import jp.co.cyberagent.base.dto.ParrotPurchaseDataSignature;
import jp.co.cyberagent.base.dto.ParrotPurchaseRecovery;
import jp.co.cyberagent.base.dto.ParrotSwitchConnectApplyResponse;
import jp.co.cyberagent.base.dto.ParrotTokenResult;
import jp.co.cyberagent.base.notification.Notifier;
import jp.co.cyberagent.base.parrot.Parrot;
import jp.co.cyberagent.base.parrot.util.Purchase;
import jp.co.cyberagent.base.util.JsonUtil;

/**
 * Each asynchronous method echoes the int id back unchanged as the first argument of
 * Callback.onResult, followed by the JSON result and the JSON error; either string may be null,
 * and a success is signalled by a null error string.
 */
public class Bridge {
    /**
     * Activity used to launch purchases and to pick the looper for purchase callbacks; null until
     * a purchase-activity setter runs and again after clearPurchaseActivity.
     */
    private static Activity sActivity;
    /**
     * Application context captured by setContext; init, the first createNotificationChannel
     * overload and both cancel methods dereference it, so they depend on setContext having been
     * called.
     */
    private static Context sContext;

    /**
     * Returns null instead of reaching Parrot.to() while Base is not yet set up, so it can be
     * called before init finishes.
     */
    public static String getDeviceId() {
        return Base.isSetup() ? Parrot.to().getDeviceId() : null;
    }

    /**
     * Keeps getApplicationContext() of the given context rather than the argument itself, while
     * LifecycleHandler receives the original context.
     */
    public static void setContext(Context context) {
        sContext = context.getApplicationContext();
        LifecycleHandler.setContext(context);
    }

    public static String getUserToken() {
        return Base.isSetup() ? Parrot.to().getUserToken() : null;
    }

    /*
     * environment: 0=Production, それ以外=Staging.
     */
    public static void init(final int id, final String app_key, final String notification_id, final int environment, final Callback callback) {
        // A repeated init reports success immediately as (id, null, null) without rebuilding the
        // plugins, so calling init twice is harmless.
        if (Base.isSetup()) {
            callback.onResult(id, null, null);
            return;
        }
        final Base.Environment e = (environment == 0 ? Base.Environment.PRODUCT : Base.Environment.STAGING);
        // Builds Base from sContext with the Parrot, Mine and Notifier plugins; the outcome is
        // reported only through the completion callback below.
        Base.with(sContext)
                .plugin(Parrot.create(app_key, true, true))
                .plugin(Mine.create(notification_id))
                .plugin(Notifier.create())
                .setEnvironment(e)
                .setDebug(environment != 0)
                .create(new jp.co.cyberagent.base.Callback<Void, AsyncException>() {
                    @Override
                    public void onResult(Void result, AsyncException error) {
                        // Setup never yields a result payload, so the caller sees (id, null, null)
                        // on success and only an error JSON on failure.
                        callback.onResult(id, null, toJson(error));
                    }
                });
    }

    /**
     * The created user is passed through UserFilter, so the result JSON has the shape {"user": …};
     * if the user is null, the filter returns null and the result string is null.
     */
    public static void createUserToken(final int id, String userName, final Callback callback) {
        Parrot.to().createUserToken(userName)
                .then(createUserFilter())
                .done(new jp.co.cyberagent.base.Callback<HashMap, ApiException>() {
                    @Override
                    public void onResult(HashMap map, ApiException error) {
                        callback.onResult(id, toJson(map), toJson(error));
                    }
                });
    }

    /**
     * Reports only an error string; the result slot is always null, so a caller detects a valid
     * token by a null error.
     */
    public static void checkUserToken(final int id, final Callback callback) {
        Parrot.to().checkUserToken()
                .done(new jp.co.cyberagent.base.Callback<ParrotTokenResult, ApiException>() {
                    @Override
                    public void onResult(ParrotTokenResult result, ApiException error) {
                        // 正常に完了しても有効期限切れの可能性があるので
                        // 正常に完了した場合、レスポンス内容を元にエラーを生成する。
                        if (error == null && !result.isValid) {
                            // With status 408 and code "api.expired", toJson(Exception) yields an
                            // error JSON whose code is 408 and whose message is "api.expired",
                            // because that code is not "io.exception".
                            error = new ApiException(HttpURLConnection.HTTP_CLIENT_TIMEOUT, "api.expired", "localhost");
                        }
                        callback.onResult(id, null, toJson(error));
                    }
                });
    }

    /**
     * Unlike the getters above, this does not check Base.isSetup() before calling Parrot.to().
     */
    public static boolean deviceTokenExists() {
        return Parrot.to().isDeviceRegistered();
    }

    /**
     * Same user-wrapping path as createUserToken: the result arrives as {"user": …} or null.
     */
    public static void resetUserToken(final int id, final Callback callback) {
        Parrot.to().resetUserToken()
                .then(createUserFilter())
                .done(new jp.co.cyberagent.base.Callback<HashMap, ApiException>() {
                    @Override
                    public void onResult(HashMap map, ApiException error) {
                        callback.onResult(id, toJson(map), toJson(error));
                    }
                });
    }

    /**
     * Passes the migration response DTO through as JSON without the "user" wrapper.
     */
    public static void createUserMigration(final int id, final Callback callback) {
        Parrot.to().createMigration()
                .done(new jp.co.cyberagent.base.Callback<ParrotMigrationCreateResponse, ApiException>() {
                    @Override
                    public void onResult(ParrotMigrationCreateResponse response, ApiException error) {
                        callback.onResult(id, toJson(response), toJson(error));
                    }
                });
    }

    /**
     * The applied migration yields a user, which is wrapped under "user" like the other apply
     * methods.
     */
    public static void applyUserMigration(final int id, String migration, final Callback callback) {
        Parrot.to().applyMigration(migration)
                .then(createUserFilter())
                .done(new jp.co.cyberagent.base.Callback<HashMap, ApiException>() {
                    @Override
                    public void onResult(HashMap map, ApiException error) {
                        callback.onResult(id, toJson(map), toJson(error));
                    }
                });
    }

    /**
     * The plugin result is Void, so only the error is forwarded and the result slot is null.
     */
    public static void createAmebaMigration(final int id, String ameba_token, boolean twitter_id_flg, final Callback callback) {
        Parrot.to().createAmebaMigration(ameba_token, twitter_id_flg)
                .done(new jp.co.cyberagent.base.Callback<Void, ApiException>() {
                    @Override
                    public void onResult(Void result, ApiException error) {
                        callback.onResult(id, null, toJson(error));
                    }
                });
    }

    /**
     * Wraps the resulting user under "user" before serializing.
     */
    public static void applyAmebaMigration(final int id, String ameba_token, final Callback callback) {
        Parrot.to().applyAmebaMigration(ameba_token)
                .then(createUserFilter())
                .done(new jp.co.cyberagent.base.Callback<HashMap, ApiException>() {
                    @Override
                    public void onResult(HashMap map, ApiException error) {
                        callback.onResult(id, toJson(map), toJson(error));
                    }
                });
    }

    /**
     * Reports only the error; the result type is Void.
     */
    public static void createGoogleMigration(final int id, String access_token, boolean data_usage, final Callback callback) {
        Parrot.to().createGoogleMigration(access_token, data_usage)
                .done(new jp.co.cyberagent.base.Callback<Void, ApiException>() {
                    @Override
                    public void onResult(Void result, ApiException error) {
                        callback.onResult(id, null, toJson(error));
                    }
                });
    }

    /**
     * Wraps the resulting user under "user" before serializing.
     */
    public static void applyGoogleMigration(final int id, String migration, final Callback callback) {
        Parrot.to().applyGoogleMigration(migration)
                .then(createUserFilter())
                .done(new jp.co.cyberagent.base.Callback<HashMap, ApiException>() {
                    @Override
                    public void onResult(HashMap map, ApiException error) {
                        callback.onResult(id, toJson(map), toJson(error));
                    }
                });
    }

    /**
     * Reports only the error; the result type is Void.
     */
    public static void createGooglePlayMigration(final int id, String access_token, boolean data_usage, final Callback callback) {
        Parrot.to().createGooglePlayMigration(access_token, data_usage)
                .done(new jp.co.cyberagent.base.Callback<Void, ApiException>() {
                    @Override
                    public void onResult(Void result, ApiException error) {
                        callback.onResult(id, null, toJson(error));
                    }
                });
    }

    /**
     * Wraps the resulting user under "user" before serializing.
     */
    public static void applyGooglePlayMigration(final int id, String googleplay_access_token, final Callback callback) {
        Parrot.to().applyGooglePlayMigration(googleplay_access_token)
                .then(createUserFilter())
                .done(new jp.co.cyberagent.base.Callback<HashMap, ApiException>() {
                    @Override
                    public void onResult(HashMap map, ApiException error) {
                        callback.onResult(id, toJson(map), toJson(error));
                    }
                });
    }

    /**
     * Reports only the error; success is a null error string.
     */
    public static void checkGooglePlayMigration(final int id, final String googleplay_access_token, final Callback callback) {
        Parrot.to().checkGooglePlayMigration(googleplay_access_token)
                .done(new jp.co.cyberagent.base.Callback<Void, ApiException>() {
                    @Override
                    public void onResult(Void result, ApiException error) {
                        callback.onResult(id, null, toJson(error));
                    }
                });
    }

    /**
     * Reports only the error; success is a null error string.
     */
    public static void removeGooglePlayMigration(final int id, String googleplay_access_token, boolean data_usage, final Callback callback) {
        Parrot.to().removeGooglePlayMigration(googleplay_access_token, data_usage)
                .done(new jp.co.cyberagent.base.Callback<Void, ApiException>() {
                    @Override
                    public void onResult(Void result, ApiException error) {
                        callback.onResult(id, null, toJson(error));
                    }
                });
    }

    /**
     * Serializes the create response DTO directly as the result JSON.
     */
    public static void createDeviceConnect(final int id, String device_name, String connect_key, final Callback callback) {
        Parrot.to().createDeviceConnect(device_name, connect_key)
                .done(new jp.co.cyberagent.base.Callback<ParrotDeviceConnectCreateResponse, ApiException>() {
                    @Override
                    public void onResult(ParrotDeviceConnectCreateResponse result, ApiException error) {
                        callback.onResult(id, toJson(result), toJson(error));
                    }
                });
    }

    /**
     * Serializes the add response DTO directly as the result JSON.
     */
    public static void addDeviceConnect(final int id, final Callback callback) {
        Parrot.to().addDeviceConnect()
                .done(new jp.co.cyberagent.base.Callback<ParrotDeviceConnectAddResponse, ApiException>() {
                    @Override
                    public void onResult(ParrotDeviceConnectAddResponse result, ApiException error) {
                        callback.onResult(id, toJson(result), toJson(error));
                    }
                });
    }

    /**
     * The result is Void, so toJson(result) always yields null here; the call is distinguished
     * only by its error string.
     */
    public static void checkDeviceConnect(final int id, final Callback callback) {
        Parrot.to().checkDeviceConnect()
                .done(new jp.co.cyberagent.base.Callback<Void, ApiException>() {
                    @Override
                    public void onResult(Void result, ApiException error) {
                        callback.onResult(id, toJson(result), toJson(error));
                    }
                });
    }

    /**
     * As with checkDeviceConnect, the Void result always serializes to null.
     */
    public static void checkMigrationKeyDeviceConnect(final int id, final Callback callback) {
        Parrot.to().checkMigrationKeyDeviceConnect()
                .done(new jp.co.cyberagent.base.Callback<Void, ApiException>() {
                    @Override
                    public void onResult(Void result, ApiException error) {
                        callback.onResult(id, toJson(result), toJson(error));
                    }
                });
    }

    /**
     * Serializes the apply response DTO directly as the result JSON.
     */
    public static void applyDeviceConnect(final int id, String device_name, String connect_key, final Callback callback) {
        Parrot.to().applyDeviceConnect(device_name, connect_key)
                .done(new jp.co.cyberagent.base.Callback<ParrotDeviceConnectApplyResponse, ApiException>() {
                    @Override
                    public void onResult(ParrotDeviceConnectApplyResponse result, ApiException error) {
                        callback.onResult(id, toJson(result), toJson(error));
                    }
                });
    }

    /**
     * The Void result serializes to null; only the error string carries information.
     */
    public static void removeDeviceConnect(final int id, final Callback callback) {
        Parrot.to().removeDeviceConnect()
                .done(new jp.co.cyberagent.base.Callback<Void, ApiException>() {
                    @Override
                    public void onResult(Void result, ApiException error) {
                        callback.onResult(id, toJson(result), toJson(error));
                    }
                });
    }

    /**
     * Serializes the switch response DTO directly as the result JSON.
     */
    public static void switchDeviceConnect(final int id, final Callback callback) {
        Parrot.to().switchDeviceConnect()
                .done(new jp.co.cyberagent.base.Callback<ParrotSwitchConnectApplyResponse, ApiException>() {
                    @Override
                    public void onResult(ParrotSwitchConnectApplyResponse result, ApiException error) {
                        callback.onResult(id, toJson(result), toJson(error));
                    }
                });
    }

    /**
     * Returns null before Base is set up instead of touching Parrot.
     */
    public static String getDeviceConnectKey() {
        return Base.isSetup() ? Parrot.to().getDeviceConnectKey() : null;
    }

    /**
     * Does nothing before Base is set up.
     */
    public static void removeDeviceConnectKey() {
        if (Base.isSetup()) {
            Parrot.to().removeDeviceConnectKey();
        }
    }

    /**
     * The Void result serializes to null; only the error string matters.
     */
    public static void createAccountMigration(final int id, String mail_address, String password, final Callback callback) {
        Parrot.to().createAccountMigration(mail_address, password)
                .done(new jp.co.cyberagent.base.Callback<Void, ApiException>() {
                    @Override
                    public void onResult(Void result, ApiException error) {
                        callback.onResult(id, toJson(result), toJson(error));
                    }
                });
    }

    /**
     * Wraps the resulting user under "user" before serializing.
     */
    public static void applyAccountMigration(final int id, String mail_address, String password, final Callback callback) {
        Parrot.to().applyAccountMigration(mail_address, password)
                .then(createUserFilter())
                .done(new jp.co.cyberagent.base.Callback<HashMap, ApiException>() {
                    @Override
                    public void onResult(HashMap map, ApiException error) {
                        callback.onResult(id, toJson(map), toJson(error));
                    }
                });
    }

    /**
     * The user id result is also wrapped as {"user": …} by UserFilter.
     */
    public static void getUserId(final int id, final Callback callback) {
        Parrot.to().getUserId()
                .then(createUserFilter())
                .done(new jp.co.cyberagent.base.Callback<HashMap, ApiException>() {
                    @Override
                    public void onResult(HashMap map, ApiException error) {
                        callback.onResult(id, toJson(map), toJson(error));
                    }
                });
    }

    /**
     * Builds and sends one action log through the Mine plugin; params is a JSON object of string
     * values and page_id a '|'-joined list.
     */
    public static void addActionLog(final int id, String action_type, String version,
                                    String user_id, boolean in_game_user, String[] categories,
                                    int flag, String page_id, String params, final Callback callback) {
        // The anonymous HashMap subclass keeps its generic superclass, so type is HashMap<String,
        // String>, which tells JsonUtil to parse params into a string-to-string map.
        Type type = new HashMap<String, String>() {
        }.getClass().getGenericSuperclass();
        Map<String, String> paramMap = null;
        // Unparsable params, or a parse that yields null, fall back to an empty map, so the log is
        // still sent with no contents.
        try {
            paramMap = (Map<String, String>) JsonUtil.toObject(params, type);
        } catch (IOException ignore) {
        }
        if (null == paramMap) {
            paramMap = new HashMap<>();
        }

        ActionLogBuilder builder = Mine.to().addActionLog();
        builder.actionType(action_type)
                .version(version)
                .serviceUserId(user_id)
                .contents(paramMap)
                .activeUser(in_game_user);
        // A null categories array leaves page categories unset; otherwise it is copied into a new
        // ArrayList.
        if (null != categories) {
            builder.pageCategories(new ArrayList<>(Arrays.asList(categories)));
        }
        // page_id は '|' で区切られている文字列
        if (!TextUtils.isEmpty(page_id)) {
            // TextUtils.split takes a regular expression, so the bar is escaped; "top|shop" gives
            // "top" and "shop", each added with its own pageId call, and "a||b" also passes an
            // empty middle entry.
            String[] pages = TextUtils.split(page_id, "\\|");
            if (null != pages && 0 < pages.length) {
                for (String page : pages) {
                    builder.pageId(page);
                }
            }
        }
        builder.build()
                .request()
                .done(new jp.co.cyberagent.base.Callback<Boolean, ApiException>() {
                    @Override
                    public void onResult(Boolean success, ApiException error) {
                        // The Boolean success value is dropped; the caller receives only (id,
                        // null, errorJson).
                        callback.onResult(id, null, toJson(error));
                    }
                });
    }

    /**
     * Does nothing before Base is set up.
     */
    public static void purgeUserToken() {
        if (Base.isSetup()) {
            Parrot.to().purgeUserTokenFromMemory();
        }
    }

    /**
     * Failures here are AsyncException rather than ApiException, so toJson reports only their
     * message, without domain or code.
     */
    public static void registerDevice(final int id, final Callback callback) {
        Parrot.to().registerDeviceIfNeeded()
                .done(new jp.co.cyberagent.base.Callback<Boolean, AsyncException>() {
                    @Override
                    public void onResult(Boolean success, AsyncException error) {
                        callback.onResult(id, null, toJson(error));
                    }
                });
    }

    /**
     * The Void result is discarded; as with registerDevice, only the message of an AsyncException
     * reaches the caller.
     */
    public static void updateDevice(final int id, final Callback callback) {
        Parrot.to().updateDeviceIfNeeded()
                .done(new jp.co.cyberagent.base.Callback<Void, AsyncException>() {
                    @Override
                    public void onResult(Void aVoid, AsyncException error) {
                        callback.onResult(id, null, toJson(error));
                    }
                });
    }

    @Nullable
    public static String getAdvertisingId() {
        // Null before setup, so callers must handle a missing advertising id.
        return Base.isSetup() ? Base.to().getAdvertisingId() : null;
    }

    public static boolean isAdTrackingEnabled() {
        // Short-circuits to false before setup instead of calling Base.to().
        return Base.isSetup() && Base.to().isAdTrackingEnabled();
    }

    public static void initPurchase() {}

    /**
     * Stores the activity before setup starts, so purchase can use it even while setup is still
     * pending; the Boolean success is serialized as "true" or "false".
     */
    public static void setPurchaseActivity(final int id, Activity activity, String public_key, final Callback callback) {
        sActivity = activity;
        Parrot.to().setup(activity, public_key)
                .done(new jp.co.cyberagent.base.Callback<Boolean, ApiException>() {
                    @Override
                    public void onResult(Boolean success, ApiException error) {
                        callback.onResult(id, toJson(success), toJson(error));
                    }
                });
    }

    /**
     * Serializes the whole product list as one JSON array.
     */
    public static void getProducts(final int id, final Callback callback) {
        Parrot.to().getProducts()
                .done(new jp.co.cyberagent.base.Callback<List<ParrotProduct>, ApiException>() {
                    @Override
                    public void onResult(List<ParrotProduct> products, ApiException error) {
                        callback.onResult(id, toJson(products), toJson(error));
                    }
                });
    }

    /**
     * Runs a purchase and, if it succeeds, consumes it immediately, reporting the purchase's tid
     * only when consumption succeeds.
     */
    public static void purchase(final int id, String item_id, final String tid, final Callback callback) {
        // Without a live activity, the purchase cannot be launched, so the method fails
        // synchronously with an error JSON whose message is "purchase activity is invalid.".
        if (null == sActivity || sActivity.isFinishing()) {
            callback.onResult(id, null, toJson(new Exception("purchase activity is invalid.")));
            return;
        }

        Parrot.to().purchase(sActivity, item_id, tid)
                .callbackOn(new Handler(sActivity.getMainLooper())) // 通知スレッドを指定するためにHandlerを使う
                .done(new jp.co.cyberagent.base.Callback<Purchase, ApiException>() {
                    @Override
                    public void onResult(final Purchase purchase, ApiException error) {
                        // A failed purchase is reported without purchase data, because no Purchase
                        // is available to describe.
                        if (null != error) {
                            callback.onResult(id, null, toJson(error));
                            return;
                        }

                        // Consumption runs only after a successful purchase, and its callback is
                        // also posted to the main looper, even if the activity was cleared meanwhile.
                        Parrot.to().consume(purchase)
                                .callbackOn(new Handler(Looper.getMainLooper()))
                                .done(new jp.co.cyberagent.base.Callback<Boolean, ApiException>() {
                                    @Override
                                    public void onResult(Boolean consume, ApiException error) {
                                        // The result map exists only when consume is true; for
                                        // example, consume false with a null error yields (id,
                                        // null, null).
                                        HashMap<String, String> map = null;
                                        if (null != consume && consume) {
                                            map = new HashMap<>();
                                            map.put("tid", purchase.getDeveloperPayload());
                                        }
                                        // The two-argument toJson adds the purchase's tid and
                                        // original JSON to any consume error, so a caller can tell
                                        // which purchase was left unconsumed.
                                        callback.onResult(id, toJson(map), toJson(error, purchase));
                                    }
                                });
                    }
                });
    }

    /**
     * Forwards the activity result to Parrot and returns its Boolean unchanged for the caller to
     * act on.
     */
    public static boolean handleActivityResult(int request_code, int result_code, Intent data) {
        return Parrot.to().handleActivityResult(request_code, result_code, data);
    }

    public static void clearPurchaseActivity() {
        // The finally clause clears sActivity even if destroy throws, so later purchase calls fail
        // fast with the invalid-activity error; an exception from destroy still propagates.
        try {
            Parrot.to().destroy();
        } finally {
            sActivity = null;
        }
    }

    public static void initGamePurchase() {}

    /**
     * Shares sActivity with the non-game flow; the result is the JSON list of recovery entries
     * returned by game setup.
     */
    public static void setGamePurchaseActivity(final int id, Activity activity, String public_key, final Callback callback) {
        sActivity = activity;
        Parrot.to().setupGame(activity, public_key)
                .done(new jp.co.cyberagent.base.Callback<List<ParrotPurchaseRecovery>, ApiException>() {
                    @Override
                    public void onResult(List<ParrotPurchaseRecovery> recoveries, ApiException error) {
                        callback.onResult(id, toJson(recoveries), toJson(error));
                    }
                });
    }

    /**
     * Serializes the game product list as one JSON array.
     */
    public static void getGameProducts(final int id, final Callback callback) {
        Parrot.to().getGameProducts()
                .done(new jp.co.cyberagent.base.Callback<List<ParrotProduct>, ApiException>() {
                    @Override
                    public void onResult(List<ParrotProduct> products, ApiException error) {
                        callback.onResult(id, toJson(products), toJson(error));
                    }
                });
    }

    /**
     * Unlike purchase, this does not consume: it returns the purchase data for the caller to hand
     * back later through consumeGame.
     */
    public static void purchaseGame(final int id, String item_id, final String tid, final Callback callback) {
        if (null == sActivity || sActivity.isFinishing()) {
            callback.onResult(id, null, toJson(new Exception("purchase activity is invalid.")));
            return;
        }

        Parrot.to().purchaseGame(sActivity, item_id, tid)
                .callbackOn(new Handler(sActivity.getMainLooper()))
                .done(new jp.co.cyberagent.base.Callback<Purchase, ApiException>() {
                    @Override
                    public void onResult(final Purchase purchase, ApiException error) {
                        if (null != error) {
                            callback.onResult(id, null, toJson(error));
                            return;
                        }

                        // purchaseData is the JSON form of Purchase, the same format consumeGame
                        // parses back with JsonUtil.toObject, so that string can be passed to
                        // consumeGame as-is.
                        ParrotPurchaseDataSignature signature = new ParrotPurchaseDataSignature();
                        signature.purchaseData = toJson(purchase);
                        signature.tid = purchase.getDeveloperPayload();
                        signature.signature = purchase.getSignature();

                        // The error argument is always null on this path, because failures
                        // returned earlier.
                        callback.onResult(id, toJson(signature), null);
                    }
                });
    }

    /**
     * Same flow as the four-argument purchaseGame, except that base_url is also passed to Parrot.
     */
    public static void purchaseGame(final int id, String item_id, final String tid, String base_url, final Callback callback) {
        if (null == sActivity || sActivity.isFinishing()) {
            callback.onResult(id, null, toJson(new Exception("purchase activity is invalid.")));
            return;
        }

        Parrot.to().purchaseGame(sActivity, item_id, tid, base_url)
                .callbackOn(new Handler(sActivity.getMainLooper()))
                .done(new jp.co.cyberagent.base.Callback<Purchase, ApiException>() {
                    @Override
                    public void onResult(final Purchase purchase, ApiException error) {
                        if (null != error) {
                            callback.onResult(id, null, toJson(error));
                            return;
                        }

                        // Builds the same signature DTO as the other purchaseGame overload:
                        // purchase JSON, developer payload as tid, and signature.
                        ParrotPurchaseDataSignature signature = new ParrotPurchaseDataSignature();
                        signature.purchaseData = toJson(purchase);
                        signature.tid = purchase.getDeveloperPayload();
                        signature.signature = purchase.getSignature();

                        callback.onResult(id, toJson(signature), null);
                    }
                });
    }

    /**
     * Consumes a game purchase that was previously returned as JSON by purchaseGame.
     */
    public static void consumeGame(final int id, final String json, final Callback callback) {
        if (null == sActivity || sActivity.isFinishing()) {
            callback.onResult(id, null, toJson(new Exception("purchase activity is invalid.")));
            return;
        }

        // If the JSON cannot be parsed, the IOException message is reported and nothing is
        // consumed.
        Purchase purchase = null;
        try {
            purchase = JsonUtil.toObject(json, Purchase.class);
        } catch (IOException e) {
            callback.onResult(id, null, toJson(e));
            return;
        }

        Parrot.to().consumeGame(purchase)
                .callbackOn(new Handler(sActivity.getMainLooper()))
                .done(new jp.co.cyberagent.base.Callback<Boolean, ApiException>() {
                    @Override
                    public void onResult(Boolean consume, ApiException error) {
                        // The consume Boolean is serialized, so a successful call yields "true" or
                        // "false" as the result string.
                        callback.onResult(id, toJson(consume), toJson(error));
                    }
                });
    }

    public static boolean handleGameActivityResult(int request_code, int result_code, Intent data) {
        return Parrot.to().handleGameActivityResult(request_code, result_code, data);
    }

    /**
     * Delegates to clearPurchaseActivity, so the game and non-game flows share one teardown and
     * one sActivity.
     */
    public static void clearGamePurchaseActivity() {
        clearPurchaseActivity();
    }

    ///// NOTIFICATION
    public static void createNotificationChannel(int id, @NonNull String channelId, int channelNameResId, @NonNull String channelDescription,
                                                 boolean channelMute, boolean showBadge, boolean showAsAlert, final Callback callback) {
        // The channel result is already a String and is passed through unchanged, not
        // JSON-encoded; only the error is converted.
        jp.co.cyberagent.base.Callback<String, ApiException> cb = new jp.co.cyberagent.base.Callback<String, ApiException>() {
            @Override
            public void onResult(String result, ApiException error) {
                callback.onResult(id, result, toJson(error));
            }
        };
        // Importance is chosen in priority order: showAsAlert gives HIGH, otherwise channelMute
        // gives LOW, otherwise DEFAULT; for example, showAsAlert true with channelMute true still
        // gives HIGH. The name is resolved from a resource through sContext, and !channelMute
        // fills the slot that the other overload fills from vibrate.
        Notifier.to().createNotificationChannel(channelId, sContext.getString(channelNameResId),
                showAsAlert ? NotificationManager.IMPORTANCE_HIGH : channelMute ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_DEFAULT,
                false, channelDescription, null, null, Notification.VISIBILITY_PRIVATE, showBadge, !channelMute, false, cb);
    }

    public static void createNotificationChannel(int id, @NonNull String channelId, @NonNull String name, int importance, boolean mute, String sound, String description,
                                                 String groupId, int lightColor, boolean showIcon, boolean vibrate, boolean showBadge, final Callback callback) {
        // As in the other overload, the String result goes to the caller unchanged.
        jp.co.cyberagent.base.Callback<String, ApiException> cb = new jp.co.cyberagent.base.Callback<String, ApiException>() {
            @Override
            public void onResult(String result, ApiException error) {
                callback.onResult(id, result, toJson(error));
            }
        };
        // importance is passed through as given; lightColor is reduced to whether it is nonzero,
        // so 0 gives false and any colour such as 0xFF0000 gives true.
        Notifier.to().createNotificationChannel(channelId, name, importance, false, description, groupId, null, Notification.VISIBILITY_PRIVATE, showBadge, vibrate, lightColor != 0, cb);
    }

    public static void registerLocalNotification(int id, Context context, int notificationId, long when, String title, String message,
                                                 int iconId, Activity activity, final Callback callback) {
        // The Integer notification id is serialized, so id 5 arrives as the result string "5".
        final jp.co.cyberagent.base.Callback<Integer, ApiException> cb = new jp.co.cyberagent.base.Callback<Integer, ApiException>() {
            @Override
            public void onResult(Integer notificationId, ApiException error) {
                callback.onResult(id, toJson(notificationId), toJson(error));
            }
        };
        // Android V8.0 (API level 26)以降，channelIdが必要
        String channelId = null;
        // Below API 26, channelId stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = Notifier.CHANNEL_ID;
        }
        Notifier.to().sendNotification(context, notificationId, new Date(when),
                title, message, iconId, activity, channelId, cb);
    }

    public static void registerLocalNotification(int id, Context context, int notificationId, long when, String title, String message,
                                                 int iconId, Activity activity, boolean doVibrate, boolean doLED,
                                                 boolean hasResponse, boolean hidden, final Callback callback) {
        // Same callback conversion as the shorter overload; the added flags are forwarded to
        // Notifier.
        final jp.co.cyberagent.base.Callback<Integer, ApiException> cb = new jp.co.cyberagent.base.Callback<Integer, ApiException>() {
            @Override
            public void onResult(Integer notificationId, ApiException error) {
                callback.onResult(id, toJson(notificationId), toJson(error));
            }
        };
        String channelId = null;
        // As in the shorter overload, the default Notifier channel is used only on API 26 and
        // above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = Notifier.CHANNEL_ID;
        }
        Notifier.to().sendNotification(context, notificationId, new Date(when),
                title, message, iconId, activity, doVibrate, doLED, hasResponse, hidden, channelId, cb);
    }

    /**
     * The caller supplies channelId and there is no SDK check here, unlike the two overloads
     * above.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void registerLocalNotification(int id, Context context, int notificationId, long when, String title, String message,
                                                 int iconId, Activity activity, boolean doVibrate, boolean doLED,
                                                 boolean hasResponse, boolean hidden, String channelId, final Callback callback) {
        final jp.co.cyberagent.base.Callback<Integer, ApiException> cb = new jp.co.cyberagent.base.Callback<Integer, ApiException>() {
            @Override
            public void onResult(Integer notificationId, ApiException error) {
                callback.onResult(id, toJson(notificationId), toJson(error));
            }
        };
        Notifier.to().sendNotification(context, notificationId, new Date(when),
                title, message, iconId, activity, doVibrate, doLED, hasResponse, hidden, channelId, cb);
    }

    public static void cancelLocalNotifications(int[] notificationIds) {
        // A null array is ignored rather than treated as an error.
        if (null == notificationIds) {
            return;
        }
        for (int i = 0; i < notificationIds.length; i++) {
            // Each id is cancelled twice: once through the context-based scheduled-send cancel,
            // and once for an already shown notification.
            Notifier.to().cancelSendingNotification(sContext, notificationIds[i]);
            Notifier.to().cancelShownNotification(notificationIds[i]);
        }
    }

    public static void cancelLocalNotification(int notificationId) {
        // Same pair of cancellations as cancelLocalNotifications, for a single id.
        Notifier.to().cancelSendingNotification(sContext, notificationId);
        Notifier.to().cancelShownNotification(notificationId);
    }

    /**
     * Generic in T, so one filter type fits every Parrot call whose result is a user, whatever its
     * type.
     */
    private static <T> Filter<T, HashMap> createUserFilter() {
        return new UserFilter<>();
    }

    private static String toJson(Object object) {
        // A null object maps to a null string, not the text "null", which keeps a null result or
        // error meaning "absent" for callers.
        return object == null ? null : JsonUtil.toJson(object);
    }

    private static String toJson(Exception exception) {
        if (exception == null) {
            return null;
        }

        // Mapping rules: for an ApiException, domain comes from getDomainId and code from
        // getStatus, and message is the exception message when the code is "io.exception",
        // otherwise the code itself, for example "api.expired". Any other exception contributes
        // only its message.
        BridgeException error = new BridgeException();
        if (exception instanceof ApiException) {
            ApiException e = (ApiException) exception;
            error.domain = e.getDomainId();
            error.code = e.getStatus();
            if ("io.exception".equals(e.getCode())) {
                error.message = e.getMessage();
            } else {
                error.message = e.getCode();
            }
        } else {
            error.message = exception.getMessage();
        }

        return JsonUtil.toJson(error);
    }

    /**
     * Applies the same mapping as toJson(Exception), then adds tid and original purchase JSON;
     * purchase must be non-null whenever exception is non-null.
     */
    private static String toJson(Exception exception, Purchase purchase) {
        if (exception == null) {
            return null;
        }

        PurchaseException purchaseException = new PurchaseException();
        if (exception instanceof ApiException) {
            ApiException e = (ApiException) exception;
            purchaseException.domain = e.getDomainId();
            purchaseException.code = e.getStatus();
            if ("io.exception".equals(e.getCode())) {
                purchaseException.message = e.getMessage();
            } else {
                purchaseException.message = e.getCode();
            }
        } else {
            purchaseException.message = exception.getMessage();
        }

        purchaseException.tid = purchase.getDeveloperPayload();
        purchaseException.purchaseData = purchase.getOriginalJson();

        return JsonUtil.toJson(purchaseException);
    }

    /**
     * Wraps any non-null value as {"user": value}, and passes null through as null, so the caller
     * gets a null result instead of an empty wrapper.
     */
    public static class UserFilter<T> implements Filter<T, HashMap> {
        @Override
        public HashMap filter(T user) {
            if (user == null) {
                return null;
            }
            HashMap<String, Object> map = new HashMap<>();
            map.put("user", user);
            return map;
        }
    }
}
