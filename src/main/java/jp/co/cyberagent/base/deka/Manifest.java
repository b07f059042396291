/*
 * Provides the permission name constant, with the same value as the other packages' copies.
 */
package jp.co.cyberagent.base.deka;

public final class Manifest {
	public static final class permission {
		public static final java.lang.String C2D_MESSAGE = "jp.co.cyberagent.alternajp.permission.C2D_MESSAGE";
	}
}
