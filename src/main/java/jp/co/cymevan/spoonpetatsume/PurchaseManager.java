/*
 * Tracks in-app purchases for the game. It queries the billing service's inventory on a worker
 * thread, applies owned products to the save data and starts purchases through PurchaseRunnable.
 * Results go to the activity's resultState and pending fields, which setState keeps in step, with
 * -1 meaning busy. Gold-spoon purchases add points and are consumed, and other products unlock
 * their linked stages. Non-gold products missing from a fresh inventory lose that progress.
 * tryPurchase accepts only products whose details the loaded inventory holds, so refreshInventory
 * must finish first.
 */
package jp.co.cymevan.spoonpetatsume;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.cymevan.engine.GlCanvas;
import jp.co.cymevan.spoonpetatsume.billing.BillingResult;
import jp.co.cymevan.spoonpetatsume.billing.BillingService;
import jp.co.cymevan.spoonpetatsume.billing.ConsumeRunnable;
import jp.co.cymevan.spoonpetatsume.billing.Inventory;
import jp.co.cymevan.spoonpetatsume.billing.Purchase;
import jp.co.cymevan.spoonpetatsume.billing.QueryInventoryRunnable;
import jp.co.cymevan.spoonpetatsume.billing.SkuDetails;

/**
 * 課金まわりのクラス
 */
public final class PurchaseManager {
    /** ゲーム本体 */
    AlbumScene2 game;

    /** 課金失敗時のエラーメッセージ */
    String errorMessage;

    /** 課金状態 */
    int state;

    /** 在庫情報 */
    volatile Inventory inventory;
    private GlCanvas graphics;

    /** 課金項目のデータ */
    ProductCatalog catalog;

    /** 次の在庫確認が完了したときの状態 (0、購入の復元では 3) */
    private int doneState = 0;

    public PurchaseManager(AlbumScene2 game) {
        this.game = game;
        graphics = game.graphics;

        // refreshInventory and PurchaseRunnable do their work only while this field is 8. A value
        // of 10 makes them report failure.
        state = 8;
        catalog = new ProductCatalog();
    }

	/**
	 * 渡された項目IDが金スプーン商品かを判定する
	 */
	private static boolean isGoldSpoon(int itemId) {
		// Positions 0 to 3 in ProductCatalog are the gold-spoon products, matching its goldFlags.
		return (itemId >= 0 && itemId <= 3);
	}

    /**
     * 商品の価格を取得する。
     * @param sku 商品ID
     * @return 商品価格。取得できなかった場合には<code>null</code>。
     */
    final String getPrice(String sku) {
        if(!isInventoryLoaded()) {
            return null;
        }
        SkuDetails p = inventory.skuMap.get(sku);
        return p == null ? null : p.price;
    }

    /** UIスレッドで処理を実行する。 */
    final void runOnUi(Runnable target) {
        game.activity.runOnUiThread(target);
    }

    /**
     * 項目のアセット付与処理を行う。
     * @param p 課金情報
     */
    public final void handlePurchase(Purchase p) {
        if(p == null) { return; }

        String productId = p.sku;
        if(productId == null) { return; }
        int itemId = catalog.indexOfProduct(productId);

		// 金スプーンは消費型課金にする
		boolean isConsumable = false;
		// Unknown ids and non-gold products are not consumed and fall to the grant branch. Gold
		// spoons are consumed in both inner cases, and points are added only for a positive price.
		if(itemId < 0) {
			isConsumable = false;
		} else if(!isGoldSpoon(itemId)) {
			isConsumable = false;
		} else { 
			// 金スプーンを付与する
			int price = catalog.getPriceOf(productId);
			if (price <= 0) { // 付与なしで消費する
				isConsumable = true;
			} else {
				isConsumable = true;
				// For "spoonpetatsume_2" at position 1, this adds 120 points and saves before the
				// purchase is consumed.
				game.addPoints(price); /*ひとまず付与*/
				game.saveGame(false); /*セーブ*/
			}
		}

		// 消費型の場合には課金情報を消す
		if(isConsumable) {
			GActivity resultHandler = game.activity;
			BillingService svc = resultHandler.resultHandler;
			BillingService.ConsumeListener listener = resultHandler.placeholderCallback;
			svc.checkNotDisposed();
			svc.flagStart("consume");
			ArrayList<Purchase> args = new ArrayList<Purchase>();
			args.add(p);
			// Consumption runs on a new thread, and this Handler is bound to the calling thread's
			// looper.
			Handler handler = new Handler();
			svc.flagEnd("consume");
			final Thread t = new Thread(new ConsumeRunnable(svc, args, listener, handler));
			t.start();
		} else {
			// 項目の権利付与を行う
			if(productId != null) {
				// Looked up again so that an unknown id (-1) skips both loops. Each grantedItems
				// entry clears that stage's records and each revokedItems entry goes to setItem.
				// The game is saved once, only if either loop ran.
				itemId = catalog.indexOfProduct(productId);
				if(itemId >= 0) {
					boolean needsSave = false;

					// 項目に紐付くステージの処理
					for(int i=0; i<catalog.grantedItems[itemId].length; ++i) {
						int stageIndex = catalog.grantedItems[itemId][i];
						game.clearStageRecords(stageIndex);
						needsSave = true;
					}
		
					// 項目の権利付与
					for(int i=0; i<catalog.revokedItems[itemId].length; ++i) {
						int stageIndex = catalog.revokedItems[itemId][i];
						game.setItem(stageIndex);
						needsSave = true;
					}

					if(needsSave) {
						game.saveGame(false);
					}
				}
			}
		}
    }

    /** 在庫情報を取得済みであれば <code>true</code> を返す。 */
    public final boolean isInventoryLoaded() {
        return inventory != null;
    }

    public final boolean isOwned(int productNo) {
        // True once the loaded inventory has store details for the product. tryPurchase uses this
        // same test.
        return getPrice(catalog.productIds[productNo]) != null;
    }

    public final String getItemName(int index) {
    	String result;
    	if (isGoldSpoon(index)) {
    		result = game.localize(catalog.productNames[index]);
    	} else {
    		// Non-gold products are named by the text of their first linked stage.
    		index = getFirstLinkedItem(index);
        	result = game.stageData.texts[index];
    	}
    	return result;
    }

    /** アイテムの在庫を改めて確認します。 */
    public final void refreshInventory() {
        errorMessage = "アイテムリストの取得に失敗%r電波状況や端末オプションを%rご確認下さい";
        // Read and reset first, so a later plain refresh ends in state 0 even if this one was a
        // restore.
        final int done = doneState;
        doneState = 0;

		// Without a network the result becomes 1 at once and no query is made.
		if(!game.activity.isNetworkConnected()) {
			setState(1); // 通信失敗
		} else {
			switch(state) {
			default:
				break;
			case 8:
				setState(-1); // 確認中

				inventory = null;
				runOnUi(new Runnable() { @Override public void run() {
				        List<String> more = Arrays.asList(catalog.productIds);

				        BillingService svc = game.activity.resultHandler;
				        BillingService.QueryInventoryListener listener =
				        	new BillingService.QueryInventoryListener() {
						    @Override
						    public void onQueryFinished(BillingResult result, Inventory inv) {
						    	if (result.isFailure()) {
						    		new StringBuilder().append("result:").append(result);
						            setState(1);
						            return;
						        }

						        inventory = inv;
							    // Every catalog product is checked, and owned ones go through
							    // handlePurchase.
							    for(int i=0; i<catalog.productCount; ++i) {
							        String productId = catalog.productIds[i];
							        Purchase p = inv.purchaseMap.get(productId);
							        if(p != null) {
							        	handlePurchase(p);
							        } else {
							        	// 項目に伴う進捗の削除
							        	int itemId = catalog.indexOfProduct(productId);
							        	// Non-gold products that are not owned lose progress on
							        	// their available linked stages: slot stage+50 in
							        	// dataStore is cleared and that stage's 30 rank entries
							        	// reset to -1. Their revokedItems flags are then zeroed.
							        	if(itemId >= 0 && !catalog.goldFlags[itemId]) {
							        		for(int k=0; k<catalog.grantedItems[itemId].length; ++k) {
										        int grantedItem = catalog.grantedItems[itemId][k];
										        if(game.isStageAvailable(grantedItem)) {
										            // 進捗を削除する
										            game.dataStore.clear(grantedItem + 50);
										
										            for(int j=0; j<30; ++j) {
										            	game.rankTable[grantedItem][j] = -1;
										            }
										        }
							        		}

								            // アイテムの権利剥奪を行う
								    for(int k=0; k<catalog.revokedItems[itemId].length; ++k) {
								        int revokedItem = catalog.revokedItems[itemId][k];
								        game.flagBytes[revokedItem] = 0;
								    }
							        	}
							        }
							    }

							    // done is 0 after a normal refresh and 3 after restorePurchases.
							    setState(done); // 確認完了
						    }
				        };
				        Handler handler = new Handler();
					    svc.checkNotDisposed();
					    svc.flagStart("queryInventory");
					    svc.flagEnd("refresh inventory");

					    // 在庫の問い合わせは別スレッドで行う
					    final Handler h = handler;
					    // The query runs on its own thread, with the listener and the UI-thread
					    // Handler made above passed to it.
					    final Thread t = new Thread(new QueryInventoryRunnable(svc, more, listener, h));
					    t.start();
					}});
				break;
			case 10:
				setState(1);
				break;
			}
		}
    }

    /** 購入済みの項目を復元する。在庫を問い合わせ直し、完了すると状態 3 になる。 */
    public final void restorePurchases() {
        // Must be set before refreshInventory, which reads and clears it.
        doneState = 3;
        refreshInventory();
    }

    /**
     * 項目の購入を始める。結果は getResult で受け取る。
     * @param productNo 項目番号
     * @return 購入を始めたら <code>true</code>。ストアに並んでいない項目は <code>false</code>。
     */
    public final boolean tryPurchase(int productNo) {
        // Rejects out-of-range numbers and products the loaded inventory has no details for.
        if(productNo < 0 || productNo >= catalog.productCount || !isOwned(productNo)) {
            return false;
        }
        // Sets busy before the UI-thread work starts, so getResult returns -1 until another state
        // is set.
        setState(-1); // 購入中
        runOnUi(new PurchaseRunnable(this, catalog.productIds[productNo]));
        return true;
    }

    /** 購入の結果。処理中は負、成功は 0、失敗は 1。 */
    public final int getResult() {
        return ((GActivity)game.activity).pending ? -1 : getActivityState();
    }

    public final int getActivityState() {
    	return ((GActivity)game.activity).resultState;
    }

    public final int getFirstLinkedItem(int productNo) {
        // Returns the product's first linked stage. The length check covers only the outer array,
        // so the product itself must have at least one linked stage.
        return catalog.grantedItems.length <= 0 ? -1 : catalog.grantedItems[productNo][0];
    }
    public final void setState(int s) {
    	((GActivity)game.activity).resultState = s;
    	// Only -1 sets pending, so any other state ends the wait seen by getResult.
    	if (s == -1) {
    		((GActivity)game.activity).pending = true;
    	} else {
    		((GActivity)game.activity).pending = false;
    	}
}
}
