package jp.co.cyberagent.base;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.async.AsyncException;
import jp.co.cyberagent.base.async.Filter;
import jp.co.cyberagent.base.util.BLog;

/**
 * The SDK's core: built once with its plugins through with(context)...create(callback), which
 * starts every plugin and reads the advertising id in the background.
 */
public class Base {

    private static final String TAG = Base.class.getSimpleName();

    /**
     * The manifest meta-data that holds the servers' address of each environment, e.g.
     * jp.co.cyberagent.base.server.STAGING.
     */
    public static final String SERVER_SETTING = "jp.co.cyberagent.base.server.";

    /**
     * The server environment that the plugins talk to.
     */
    public enum Environment {
        PRODUCT, STAGING
    }

    private static volatile Base sBase;

    private final Context mContext;
    private final Map<Class<?>, Plugin> mPlugins;
    private final Environment mEnvironment;
    private volatile boolean mSetup;
    private volatile String mAdvertisingId;
    private volatile boolean mAdTrackingEnabled;

    private Base(Context context, Map<Class<?>, Plugin> plugins, Environment environment) {
        mContext = context;
        mPlugins = plugins;
        mEnvironment = environment;
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    /**
     * True once every plugin of the last create() has started.
     */
    public static boolean isSetup() {
        Base base = sBase;
        return base != null && base.mSetup;
    }

    public static Base to() {
        return sBase;
    }

    @SuppressWarnings("unchecked")
    <T extends Plugin> T getPlugin(Class<T> clazz) {
        return (T) mPlugins.get(clazz);
    }

    /**
     * The advertising id read during set-up, or null when it could not be read.
     */
    @Nullable
    public String getAdvertisingId() {
        return mAdvertisingId;
    }

    public boolean isAdTrackingEnabled() {
        return mAdTrackingEnabled;
    }

    /**
     * The address of the SDK's servers in the chosen environment (manifest meta-data
     * SERVER_SETTING + the environment's name), or null when the manifest has none.
     */
    @Nullable
    public String getServerUrl() {
        try {
            Bundle metaData = mContext.getPackageManager()
                    .getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? null : metaData.getString(SERVER_SETTING + mEnvironment.name());
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The advertising-id client blocks and must not be asked on the main thread.
     */
    private Async<Void, AsyncException> readAdvertisingId() {
        final Async<Void, AsyncException> async = new Async<>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
                    mAdvertisingId = info.getId();
                    mAdTrackingEnabled = !info.isLimitAdTrackingEnabled();
                } catch (IOException e) {
                    BLog.w(TAG, "advertising id unavailable: %s", e);
                }
                async.onResult(null, null);
            }
        }, TAG).start();
        return async;
    }

    /**
     * Collects the plugins and settings of a Base.
     */
    public static class Builder {
        private final Context mContext;
        private final Map<Class<?>, Plugin> mPlugins = new LinkedHashMap<>();
        private Environment mEnvironment = Environment.PRODUCT;
        private boolean mDebug;

        private Builder(Context context) {
            mContext = context.getApplicationContext();
        }

        public Builder plugin(Plugin plugin) {
            mPlugins.put(plugin.getClass(), plugin);
            return this;
        }

        public Builder setEnvironment(Environment environment) {
            mEnvironment = environment;
            return this;
        }

        public Builder setDebug(boolean debug) {
            mDebug = debug;
            return this;
        }

        /**
         * Starts each plugin in the order given and reports on the main thread once all have
         * started, or with the first failure.
         */
        public void create(Callback<Void, AsyncException> callback) {
            BLog.setDebug(mDebug);
            final Base base = new Base(mContext, mPlugins, mEnvironment);
            sBase = base;
            LifecycleHandler.register((Application) mContext);

            List<Async<Void, AsyncException>> starts = new ArrayList<>();
            starts.add(base.readAdvertisingId());
            for (Plugin plugin : mPlugins.values()) {
                plugin.attach(mContext);
                starts.add(plugin.onStart(mContext, base));
            }
            Async.all(starts)
                    .then(new Filter<List<Void>, Void>() {
                        @Override
                        public Void filter(List<Void> input) {
                            base.mSetup = true;
                            BLog.d(TAG, "set up with %s", mPlugins.keySet());
                            return null;
                        }
                    })
                    .callbackOn(new Handler(Looper.getMainLooper()))
                    .done(callback);
        }
    }
}
