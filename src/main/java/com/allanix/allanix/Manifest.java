/*
 * Holds a single permission name string as a nested constant.
 */
package com.allanix.allanix;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.allanix.allanix.permission.C2D_MESSAGE";
	}
}
