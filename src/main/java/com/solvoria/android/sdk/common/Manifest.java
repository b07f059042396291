/*
 * Exposes the custom permission name as a compile-time String constant, which callers inline.
 */
package com.solvoria.android.sdk.common;

public final class Manifest {
	public static final class permission {
		public static final java.lang.String C2D_MESSAGE = "jp.co.cyberagent.alternajp.permission.C2D_MESSAGE";
	}
}
