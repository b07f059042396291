/*
 * Declares the permission name constant, which must keep matching the other packages' values.
 */
package jp.co.cyberagent.base.parrot;

public final class Manifest {
	public static final class permission {
		public static final java.lang.String C2D_MESSAGE = "jp.co.cyberagent.alternajp.permission.C2D_MESSAGE";
	}
}
