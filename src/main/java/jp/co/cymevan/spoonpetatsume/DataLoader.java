package jp.co.cymevan.spoonpetatsume;

import jp.co.cymevan.engine.CommonUtils;
import jp.co.cymevan.engine.GlCanvas;
import jp.co.cymevan.script.ScriptRunner;

/**
 * データロード用スクリプトリーダ
 */
public final class DataLoader extends ScriptRunner {
	AlbumScene2 game;
	private int tmp[] = new int[20];
	private String[] names = new String[10];
	GlCanvas graphics;

	public DataLoader(AlbumScene2 mainRef) {
		super(mainRef.gameSystem, mainRef.petMenu, mainRef.bufferLimits, mainRef.dataStore.bits, mainRef.sprites);
		this.game = mainRef;
		this.graphics = game.graphics;
	}

	/**
	 * Both round brackets become the same %R token, so the original bracket type cannot be
	 * recovered.
	 */
	private String escapeBrackets(String msg) {
		if (game.needsBracketEscape() && !CommonUtils.isEmpty(msg)) {
			msg = msg.replace("(", "%R");
			msg = msg.replace(")", "%R");
		}
		return msg;
	}

	/**
	 * Each record is keyed by a 2-byte id, and the list ends at the first negative id. The eight
	 * rate columns are added into rateTotals, which is cleared first so that reloading does not
	 * double count.
	 */
	private void loadCharacters() {
		tmp[1] = 0;
		tmp[2] = 0;
		for (int i = 0; i < game.rateTotals.length; i++) {
			game.rateTotals[i] = 0;
		}
		CommonUtils.fillArray(game.nekoIds, -1);
		while (true) {
			if ((tmp[0] = (short) readUnsigned(2)) < 0) {
				break;

			}
			game.isNekoPlaying[tmp[0]] = true;
			game.petNames[tmp[0]] = game.localize(readString());
			game.nekoLevel[tmp[0]] = (short) readUnsigned(2);
			game.nekoIds[tmp[0]] = (short) readUnsigned(2);
			game.frameCounts[tmp[0]] = (short) readUnsigned(2);
			game.animPrefixA[tmp[0]] = readString();
			game.animPrefixB[tmp[0]] = readString();
			game.animPrefixC[tmp[0]] = readString();
			game.petAnimKeys[tmp[0]] = readString();
			game.petSubNames[tmp[0]] = game.localize(readString());
			game.petComments[tmp[0]] = escapeBrackets(game.localize(readString()));
			game.petOptionKeys[tmp[0]] = readString();
			game.petExtraKeys[tmp[0]] = readString();
			game.petAssetKeys[tmp[0]] = readString();
			game.petStates[tmp[0]] = (short) readUnsigned(2);
			// This builds the reverse lookup from state to pet. A later pet with the same state
			// overwrites the earlier one.
			game.stateToPet[game.petStates[tmp[0]]] = tmp[0];
			game.petRates[tmp[0]] = (short) readUnsigned(2);
			game.petBonusPercent[tmp[0]] = (short) readUnsigned(2);
			for (tmp[2] = 0; tmp[2] < 8; tmp[2]++) {
				game.petRates2[tmp[0]][tmp[2]] = (short) readUnsigned(2);
				game.rateTotals[tmp[2]] += game.petRates2[tmp[0]][tmp[2]];
			}
		}
		
		// nekoIds starts filled with -1, so pets absent from the data are skipped when sorting.
		game.itemCounts = CommonUtils.argsortSkipping(game.nekoIds, -1);
	}

	/**
	 * petCounts lists the ids in file order, and itemTotal is their count. Timers are cleared only
	 * for ids below 200.
	 */
	private void loadItems() {
		game.itemTotal = 0;
		while (true) {
			if ((tmp[0] = (short) readUnsigned(2)) < 0) {
				break;
			}
			game.petCounts[game.itemTotal] = tmp[0];
			game.spotNames[tmp[0]] = game.localize(readString());
			game.itemInfo[tmp[0]] = readString();
			game.itemDescriptions[tmp[0]][0] = escapeBrackets(game.localize(readString()));
			game.itemDescriptions[tmp[0]][1] = escapeBrackets(game.localize(readString()));
			game.itemImageNames[tmp[0]] = readString();
			new StringBuilder("png:").append(game.itemImageNames[tmp[0]]);
			game.itemXmlNames[tmp[0]][0] = readString();
			game.itemXmlNames[tmp[0]][1] = readString();
			game.itemXmlNames[tmp[0]][2] = readString();
			new StringBuilder("xml:").append(game.itemXmlNames[tmp[0]][0]);
			game.exclusive[tmp[0]] = readUnsigned(1) == 1;
			game.nekoKinds[tmp[0]] = (byte) readUnsigned(1);
			game.nekoEnergy[tmp[0]] = (byte) readUnsigned(1);
			game.nekoSleepState[tmp[0]] = (byte) readUnsigned(1);
			if (tmp[0] < 200) {
				game.petTimers[tmp[0]] = 0;
			}
			game.itemTotal++;
		}

	}

	/**
	 * This must run after loadItems, because it increments petTimers that loadItems has just
	 * zeroed. The count per index is the number of entries on that page.
	 */
	private void loadItemIndex() {
		while (true) {
			if ((tmp[0] = (short) readUnsigned(2)) < 0) {
				break;
			}
			int index = game.picOffsetY[tmp[0]] = (short) readUnsigned(2);
			game.picAlphas[tmp[0]] = (short) readUnsigned(2);
			game.pageSlots[index][game.picAlphas[tmp[0]]] = tmp[0];
			game.petTimers[index]++;
			game.cellXOffsets[tmp[0]] = 0;
			for (int j = 0; j < 6; j++) {
				String name = game.itemKeys[tmp[0]][j] = readString();
				game.limitTable[tmp[0]][j] = readUnsigned(1);
				game.picGroups[tmp[0]][j] = readUnsigned(1);
				// 名前がある数を数える
				if (null != name) {
					game.cellXOffsets[tmp[0]]++;
				}
			}
		}
	}

	private void loadBonuses() {

		while (true) {
			if ((tmp[0] = (short) readUnsigned(2)) < 0) {
				break;
			}
			game.itemBonusA[tmp[0]] = (short) readUnsigned(2);
			game.itemBonusB[tmp[0]] = (short) readUnsigned(2);
			game.itemBonusC[tmp[0]] = (short) readUnsigned(2);
			game.buttonXs[tmp[0]] = (short) readUnsigned(2);
			game.buttonYs[tmp[0]] = (short) readUnsigned(2);
			game.cellOffsetX[tmp[0]] = (short) readUnsigned(2);
		}
	}

	/**
	 * A header of up to 150 column ids comes first and ends with a negative value. Each row after
	 * it holds exactly one 2-byte value per header column.
	 */
	private void loadScores() {
		int[] columnIds = new int[150];
		int k = 0;
		for (short i = 0; i < 150; i++) {
			if ((tmp[0] = (short) readUnsigned(2)) < 0) {
				break;
			}
			columnIds[k++] = tmp[0];
		}
		for (int i = 0; i < game.itemStock.length; i++) {
			game.itemStock[i] = 0;
		}
		while (true) {
			if ((tmp[1] = (short) readUnsigned(2)) < 0) {
				break;
			}
			for (int i = 0; i < k; i++) {
				short val = (short) readUnsigned(2);
				game.frameTable[columnIds[i]][tmp[1]] = val;
				game.itemStock[tmp[1]] += val;
			}
		}

	}

	private void loadShops() {
		int k = 0;
		while (true) {
			if ((tmp[0] = (short) readUnsigned(2)) < 0) {
				break;
			}
			// Invalid ids still skip their 6-byte record (1+2+1+2 bytes) so that the stream stays
			// aligned. Only valid ids take a slot in k.
			if (!AlbumScene2.isValidIndex(tmp[0])) {
				readUnsigned(6);
			} else {
				game.cellOffsetY[k] = tmp[0];
				game.itemCategory[k] = (byte) readUnsigned(1);
				game.nekoRankLevel[k] = readUnsigned(2);
				game.isNekoLocked[k] = readUnsigned(1) == 1;
				game.picXs[k] = readUnsigned(2);
				k++;
			}
		}
	}

	/**
	 * Slots are numbered in file order, and slotIndexOf maps an id back to its slot. slotCount
	 * ends up as the number of records read.
	 */
	private void loadPlaces() {
		tmp[1] = 0;
		while (true) {
			if ((tmp[0] = (short) readUnsigned(2)) < 0) {
				break;
			}
			game.slotPetIds[tmp[1]] = tmp[0];
			game.imageNames[tmp[1]] = game.localize(readString());
			game.labelNames[tmp[1]] = escapeBrackets(game.localize(readString()));
			game.keyNames[tmp[1]] = readString();
			game.petVisible[tmp[1]] = (short) readUnsigned(2);
			game.slotIndexOf[tmp[0]] = tmp[1];
			tmp[1]++;
		}

		game.slotCount = tmp[1];
	}
	
	/**
	 * 会話ダイアログ状態
	 */
	private void loadDialogs() {
		short count = (short) readUnsigned(2);
		game.stageData = new DialogTable(count);
		for (int j = 0; j < count; j++) {
			// Entries are stored at an index read from the data, not at j, so the indexes must lie
			// below count.
			short index = (short) readUnsigned(2);
			game.stageData.types[index] = readUnsigned(2);
			game.stageData.texts[index] = game.localize(readString());
			game.stageData.values[index] = readUnsigned(2);
		}
	}
	
	private void loadEvents() {		
		short count = (short) readUnsigned(2);
		game.saveData = new ItemSlotTable(count);
		for (int i = 0; i < count; i++) {
			game.saveData.slotIds[i] = readUnsigned(2);
			game.saveData.slotCounts[i] = readUnsigned(2);
			game.saveData.slotOffsets[i] = readUnsigned(2);
			game.saveData.slotLevels[i] = readUnsigned(2);
			ItemSlotTable table = game.saveData;
			String kind = readString();
			// An empty kind or an unknown word leaves slotFlags at its default value. Note that uranai
			// maps to 5 and special maps to 4.
			if (!CommonUtils.isEmpty(kind)) {
				// 店舗
				if (CommonUtils.equalsNullSafe(kind, "shop")) {
					table.slotFlags[i] = 1;
				// 模様替え
				} else if (CommonUtils.equalsNullSafe(kind, "moyou")) {
					table.slotFlags[i] = 2;
				// 遊び場
				} else if (CommonUtils.equalsNullSafe(kind, "asobiba")) {
					table.slotFlags[i] = 3;
				// 占い
				} else if (CommonUtils.equalsNullSafe(kind, "uranai")) {
					table.slotFlags[i] = 5;					
				// 特別
				} else if (CommonUtils.equalsNullSafe(kind, "special")) {
					table.slotFlags[i] = 4;
				}
			}				
			game.saveData.slotTimers[i] = readUnsigned(2);
		}
	}

	@Override
	public final boolean handleGameOpcode(int cmd) {
		// Only command 1000 is handled here and returns false. Any other command returns true
		// without reading anything.
		if (cmd == 1000) {
			int opt = readUnsigned(2);
			switch (opt) {
			case 0:
				int k = 0;
				int helpId = 0;
				// Help lines are filled page by page. Kind 100 closes the current page with -1 and
				// switches to the page given by the offset field, resetting that page's total.
				while (true) {
					short kind = (short) readUnsigned(2);
					if (kind < 0) {
						break;
					}
					String text = readString();
					boolean enableItem = readUnsigned(1) == 1;

					// アイテムオフセット
					int itemOffsetNo = readUnsigned(2);
					switch (kind) {
					case 0:
						// テキスト
						text = game.localize(text);
						game.frameTable2[helpId][k] = kind;
						text = AlbumScene2.escapeMessage(text);
						game.itemTextLines[helpId][k] = text;
						game.itemFlagGrid[helpId][k] = enableItem;
						game.itemOffsets[helpId][k] = itemOffsetNo;
						game.offsetTotals[helpId] += game.itemOffsets[helpId][k];
						k++;
						break;

					case 1:
						game.frameTable2[helpId][k] = kind;
						game.altTextLabels[helpId][k] = text;
						game.itemFlagGrid[helpId][k] = enableItem;
						game.itemOffsets[helpId][k] = itemOffsetNo;
						game.offsetTotals[helpId] += game.itemOffsets[helpId][k];
						k++;
						break;
					case 2:
						game.frameTable2[helpId][k] = kind;
						game.itemOffsets[helpId][k] = itemOffsetNo;
						game.offsetTotals[helpId] += game.itemOffsets[helpId][k];

						k++;
						break;

					case 100:
						// ページ切り替え
						new StringBuilder("change helpId:").append(helpId).append(" -> ").append(itemOffsetNo)
								.append(" (").append(k).append(",").append(game.offsetTotals[helpId]).append(")");
						game.frameTable2[helpId][k] = -1;
						game.offsetTotals[itemOffsetNo] = 0;
						k = 0;
						helpId = itemOffsetNo;
						break;
					}
				}

				// 終端
				game.frameTable2[helpId][k] = -1;
				game.helperCount = 0;
				while (true) {
					short kind = (short) readUnsigned(2);
					if (kind < 0) {
						break;
					}
					int frontChara = readUnsigned(2);
					int backChara = readUnsigned(2);
					game.helperTable[game.helperCount][0] = kind;
					game.helperTable[game.helperCount][1] = frontChara;
					game.helperTable[game.helperCount][2] = backChara;
					game.helperCount++;
				}
				break;
			case 1:
				loadCharacters();

				break;
			case 2:
				loadItems();

				loadItemIndex();

				loadBonuses();

				loadScores();

				break;
			case 3:
				loadShops();

				break;
			case 4:
				loadPlaces();
				break;
			case 5:
				loadDialogs();
				break;
			case 6:
				loadEvents();
				break;
			}
		} else {
			return true;
		}
		return false;
	}

	@Override
	public final void onCommand(String action, String value) {
		game.petMenu.show(action, value);
	}

	@Override
	public final boolean readAndDispatch() {
		// The leading 2-byte value is read only to skip it, and then the two strings are passed to
		// the menu.
		readUnsigned(2);

		strings[0] = readString();
		strings[1] = readString();

		onCommand(strings[0], strings[1]);
		return true;
	}
}
