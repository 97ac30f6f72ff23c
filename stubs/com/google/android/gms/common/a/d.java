/*
 * Stand-in for the Play services connection tracker's bounded event cache: it is made with its
 * size, and nothing in the game records into it.
 */
package com.google.android.gms.common.a;

public final class d {
	private final Object size;

	public d(Object size) {
		this.size = size;
	}
}
