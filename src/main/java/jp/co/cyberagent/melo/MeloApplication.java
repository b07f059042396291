package jp.co.cyberagent.melo;

import android.app.Application;
import android.util.Log;

public class MeloApplication extends Application {
    public static final String TAG = "ALTERNA";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "----- " + getClass().getName() + ".onCreate() -----");
        // Order matters only for failures. GrowthPushInitializer catches its own errors, and the
        // sound notification setup is wrapped here, so PermissionUtil is still initialized if
        // either fails.
        NativeMessenger.Initialize(this);
        GrowthPushInitializer.initialize(this);
        try {
            SoundNotificationUtil.weakInitialize(this);
        } catch (Exception e) {
            SoundNotificationUtil.logException(e);
        }
        PermissionUtil.Initialize(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.w(TAG, "----- " + getClass().getName() + ".onLowMemory() -----");
    }
}
