package jp.co.cyberagent.base.async;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.cyberagent.base.Callback;
import jp.co.cyberagent.base.util.BLog;

/**
 * The result of an asynchronous job: it ends once, with a result or an error (E). Steps chained
 * with then() run as soon as the step before them ends, on the thread that ended it. A Filter or
 * AsyncFilter step runs on success only and passes an error on; a BiFilter step runs either way.
 * done() hands the outcome to a callback once, on the callbackOn handler when one is given.
 * <p>
 * As a Callback, an Async is ended by its own onResult: the first call counts, later ones are
 * ignored.
 */
public class Async<T, E> implements Callback<T, E> {

    private static final String TAG = Async.class.getSimpleName();

    private final List<Callback<T, E>> mCallbacks = new ArrayList<>();
    private boolean mEnded;
    private T mResult;
    private E mError;
    private Handler mHandler;

    @SuppressWarnings("WeakerAccess")
    public Async() {
    }

    public static <T, E> Async<T, E> resolve(T result) {
        Async<T, E> async = new Async<>();
        async.onResult(result, null);
        return async;
    }

    public static <T, E> Async<T, E> reject(E error) {
        Async<T, E> async = new Async<>();
        async.onResult(null, error);
        return async;
    }

    /**
     * Pairs a value that is already known with the result of a job.
     */
    public static <A, B, E> Async<Tuple2<A, B>, E> join(final A value, Async<B, E> async) {
        return async.then(new Filter<B, Tuple2<A, B>>() {
            @Override
            public Tuple2<A, B> filter(B input) {
                return new Tuple2<>(value, input);
            }
        });
    }

    /**
     * Resolves with the results in the order of the list once every job resolved, or rejects with
     * the first error. An empty list resolves at once with an empty list.
     */
    public static <T, E> Async<List<T>, E> all(List<Async<T, E>> asyncs) {
        final Async<List<T>, E> all = new Async<>();
        final List<T> results = new ArrayList<>(Collections.<T>nCopies(asyncs.size(), null));
        final int[] left = {asyncs.size()};
        if (asyncs.isEmpty()) {
            all.onResult(results, null);
        }
        for (int i = 0; i < asyncs.size(); i++) {
            final int index = i;
            asyncs.get(i).addCallback(new Callback<T, E>() {
                @Override
                public void onResult(T result, E error) {
                    if (error != null) {
                        all.onResult(null, error);
                        return;
                    }
                    synchronized (results) {
                        results.set(index, result);
                        if (--left[0] > 0) {
                            return;
                        }
                    }
                    all.onResult(results, null);
                }
            });
        }
        return all;
    }

    public <R> Async<R, E> then(final Filter<T, R> filter) {
        return then(new AsyncFilter<T, R, E>() {
            @Override
            public Async<R, E> filter(T input) {
                return resolve(filter.filter(input));
            }
        });
    }

    public <R> Async<R, E> then(final AsyncFilter<T, R, E> filter) {
        final Async<R, E> next = new Async<>();
        addCallback(new Callback<T, E>() {
            @Override
            public void onResult(T result, E error) {
                if (error != null) {
                    next.onResult(null, error);
                } else {
                    filter.filter(result).addCallback(next);
                }
            }
        });
        return next;
    }

    public <R> Async<R, E> then(final BiFilter<T, E, Async<R, E>> filter) {
        final Async<R, E> next = new Async<>();
        addCallback(new Callback<T, E>() {
            @Override
            public void onResult(T result, E error) {
                filter.filter(result, error).addCallback(next);
            }
        });
        return next;
    }

    /**
     * Callbacks given to done() afterwards are posted to this handler.
     */
    public Async<T, E> callbackOn(Handler handler) {
        synchronized (this) {
            mHandler = handler;
        }
        return this;
    }

    public void done(final Callback<T, E> callback) {
        final Handler handler;
        synchronized (this) {
            handler = mHandler;
        }
        if (handler == null) {
            addCallback(callback);
            return;
        }
        addCallback(new Callback<T, E>() {
            @Override
            public void onResult(final T result, final E error) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result, error);
                    }
                });
            }
        });
    }

    /**
     * Ends a chain whose outcome nobody waits for; an error is only logged.
     */
    public void done() {
        addCallback(new Callback<T, E>() {
            @Override
            public void onResult(T result, E error) {
                if (error != null) {
                    BLog.w(TAG, "unhandled error: %s", error);
                }
            }
        });
    }

    @Override
    public void onResult(T result, E error) {
        List<Callback<T, E>> callbacks;
        synchronized (this) {
            if (mEnded) {
                return;
            }
            mEnded = true;
            mResult = result;
            mError = error;
            callbacks = new ArrayList<>(mCallbacks);
            mCallbacks.clear();
        }
        for (Callback<T, E> callback : callbacks) {
            callback.onResult(result, error);
        }
    }

    private void addCallback(Callback<T, E> callback) {
        synchronized (this) {
            if (!mEnded) {
                mCallbacks.add(callback);
                return;
            }
        }
        callback.onResult(mResult, mError);
    }
}
