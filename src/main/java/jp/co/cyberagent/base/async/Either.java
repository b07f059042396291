package jp.co.cyberagent.base.async;

/**
 * Either an error (left) or a result (right); the other side is null.
 */
public class Either<L, R> {
    public final L left;
    public final R right;

    private Either(L left, R right) {
        this.left = left;
        this.right = right;
    }

    public static <L, R> Either<L, R> left(L left) {
        return new Either<>(left, null);
    }

    public static <L, R> Either<L, R> right(R right) {
        return new Either<>(null, right);
    }
}
