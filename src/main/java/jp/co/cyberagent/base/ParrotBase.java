package jp.co.cyberagent.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.annotation.NonNull;

import java.net.HttpURLConnection;
import java.util.UUID;

import jp.co.cyberagent.base.api.ApiAsync;
import jp.co.cyberagent.base.api.ApiException;
import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.async.AsyncException;
import jp.co.cyberagent.base.async.Filter;
import jp.co.cyberagent.base.dto.ParrotAccountRequest;
import jp.co.cyberagent.base.dto.ParrotDeviceConnectAddResponse;
import jp.co.cyberagent.base.dto.ParrotDeviceConnectApplyResponse;
import jp.co.cyberagent.base.dto.ParrotDeviceConnectCreateResponse;
import jp.co.cyberagent.base.dto.ParrotMigrationCreateResponse;
import jp.co.cyberagent.base.dto.ParrotSwitchConnectApplyResponse;
import jp.co.cyberagent.base.dto.ParrotTokenResult;
import jp.co.cyberagent.base.dto.ParrotUser;
import jp.co.cyberagent.base.dto.ParrotUserToken;
import jp.co.cyberagent.base.parrot.ParrotApi;
import jp.co.cyberagent.base.util.BLog;
import retrofit2.Call;

/**
 * Parrot's accounts: this device's id, the user token (kept in memory and in the app's
 * preferences), device registration, migrations (by code and by linked accounts) and device
 * connections, against the Parrot server.
 */
public abstract class ParrotBase extends Plugin {

    private static final String TAG = ParrotBase.class.getSimpleName();

    private static final String PREFERENCES = "jp.co.cyberagent.base.parrot";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_USER_TOKEN = "user_token";
    private static final String KEY_DEVICE = "registered_device";
    private static final String KEY_CONNECT_KEY = "device_connect_key";

    private static final String AMEBA = "ameba";
    private static final String GOOGLE = "google";
    private static final String GOOGLE_PLAY = "googleplay";
    private static final String ACCOUNT = "account";

    private final String mAppId;
    private final boolean mDevMode;
    private final boolean mSandbox;
    private volatile String mUserToken;

    /**
     * @param appId     the app's key at the server
     * @param serverUrl unused: the Parrot server's address is Base's server setting
     */
    protected ParrotBase(String appId, String serverUrl, boolean isDevMode, boolean isSandbox) {
        mAppId = appId;
        mDevMode = isDevMode;
        mSandbox = isSandbox;
    }

    /**
     * Fails when no server address is set.
     */
    @NonNull
    @Override
    protected Async<Void, AsyncException> onStart(Context context, Base base) {
        BLog.d(TAG, "onStart app=%s devMode=%s sandbox=%s server=%s", mAppId, mDevMode, mSandbox, getServerUrl());
        if (getServerUrl() == null) {
            return Async.reject(new AsyncException("no server address: set meta-data " + Base.SERVER_SETTING + "<environment>"));
        }
        return super.onStart(context, base);
    }

    public String getServerUrl() {
        return Base.to().getServerUrl();
    }

    public String getAppId() {
        return mAppId;
    }

    /**
     * The device header of the Parrot calls: this device's id.
     */
    public String getDevice() {
        return getDeviceId();
    }

    /**
     * A random id made on first use and kept until the app's data is cleared.
     */
    public synchronized String getDeviceId() {
        String id = preferences().getString(KEY_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences().edit().putString(KEY_DEVICE_ID, id).commit();
        }
        return id;
    }

    public String getUserToken() {
        if (mUserToken == null) {
            mUserToken = preferences().getString(KEY_USER_TOKEN, null);
        }
        return mUserToken;
    }

    public boolean isUserTokenCreated() {
        return getUserToken() != null;
    }

    /**
     * Drops the token from memory only; the next read takes it from the preferences again.
     */
    public void purgeUserTokenFromMemory() {
        mUserToken = null;
    }

    protected <T> Async<T, ApiException> rejectOnEmptyUserToken() {
        return Async.reject(new ApiException(HttpURLConnection.HTTP_UNAUTHORIZED, "user.token.empty", "localhost"));
    }

    public Async<ParrotUserToken, ApiException> getFreshUserToken() {
        if (!isUserTokenCreated()) {
            return rejectOnEmptyUserToken();
        }
        ParrotUserToken token = new ParrotUserToken();
        token.token = getUserToken();
        return Async.resolve(token);
    }

    public Async<ParrotUser, ApiException> createUserToken(String userName) {
        ParrotAccountRequest dto = new ParrotAccountRequest();
        dto.user.name = userName;
        return keepUser(ParrotApi.call().userCreate(mAppId, getDevice(), dto));
    }

    public Async<ParrotTokenResult, ApiException> checkUserToken() {
        return withToken(ParrotApi.call().userCheck(mAppId, getDevice(), request()));
    }

    /**
     * A new token for the same user; the old one is no longer valid.
     */
    public Async<ParrotUser, ApiException> resetUserToken() {
        return isUserTokenCreated() ? keepUser(ParrotApi.call().userReset(mAppId, getDevice(), request())) : this.<ParrotUser>rejectOnEmptyUserToken();
    }

    public Async<ParrotUser, ApiException> getUserId() {
        return withToken(ParrotApi.call().userGet(mAppId, getDevice(), request()));
    }

    public boolean isDeviceRegistered() {
        return preferences().contains(KEY_DEVICE);
    }

    /**
     * Registers this device for the user; true when it was registered now, false when it already
     * was.
     */
    public Async<Boolean, AsyncException> registerDeviceIfNeeded() {
        if (isDeviceRegistered()) {
            return Async.resolve(false);
        }
        return widen(registerDevice().then(new Filter<Void, Boolean>() {
            @Override
            public Boolean filter(Void input) {
                return true;
            }
        }));
    }

    /**
     * Registers the device again when its system, model or app version changed since.
     */
    public Async<Void, AsyncException> updateDeviceIfNeeded() {
        if (!isDeviceRegistered() || deviceName().equals(preferences().getString(KEY_DEVICE, null))) {
            return Async.resolve(null);
        }
        return widen(registerDevice());
    }

    public Async<ParrotMigrationCreateResponse, ApiException> createMigration() {
        return withToken(ParrotApi.call().migrationCreate(mAppId, getDevice(), request()));
    }

    /**
     * Takes over the user of the code on this device.
     */
    public Async<ParrotUser, ApiException> applyMigration(String code) {
        ParrotAccountRequest dto = request();
        dto.code = code;
        return keepUser(ParrotApi.call().migrationApply(mAppId, getDevice(), dto));
    }

    public Async<Void, ApiException> createAmebaMigration(String amebaToken, boolean twitterIdFlag) {
        return linkCreate(AMEBA, amebaToken, null, twitterIdFlag);
    }

    public Async<ParrotUser, ApiException> applyAmebaMigration(String amebaToken) {
        return linkApply(AMEBA, amebaToken, null);
    }

    public Async<Void, ApiException> createGoogleMigration(String accessToken, boolean dataUsage) {
        return linkCreate(GOOGLE, accessToken, null, dataUsage);
    }

    public Async<ParrotUser, ApiException> applyGoogleMigration(String accessToken) {
        return linkApply(GOOGLE, accessToken, null);
    }

    public Async<Void, ApiException> createGooglePlayMigration(String accessToken, boolean dataUsage) {
        return linkCreate(GOOGLE_PLAY, accessToken, null, dataUsage);
    }

    public Async<ParrotUser, ApiException> applyGooglePlayMigration(String accessToken) {
        return linkApply(GOOGLE_PLAY, accessToken, null);
    }

    /**
     * Resolves when the account is linked to a user, rejects with 404 when not.
     */
    public Async<Void, ApiException> checkGooglePlayMigration(String accessToken) {
        ParrotAccountRequest dto = request();
        dto.code = accessToken;
        return ApiAsync.when(ParrotApi.call().linkCheck(mAppId, getDevice(), GOOGLE_PLAY, dto));
    }

    public Async<Void, ApiException> removeGooglePlayMigration(String accessToken, boolean dataUsage) {
        ParrotAccountRequest dto = request();
        dto.code = accessToken;
        dto.flag = dataUsage;
        return withToken(ParrotApi.call().linkRemove(mAppId, getDevice(), GOOGLE_PLAY, dto));
    }

    public Async<Void, ApiException> createAccountMigration(String mailAddress, String password) {
        return linkCreate(ACCOUNT, mailAddress, password, null);
    }

    public Async<ParrotUser, ApiException> applyAccountMigration(String mailAddress, String password) {
        return linkApply(ACCOUNT, mailAddress, password);
    }

    /**
     * Makes a connection of the user's devices under the connect key, with this device in it by
     * the given name, and keeps the key.
     */
    public Async<ParrotDeviceConnectCreateResponse, ApiException> createDeviceConnect(String deviceName, String connectKey) {
        ParrotAccountRequest dto = request();
        dto.deviceName = deviceName;
        dto.code = connectKey;
        return withToken(ParrotApi.call().connectCreate(mAppId, getDevice(), dto))
                .then(new Filter<ParrotDeviceConnectCreateResponse, ParrotDeviceConnectCreateResponse>() {
                    @Override
                    public ParrotDeviceConnectCreateResponse filter(ParrotDeviceConnectCreateResponse input) {
                        preferences().edit().putString(KEY_CONNECT_KEY, input.connectKey).commit();
                        return input;
                    }
                });
    }

    /**
     * Adds this device again to the connection of the kept key.
     */
    public Async<ParrotDeviceConnectAddResponse, ApiException> addDeviceConnect() {
        return withConnectKey(ParrotApi.call().connectAdd(mAppId, getDevice(), connectRequest()));
    }

    /**
     * Resolves when this device is in the connection of the kept key, rejects with 404 when not.
     */
    public Async<Void, ApiException> checkDeviceConnect() {
        return withConnectKey(ParrotApi.call().connectCheck(mAppId, getDevice(), connectRequest()));
    }

    /**
     * Resolves when the kept key still names a connection that other devices can join.
     */
    public Async<Void, ApiException> checkMigrationKeyDeviceConnect() {
        return withConnectKey(ParrotApi.call().connectCheckKey(mAppId, getDevice(), connectRequest()));
    }

    /**
     * Joins this device, by the given name, to the connection of the key: it takes the
     * connection's user and keeps the key.
     */
    public Async<ParrotDeviceConnectApplyResponse, ApiException> applyDeviceConnect(String deviceName, String connectKey) {
        ParrotAccountRequest dto = request();
        dto.deviceName = deviceName;
        dto.code = connectKey;
        return ApiAsync.when(ParrotApi.call().connectApply(mAppId, getDevice(), dto))
                .then(new Filter<ParrotDeviceConnectApplyResponse, ParrotDeviceConnectApplyResponse>() {
                    @Override
                    public ParrotDeviceConnectApplyResponse filter(ParrotDeviceConnectApplyResponse input) {
                        preferences().edit().putString(KEY_CONNECT_KEY, input.connectKey).commit();
                        saveUserToken(input.user.token);
                        return input;
                    }
                });
    }

    /**
     * Takes this device out of the connection; the key stays kept.
     */
    public Async<Void, ApiException> removeDeviceConnect() {
        return withConnectKey(ParrotApi.call().connectRemove(mAppId, getDevice(), connectRequest()));
    }

    /**
     * Switches this device to the user of its connection.
     */
    public Async<ParrotSwitchConnectApplyResponse, ApiException> switchDeviceConnect() {
        return withConnectKey(ParrotApi.call().connectSwitch(mAppId, getDevice(), connectRequest()))
                .then(new Filter<ParrotSwitchConnectApplyResponse, ParrotSwitchConnectApplyResponse>() {
                    @Override
                    public ParrotSwitchConnectApplyResponse filter(ParrotSwitchConnectApplyResponse input) {
                        saveUserToken(input.user.token);
                        return input;
                    }
                });
    }

    public String getDeviceConnectKey() {
        return preferences().getString(KEY_CONNECT_KEY, null);
    }

    public void removeDeviceConnectKey() {
        preferences().edit().remove(KEY_CONNECT_KEY).commit();
    }

    private SharedPreferences preferences() {
        return getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private void saveUserToken(String token) {
        mUserToken = token;
        preferences().edit().putString(KEY_USER_TOKEN, token).commit();
    }

    private ParrotAccountRequest request() {
        ParrotAccountRequest dto = new ParrotAccountRequest();
        dto.user.token = getUserToken();
        return dto;
    }

    private ParrotAccountRequest connectRequest() {
        ParrotAccountRequest dto = request();
        dto.code = getDeviceConnectKey();
        return dto;
    }

    /**
     * Runs the call when a user token exists, else rejects without a request.
     */
    private <T> Async<T, ApiException> withToken(Call<T> call) {
        return isUserTokenCreated() ? ApiAsync.when(call) : this.<T>rejectOnEmptyUserToken();
    }

    private <T> Async<T, ApiException> withConnectKey(Call<T> call) {
        if (getDeviceConnectKey() == null) {
            return Async.reject(new ApiException(HttpURLConnection.HTTP_BAD_REQUEST, "device.connect.key.empty", "localhost"));
        }
        return withToken(call);
    }

    /**
     * Keeps the token of the user that the server answered.
     */
    private Async<ParrotUser, ApiException> keepUser(Call<ParrotUser> call) {
        return ApiAsync.when(call).then(new Filter<ParrotUser, ParrotUser>() {
            @Override
            public ParrotUser filter(ParrotUser input) {
                saveUserToken(input.token);
                return input;
            }
        });
    }

    private Async<Void, ApiException> linkCreate(String kind, String key, String password, Boolean flag) {
        ParrotAccountRequest dto = request();
        dto.code = key;
        dto.password = password;
        dto.flag = flag;
        return withToken(ParrotApi.call().linkCreate(mAppId, getDevice(), kind, dto));
    }

    private Async<ParrotUser, ApiException> linkApply(String kind, String key, String password) {
        ParrotAccountRequest dto = request();
        dto.code = key;
        dto.password = password;
        return keepUser(ParrotApi.call().linkApply(mAppId, getDevice(), kind, dto));
    }

    private Async<Void, ApiException> registerDevice() {
        if (!isUserTokenCreated()) {
            return rejectOnEmptyUserToken();
        }
        final String name = deviceName();
        ParrotAccountRequest dto = request();
        dto.deviceName = name;
        return ApiAsync.when(ParrotApi.call().deviceRegister(mAppId, getDevice(), dto)).then(new Filter<Void, Void>() {
            @Override
            public Void filter(Void input) {
                preferences().edit().putString(KEY_DEVICE, name).commit();
                return null;
            }
        });
    }

    /**
     * This device as the server records it: system, model and app version.
     */
    private String deviceName() {
        String version;
        try {
            version = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (Exception e) {
            version = null;
        }
        return "Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + "; app " + version;
    }

    /**
     * The same job with the wider error type of Bridge's device calls.
     */
    private static <T> Async<T, AsyncException> widen(Async<T, ApiException> async) {
        final Async<T, AsyncException> wide = new Async<>();
        async.done(new Callback<T, ApiException>() {
            @Override
            public void onResult(T result, ApiException error) {
                wide.onResult(result, error);
            }
        });
        return wide;
    }
}
