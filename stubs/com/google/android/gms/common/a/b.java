/*
 * Stand-in for the Play services flags that the connection tracker reads: each flag holds its
 * default value, given by b().
 */
package com.google.android.gms.common.a;

public final class b {
	public static final class a {
		public static final a b = new a(null);
		public static final a c_3 = new a(null);
		public static final a d = new a(null);
		public static final a e = new a(null);
		public static final a f = new a(100L);

		private final Object value;

		private a(Object value) {
			this.value = value;
		}

		public Object b() {
			return value;
		}
	}
}
