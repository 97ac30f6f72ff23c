/*
 * Runs the camera screens as one integer state machine held in game.sceneStep. update() dispatches
 * on the exact value, and draw() dispatches on its hundreds digit, so each flow owns one block of
 * a hundred steps. The flows are setup and the camera loop (100s), saving the visible screen to
 * the device (200s), stitching scrolled pages into one wide image (300s), capturing the framed
 * region into an album (400s), choosing an album (500s) and replacing a photo when the album is
 * full (600s). getInstance must bind the current scene before update() or draw() run, because both
 * read game and graphics through that binding. Across steps the flows share game fields such as
 * capturing, cameraMode, shotAlbum and savedPhoto, plus this object's needsLayout and
 * capturedOffsets.
 */
package jp.co.cymevan.spoonpetatsume;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import jp.co.cymevan.engine.CommonUtils;
import jp.co.cymevan.engine.TouchManager;

/**
 * Controller for the camera screens.
 * Takes photos of the garden and saves them to the album or to the device gallery.
 *
 * @see ScreenBase
 * @see PetScene
 * @see AlbumScene2
 */
public final class PhotoSaveController extends ScreenBase {

    /**
     * Single shared controller; getInstance rebinds it to the scene passed in on every call, so
     * fields such as needsLayout and capturedOffsets survive between scenes.
     */
    private static PhotoSaveController instance;

    // 状態定数
    private final int stateStart = 0;
    /**
     * Each constant is the first step of its flow; later steps are reached by adding 1, so
     * stateScreenSave leads through 201 and 202 to 203.
     */
    private final int stateMain = 100;
    private final int stateScreenSave = 200;
    private final int stateWideShot = 300;
    private final int stateAlbumSave = 400;
    private final int stateAlbumChoice = 500;
    private final int stateSelect = 600;

    /**
     * Set whenever the mode or its sprites are rebuilt; the next pass of state 101 consumes it
     * once to lay out the close button, the mode buttons and the frame buttons.
     */
    private boolean needsLayout;
    /**
     * Replaced by a new stack in state 300 and filled in 301 with each scroll offset captured; 305
     * reads it back as an array and pairs entry i with game.bitmaps[i]. It stays null until the
     * first wide shot.
     */
    private IntStack capturedOffsets;

    /**
     * Instances come only from getInstance.
     */
    private PhotoSaveController() {}

    /**
     * Creates the controller on first use and then calls attach with the given scene on every
     * call, so a caller that switches scenes gets the same object bound to the new one.
     */
    static PhotoSaveController getInstance(AlbumScene2 scene) {
        if (instance == null) {
            instance = new PhotoSaveController();
        }
        instance.attach(scene);
        return instance;
    }

    /** Advances the state machine by the given increment. */
    private void advanceState(int amount) {
        // The state machine lives in game.sceneStep, so states are plain ints: the hundreds
        // digit picks the flow (draw() switches on sceneStep / 100) and the low digits are the
        // step within it. Advancing by 1 moves to the next step; -1 repeats the previous one.
        game.sceneStep += amount;
    }

    /** Sets the state of the state machine. */
    private void setState(int state) {
        // Writes the raw state value; any value without a matching case in update() does nothing
        // but still lets pets update while capturing is false.
        game.sceneStep = state;
    }

    private void refreshScene() {
        // Shared teardown before a camera mode is set up or a request is taken: drops the last
        // save's message text and any cached captured image.
        game.clearMessage();
        game.releaseShotPreview();
    }

    /**
     * Lays out the camera mode buttons.
     * The third button is only shown when rollChance() allows it.
     */
    private void layoutButtons() {
        // No mode buttons are laid out while photoMode is set; that path is driven by
        // cameraRequest instead of the player choosing a mode.
        if (game.photoMode) {
            return;
        }
        // Button 10 uses the size of image 207, so its touch area matches the sprite drawn for it
        // in drawCameraOverlay.
        int width = game.getImageWidth(207);
        int height = game.getImageHeight(207);
        // -letterboxX + 10 is the left margin in content coordinates. With letterboxX = 0 the
        // three buttons start at x 130, 250 and 370, 120 px apart, all on the row y = 10 -
        // letterboxY.
        int x = (-graphics.letterboxX + 10) + 120;
        int y = -graphics.letterboxY + 10;
        // The last two arguments are the action and the value the area reports; the mode switches
        // in update() test these buttons by id through isButtonFired.
        game.addTouchArea(10, x, y, width, height, 210, 0);

        width = game.getImageWidth(208);
        height = game.getImageHeight(208);
        x = (-graphics.letterboxX + 10) + 240;
        game.addTouchArea(11, x, y, width, height, 220, 0);

        // The third button depends on rollChance(); drawCameraOverlay makes the same check, so
        // both agree only if rollChance gives the same answer within a frame.
        if (game.rollChance()) {
            width = game.getImageWidth(209);
            height = game.getImageHeight(209);
            x = (-graphics.letterboxX + 10) + 360;
            game.addTouchArea(12, x, y, width, height, 370, 0);
        }
    }

    /**
     * Returns to the single-shot camera frame and resumes the main camera state.
     *
     * @return always false
     */
    private boolean returnToFrame() {
        // Goes straight to mode 2 and step 101 without passing through state 100, so the current
        // frame size and position are kept and the layout is rebuilt here instead of through
        // needsLayout.
        game.cameraMode = 2;
        game.releaseShotPreview();
        MainMenu.reset(game);
        game.setCloseButton(1);
        layoutButtons();
        // The frame is clamped before area 15 is registered, so the touch area matches the clamped
        // frame; action 240 on that area is what starts the album save in state 101.
        game.clampSingleShotPos();
        game.addTouchArea(15, (int) game.getSingleShotFrameX(), (int) game.getSingleShotFrameY(),
                (int) game.getSingleShotFrameW(), (int) game.getSingleShotFrameH(), 240, 0);
        // A zero countdown lets the save be tapped again at once after a cancelled or abandoned
        // save.
        game.setCountDownFrameTimer(0);
        setState(101);
        return false;
    }

    /**
     * Lays out the six picture buttons of the album page used for replacing a photo.
     *
     * @return always true
     */
    private boolean layoutPictureButtons() {
        // Clears the earlier sprites so that only the six picture areas and the close button stay
        // touchable.
        game.spriteLayer.reset();
        game.setButtonLeft(5);
        // Areas 20 to 25 all report action 350, with the value set to the slot i (0 to 5). State
        // 602 reads that value back through spriteLayer.getCurrent().
        for (int i = 0; i < 6; i++) {
            game.addTouchArea(20 + i, game.getPhotoFrameX(i), game.getPhotoFrameY(i),
                    game.getPictureFrameW(), game.getPictureFrameH(), 350, i);
        }
        game.setCloseButton(10);
        // Moves 601 on to 602, where taps on these areas are handled.
        advanceState(1);
        return true;
    }

    // ================================================================
    // update — state machine dispatch
    // ================================================================

    final boolean update() {
        // Set on steps that rebuild sprites, change mode or leave a flow; update() returns it to
        // the caller unchanged.
        boolean transition = false;
        // capturing is cleared every frame; the capture states set it again so that pets are not
        // updated and draw() skips the overlay while the screen is being captured.
        game.capturing = false;
        // Values with no case fall to default. State 302 jumps straight to 305, so steps 303 and
        // 304 are never set here.
        switch (game.sceneStep) {
            default:
                break;

            // ====================================================================
            // State 0: Enter camera mode
            // ====================================================================
            case 0:
                // Entry resets the camera to mode 0, where the player taps a target, before setup
                // in state 100.
                game.playBgm(2);
                game.clearLayer0();
                game.cameraMode = 0;
                setState(stateMain);
                transition = true;
                break;

            // ====================================================================
            // State 100: Set up the current camera mode
            // ====================================================================
            case 100:
                // In request mode (photoMode) the camera request comes from PetScene instead of
                // the player; it is handled later in state 101 once cameraRequest > 0.
                game.clearFrameInput();
                if (game.photoMode) {
                    // The mode requested by PetScene is stored and acted on in state 101 while it
                    // is above 0.
                    game.cameraRequest = PetScene.getModeFor(game);
                }
                refreshScene();
                // Clears any capture shift left from a previous album save, so it cannot offset
                // the next capture.
                game.captureShiftX = 0;
                MainMenu.reset(game);
                game.spriteLayer.reset();
                game.setModeCamera(game.cameraMode);
                // The sprite layer was just reset, so the buttons must be laid out again on the
                // first pass of 101.
                needsLayout = true;
                // The countdown is reset here; the cursor and request branches set it to 2
                // when they switch mode.
                game.setCountDownFrameTimer(0);
                advanceState(1);
                transition = true;
                break;

            // ====================================================================
            // State 101: Camera main loop
            // ====================================================================
            case 101:
                if (needsLayout) {
                    needsLayout = false;
                    game.setCloseButton(1);
                    layoutButtons();
                    game.setCameraFrameButtons(game.cameraMode);
                }
                if (game.isClosePressed()) {
                    // In request mode, close keeps the controller in 101. It drops the message and
                    // preview, removes the frame area 15 and calls setCameraPos(300, 300).
                    if (game.photoMode) {
                        game.playSe1();
                        refreshScene();
                        game.removeSprite(15);
                        game.setCameraPos(300, 300);
                        break;
                    }
                    // Outside request mode, close in the framed mode goes back to state 100 in
                    // mode 0 so a new target can be picked. Close in any other mode, and the home
                    // button in every mode, start the pending move (300, 0, 4) instead.
                    if (game.cameraMode == 2) {
                        setState(stateMain);
                        game.cameraMode = 0;
                        break;
                    } else {
                        game.playSe1();
                        game.startPendingMove(300, 0, 4);
                        break;
                    }
                } else if (game.isHomePressed()) {
                    game.playSe1();
                    game.startPendingMove(300, 0, 4);
                    break;
                }
                // Mode 0: tapping a target opens the single-shot frame around it
                if (game.cameraMode == 0) {
                    // Dragging only applies to the framed mode, so any drag state is dropped while
                    // picking.
                    game.dragState = 0;
                    if (game.isIdle()) {
                        // A tapped pet's figure takes priority; its frame is 300x200, centred
                        // horizontally (-150) and placed 140 px above the target's screen position
                        // (-100 - 40).
                        int target = game.getTouchedNeko();
                        // Example: a pet at screen position (400, 300) with scrollX 0 gives a
                        // frame at x 250 and y 160. The album for the shot is then taken from
                        // slotPets at the pet's index.
                        if (target >= 0) {
                            game.setSingleShotFrameW(300);
                            game.setSingleShotFrameH(200);
                            game.setSingleShotFrameX(
                                    game.toScreenX(game.nekos[target].getX()) + game.scrollX - 150);
                            game.setSingleShotFrameY(
                                    game.toScreenY(game.nekos[target].getY()) - 100 - 40);
                            game.shotAlbum = game.slotPets[target];
                            // The break ends this frame's pass, so the cursor, request and save
                            // checks below run again only on the next frame, after layout.
                            game.cameraMode = 2;
                            game.spriteLayer.reset();
                            game.setModeCamera(game.cameraMode);
                            needsLayout = true;
                            transition = true;
                            break;
                        }
                        // Otherwise the target comes from the slot tables. Its position is encoded
                        // as row*10 + column, so this assumes fewer than 10 columns per row.
                        // Example: row 2, column 3 gives rowCol = 23, then row = 2 and col = 3.
                        target = game.listTablePets();
                        if (target >= 0) {
                            game.setSingleShotFrameW(300);
                            game.setSingleShotFrameH(200);
                            game.shotAlbum = target;
                            int rowCol = -1;
                            int row = 0;
                            search:
                            for (row = 0; row < game.tablePetCounts.length; row++) {
                                int count = game.tablePetCounts[row];
                                for (int col = 0; col < count; col++) {
                                    if (target == game.tablePets[row][col]) {
                                        rowCol = row * 10 + col;
                                        break search;
                                    }
                                }
                            }
                            // If no slot matched, rowCol stays -1, which gives row = 0 and col = -1.
                            row = rowCol / 10;
                            int col = rowCol % 10;
                            // The frame is centred on the target. Example: posX 100, width 60,
                            // posY 200 and height 80 give x = 100 + 30 - 150 = -20 and y = 200 +
                            // 40 - 100 = 140, before scrollX is added to x.
                            int x = game.getNekoPosX(row, col) + game.getNekoWidth(row, col) / 2 - 150;
                            int y = game.getNekoPosY(row, col);
                            y += game.getNekoHeight(row, col) / 2 - 100;
                            game.setSingleShotFrameX(x + game.scrollX);
                            game.setSingleShotFrameY(y);
                            game.cameraMode = 2;
                            game.spriteLayer.reset();
                            game.setModeCamera(game.cameraMode);
                            needsLayout = true;
                            transition = true;
                            break;
                        }
                    }
                }
                // Mode 2: pinch resizes the frame, dragging moves it
                else if (game.cameraMode == 2) {
                    // With no finger down, drag and pinch state are reset; pinching marks that a
                    // pinch is in progress and blocks saving and scrolling.
                    if (!sceneSystem.hasActiveTouch()) {
                        // Lifting every finger ends any drag or pinch, so the next touch must
                        // start inside the frame again before it can move it.
                        game.dragState = 0;
                        game.pinching = false;
                    }
                    if (sceneSystem.hasTwoTouches()) {
                        game.pinching = true;
                        // dx is how much the horizontal distance between the two fingers changed
                        // since their stored start points. A positive value means the fingers
                        // spread apart.
                        int spreadX = !sceneSystem.hasTwoTouches() ? -1
                                : Math.abs(sceneSystem.currentX[sceneSystem.twoFingerSlots[0]] - sceneSystem.currentX[sceneSystem.twoFingerSlots[1]]);
                        int dx = spreadX - (!sceneSystem.hasTwoTouches() ? -1
                                : Math.abs(sceneSystem.startX[sceneSystem.twoFingerSlots[0]] - sceneSystem.startX[sceneSystem.twoFingerSlots[1]]));
                        int spreadY = !sceneSystem.hasTwoTouches() ? -1
                                : Math.abs(sceneSystem.currentY[sceneSystem.twoFingerSlots[0]] - sceneSystem.currentY[sceneSystem.twoFingerSlots[1]]);
                        // The size change mixes the vertical spread change (weighted 2/3) with the
                        // horizontal one. Height changes by 2/3 of the width change, keeping about
                        // 3:2. Example: dx = 30 and dy = 15 give growW = 40 and growH ≈ 26.7.
                        float growW = (spreadY - (!sceneSystem.hasTwoTouches() ? -1
                                : Math.abs(sceneSystem.startY[sceneSystem.twoFingerSlots[0]] - sceneSystem.startY[sceneSystem.twoFingerSlots[1]])))
                                * 2.0f / 3.0f + dx;
                        float growH = 2.0f * growW / 3.0f;
                        // The clamps keep the width within 300..600 and the height within
                        // 200..400. Example: width 580 with growW 40 gives 20, so the width
                        // becomes 600. Width and height are clamped separately, so the ratio can
                        // shift at the limits.
                        growW = CommonUtils.clamp(growW, 300 - game.getSingleShotFrameW(),
                                600 - game.getSingleShotFrameW());
                        growH = CommonUtils.clamp(growH, 200 - game.getSingleShotFrameH(),
                                400 - game.getSingleShotFrameH());
                        game.setSingleShotFrameW(game.getSingleShotFrameW() + growW);
                        game.setSingleShotFrameH(game.getSingleShotFrameH() + growH);
                        game.clampSingleShotPos();
                        // Shifting by minus half the growth keeps the frame's centre in place.
                        // Example: growW 40 moves the frame 20 px left as it widens by 40.
                        game.shiftSingleShot(-growW / 2.0f, -growH / 2.0f);
                        game.addTouchArea(15, (int) game.getSingleShotFrameX(), (int) game.getSingleShotFrameY(),
                                (int) game.getSingleShotFrameW(), (int) game.getSingleShotFrameH(), 240, 0);
                        game.clampSingleShotPos();
                        // The start points are moved up to the current ones, so the next frame
                        // measures only new movement; without this the growth would be applied
                        // again on every frame of the same pinch.
                        sceneSystem.startX[sceneSystem.twoFingerSlots[0]] = sceneSystem.currentX[sceneSystem.twoFingerSlots[0]];
                        sceneSystem.startY[sceneSystem.twoFingerSlots[0]] = sceneSystem.currentY[sceneSystem.twoFingerSlots[0]];
                        sceneSystem.startX[sceneSystem.twoFingerSlots[1]] = sceneSystem.currentX[sceneSystem.twoFingerSlots[1]];
                        sceneSystem.startY[sceneSystem.twoFingerSlots[1]] = sceneSystem.currentY[sceneSystem.twoFingerSlots[1]];
                    } else if (game.dragState == 0) {
                        float x, y, w, h;
                        x = game.getSingleShotFrameX();
                        y = game.getSingleShotFrameY();
                        w = game.getSingleShotFrameW();
                        h = game.getSingleShotFrameH();
                        // A drag is armed (state 1) only when the touch began inside the frame;
                        // touches outside it leave the frame alone and can scroll the garden.
                        if (sceneSystem.touchStartedInRect((int) x, (int) y, (int) w, (int) h)) {
                            game.dragState = 1;
                        }
                    } else if (AlbumScene2.currentTimeMs() - sceneSystem.touchDownTime[sceneSystem.activeSlot] > 100L) {
                        game.dragState = 2;
                        float x = (sceneSystem.currentX[sceneSystem.activeSlot] - sceneSystem.startX[sceneSystem.activeSlot]) / 2.0f;
                        float y = (sceneSystem.currentY[sceneSystem.activeSlot] - sceneSystem.startY[sceneSystem.activeSlot]) / 2.0f;
                        game.shiftSingleShot(x, y);
                        game.addTouchArea(15, (int) game.getSingleShotFrameX(), (int) game.getSingleShotFrameY(),
                                (int) game.getSingleShotFrameW(), (int) game.getSingleShotFrameH(), 240, 0);
                        sceneSystem.startX[sceneSystem.activeSlot] = sceneSystem.currentX[sceneSystem.activeSlot];
                        sceneSystem.startY[sceneSystem.activeSlot] = sceneSystem.currentY[sceneSystem.activeSlot];
                    }
                }
                // Mode chosen through the cursor
                if (game.cameraView >= 0) {
                    // The cursor value picks the mode: 1000 gives mode 1, 2000 gives mode 3 and
                    // any other non-negative value gives the framed mode 2. Resetting cameraView
                    // to -1 makes each choice act once.
                    if (game.cameraView == 1000) {
                        game.cameraMode = 1;
                    } else if (game.cameraView == 2000) {
                        game.cameraMode = 3;
                    } else {
                        // A countdown of 2 holds back the album save in 101, since that save needs
                        // isCountDownAt(0).
                        game.setCountDownFrameTimer(2);
                        game.cameraMode = 2;
                    }
                    game.spriteLayer.reset();
                    game.setModeCamera(game.cameraMode);
                    needsLayout = true;
                    game.cameraView = -1;
                    transition = true;
                    break;
                }
                // リクエスト処理
                else if (game.photoMode && game.cameraRequest > 0) {
                    // Request 1 frames the cursor, 2 gives mode 1 and 3 gives mode 3. Any other
                    // positive value only clears the request and rebuilds the current mode.
                    if (game.cameraRequest == 1) {
                        game.setSingleShotFrameW(300);
                        game.setSingleShotFrameH(200);
                        // Request 1 opens the frame around the player cursor. shotAlbum 99 is
                        // the fallback when the pet queue is empty (peek < 0).
                        game.setSingleShotFrameX(game.spoon.getX() + game.scrollX - 225);
                        game.setSingleShotFrameY(game.spoon.getY() - 100);
                        game.shotAlbum = 99;
                        int requestIdx = game.spoonQueue.peek();
                        if (requestIdx >= 0) {
                            game.shotAlbum = game.slotPets[requestIdx];
                        }
                        game.cameraMode = 2;
                    } else if (game.cameraRequest == 2) {
                        game.cameraMode = 1;
                    } else if (game.cameraRequest == 3) {
                        game.cameraMode = 3;
                    }
                    // The request is cleared here, so it is applied only once even though
                    // photoMode stays set.
                    game.cameraRequest = 0;
                    game.setCountDownFrameTimer(2);
                    game.spriteLayer.reset();
                    game.setModeCamera(game.cameraMode);
                    needsLayout = true;
                    transition = true;
                    break;
                }
                // モード切り替え処理
                if (game.isButtonFired(10)) {
                    game.playSe8();
                    game.setModeCamera(0);
                    needsLayout = true;
                    break;
                }
                if (game.isButtonFired(11)) {
                    game.playSe8();
                    game.setModeCamera(1);
                    needsLayout = true;
                    break;
                }
                if (game.isButtonFired(12)) {
                    game.playSe8();
                    game.setModeCamera(3);
                    needsLayout = true;
                    break;
                }
                // Action 230 starts the screen save, 240 (frame area 15) starts the album save and
                // 360 starts the wide shot. Each plays the same sound before the flow begins.
                if (game.buttonAction == 230) {
                    game.playSound(18);
                    setState(stateScreenSave);
                } else if (game.buttonAction == 240) {
                    // The album save needs a non-zero mode, no pinch in progress and the countdown
                    // run out; otherwise the tap is ignored.
                    if (game.cameraMode != 0) {
                        if (!game.pinching) {
                            if (game.isCountDownAt(0)) {
                                game.playSound(18);
                                setState(stateAlbumSave);
                            }
                        }
                    }
                } else if (game.buttonAction == 360) {
                    game.playSound(18);
                    setState(stateWideShot);
                }
                // The garden scrolls only when idle, with no pinch and no drag, so moving or
                // resizing the frame never scrolls it.
                if (game.isIdle()) {
                    if (!game.pinching) {
                        if (game.dragState <= 0) {
                            PetScene.scrollStep(game);
                        }
                    }
                }
                break;

            // ====================================================================
            // State 200-203: Save the current screen to the device
            // ====================================================================
            case 200:
                // Sprites are cleared and capturing is set so the buttons and overlay are left out
                // of the screenshot; draw() still draws the world while capturing.
                game.spriteLayer.reset();
                // seMuted is kept true only while stopSpoon runs.
                game.seMuted = true;
                game.capturing = true;
                game.stopSpoon();
                game.seMuted = false;
                // The offset 0 is passed because this capture covers only the current view.
                graphics.requestScreenshot(game, 0);
                advanceState(1);
                break;

            case 201:
                game.capturing = true;
                game.loading = true;
                // The failure text is set before the save, so step 202 can show it for any failing
                // result.
                sceneSystem.errorMessage = "写真の保存に失敗しました";
                // The save result arrives in sceneSystem.saveResult; 202 does nothing while it is
                // negative.
                sceneSystem.saveBufferScreenshot(game.activity, game, null);
                advanceState(1);
                break;

            case 202: {
                // Result 0 means saved. Result 3 is turned into 2 once, after flag 40 is set and
                // stored, so only the first 3 leads to a permission request; later 3s show the
                // error. Result 2 asks for storage permission, and if that call returns false the
                // error is shown.
                int result = sceneSystem.saveResult;
                if (result >= 0) {
                    if (!game.dataStore.isSet(40) && (result == 3)) {
                        game.dataStore.set(40);
                        game.saveGame(false);
                        result = 2;
                    }
                    if (result == 0) {
                        game.setSystemMessage(game.localize("写真を保存しました%r写真、ギャラリーアプリ等で%r見ることができます"));
                        game.playSe22();
                    } else if (result == 2) {
                        // While the permission request is pending, 202 waits with result 2; once
                        // it is granted, the step goes back to 201 to retry the save.
                        if (game.activity.requestStoragePermission()) {
                            // While the request is pending, saveResult is put back to 2, so
                            // requestStoragePermission is called again on each frame until the
                            // answer arrives.
                            if (game.activity.isPermissionPending()) {
                                sceneSystem.saveResult = 2;
                            } else {
                                advanceState(-1);
                            }
                            break;
                        }
                        game.setSystemMessage(game.localize(sceneSystem.errorMessage));
                    } else {
                        game.setSystemMessage(game.localize(sceneSystem.errorMessage));
                    }
                    // Loading ends and 203 then waits until the message is closed before returning
                    // to state 100.
                    game.loading = false;
                    game.clearMessage();
                    advanceState(1);
                }
                break;
            }

            case 203:
                if (!game.messageOpen) {
                    setState(stateMain);
                }
                break;

            // ====================================================================
            // State 300-308: Capture the whole scrolled garden and save it
            // ====================================================================
            case 300:
                // The current scroll is kept in bgOffsetX, a new stack is started and the view
                // jumps to the left edge, so the first page is captured at offset 0.
                game.capturing = true;
                game.stopSpoon();
                game.spriteLayer.reset();
                game.seMuted = true;
                game.bgOffsetX = game.scrollX;
                capturedOffsets = new IntStack(10);
                game.scrollX = 0;
                advanceState(1);
                break;

            case 301: {
                game.capturing = true;
                // The offset is pushed first, so the value passed through capturedOffsets.top
                // describes the page being requested.
                capturedOffsets.push(game.scrollX);
                graphics.requestScreenshot(game, capturedOffsets.top);
                advanceState(1);
                break;
            }

            case 302: {
                game.capturing = true;
                // Each step advances by contentWidth - 5, so consecutive pages overlap by 5 px.
                // The last step is clamped to max so the loop ends exactly when scrollX == max.
                int pageStep = graphics.contentWidth - 5;
                int max = game.getNiwasakiScrollMax();
                if (game.scrollX == max) {
                    // sceneStep / 100 * 100 + 5 goes to 305. Any other offset returns to 301 to
                    // capture the next page.
                    setState(game.sceneStep / 100 * 100 + 5);
                } else {
                    game.scrollX += pageStep;
                    game.scrollX = CommonUtils.clampInt(game.scrollX, 0, max);
                    advanceState(-1);
                }
                break;
            }
            case 305: {
                game.capturing = true;
                game.loading = true;
                sceneSystem.errorMessage = "写真の保存に失敗しました";
                // Combine the captured scroll pages into one bitmap and save it.
                int[] offsets = capturedOffsets.toArray();
                // The total width is the page step plus the last offset. Example: offsets 0, 635
                // and 900 give 635 + 900 = 1535. A single captured page is one content width.
                int totalW = (offsets.length > 1 ? offsets[1] - offsets[0] : graphics.contentWidth) + offsets[offsets.length - 1];
                // Both sizes are scaled from content units to pixels. Example: totalW 1535 with
                // pixelScale 2 gives a bitmap 3070 px wide.
                Bitmap combined = Bitmap.createBitmap(
                        (int) (totalW * graphics.pixelScale),
                        (int) (graphics.contentHeight * graphics.pixelScale),
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(combined);
                for (int i = 0; i < offsets.length; i++) {
                    // Page i is taken from game.bitmaps[i]. A null page is skipped and leaves that
                    // strip transparent, since a new ARGB_8888 bitmap starts with every pixel
                    // zero.
                    if (game.bitmaps[i] != null) {
                        // Later pages are drawn over earlier ones where they overlap. Example: the
                        // clamped last page at 900 covers the last 375 px of the page at 635,
                        // which spans 635 to 1275.
                        canvas.drawBitmap(game.bitmaps[i], (float) (offsets[i] * graphics.pixelScale), 0, null);
                    }
                }
                // This save runs here and stores its result in saveResult, so 306 reads it with
                // the same codes as 202.
                sceneSystem.saveResult = sceneSystem.saveScreenshot(game.activity, combined, null);
                // The combined image is only needed for the save, so it is recycled right after
                // it.
                CommonUtils.recycleBitmap(combined);
                advanceState(1);
                break;
            }
            case 306: {
                // Same result handling as 202, except that a granted permission goes back to 305,
                // which rebuilds and saves from the same pages. Here sound comes back on, and
                // loading ends in 307.
                int result = sceneSystem.saveResult;
                if (result >= 0) {
                    if (!game.dataStore.isSet(40) && (result == 3)) {
                        game.dataStore.set(40);
                        game.saveGame(false);
                        result = 2;
                    }
                    if (result == 0) {
                        game.setSystemMessage(game.localize("写真を保存しました%r写真、ギャラリーアプリ等で%r見ることができます"));
                        game.playSe22();
                    } else if (result == 2) {
                        if (game.activity.requestStoragePermission()) {
                            if (game.activity.isPermissionPending()) {
                                sceneSystem.saveResult = 2;
                            } else {
                                advanceState(-1);
                            }
                            break;
                        }
                        game.setSystemMessage(game.localize(sceneSystem.errorMessage));
                    } else {
                        game.setSystemMessage(game.localize(sceneSystem.errorMessage));
                    }
                    game.seMuted = false;
                    advanceState(1);
                }
                break;
            }
            case 307:
                game.loading = false;
                game.clearMessage();
                advanceState(1);
                break;
            case 308:
                if (!game.messageOpen) {
                    setState(stateMain);
                }
                break;

            // ====================================================================
            // State 400-423: Save the framed photo to the album
            // ====================================================================
            case 400: {
                game.seMuted = true;
                game.stopSpoon();
                game.spriteLayer.reset();
                game.captureShiftX = 0;
                // phase is the horizontal shift that brings the frame inside the visible area
                // before the capture; 640 is the content width.
                if (game.getSingleShotFrameX() + graphics.letterboxX < 0) {
                    game.captureShiftX = -((int) game.getSingleShotFrameX() + graphics.letterboxX);
                } else if (graphics.viewWidth + graphics.letterboxX < game.getSingleShotFrameX() + game.getSingleShotFrameW()) {
                    game.captureShiftX = -((int) game.getSingleShotFrameX() + (int) game.getSingleShotFrameW()
                            - (graphics.letterboxX + 640));
                }
                game.capturing = true;
                game.seMuted = false;
                {
                    // The source rectangle is in content coordinates and includes the letterbox
                    // and the capture shift.
                    int srcX = (int) game.getSingleShotFrameX() + graphics.letterboxX + game.captureShiftX;
                    int srcY = (int) game.getSingleShotFrameY() + graphics.letterboxY;
                    int srcW = (int) game.getSingleShotFrameW();
                    int srcH = (int) game.getSingleShotFrameH();
                    game.screenshotIndex = 0;
                    // Each value is scaled by the surface to content ratio. Example: a 1280x1920
                    // surface over 640x960 content doubles them, so srcX 30 becomes 60.
                    int px = (int) ((float) srcX * graphics.surfaceWidth / graphics.contentWidth);
                    int py = (int) ((float) srcY * graphics.surfaceHeight / graphics.contentHeight);
                    int pw = (int) ((float) srcW * graphics.surfaceWidth / graphics.contentWidth);
                    int ph = (int) ((float) srcH * graphics.surfaceHeight / graphics.contentHeight);
                    // Surface rows are counted from the bottom
                    py = graphics.surfaceHeight - (py + ph);
                    // The request and its rectangle are set together; step 401 then reads the
                    // captured buffer through createTextureFromBuffer.
                    game.screenshotRequested = true;
                    game.screenshotX = px;
                    game.screenshotY = py;
                    game.screenshotWidth = pw;
                    game.screenshotHeight = ph;
                    advanceState(1);
                }
                break;
            }

            case 401:
                game.capturing = true;
                // The preview is kept in shotPreview, which draw() shows in flow 4 while the
                // yes/no dialog is open.
                game.shotPreview = sceneSystem.createTextureFromBuffer(game);
                game.playSe9();
                game.openYesNo(game.formatText("%sに%%r保存しますか？",
                        new Object[]{game.getAlbumTitle(game.shotAlbum)}), 0);
                // Button 13 reports action 540, which 402 treats as a request to pick another
                // album while the dialog is open.
                game.setButtonRect(13, 43, 540);
                game.setButtonCenterX(13);
                game.placeSpriteBelow(13, 58, 10);
                // The shift was needed only for the capture, so it is cleared before the dialog
                // frames are drawn.
                game.captureShiftX = 0;
                advanceState(1);
                break;

            case 402: {
                // While the dialog is open, only action 540 acts, and it leads to the album
                // choice. After it closes, a no answer goes to 423 and back to the frame.
                if (game.yesNoOpen) {
                    if (game.buttonAction == 540) {
                        game.playSe8();
                        game.resetInputState();
                        setState(stateAlbumChoice);
                    }
                    break;
                }
                if (!game.isYesAnswered()) {
                    game.playSe1();
                    setState(423);
                    break;
                }
                game.playSe8();
                // saveShot returns -1 when the album is full (leading to the replace flow), -2 on
                // failure (leading to 420), and otherwise the index of the saved photo, which
                // sharing and draw() use.
                game.savedPhoto = game.saveShot(game.shotAlbum);
                if (game.savedPhoto == -1) {
                    game.setSystemMessage(game.localize("アルバムがいっぱいです%r入れ替える写真を%r選んでください"));
                    setState(stateSelect);
                    break;
                } else if (game.savedPhoto == -2) {
                    game.cameraMode = 0;
                    game.setSystemMessage(game.localize("写真の保存に失敗しました"));
                    setState(420);
                    break;
                } else {
                    game.updateActivePets();
                    game.playSe22();
                    game.cameraMode = 0;
                    game.setSystemMessage(game.localize("アルバムに保存しました"));
                    game.spriteLayer.setLayer(3);
                    game.setButtonRect(15, 236, 311);
                    game.setButtonCenterX(15);
                    // The three share buttons sit 20 px below the message. Example: message y 300
                    // and height 200 put them at 520. Button 14 is placed left of 15 and 16 right
                    // of it, 10 px apart.
                    int y = game.getSystemMessageY() + game.getSystemMessageH() + 20;
                    game.setSpriteY(15, y);
                    game.setButtonRect(14, 239, 310);
                    game.placeLeftOf(14, 15, -10);
                    game.setSpriteY(14, y);
                    game.setButtonRect(16, 238, 312);
                    game.placeRightOf(16, 15, 10);
                    game.setSpriteY(16, y);
                    game.systemMessageWaiting = true;
                    // The preview is no longer needed; while the message is open, draw() shows the
                    // stored photo at savedPhoto instead.
                    game.releaseShotPreview();
                    advanceState(1);
                    break;
                }
            }
            case 403: {
                // Actions 310, 311 and 312 from buttons 14, 15 and 16 share the saved photo with
                // the kind 0, 1 or 2.
                switch (game.buttonAction) {
                    case 310:
                        game.sharePhoto(0, game.shotAlbum, game.savedPhoto);
                        break;
                    case 311:
                        game.sharePhoto(1, game.shotAlbum, game.savedPhoto);
                        break;
                    case 312:
                        game.sharePhoto(2, game.shotAlbum, game.savedPhoto);
                        break;
                    default:
                        break;
                }
                // Closing the message clears layer 0 and returns to setup in state 100.
                if (!game.messageOpen) {
                    game.clearLayer0();
                    setState(stateMain);
                }
                break;
            }

            case 420:
                // 421 then waits for the message to close before returning to state 100.
                game.clearMessage();
                advanceState(1);
                transition = true;
                break;

            case 421:
                if (!game.messageOpen) {
                    setState(stateMain);
                }
                break;

            case 423:
                // Reached only when the save is declined in 402; the frame stays as it was.
                transition = returnToFrame();
                break;

            // ================================================================
            // State 500-502: Choose the album page
            // ================================================================
            case 500:
                // Prepares the album list; draw() in flow 5 draws the list from loadStage(6, 0).
                game.spriteLayer.reset();
                game.setCloseButton(1);
                game.releaseItem(6);
                advanceState(1);
                transition = true;
                break;

            case 501: {
                // Close goes to 502, which returns to the framed camera without saving.
                if (game.isClosePressed()) {
                    game.playSe1();
                    advanceState(1);
                    break;
                }
                // When loadStage returns null, nothing happens this frame. Otherwise the tapped
                // entry's value becomes the target album, and a negative value falls back to 99.
                ScrollBarView bar = game.loadStage(6, 0);
                if (bar != null) {
                    bar.handleTouch(sceneSystem);
                    int index = bar.findHitIndex(sceneSystem);
                    if (index >= 0) {
                        game.shotAlbum = bar.getValue(index);
                        if (game.shotAlbum < 0) {
                            game.shotAlbum = 99;
                        }
                        // Returns to 402 rather than 401, so no new capture or dialog is made; the
                        // shot already in the buffer is saved to the chosen album.
                        setState(402);
                        game.autoMode = 0;
                    }
                }
                break;
            }

            case 502:
                transition = returnToFrame();
                break;

            // ================================================================
            // State 600-610: Album full, choose a photo to replace
            // ================================================================
            case 600:
                // savedPhoto -1 keeps draw() from showing a photo while the album-full message is
                // open; the page and pick state reset only once it closes.
                game.savedPhoto = -1;
                if (!game.messageOpen) {
                    game.refreshPictureFlags(game.shotAlbum);
                    game.photoPage = 0;
                    game.pickedPhoto = -1;
                    game.releaseItem(5);
                    advanceState(1);
                    transition = true;
                }
                break;

            case 601:
                // 601 is also where a declined replace in 604 comes back to, so the buttons are
                // laid out again on the same page.
                transition = layoutPictureButtons();
                break;

            case 602: {
                if (game.isClosePressed()) {
                    game.playSe1();
                    setState(610);
                    break;
                }
                // A page change is detected by comparing with the page before this frame's touch
                // handling. It drops the pick, resets the drag and offset and reloads the flags
                // for the new page.
                int oldColumn = game.photoPage;
                ScrollBarView bar = game.loadStage(5, game.shotAlbum);
                bar.handleTouchDirected(sceneSystem, true);
                // Converts the bar's offset into content units. Example, with integer values:
                // offset 30 with 640x960 content gives 30 * 640 / 960 = 20.
                game.scrollOffset = bar.pixelOffset * graphics.contentWidth / graphics.contentHeight;
                game.photoPage = bar.firstRow;
                if (game.photoPage != oldColumn) {
                    game.pickedPhoto = -1;
                    game.playSe10();
                    bar.resetDrag();
                    game.scrollOffset = 0;
                    game.refreshPictureFlags(game.shotAlbum);
                }
                // Taps are ignored while the bar is still moving, so a swipe cannot pick a
                // picture.
                if (!AlbumScene2.hasActiveMotion(bar)) {
                    if (game.buttonAction == 350) {
                        game.playSe8();
                        // The target index is the tapped picture's slot (the value of its button)
                        // plus six for each column.
                        game.replacedPhoto = game.spriteLayer.getCurrent() + game.photoPage * 6;
                        advanceState(1);
                    }
                }
                break;
            }

            case 603:
                game.playSe9();
                game.openYesNo(game.localize("この写真を消去しますか？"), 0);
                advanceState(1);
                transition = true;
                break;

            case 604: {
                // Nothing happens while the dialog is open. No returns to 601 on the current page,
                // and yes saves the shot over the chosen photo.
                if (!game.yesNoOpen) {
                    if (game.isYesAnswered()) {
                    } else {
                        game.playSe1();
                        setState(601);
                        break;
                    }
                    game.playSe8();
                    // A negative id leaves savedPhoto at -1, and 605 then shows the failure
                    // message.
                    int pictureId = game.saveShotAt(game.shotAlbum, game.replacedPhoto);
                    if (pictureId >= 0) {
                        game.savedPhoto = pictureId;
                        game.forgetPhotos();
                    }
                    advanceState(1);
                    break;
                }
                break;
            }

            case 605:
                // A failed replace keeps savedPhoto at -1, so draw() shows no photo beside the
                // failure message.
                if (game.savedPhoto < 0) {
                    game.setSystemMessage(game.localize("写真の保存に失敗しました"));
                } else {
                    game.setSystemMessage(game.localize("アルバムに保存しました"));
                    game.playSe22();
                }
                advanceState(1);
                transition = true;
                break;

            case 606:
                // Once the message closes, 610 ends the flow.
                if (!game.messageOpen) {
                    setState(610);
                    transition = true;
                    break;
                }
                break;

            case 610:
                game.clearMessage();
                game.forgetPhotos();
                // Unlike the other flows, which return to setup in state 100, this one restarts at
                // state 0, which plays the music again and resets the camera to mode 0.
                setState(stateStart);
                transition = true;
                break;
        }

        if (!game.capturing) {
            // Pets keep still while capturing is set, so the scene stays the same across a
            // capture's steps.
            game.updatePets();
        }
        return transition;
    }

    // ================================================================
    // draw
    // ================================================================

    final void draw() {
        // The world, the cursor and the items are drawn before the capturing check, so screenshots
        // include them; the flow UI below is left out.
        PetScene.getInstance(game).drawWorld();
        game.drawSpoonWithRiders(graphics);
        game.refreshItems();
        if (game.capturing) {
            return;
        }
        // Flow 1 draws the camera overlay, 4 the album save, 5 the album list and 6 the replace
        // screen. Flows 0, 2 and 3 draw nothing more.
        switch (game.sceneStep / 100) {
            default:
                break;
            case 4:
                // The preview is shown only while the confirmation is open; after a save, the
                // stored photo is shown only while its message is open and an index exists.
                if (game.yesNoOpen) {
                    game.drawAlbumTitle();
                    game.drawPicture(game.shotPreview);
                } else if (game.messageOpen) {
                    if (game.shotAlbum >= 0) {
                        if (game.savedPhoto >= 0) {
                            game.drawPicture(game.getPhoto(game.shotAlbum, game.savedPhoto));
                        }
                    }
                }
                break;
            case 5:
                MenuScreen.draw(game, game.loadStage(6, 0));
                break;
            case 6:
                if (game.messageOpen) {
                    if (game.shotAlbum >= 0) {
                        if (game.savedPhoto >= 0) {
                            game.drawPicture(game.getPhoto(game.shotAlbum, game.savedPhoto));
                        }
                    }
                } else {
                    // The page is dimmed and the frames of the album's pictures are drawn; during
                    // the replace dialog the photo about to be replaced is drawn too.
                    game.dimScreen(64);
                    game.drawPictureFrames(game.shotAlbum);
                    if (game.yesNoOpen) {
                        game.drawAlbumTitle();
                        game.drawPicture(game.getPhoto(game.shotAlbum, game.replacedPhoto));
                    }
                }
                break;
            case 1:
                drawCameraOverlay();
                break;
        }
    }

    /**
     * Draws the overlay of the current mode, then the three mode buttons scaled by brightness,
     * then the caption.
     */
    private void drawCameraOverlay() {
        AlbumScene2 scene = game;
        switch (game.cameraMode) {
            default:
                break;
            case 0:
                // Markers on every target that can be photographed
                for (int row = 0; row < scene.tablePetCounts.length; row++) {
                    int count = scene.tablePetCounts[row];
                    for (int col = 0; col < count; col++) {
                        int w = scene.getNekoWidth(row, col);
                        int h = scene.getNekoHeight(row, col);
                        int x = w / 2 + scene.getNekoPosX(row, col);
                        int y = h / 2 + scene.getNekoPosY(row, col);
                        scene.graphics.drawSpriteCentered(scene.getImage(306), x, y, 3);
                    }
                }
                // Each of the 30 targets is checked; a visible one gets a marker 50 px right of
                // and 42 px below its position.
                for (int i = 0; i < 30; i++) {
                    if (scene.isTargetVisible(i)) {
                        int x = scene.getTargetX(i) + 50;
                        int y = scene.getTargetY(i) + 42;
                        scene.graphics.drawSpriteCentered(scene.getImage(306), x, y, 3);
                    }
                }
                break;
            case 1:
            case 3:
                // The blue alpha pulses through serpentineIndex(frameCounter, 16) + 16.
                scene.graphics.setColor(0, 0, 255, TouchManager.serpentineIndex(scene.frameCounter, 16) + 16);
                // Modes 1 and 3 tint the whole screen rather than a frame; after the fill the
                // alpha goes back to 255 and sprite 205 is centred at (320, 480).
                scene.graphics.fillScreen();
                scene.graphics.swapAlpha(255);
                scene.graphics.drawSpriteCentered(scene.getImage(205), 320.0f, 480.0f, 3);
                break;
            case 2:
                scene.graphics.setColor(0, 0, 255, TouchManager.serpentineIndex(scene.frameCounter, 16) + 16);
                {
                    float rx = scene.getSingleShotFrameX();
                    float ry = scene.getSingleShotFrameY();
                    float rw = scene.getSingleShotFrameW();
                    float rh = scene.getSingleShotFrameH();
                    // Mode 2 tints only the frame and outlines its four edges in white. Example:
                    // rx 100 with rw 300 puts sprite 205 at x 250.
                    scene.graphics.fillRectangle(rx, ry, rw, rh);
                    scene.graphics.setColor(255, 255, 255, 255);
                    try {
                        float x2 = rx + rw;
                        float y2 = ry + rh;
                        scene.graphics.drawLine(rx, ry, rx, y2);
                        scene.graphics.drawLine(rx, y2, x2, y2);
                        scene.graphics.drawLine(x2, ry, x2, y2);
                        scene.graphics.drawLine(rx, ry, x2, ry);
                    } catch (Exception e) {
                    }
                    scene.graphics.drawSpriteCentered(scene.getImage(205), rx + rw / 2.0f, ry + rh / 2.0f, 3);
                }
                break;
        }
        // Brightness of each mode button per camera mode; the active mode's button is full brightness
        float[][] modeTints = {
                {1.0f, 0.5f, 0.5f},
                {0.5f, 1.0f, 0.5f},
                {1.0f, 0.5f, 0.5f},
                {0.5f, 0.5f, 1.0f},
        };
        // The row is chosen by cameraMode and the column by the button, and one value scales all
        // three channels. Example: mode 1 draws button 10 at half brightness, 11 at full and 12 at
        // half; modes 0 and 2 share a row, so both light button 10.
        scene.graphics.setColorScaleRgb(modeTints[scene.cameraMode][0],
                modeTints[scene.cameraMode][0], modeTints[scene.cameraMode][0]);
        if (scene.hasButton(10)) {
            scene.drawMarkOn(10, scene.getImage(207));
        }
        scene.graphics.setColorScaleRgb(modeTints[scene.cameraMode][1],
                modeTints[scene.cameraMode][1], modeTints[scene.cameraMode][1]);
        if (scene.hasButton(11)) {
            scene.drawMarkOn(11, scene.getImage(208));
        }
        if (scene.rollChance()) {
            scene.graphics.setColorScaleRgb(modeTints[scene.cameraMode][2],
                    modeTints[scene.cameraMode][2], modeTints[scene.cameraMode][2]);
            if (scene.hasButton(12)) {
                scene.drawMarkOn(12, scene.getImage(209));
            }
        }
        // The colour scale is reset so the caption and later drawing are not dimmed.
        scene.graphics.setColorScaleRgb(1.0f, 1.0f, 1.0f);
        PetScene.getInstance(game).drawCaption();
    }
}
