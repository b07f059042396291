/*
 * Shows toasts from any thread. Initialize registers a context, which is held weakly.
 * ShowToastLong and ShowToastShort only choose the duration, and ShowToast posts the Toast to that
 * context's main looper.
 */
package jp.co.cyberagent.melo;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.lang.ref.WeakReference;

/**
 * Toast表示用のMessengerクラス。
 */
public class NativeMessenger {
    private static final String TAG = "NativeMessage";
    private static WeakReference<Context> _contextReference;


    // Context登録。
    public static void Initialize(Context context) {
        if (context == null) {
            Log.e(TAG, "invalid context");
            return;
        }
        // A weak reference does not keep the context alive. Each later call replaces the stored
        // reference.
        _contextReference = new WeakReference<Context>(context);
    }

    // Toast表示。
    private static void ShowToast(String message, int toastLength) {
        Context context = null;
        if (_contextReference != null)
            context = _contextReference.get();

        // Before Initialize, or once the context has been collected, the message is dropped and
        // only an error is logged.
        if (context == null) {
            Log.e(TAG, "null context");
            return;
        }

        final Context finalContext = context;
        // Posting to the main looper creates and shows the Toast on the UI thread even when the
        // caller runs on a background thread.
        Handler handler = new Handler(context.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(finalContext, message, toastLength).show();
            }
        });
    }

    public static void ShowToastLong(String message) {
        ShowToast(message, Toast.LENGTH_LONG);
    }

    public static void ShowToastShort(String message) {
        ShowToast(message, Toast.LENGTH_SHORT);
    }
}
