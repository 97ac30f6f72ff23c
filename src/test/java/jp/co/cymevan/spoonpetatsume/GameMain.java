package jp.co.cymevan.spoonpetatsume;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the game under Robolectric for -Dgame.ms milliseconds and prints each scene it
 * enters. -Dgame.input lists what to deliver, e.g. "3000:tap:320,700 5000:key:4": at 3 s a tap at
 * (320, 700), at 5 s the key with Android key code 4 (Back); "time:allow" or "time:deny" answers
 * the permission the game asked for.
 */
@RunWith(RobolectricTestRunner.class)
public class GameMain {

	@Test
	public void play() {
		GameHost host = new GameHost();
		long start = System.currentTimeMillis();
		long total = Long.getLong("game.ms", 15000);
		// An empty property splits to one empty item, which the next line skips.
		for (String item : System.getProperty("game.input", "").trim().split("\\s+")) {
			if (item.isEmpty()) continue;
			String[] part = item.split(":");
			// Item times count from the start; this runs only the gap still left, or nothing if
			// that time has passed.
			host.run(Math.max(0, Long.parseLong(part[0]) - (System.currentTimeMillis() - start)), true);
			if (part[1].equals("tap")) {
				String[] xy = part[2].split(",");
				host.tap(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
			} else if (part[1].equals("allow") || part[1].equals("deny")) {
				host.answerPermission(part[1].equals("allow"));
			} else {
				// Any kind other than tap, allow or deny is taken as a key, and part[2] must then
				// hold its code.
				host.key(Integer.parseInt(part[2]));
			}
			System.out.println(item);
		}
		// Whatever remains of game.ms; nothing if the input already ran past it.
		host.run(Math.max(0, total - (System.currentTimeMillis() - start)), true);
		host.stop();
	}

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(GameMain.class);
		for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
		// Robolectric's main thread is not a daemon, so the run ends here.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
