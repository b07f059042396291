package jp.co.cyberagent.melo;

import android.app.Application;
import android.util.Log;

public class MeloApplication extends Application {
    public static final String TAG = "ALTERNA";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "----- " + getClass().getName() + ".onCreate() -----");
        // Sound notifications are set up before push: GrowthPushInitializer reads the channel name
        // through SoundNotificationUtil. GrowthPushInitializer catches its own errors, and the
        // sound notification setup is wrapped here, so PermissionUtil is still initialized if
        // either fails.
        NativeMessenger.Initialize(this);
        try {
            SoundNotificationUtil.weakInitialize(this);
        } catch (Exception e) {
            SoundNotificationUtil.logException(e);
        }
        GrowthPushInitializer.initialize(this);
        PermissionUtil.Initialize(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.w(TAG, "----- " + getClass().getName() + ".onLowMemory() -----");
    }
}
