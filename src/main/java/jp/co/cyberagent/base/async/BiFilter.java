package jp.co.cyberagent.base.async;

/**
 * A step of an Async chain that runs either way: with the result and a null error on success, or
 * a null result and the error on failure.
 */
public interface BiFilter<T, E, R> {
    R filter(T input, E error);
}
