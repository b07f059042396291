package jp.co.cyberagent.base.async;

/**
 * A step of an Async chain that starts a further asynchronous job from a successful result. It is
 * skipped when an earlier step failed; the error is passed on.
 */
public interface AsyncFilter<T, R, E> {
    Async<R, E> filter(T input);
}
