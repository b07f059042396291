/*
 * Holds the same permission name as a compile-time constant for this package's code.
 */
package jp.co.cyberagent.base;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="jp.co.cyberagent.alternajp.permission.C2D_MESSAGE";
    }
}
