package jp.co.cymevan.spoonpetatsume;

/** メッセージ中の置換記号を名前に置き換えます。 */
public final class MessageFormatter {
	public String[] characterNames;
	public String[] itemNames;
	public String[] takaraNames;
	public String[] bgNames;

	int petIndex, itemIndex, takaraIndex, bgIndex, luckyIndex, drawnIndex;

	/**
	 * format never replaces %r, so it survives into the returned text.
	 */
	final String[] tipMessages = {
		"【%drawn】が%r【%item】で%r遊んでいると" +
		"ころに出会えたら%r" +
		"今日はラッキーなことがあるかも！",

		"【%takara】を身につけた%r" +
		"【%drawn】が歩いていたら%r" +
		"今日はハッピーな1日になるよ！",

		"今日のおすすめコーデは%r" +
		"【%takara】！%rみんなにオシャレさせちゃおう！",

		"今日は気分を変えて%rもようがえなんてどうかな？%r" +
		"【%bg】が%rおすすめだよ！",

		"【%bg】に%r" +
		"【%item】を%rセットしておくと" +
		"【%drawn】が%r幸せを運んできてくれるかも？",
	};
	final String[] luckyMessages = {
		"やったね！大当たりだよ！%r今日のラッキーペット【%lucky】が" +
		"%r願い事を叶えてくれるかも！",

		"すごい！大当たりだよ！%r今日のラッキーペット【%lucky】に" +
		"%r会えたら最高の一日になるよ！"
	};

	/**
		* メッセージ中の置換記号を名前に置き換える
		*
		* @param message 置換対象のメッセージ
		* @param pet %pet に入るキャラクタ
		* @param item %item に入るアイテム
		* @param takara %takara に入るアイテム
		* @param bg %bg に入る背景
		* @param lucky %lucky に入るキャラクタ
		* @param drawn %drawn に入るキャラクタ
		*/
	public final String format(AlbumScene2 game, String message, int pet, int item, int takara, int bg, int lucky, int drawn) {
		// Falls back to the numeric ID when there is no name table or the entry is null. An ID
		// outside a table throws ArrayIndexOutOfBoundsException.
		String petName = String.valueOf(pet);
		String luckyName = String.valueOf(lucky);
		String drawnName = String.valueOf(drawn);
		if(characterNames != null) {
			petName = characterNames[pet];
			luckyName = characterNames[lucky];
			drawnName = characterNames[drawn];
		}
		if(petName == null) {
			petName = Integer.toString(pet);
		}
		if(luckyName == null) {
			luckyName = Integer.toString(lucky);
		}
		if(drawnName == null) {
			drawnName = Integer.toString(drawn);
		}

	    String itemName = String.valueOf(item);
	    if(itemNames != null) {
	    	// There is no null fallback here. A null entry in itemNames or bgNames makes replace
	    	// throw NullPointerException.
	    	itemName = itemNames[item];
	    }

		String takaraName = String.valueOf(takara);
		if(takaraNames != null) {
			// The name comes from game.getTreasureName; takaraNames only decides whether that call
			// is made.
			takaraName = game.getTreasureName(takara, true);
		}

		String bgName = String.valueOf(bg);
		if(bgNames != null) {
			bgName = bgNames[bg];
		}

		// Replacement runs in this order. A name that contains a later placeholder, such as a pet
		// name containing "%item", gets that placeholder replaced too.
		message = message
			.replace("%pet", petName)
			.replace("%drawn", drawnName)
			.replace("%lucky", luckyName)
			.replace("%item", itemName)
			.replace("%takara", takaraName)
			.replace("%bg", bgName);

		return message;
	}
}
