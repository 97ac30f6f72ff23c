package jp.co.cymevan.spoonpetatsume;

/**
 * What happens in the garden around PetScene's state machine: the day's ticket bubbles, the gifts
 * button, and the steps of the first-play guide that the garden takes (the guide's flags 1, 2, 7
 * and 10 are set nowhere else).
 */
final class GardenEvents {
	/** The guide's steps: 1 menu, 2 shop, 3 and 4 goods, 5 goods placed, 7 spoon lesson, 8 poured, 10 done */
	private static final int[] GUIDE_FLAGS = { 1, 2, 3, 4, 5, 7, 8, 10 };

	private GardenEvents() {
	}

	/** Every garden frame, before the state: bubbles of a new day, and whether the info popup may show. */
	static void begin(AlbumScene2 game) {
		PetScene.getInstance(game).updateSlots();
	}

	/**
	 * On entering the garden's idle state: the gifts button when gifts wait; and once goods are
	 * placed in the guide (flag 5), the first pet comes to a drop point for the spoon lesson (flag 7).
	 */
	static void setup(AlbumScene2 game) {
		if (game.giftCount > 0) showGiftButton(game);
		GridFlagSet flags = game.dataStore;
		// This runs only between flag 5 and flags 7, 8 and 10, and setting 7 keeps it from running
		// twice.
		if (flags.isSet(5) && !flags.isSet(7) && !flags.isSet(8) && !flags.isSet(10)) {
			if (!game.nekoExists[0]) {
				game.respawnNeko(0);
				// If the pet has no slot it is started without being put on a drop point.
				int slot = game.findNeko(0);
				if (slot >= 0) game.putOnPoint(slot, 0, 0);
				game.startNeko(0);
			}
			flags.set(7);
			// The step is saved at once so it survives a restart.
			game.saveGame(false);
		}
	}

	/**
	 * Idle and spoon frames: the guide starts on the first visit (flag 1: to the menu), goes on to
	 * the shop when the menu is opened (flag 2), and ends after the first pour (flag 8 to 10). A
	 * gift that comes while the garden is watched shows the gifts button.
	 */
	static void update(AlbumScene2 game) {
		GridFlagSet flags = game.dataStore;
		boolean guide = false;
		// When no guide flag is set at all, this is the first visit.
		for (int f : GUIDE_FLAGS) guide |= flags.isSet(f);
		if (!guide) {
			flags.set(1);
			game.saveGame(false);
		} else if (flags.isSet(1) && game.isMenuPressed()) {
			flags.clear(1);
			flags.set(2);
			game.saveGame(false);
		} else if (flags.isSet(8) && !flags.isSet(10) && game.sceneStep == 101) {
			// After this only flag 10 of the guide is left, so neither setup nor this method acts
			// on the guide again.
			flags.clear(5);
			flags.clear(8);
			flags.set(10);
			game.saveGame(false);
		}
		// Slot 12 is the gifts button's own slot, so the button is not placed twice.
		if (game.sceneStep == 101 && game.giftCount > 0 && !game.spriteLayer.used[12]) showGiftButton(game);
	}

	/** Gifts button (action 40 → gifts screen) at the bottom right */
	private static void showGiftButton(AlbumScene2 game) {
		int w = game.getImageWidth(184);
		int h = game.getImageHeight(184);
		// The button sits 10 pixels in from the right and bottom edges of the view.
		game.placeButton(12, 184, game.graphics.getViewWidth() - w - 10, game.graphics.getViewHeight() - h - 10, 40);
	}
}
