/*
 * Reads the game's tables from a binary script stream into arrays on the AlbumScene2 scene.
 * handleGameOpcode catches command 1000, reads a 2-byte option and hands off to one loader per
 * table. Most tables are lists of records that end at the first negative 2-byte id, read with
 * readUnsigned and readString in a fixed field order. The scene's text fields go through localize
 * and, for comments and descriptions, escapeBrackets. Other script commands take two strings and
 * pass them to the scene's message layer.
 */
package jp.co.cymevan.spoonpetatsume;

import jp.co.cymevan.engine.CommonUtils;
import jp.co.cymevan.engine.GlCanvas;
import jp.co.cymevan.script.ScriptRunner;

/**
 * データロード用スクリプトリーダ
 */
public final class DataLoader extends ScriptRunner {
	AlbumScene2 game;
	/**
	 * Shared scratch for every loader: tmp[0] holds the record id just read, tmp[1] a running slot
	 * counter or row id, and tmp[2] a column index, so nothing in it carries meaning from one
	 * loader to the next.
	 */
	private int tmp[] = new int[20];
	private String[] names = new String[10];
	GlCanvas graphics;

	public DataLoader(AlbumScene2 mainRef) {
		// The runner is built from the scene's system, message layer, buffer limits, bit store and
		// list views.
		super(mainRef.gameSystem, mainRef.messageLayer, mainRef.bufferLimits, mainRef.dataStore.bits, mainRef.listViews);
		this.game = mainRef;
		this.graphics = game.graphics;
	}

	private String escapeBrackets(String msg) {
		// Null or empty text and scenes that do not need escaping return msg unchanged; otherwise
		// both brackets become the same token, so "a(b)" turns into "a%Rb%R".
		if (game.needsBracketEscape() && !CommonUtils.isEmpty(msg)) {
			msg = msg.replace("(", "%R");
			msg = msg.replace(")", "%R");
		}
		return msg;
	}

	/**
	 * Each record is keyed by a 2-byte id, and the list ends at the first negative id. The eight
	 * rate columns are added into foodLikingTotals, which is cleared first so that reloading does not
	 * double count.
	 */
	private void loadCharacters() {
		tmp[1] = 0;
		tmp[2] = 0;
		for (int i = 0; i < game.foodLikingTotals.length; i++) {
			game.foodLikingTotals[i] = 0;
		}
		CommonUtils.fillArray(game.notebookNumbers, -1);
		while (true) {
			// Casting the 2-byte value to short makes 0x8000 to 0xFFFF negative, so 0xFFFF reads
			// as -1 and ends the list; every list loader here uses this terminator.
			if ((tmp[0] = (short) readUnsigned(2)) < 0) {
				break;

			}
			game.isNekoPlaying[tmp[0]] = true;
			game.petNames[tmp[0]] = game.localize(readString());
			game.nekoLevel[tmp[0]] = (short) readUnsigned(2);
			game.notebookNumbers[tmp[0]] = (short) readUnsigned(2);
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
			game.petTreasures[tmp[0]] = (short) readUnsigned(2);
			// Reverse map from treasure id to the pet that carries it: pet 3 with treasure 12 sets
			// treasurePets[12] = 3, and a later pet with the same treasure overwrites it.
			game.treasurePets[game.petTreasures[tmp[0]]] = tmp[0];
			game.petVisitPercent[tmp[0]] = (short) readUnsigned(2);
			game.petTreasurePercent[tmp[0]] = (short) readUnsigned(2);
			// Each pet has eight 2-byte liking values; if pets 1 and 2 have 5 and 7 in column 0,
			// foodLikingTotals[0] ends at 12.
			for (tmp[2] = 0; tmp[2] < 8; tmp[2]++) {
				game.foodLiking[tmp[0]][tmp[2]] = (short) readUnsigned(2);
				game.foodLikingTotals[tmp[2]] += game.foodLiking[tmp[0]][tmp[2]];
			}
		}
		
		// notebookNumbers starts filled with -1, so pets absent from the data are skipped when sorting.
		game.notebookOrder = CommonUtils.argsortSkipping(game.notebookNumbers, -1);
	}

	/**
	 * itemList lists the ids in file order, and itemTotal is their count. Timers are cleared only
	 * for ids below 200.
	 */
	private void loadItems() {
		game.itemTotal = 0;
		while (true) {
			if ((tmp[0] = (short) readUnsigned(2)) < 0) {
				break;
			}
			// Items are appended at itemTotal, so itemList[0..itemTotal-1] holds the ids in the
			// order the stream lists them.
			game.itemList[game.itemTotal] = tmp[0];
			game.itemDisplayNames[tmp[0]] = game.localize(readString());
			game.itemInfo[tmp[0]] = readString();
			game.itemDescriptions[tmp[0]][0] = escapeBrackets(game.localize(readString()));
			game.itemDescriptions[tmp[0]][1] = escapeBrackets(game.localize(readString()));
			game.itemImageNames[tmp[0]] = readString();
			new StringBuilder("png:").append(game.itemImageNames[tmp[0]]);
			game.itemXmlNames[tmp[0]][0] = readString();
			game.itemXmlNames[tmp[0]][1] = readString();
			game.itemXmlNames[tmp[0]][2] = readString();
			new StringBuilder("xml:").append(game.itemXmlNames[tmp[0]][0]);
			// Four single bytes follow; exclusive is true only when its byte is exactly 1.
			game.exclusive[tmp[0]] = readUnsigned(1) == 1;
			game.itemKinds[tmp[0]] = (byte) readUnsigned(1);
			game.itemSizes[tmp[0]] = (byte) readUnsigned(1);
			game.nekoSleepState[tmp[0]] = (byte) readUnsigned(1);
			if (tmp[0] < 200) {
				game.itemSpotCounts[tmp[0]] = 0;
			}
			game.itemTotal++;
		}

	}

	/**
	 * This must run after loadItems, because it increments itemSpotCounts that loadItems has just
	 * zeroed. The count per index is the number of entries on that page.
	 */
	private void loadItemIndex() {
		while (true) {
			if ((tmp[0] = (short) readUnsigned(2)) < 0) {
				break;
			}
			// Each spot record gives the owning item index and the spot's position within that
			// item; the spot id is then stored at itemSpots[item][position], so item 5 with spot
			// 40 at position 2 sets itemSpots[5][2] = 40.
			int index = game.spotItems[tmp[0]] = (short) readUnsigned(2);
			game.spotIndexInItem[tmp[0]] = (short) readUnsigned(2);
			game.itemSpots[index][game.spotIndexInItem[tmp[0]]] = tmp[0];
			game.itemSpotCounts[index]++;
			game.spotMotionCounts[tmp[0]] = 0;
			// All six motion slots are read for every spot, each as a name, a 1-byte weight and a
			// 1-byte picture group, whether or not the name is present.
			for (int j = 0; j < 6; j++) {
				String name = game.spotMotions[tmp[0]][j] = readString();
				game.spotMotionWeights[tmp[0]][j] = readUnsigned(1);
				game.picGroups[tmp[0]][j] = readUnsigned(1);
				// 名前がある数を数える
				if (null != name) {
					game.spotMotionCounts[tmp[0]]++;
				}
			}
		}
	}

	private void loadBonuses() {

		while (true) {
			if ((tmp[0] = (short) readUnsigned(2)) < 0) {
				break;
			}
			// Six 2-byte fields per spot id, in this fixed order; ids never listed keep their old
			// values.
			game.spotSilverSpoons[tmp[0]] = (short) readUnsigned(2);
			game.spotGoldPercent[tmp[0]] = (short) readUnsigned(2);
			game.spotStaySeconds[tmp[0]] = (short) readUnsigned(2);
			game.spotOffsetX[tmp[0]] = (short) readUnsigned(2);
			game.spotOffsetY[tmp[0]] = (short) readUnsigned(2);
			game.cellOffsetX[tmp[0]] = (short) readUnsigned(2);
		}
	}

	private void loadScores() {
		// Header of up to 150 column ids, ended by a negative id; k is how many were read and sets
		// the width of every row below.
		int[] columnIds = new int[150];
		int k = 0;
		for (short i = 0; i < 150; i++) {
			if ((tmp[0] = (short) readUnsigned(2)) < 0) {
				break;
			}
			columnIds[k++] = tmp[0];
		}
		// Totals are zeroed before the rows are summed so that a reload starts from zero.
		for (int i = 0; i < game.itemLikingTotals.length; i++) {
			game.itemLikingTotals[i] = 0;
		}
		while (true) {
			if ((tmp[1] = (short) readUnsigned(2)) < 0) {
				break;
			}
			// Each row id is followed by k values, one per header column; with columns 2 and 9 and
			// row 7 holding 4 and 6, itemLiking[2][7] = 4, itemLiking[9][7] = 6 and
			// itemLikingTotals[7] grows by 10.
			for (int i = 0; i < k; i++) {
				short val = (short) readUnsigned(2);
				game.itemLiking[columnIds[i]][tmp[1]] = val;
				game.itemLikingTotals[tmp[1]] += val;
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
				// Entries are packed by k, not by id, and cellOffsetY[k] keeps the id that the
				// entry came from.
				game.cellOffsetY[k] = tmp[0];
				game.itemCategory[k] = (byte) readUnsigned(1);
				game.nekoRankLevel[k] = readUnsigned(2);
				game.isNekoLocked[k] = readUnsigned(1) == 1;
				game.picXs[k] = readUnsigned(2);
				k++;
			}
		}
	}

	private void loadPlaces() {
		tmp[1] = 0;
		while (true) {
			if ((tmp[0] = (short) readUnsigned(2)) < 0) {
				break;
			}
			// Slots are numbered in read order; slotTreasures maps slot to id and slotIndexOf maps
			// id back to slot, so the third record, id 17, gives slotTreasures[2] = 17 and
			// slotIndexOf[17] = 2.
			game.slotTreasures[tmp[1]] = tmp[0];
			game.treasureNames[tmp[1]] = game.localize(readString());
			game.treasureTexts[tmp[1]] = escapeBrackets(game.localize(readString()));
			game.treasureKeys[tmp[1]] = readString();
			game.petVisible[tmp[1]] = (short) readUnsigned(2);
			game.slotIndexOf[tmp[0]] = tmp[1];
			tmp[1]++;
		}

		// slotCount is the number of records read before the terminator.
		game.slotCount = tmp[1];
	}
	
	/**
	 * 会話ダイアログ状態
	 */
	private void loadDialogs() {
		// The dialog table is rebuilt with exactly count entries, so a reload replaces the
		// previous table.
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
		// One area per counted record: a 2-byte left, top, width and height, a kind word and a
		// 2-byte timer, in that order.
		game.infoAreas = new ItemSlotTable(count);
		for (int i = 0; i < count; i++) {
			game.infoAreas.areaLefts[i] = readUnsigned(2);
			game.infoAreas.areaTops[i] = readUnsigned(2);
			game.infoAreas.areaWidths[i] = readUnsigned(2);
			game.infoAreas.areaHeights[i] = readUnsigned(2);
			ItemSlotTable table = game.infoAreas;
			String kind = readString();
			// An empty kind or an unknown word leaves slotFlags at its default value. Note that uranai
			// maps to 5 and special maps to 4.
			if (!CommonUtils.isEmpty(kind)) {
				// 店舗
				if (CommonUtils.equalsNullSafe(kind, "shop")) {
					table.areaKinds[i] = 1;
				// 模様替え
				} else if (CommonUtils.equalsNullSafe(kind, "moyou")) {
					table.areaKinds[i] = 2;
				// 遊び場
				} else if (CommonUtils.equalsNullSafe(kind, "asobiba")) {
					table.areaKinds[i] = 3;
				// 占い
				} else if (CommonUtils.equalsNullSafe(kind, "uranai")) {
					table.areaKinds[i] = 5;					
				// 特別
				} else if (CommonUtils.equalsNullSafe(kind, "special")) {
					table.areaKinds[i] = 4;
				}
			}				
			game.infoAreas.slotTimers[i] = readUnsigned(2);
		}
	}

	@Override
	public final boolean handleGameOpcode(int cmd) {
		// Only command 1000 is handled here; the 2-byte option after it picks which table follows
		// in the stream.
		if (cmd == 1000) {
			int opt = readUnsigned(2);
			switch (opt) {
			case 0:
				int k = 0;
				int helpId = 0;
				while (true) {
					// Each help record is a 2-byte kind, a string, a flag byte and a 2-byte
					// number; the number is a line height for kinds 0 to 2 and a page id for kind
					// 100.
					short kind = (short) readUnsigned(2);
					if (kind < 0) {
						break;
					}
					String text = readString();
					boolean enableItem = readUnsigned(1) == 1;

					// アイテムオフセット
					int itemOffsetNo = readUnsigned(2);
					// Kind 0 stores localized, escaped text, kind 1 uses the string as an image
					// name, and kind 2 adds only height; each adds its height to the page total,
					// and any other kind is read but stored nowhere.
					switch (kind) {
					case 0:
						// テキスト
						text = game.localize(text);
						game.helpLineKinds[helpId][k] = kind;
						text = AlbumScene2.escapeMessage(text);
						game.helpLineTexts[helpId][k] = text;
						game.helpLineCentred[helpId][k] = enableItem;
						game.helpLineHeights[helpId][k] = itemOffsetNo;
						game.helpPageHeights[helpId] += game.helpLineHeights[helpId][k];
						k++;
						break;

					case 1:
						game.helpLineKinds[helpId][k] = kind;
						game.helpLineImages[helpId][k] = text;
						game.helpLineCentred[helpId][k] = enableItem;
						game.helpLineHeights[helpId][k] = itemOffsetNo;
						game.helpPageHeights[helpId] += game.helpLineHeights[helpId][k];
						k++;
						break;
					case 2:
						game.helpLineKinds[helpId][k] = kind;
						game.helpLineHeights[helpId][k] = itemOffsetNo;
						game.helpPageHeights[helpId] += game.helpLineHeights[helpId][k];

						k++;
						break;

					// A page switch closes the current page with kind -1 at position k, zeroes the
					// new page's height and writes the following lines from position 0 of page
					// itemOffsetNo.
					case 100:
						// ページ切り替え
						new StringBuilder("change helpId:").append(helpId).append(" -> ").append(itemOffsetNo)
								.append(" (").append(k).append(",").append(game.helpPageHeights[helpId]).append(")");
						game.helpLineKinds[helpId][k] = -1;
						game.helpPageHeights[itemOffsetNo] = 0;
						k = 0;
						helpId = itemOffsetNo;
						break;
					}
				}

				// 終端
				game.helpLineKinds[helpId][k] = -1;
				game.helperCount = 0;
				// Helper records are triples of a 2-byte kind and two 2-byte numbers, appended in
				// order with helperCount as the row count.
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
				// The four item tables are read in this order from one stream, and loadItemIndex
				// depends on the spot counts that loadItems zeroes.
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
		// Returns false once command 1000 is handled, and true for any other command.
		return false;
	}

	@Override
	public final void onCommand(String action, String value) {
		// Passes the action and value on to the scene's message layer unchanged.
		game.messageLayer.show(action, value);
	}

	@Override
	public final boolean readAndDispatch() {
		// The 2-byte value read first is discarded; two strings follow and go to onCommand, and
		// the method returns true every time.
		readUnsigned(2);

		strings[0] = readString();
		strings[1] = readString();

		onCommand(strings[0], strings[1]);
		return true;
	}
}
