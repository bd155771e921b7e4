/*
 * Exposes the app's C2D_MESSAGE permission name as a single string constant.
 */
package com.torrevex.cashew;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.torrevex.cashew.permission.C2D_MESSAGE";
	}
}
