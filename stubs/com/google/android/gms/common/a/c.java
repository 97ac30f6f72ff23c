/*
 * Stand-in for the Play services connection tracker's logging level: b is the level that turns
 * the tracking off.
 */
package com.google.android.gms.common.a;

public final class c {
	public static final int b = 0;
}
