/*
 * Supplies notification code with the permission name as a static final constant.
 */
package jp.co.cyberagent.base.notification;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="jp.co.cyberagent.alternajp.permission.C2D_MESSAGE";
    }
}
