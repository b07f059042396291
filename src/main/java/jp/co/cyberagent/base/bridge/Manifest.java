/*
 * Gives bridge code the permission name as a constant; changing it requires recompiling its users.
 */
package jp.co.cyberagent.base.bridge;

public final class Manifest {
	public static final class permission {
		public static final java.lang.String C2D_MESSAGE = "jp.co.cyberagent.alternajp.permission.C2D_MESSAGE";
	}
}
