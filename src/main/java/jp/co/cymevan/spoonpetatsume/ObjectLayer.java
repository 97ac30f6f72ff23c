/*
 * Draws and manages the scene's palette objects in 64 sprite slots on top of SpriteManager.
 * setObject and setPathObject register an item and record link numbers that choose its images; for
 * a link number of 0 or more the image comes from the scene, otherwise from a named tag or a
 * stored frame. drawLayerItems draws one layer's items, handling dimming for inactive items, touch
 * images, scaling, an overlay image, a text label and a shop sparkle, and then calls the base
 * drawing. saveState pushes the current layer and switches to layer 10, and restoreState pops it,
 * so the two must be called in pairs.
 */
package jp.co.cymevan.spoonpetatsume;

import jp.co.cymevan.engine.CachedBitmap;
import jp.co.cymevan.engine.CommonUtils;
import jp.co.cymevan.engine.GlCanvas;
import jp.co.cymevan.engine.MapLayer;
import jp.co.cymevan.script.SpriteManager;

/**
 * パレットオブジェクトの表示レイヤ
 */
public final class ObjectLayer extends SpriteManager {
	protected int baseImageNos[] = new int[64];
	protected boolean activeFlags[] = new boolean[64];
	// 非表示指定
	protected boolean hiddenFlags[] = new boolean[64];
	protected boolean optionFlags[] = new boolean[64];
	private int workValues[] = new int[4];
	private int assignedIds[] = new int[64];
	// 描画前の色スケール退避用
	private float savedColorScale[] = new float[3];
	/**
	 * Stack for saveState and restoreState, holding up to five saved layer numbers.
	 */
	int layerStack[] = new int[5];

	/**
	 * Scale per item: 0 draws at natural size, a positive value is a percentage around the image
	 * centre, and a negative value uses the drawX/drawY/drawW/drawH rectangle.
	 */
	int expandRates[] = new int[64];
	boolean redraw;

	private AlbumScene2 gameCore;

	public ObjectLayer(AlbumScene2 gameCore) {
		super(gameCore.graphics, gameCore.gameSystem);
		this.gameCore = gameCore;
		this.defaultTextColor = GlCanvas.defaultColor();
		this.defaultTextSize = 30;
		this.frameCount = 0;
	}

	/**
	 * パレットオブジェクトを登録
	 */
	public final void setObject(int target, int mapNoFrom, int mapNo, int x, int y, int layerNo,
			int objActionType, int actionArg, int opt) {
		// The item is added with no images or text; its images come later from the link numbers
		// set below.
		addItem(target, null, null, null, null, x, y, layerNo, objActionType, actionArg, opt);
		linkIndexA[target] = mapNoFrom;
		linkIndexB[target] = mapNo;
		linkIndexC[target] = -1;
		// A mapNoFrom of 0 or more clears the frame-only flag, and 1000 then sets it again; a
		// mapNo of 1001 hides the item, and anything else shows it.
		if (mapNoFrom >= 0) {
			lacksFrame[target] = false;
		}
		// 枠のみ
		if (mapNoFrom == 1000) {
			lacksFrame[target] = true;
		}
		// 非表示に
		hiddenFlags[target] = false;
		if (mapNo == 1001) {
			hiddenFlags[target] = true;
		}
		baseImageNos[target] = mapNoFrom;
		optionFlags[target] = false;

	}

	@Override
	public final void addItem(int index, CachedBitmap norImage, CachedBitmap touchImage,
			CachedBitmap hilightImage, String text, int x, int y, int layerNo, int objActionType,
			int actionArg, int opt) {
		super.addItem(index, norImage, touchImage, hilightImage, text, x, y, layerNo, objActionType,
				actionArg, opt);
		// Runs after the base registration, so a reused slot starts inactive, with no assigned id
		// and natural size.
		activeFlags[index] = false;
		assignedIds[index] = -1;
		expandRates[index] = 0;
	}

	@Override
	public final void addItemWithFlag(int index, CachedBitmap norImage, CachedBitmap touchImage,
			CachedBitmap hilightImage, String text, int x, int y, int layerNo, int objActionType,
			boolean undeletable, int actionArg, int opt) {
		super.addItemWithFlag(index, norImage, touchImage, hilightImage, text, x, y, layerNo,
				objActionType, undeletable, actionArg, opt);
		hiddenFlags[index] = false;
		optionFlags[index] = false;
	}

	/**
	 * そのアイテムの経路を初期化
	 */
	public final void setPathObject(int target, int[][] points, int offsetX, int offsetY, int actionArg,
			int opt) {
		// A path item is frame-only and has no touch image; each point is shifted by the offsets,
		// so (10, 20) with offsets (5, -3) is stored as (15, 17).
		setObject(target, 1000, -1, 0, 0, 0, 0, actionArg, opt);
		paths[target] = new int[points.length][2];
		for (int i = 0; i < points.length; i++) {
			paths[target][i][0] = points[i][0] + offsetX;
			paths[target][i][1] = points[i][1] + offsetY;
		}
	}

	public final void setOffsetX(int target, int offset) {
		originX[target] = offset;
		// The item is laid out again at once so that the new origin takes effect.
		layoutItem(target, false);
	}

	public final void setOffsetY(int target, int offset) {
		originY[target] = offset;
		layoutItem(target, false);
	}


    /**
     * Items are drawn from slot 63 down to 0, so lower slots are drawn later and end up on top.
     * Only in-use, non-frame, not hidden items whose layer number equals slot are drawn.
     */
    @Override
    public final void drawLayerItems(int slot) {

    	// frameCount is reset at the start of every layer draw.
    	this.frameCount = 0;

    	for (int i = 63; i >= 0; i--) {

            if (!used[i]) {
                continue;
            }

            if (slot != this.layers[i]) {
                continue;
            }

            if (this.lacksFrame[i] || this.hiddenFlags[i]) {
                continue;
            }

            // Inactive items draw at half brightness; the colour scale is saved first and put back
            // at the end of this item.
            if (!this.active[i])
        	{
        		savedColorScale[0] = canvas.colorScale[0];
        		savedColorScale[1] = canvas.colorScale[1];
        		savedColorScale[2] = canvas.colorScale[2];
        		canvas.setColorScaleRgb(0.5f, 0.5f, 0.5f);
        	}

            int itemX = originX[i];
            int itemY = originY[i];
            CachedBitmap mapImage = getNormalImage(i);
            int drawWidth = mapImage == null ? 0 : mapImage.imageWidth;
            int drawHeight = mapImage == null ? 0 : mapImage.imageHeight;

            // The centre comes from the unscaled size, so a scaled image stays centred where the
            // natural one would be.
            int centerX = itemX + drawWidth / 2;
            int centerY = itemY + drawHeight / 2;
            
            // A 200 by 100 image with rate 150 draws as 300 by 150 around (x + 100, y + 50).
            if (expandRates[i] != 0) {
            	drawWidth = drawWidth * expandRates[i] / 100;
            	drawHeight = drawHeight * expandRates[i] / 100;
            }
            CachedBitmap hitBmp = null;
            CachedBitmap drawBmp = null;
            
            final boolean isTouched = touched[i];
			boolean tinted = false;
			// A touched item picks its image from the touch link number, then the touch tag, then
			// the stored touch frame; if none is found it draws its normal image.
			if (isTouched) {
				// ボタン画像のリンクが資源適用してあるならそっちを優先
				int touchImageNo = linkIndexB[i];
				if (touchImageNo >= 0) {
					hitBmp = gameCore.getImage(touchImageNo);
				} else if (null != altTags[i]) {
					hitBmp = gameCore.loadImageCached(altTags[i], -1);
				} else {
					hitBmp = altFrames[i];
				}
				// タッチ効果で青っぽい色に変更してみる
				if (null != hitBmp) {
					drawBmp = hitBmp;
					// When the touch image is the normal image itself, a bluish tint marks the
					// touch instead, and it is undone right after drawing.
					if (hitBmp == mapImage) {
						canvas.setColorScaleRgb(0.8f, 0.8f, 0.95f);
						tinted = true;
					}
				} else {
					drawBmp = mapImage;
				}
			} else {
				drawBmp = mapImage;
			}

            if (expandRates[i] == 0) {
        		canvas.drawSpriteNatural(drawBmp, itemX, itemY, 0);
            } else if (expandRates[i] > 0) {
        		canvas.drawSpriteRect(drawBmp, centerX, centerY, drawWidth, drawHeight, 3);
            } else {
        		canvas.drawSpriteRect(drawBmp,
        						drawX[i] + drawW[i] / 2,
        						drawY[i] + drawH[i] / 2,
        						drawW[i],
        						drawH[i], 3);
            }
            if (tinted) {
            	canvas.restoreColorScale();
            }
            
            CachedBitmap img = null;
			// An optional overlay, chosen by the third link number or the extra frame, is drawn at
			// the item's centre.
			int imageNo = linkIndexC[i];
			if (imageNo >= 0) {
				img = gameCore.getImage(imageNo);
			} else {
				img = extraFrames[i];
			}
			if (null != img) {
		        canvas.drawSpriteNatural(img, centerX, centerY, 3);
			}
			
			if (null != labels[i] && !labels[i].equals("")) {
	            canvas.setTextSize(textSizes[i]);
				int color = textColors[i];
				// RGBAの順で整理
				canvas.rgba[0] = (color >> 16) & 0xff;
				canvas.rgba[1] = (color >> 8) & 0xff;
				canvas.rgba[2] = (color >> 0) & 0xff;
				canvas.rgba[3] = (color >> 24) & 0xff;
				canvas.paint.setColor(color);
				canvas.drawText(labels[i], centerX, centerY, 3);
			}

			// 買い物用きらきらエフェクト
			if (250 == code[i]) {
				AlbumScene2 core = gameCore;
				MapLayer sparkleAnim = core.getAssetFor("kaimono_kirarin");
				if (null != sparkleAnim) {

					if (core.frameCounter % 300 == 0) {
						sparkleAnim.playFrame(1, 10);
					}

	            	sparkleAnim.updatePosition();
	            	sparkleAnim.drawFrame(core.graphics, 
							114 - core.graphics.letterboxX, 
							10 - core.graphics.letterboxY
							);
				}
			}

            if (!this.active[i])
        	{
				canvas.colorScale[0] = savedColorScale[0];
				canvas.colorScale[1] = savedColorScale[1];
				canvas.colorScale[2] = savedColorScale[2];
        	}
        }

    	// The base class draws its own items for the slot after these.
    	super.drawLayerItems(slot);
    }

	/**
	 * This picks the normal image: a button label number first, then a named image, then the
	 * stored frame. It can return null; drawLayerItems then draws no image for the item.
	 */
	public final CachedBitmap getNormalImage(int index) {
		CachedBitmap image = null;
		int imageNo = linkIndexA[index];
		if (imageNo >= 0) {
			image = gameCore.getImage(imageNo);
		} else if (null != tags[index]) {
			image = gameCore.loadImageCached(tags[index], -1);
		} else {
			image = frames[index];
		}

		return image;
	}

	public final void saveState() {
		// The current layer is pushed before switching to layer 10, so restoreState can pop it
		// back.
		CommonUtils.pushFirstInt(layerStack, getLayer());
		setLayer(10);
	}

	public final void restoreState() {
		setLayer(CommonUtils.removeFirstInt(layerStack));
	}
}
