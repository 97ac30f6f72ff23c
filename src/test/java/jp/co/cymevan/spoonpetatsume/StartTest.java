/*
 * Boots the whole game under Robolectric through GameHost and checks what it has done. Each test
 * polls game state with runUntil, which returns whether its condition came true, and taps sprites
 * with tapSprite. The @After method stops the host and clears VersionServer's static answer, so no
 * game or server reply carries into the next test.
 */
package jp.co.cymevan.spoonpetatsume;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private GameHost host;

	@After
	public void stop() {
		// host stays null when a test failed before creating one.
		if (host != null) host.stop();
		// The answer is static, so the update-prompt test's reply would otherwise reach later
		// tests.
		VersionServer.answer(null);
	}

	@Test
	@Config(qualifiers = "ja")
	public void bootGoesThroughLogoAndLoadingToTheGardenWithTheDataLoaded() {
		host = new GameHost();
		List<Integer> scenes = new ArrayList<Integer>();
		assertTrue(host.runUntil(() -> {
			int scene = host.game.currentScene;
			// Records a scene only when it differs from the last one seen, so the list holds each
			// change in order. A scene shorter than one poll can go unseen.
			if (scenes.isEmpty() || scenes.get(scenes.size() - 1) != scene) scenes.add(scene);
			return scene == 300;
		}, 30000, false));
		assertEquals(List.of(0, 100, 200, 300), scenes);
		// The "ja" qualifier gives languageId 1; the English test below expects 2.
		assertEquals(1, host.game.languageId);
		int pets = 0;
		for (int p = 0; p < host.game.isNekoPlaying.length; p++) if (host.game.isNekoPlaying[p]) pets++;
		assertTrue(pets >= 3);
		assertNotNull(host.game.petNames[0]);
		assertNotNull(host.game.stageData);
		assertEquals(5, host.game.infoAreas.size);
	}

	@Test
	public void firstBootOnAnEnglishDeviceAsksForTheLanguage() {
		host = new GameHost();
		// No @Config here, so Robolectric's default English locale applies.
		assertTrue(host.runUntil(() -> host.game.sceneStep == 501 && host.game.currentScene == 200, 20000, false));
		// A new button takes a few frames before it fires.
		host.run(500, false);
		// This tap must lead to language 2, with English text as checked below.
		host.tapSprite(57);
		assertTrue(host.runUntil(() -> host.game.currentScene == 300, 20000, false));
		assertEquals(2, host.game.languageId);
		assertEquals("Quit the app?", host.game.localize("アプリを終了しますか？"));
		// %s takes pet 1's name and the doubled %% comes out as a single %, which leaves "%r" in
		// the text.
		assertEquals("Blackie gave you%ra [Treasure]", host.game.formatText("%sから%%r【たからもの】をもらいました", new Object[] { host.game.getPetName(1) }));
	}

	@Test
	@Config(qualifiers = "ja")
	public void aSecondStartReadsWhatTheFirstSaved() {
		host = new GameHost();
		assertTrue(host.runUntil(() -> host.game.currentScene == 300, 30000, false));
		host.game.setSilver(123);
		host.game.flagBytes[3] = 4;
		// The save must happen before stop, so that the second host has something to read.
		host.game.saveGame(false);
		host.stop();
		host = new GameHost();
		assertTrue(host.runUntil(() -> host.game.currentScene == 300, 30000, false));
		assertEquals(123, host.game.getSilver());
		assertEquals(4, host.game.flagBytes[3]);
	}

	@Test
	@Config(qualifiers = "ja")
	public void aNewerVersionOnTheServerBringsTheUpdatePromptAndLaterClosesIt() {
		VersionServer.answer("9.0,1,1,0");
		host = new GameHost();
		assertTrue(host.runUntil(() -> TutorialScreen.isRunning(host.game) && host.game.spriteLayer.used[59], 20000, false));
		// The installed version's first part is 1, below the server's 9.0.
		assertEquals(1, host.activity.getVersionPart(0));
		host.run(500, false);
		host.tapSprite(59);
		assertTrue(host.runUntil(() -> !TutorialScreen.isRunning(host.game), 5000, false));
		assertEquals("9.0", host.game.answeredVersion);
		// Once closed, a further update leaves it idle.
		TutorialScreen.getInstance(host.game).update();
		assertFalse(TutorialScreen.isRunning(host.game));
		assertTrue(host.runUntil(() -> host.game.currentScene == 300, 30000, false));
		// Once the version is answered, the prompt is no longer needed.
		assertFalse(TutorialScreen.needsUpdate(host.game));
	}
}
