package jp.co.cyberagent.base;

/**
 * Receives the outcome of an asynchronous call: a result and a null error on success, a null
 * result and the error on failure.
 */
public interface Callback<T, E> {
    void onResult(T result, E error);
}
