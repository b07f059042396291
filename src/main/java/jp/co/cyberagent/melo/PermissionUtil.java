/*
 * Opens the system details screen for this app's package, where permissions can be changed. It
 * uses a context stored weakly by Initialize, which must run first.
 */
package jp.co.cyberagent.melo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.lang.ref.WeakReference;

public class PermissionUtil {

    private static WeakReference<Context> contextWeakReference;

    public static void Initialize(Context context){
        contextWeakReference = new WeakReference<Context>(context);
    }

    // パーミッションの設定画面を表示する。
    public static void ShowPermissionSetting() {
        Context context = getContext();
        String uriString = "package:" + context.getPackageName();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse(uriString));
        // NEW_TASK is required when starting an activity from a non-activity context, such as the
        // Application passed at startup.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static Context getContext(){
        return contextWeakReference.get();
    }
}
