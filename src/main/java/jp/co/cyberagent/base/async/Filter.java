package jp.co.cyberagent.base.async;

/**
 * A step of an Async chain that maps a successful result to a new value. It is skipped when an
 * earlier step failed; the error is passed on.
 */
public interface Filter<T, R> {
    R filter(T input);
}
