/*
 * Stand-in for the game's version server, which GActivity.checkVersion asks for the newest version
 * and the counts of new wallpapers, pets and toys ("version,wallpapers,pets,toys"). It answers with
 * the running version and no news, so no update is offered; only a test's own call to answer()
 * makes it report another version.
 */
package jp.co.cymevan.spoonpetatsume;

import android.content.Context;

public final class VersionServer {
	private static volatile String answer;

	/** Sets what the server answers from now on; null goes back to the running version. */
	public static void answer(String info) {
		answer = info;
	}

	static String query(Context context) {
		String info = answer;
		if (info != null) return info;
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName + ",0,0,0";
		} catch (Exception e) {
			return null;
		}
	}
}
