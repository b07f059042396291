package jp.co.cyberagent.base.async;

/**
 * A pair of values, as given by Async.join.
 */
public class Tuple2<A, B> {
    public final A value1;
    public final B value2;

    public Tuple2(A value1, B value2) {
        this.value1 = value1;
        this.value2 = value2;
    }
}
