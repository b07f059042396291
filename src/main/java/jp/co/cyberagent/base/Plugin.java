package jp.co.cyberagent.base;

import android.content.Context;
import android.support.annotation.NonNull;

import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.async.AsyncException;
import jp.co.cyberagent.base.async.Either;

/**
 * A part of the SDK that Base starts: Notifier, Mine, Parrot. Base hands each plugin the
 * application context before its onStart runs.
 */
public abstract class Plugin {

    private Context mContext;

    /**
     * The instance of the given class that Base was built with, or null when Base has none.
     */
    protected static <T extends Plugin> T getPlugin(Class<T> clazz) {
        return Base.to().getPlugin(clazz);
    }

    void attach(Context context) {
        mContext = context;
    }

    /**
     * Called once by Base's set-up; the set-up fails when the returned job rejects.
     */
    @NonNull
    protected Async<Void, AsyncException> onStart(Context context, Base base) {
        return Async.resolve(null);
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Hands the left of the Either to the callback as the error, or its right as the result. A
     * null callback is skipped.
     */
    protected <T, E> void callback(Callback<T, E> callback, Either<E, T> either) {
        if (callback != null) {
            callback.onResult(either.right, either.left);
        }
    }
}
