package jp.co.cyberagent.base.async;

/**
 * The error of an asynchronous job of the SDK, for example a plugin that failed to start.
 */
public class AsyncException extends Exception {

    public AsyncException(String message) {
        super(message);
    }
}
