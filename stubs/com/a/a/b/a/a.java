/*
 * Stand-in for the outside archive of the app's extra files (an expansion zip) that SoundPlayer
 * reads music from: the map from file name to entry, and each entry's file descriptor over its
 * stored bytes.
 */
package com.a.a.b.a;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;

public class a {
	public final HashMap<String, Entry> a = new HashMap<String, Entry>();

	public static final class Entry {
		private final File file;
		private final long offset;
		private final long length;

		public Entry(File file, long offset, long length) {
			this.file = file;
			this.offset = offset;
			this.length = length;
		}

		public AssetFileDescriptor a() {
			try {
				return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), offset, length);
			} catch (FileNotFoundException e) {
				return null;
			}
		}
	}
}
