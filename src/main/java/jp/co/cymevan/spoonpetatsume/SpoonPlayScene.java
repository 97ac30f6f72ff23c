/*
 * Plays a short scooping sequence. A spoon lowers and picks up three pets that always include
 * centerPetId, then throws all but that pet off as it rises. A result image and the center pet
 * then slide from the spoon to (targetX, targetY) while fading. restart() begins a run at
 * screenPhase 100, updateEffect() advances the phase and moves thrown pets on each call, and
 * draw() renders the spoon, riders, thrown pets and result from the same fields. reset() returns
 * everything to phase 0, where draw() shows nothing.
 */
package jp.co.cymevan.spoonpetatsume;

import jp.co.cymevan.engine.CommonUtils;
import jp.co.cymevan.engine.MapLayer;

/**
 * Scene that scoops pets up with a spoon and flings some away. updateEffect() advances a state machine
 * kept in selection, 100 through 109, then parks at 1000. draw() does nothing while selection is 0
 * or 100.
 */
public final class SpoonPlayScene extends ScreenBase {
    /**
     * Set in phase 108. It hides the riders and shows either the result image or the marker.
     */
    boolean resultShown = false;
    int resultImageId = 73;
    /**
     * draw() raises the bowl by 50 px per unit of fade. Phase 108 sets it to 1, and phase 109 adds
     * 0.05 per call until it reaches maxFade.
     */
    float fade;
    /**
     * Spoon opacity: 255 at the start of a run and 0 once phase 1000 is reached.
     */
    int alpha;
    PositionTween spoon = new PositionTween();
    /**
     * Carries the result image and the center pet from the spoon's anchor point to the target.
     */
    PositionTween bowl = new PositionTween();
    /**
     * Multiplies the spoon's descent speed (10) and rise speed (3).
     */
    private int speedScale = 1;
    int timer;
    /**
     * Parallel arrays indexed by rider position. The live list ends at the first negative entry in
     * petIds, which is where countPets stops.
     */
    int[] petIds;
    int[] petTypes;
    int[] petSlots;
    int[] petFlags;
    /**
     * The pet that is always scooped and never thrown. It is the one the bowl carries at the end.
     */
    int centerPetId;
    /**
     * Pause after the rise. Phase 107 waits until timer drops below 0, so 20 gives 21 calls.
     */
    int waitFrames = 20;
    /**
     * Counts calls since the crystal ball started and sets how fast its frames advance.
     */
    int ballFrames;
    /**
     * Bowl destination, used in phases 108 and 1000.
     */
    int targetX;
    int targetY;
    int alpha2;
    boolean finished;
    float brightness = 255.0f;
    float maxFade = 2.0f;
    final int maxSlots = 10;
    /**
     * Throw slots: slotPetIds holds -1 when a slot is free, otherwise the pet whose mover and
     * animation name share that index.
     */
    int[] slotPetIds = new int[this.maxSlots];
    PositionTween[] slotMovers = new PositionTween[this.maxSlots];
    String[] slotAnimNames = new String[this.maxSlots];
    final String[] animNames = {"aomuke", "aomuke_2", "run", "run_2", "kezukuroi", "egg_2", "egg_3", "walk"};

    public SpoonPlayScene(AlbumScene2 game2) {
        attach(game2);
        reset();
    }

    /**
     * reset() sets the result image to 73 (goko); the fortune scene sets 74 (goko_atari) for a
     * hit, which makes this true.
     */
    private boolean isHitResult() {
        return this.resultImageId == 74;
    }

    /**
     * Spoon x is the view centre shifted by spoonW minus the collider width. Both the top and
     * bottom stops use it, so the spoon moves straight up and down.
     */
    private int getSpoonX() {
        return (this.graphics.viewWidth / 2) + game.getSpoonW() - game.getSpoonColliderW();
    }

    final void enterStage() {
        game.stopCraneSound();
    }

    private void nextState() {
        this.screenPhase++;
    }

    /**
     * Starts a run from phase 100, which places the spoon and resets the fades.
     */
    final void restart() {
        this.screenPhase = 100;
    }

    /**
     * Restarts the crane sound only in phases 103 and 105; every other phase ignores the call.
     */
    final void handleBack() {
        switch (this.screenPhase) {
            case 103:
            case 105:
                game.startCraneSound();
                return;
            default:
                return;
        }
    }

    /**
     * Removes random non-center pets until only keep pets remain, and launches each removed pet
     * into a free throw slot. If every pet equals centerPetId and count is above keep, the loop
     * never ends.
     */
    private void throwExtraPets(int keep) {
        // Picks a random live index and draws again if it hits the center pet. Each pass that
        // removes a pet lowers countPets by one.
        while (keep < countPets()) {
            int idx = CommonUtils.randomBetween(0, countPets() - 1);
            if (this.petIds[idx] != this.centerPetId) {
                int petId = this.petIds[idx];
                // shift the following pets down; idx ends on the last entry
                for (; idx < this.petIds.length - 1; idx++) {
                    this.petIds[idx] = this.petIds[idx + 1];
                    this.petTypes[idx] = this.petTypes[idx + 1];
                    this.petFlags[idx] = this.petFlags[idx + 1];
                }
                // Setting the old last entry to -1 shortens the list as countPets sees it.
                this.petIds[idx] = -1;
                rebuildTypes();
                // The launch point is the collider's horizontal centre, 5 px above its bottom, the
                // same point the riders are drawn from.
                int spoonX = game.spoonColliderXAt(this.spoon.getX()) + (game.getSpoonColliderW() / 2);
                int spoonY = game.spoonColliderYAt(this.spoon.getY()) + (game.getSpoonColliderH() - 5);
                // Finds the first free throw slot. When all ten are busy, the pet is removed
                // without a flight.
                int slot = 0;
                while (slot < this.slotPetIds.length && this.slotPetIds[slot] >= 0) {
                    slot++;
                }
                if (slot >= this.slotPetIds.length) {
                    slot = -1;
                }
                if (slot >= 0) {
                    this.slotPetIds[slot] = petId;
                    PositionTween mover = this.slotMovers[slot];
                    mover.setPosition(spoonX, spoonY);
                    // Quadratic path: it ends 150 px below the screen at a random x within 100 of
                    // the spoon, with the control point halfway across in x and 150 px above the
                    // spoon. All values are stored multiplied by mover.scale.
                    int endX = CommonUtils.randomBetween(-100, 100) + spoonX;
                    int endY = this.graphics.getViewHeight() + 150;
                    int midX = (spoonX + endX) / 2;
                    int peakY = spoonY - 150;
                    // throw the pet from the spoon down below the screen
                    int fromX = mover.getX();
                    int fromY = mover.getY();
                    mover.elapsed = 0;
                    mover.curveMode = 1;
                    mover.startX = fromX * mover.scale;
                    mover.startY = mover.scale * fromY;
                    mover.endX = endX * mover.scale;
                    mover.endY = mover.scale * endY;
                    mover.ctrlX = midX * mover.scale;
                    mover.ctrlY = mover.scale * peakY;
                    // 30 frames of flight. updateEffect() frees the slot when the mover reports
                    // finished.
                    mover.duration = 30;
                    // Picks a random flight animation from animNames.
                    this.slotAnimNames[slot] = this.animNames[CommonUtils.randomInclusive(this.animNames.length - 1)];
                    game.playSound(17);
                }
            }
        }
    }

    /**
     * Counts the entries before the first negative id. Null or empty gives 0, and reset() leaves
     * an empty array.
     */
    private int countPets() {
        if (this.petIds == null) {
            return 0;
        }
        int count = 0;
        for (int i = 0; i < this.petIds.length && this.petIds[i] >= 0; i++) {
            count++;
        }
        return count;
    }

    /**
     * Gives every live rider the first rider's type, or type 0 once one or none remain, and
     * numbers their stack slots 0, 1, 2. For type 3, only the last live rider gets flag 1, which
     * draws it as the top rider: three riders get flags 0, 0, 1 and two get 0, 1. petTypes must
     * have at least one entry.
     */
    private void rebuildTypes() {
        int i;
        int flag;
        int type = this.petTypes[0];
        if (countPets() <= 1) {
            type = 0;
        }
        int count = countPets();
        for (i = 0; i < count; i++) {
            this.petTypes[i] = type;
            this.petSlots[i] = i;
        }
        for (int j = 0; type == 3 && j < count; j++) {
            if (j == count - 1) {
                flag = 1;
            } else {
                flag = 0;
            }
            this.petFlags[j] = flag;
        }
    }

    private MapLayer getCrystalBall() {
        return game.getAssetFor("crystal_ball");
    }

    /**
     * Returns to phase 0 with an empty pet list, free throw slots with fresh movers, the spoon at
     * (-1, -1) and the crane sound stopped.
     */
    public final void reset() {
        int i;
        this.resultShown = false;
        this.timer = 0;
        this.resultImageId = 73;
        this.screenPhase = 0;
        this.petIds = new int[0];
        CommonUtils.fillArray(this.slotPetIds, -1);
        for (i = 0; i < this.slotPetIds.length; i++) {
            this.slotMovers[i] = new PositionTween();
        }
        this.spoon.setPosition(-1, -1);
        game.stopCraneSound();
    }

    /**
     * Updates the crystal ball and draws it at (x, y). Nothing is drawn when the asset is missing.
     */
    public final void playEffect(int x, int y) {
        MapLayer layer = getCrystalBall();
        if (layer != null) {
            layer.updatePosition();
            layer.drawFrame(this.graphics, x, y);
        }
    }

    public final void updateEffect() {
        // Thrown pets keep flying on every call whatever the phase, and each slot frees itself
        // when its mover finishes.
        for (int i = 0; i < this.slotPetIds.length; i++) {
            if (this.slotPetIds[i] >= 0 && this.slotMovers[i] != null) {
                this.slotMovers[i].step();
                if (this.slotMovers[i].isFinished()) {
                    this.slotPetIds[i] = -1;
                }
            }
        }
        // Brightness is shifted by 10 within 1..255 on each call, and phase 100 resets it to 255.
        this.brightness = CommonUtils.clampShiftedFloat(this.brightness, 1.0f, 255.0f, 10.0f);
        switch (this.screenPhase) {
            case 100:
                // Resets the fades and parks the spoon at the top, 100 px below the letterbox edge
                // plus calcTopOffset.
                this.fade = 0.0f;
                this.resultShown = false;
                this.finished = false;
                this.alpha = 255;
                this.alpha2 = 0;
                this.brightness = 255.0f;
                int sx = getSpoonX();
                int sy = (-this.graphics.letterboxY) + 100 + PetGameState.calcTopOffset(this.graphics);
                this.spoon.setPosition(sx, sy);
                nextState();
                return;
            case 101:
                // Starts the crystal ball. Phase 102 waits for its frameStep to return to 0.
                getCrystalBall().playFrame(1, 10);
                this.ballFrames = 0;
                game.playSe3();
                nextState();
                return;
            case 102:
                MapLayer crystalBall = getCrystalBall();
                this.ballFrames++;
                // ballFrames grows every frame, so the frame advance speeds up: 0, 1, 2, 2, 3...
                crystalBall.advanceFrame((this.ballFrames * 2) / 3);
                if (getCrystalBall().frameStep == 0) {
                    // Sets a 10-call pause before the spoon drops.
                    this.timer = 10;
                    nextState();
                }
                return;
            case 103:
                this.timer--;
                if (this.timer <= 0) {
                    // Drops the spoon to 230 px above the bottom of the view plus the header
                    // offset, at speed 10 times speedScale.
                    int cx = getSpoonX();
                    int cy = (this.graphics.getViewHeight() - 230) + PetGameState.calcHeaderOffset(this.graphics);
                    this.spoon.moveAtSpeed(cx, cy, this.speedScale * 10);
                    game.startCraneSound();
                    nextState();
                    return;
                }
                return;
            case 104:
                this.spoon.step();
                if (this.spoon.isFinished()) {
                    game.stopCraneSound();
                    nextState();
                    return;
                }
                return;
            case 105:
                // Builds three distinct pet ids with centerPetId always included. A duplicate from
                // getRandomNormalPetId is skipped and drawn again.
                IntStack intStack = new IntStack(3);
                intStack.push(this.centerPetId);
                // Loops until three distinct ids exist, so getRandomNormalPetId must be able to
                // give at least two ids other than the center pet.
                while (!intStack.isFull()) {
                    int petId = game.getRandomNormalPetId();
                    int pos = -1;
                    if (!intStack.isEmpty()) {
                        int j = 0;
                        while (true) {
                            if (j > intStack.top) {
                                break;
                            } else if (intStack.data[j] == petId) {
                                pos = j;
                                break;
                            } else {
                                j++;
                            }
                        }
                    }
                    if (pos < 0) {
                        intStack.push(petId);
                    }
                }
                // Shuffles the list so the center pet can sit in any stack position.
                this.petIds = intStack.toArray();
                CommonUtils.shuffle(this.petIds);
                int length = this.petIds.length;
                this.petTypes = new int[length];
                this.petSlots = new int[length];
                this.petFlags = new int[length];
                // All riders share one type, 0 or 3. Type 0 gives each rider a random flag, which
                // picks the ride pose and a 15 px shift; type 3 flags come from rebuildTypes.
                int type = CommonUtils.pickRandom(new int[]{0, 3});
                for (int i = 0; i < this.petIds.length; i++) {
                    this.petTypes[i] = type;
                    this.petFlags[i] = type == 0 ? CommonUtils.randomBetween(0, 1) : 0;
                }
                rebuildTypes();
                int ex = this.spoon.getX();
                // Raises the spoon to 760 px above the bottom of the view at speed 3. The crane
                // sound restarts when the 5-call timer reaches 0 in phase 106.
                int ey = (this.graphics.getViewHeight() - 760) + PetGameState.calcHeaderOffset(this.graphics);
                this.spoon.moveAtSpeed(ex, ey, this.speedScale * 3);
                this.timer = 5;
                nextState();
                return;
            case 106:
                this.timer--;
                if (this.timer == 0) {
                    game.startCraneSound();
                }
                this.spoon.step();
                int elapsed = this.spoon.elapsed;
                int total = this.spoon.duration;
                // Throws down to 2 pets from 70% of the rise and to 1 from 90%. With duration 40,
                // elapsed 28 keeps two pets and elapsed 36 keeps only the center pet.
                if ((total * 9) / 10 <= elapsed) {
                    throwExtraPets(1);
                } else if ((total * 7) / 10 <= elapsed) {
                    throwExtraPets(2);
                }
                if (this.spoon.isFinished()) {
                    game.stopCraneSound();
                    this.timer = this.waitFrames;
                    nextState();
                    return;
                }
                return;
            case 107:
                this.timer--;
                if (this.timer < 0) {
                    nextState();
                    return;
                }
                return;
            case 108:
                // The bowl starts at the spoon's anchor point and is sent to the target with 15 as
                // its duration. Sound 13 plays for a hit, 14 otherwise.
                int bowlX = game.spoonColliderXAt(this.spoon.getX()) + (game.getSpoonColliderW() / 2);
                int bowlY = game.spoonColliderYAt(this.spoon.getY()) + (game.getSpoonColliderH() - 5);
                this.bowl.setPosition(bowlX, bowlY);
                this.bowl.moveTo(this.targetX, this.targetY, 15);
                this.fade = 1.0f;
                this.resultShown = true;
                if (isHitResult()) {
                    game.playSound(13);
                } else {
                    game.playSound(14);
                }
                this.finished = true;
                nextState();
                return;
            case 109:
                // Each call adds 0.05 to fade, so starting from 1 it reaches maxFade 2 after about
                // 20 calls. alpha and alpha2 shift by 10 within 0..255 while the bowl keeps
                // moving.
                this.fade += 0.05f;
                this.alpha = CommonUtils.clampShiftedBackInt(this.alpha, 0, 255, 10);
                this.alpha2 = CommonUtils.clampShiftedInt(this.alpha2, 0, 255, 10);
                this.bowl.step();
                if (this.maxFade <= this.fade) {
                    this.screenPhase = 1000;
                    return;
                }
                return;
            case 1000:
                // Holds the end state on every call: full fade, bowl at the target, spoon hidden
                // and alpha2 at 255.
                this.fade = this.maxFade;
                this.bowl.setPosition(this.targetX, this.targetY);
                this.alpha = 0;
                this.alpha2 = 255;
                return;
            default:
                return;
        }
    }

    public final void draw() {
        // Phases 0 and 100 draw nothing, since the spoon is only placed during phase 100's update.
        if (this.screenPhase != 0 && this.screenPhase != 100) {
            int x = this.spoon.getX();
            int y = this.spoon.getY();
            if (1.0f < this.brightness) {
                int prevAlpha = this.graphics.swapAlpha((int) this.brightness);
                this.graphics.swapAlpha(prevAlpha);
            }
            // The brightness tint and the spoon's alpha apply to the spoon image only. popColor
            // removes the tint afterwards.
            this.graphics.setColorScale(this.brightness);
            int saved = this.graphics.swapAlpha(this.alpha);
            AlbumScene2.drawBitmap(this.graphics, game.getImage(53), x, y, false);
            this.graphics.swapAlpha(saved);
            this.graphics.popColor();
            int dx = this.bowl.getX();
            // The bowl items rise with fade: 50 px at fade 1 and 100 px at maxFade 2.
            int dy = this.bowl.getY() - ((int) (50.0f * this.fade));
            if (this.resultShown) {
                if (isHitResult()) {
                    // The hit image turns one degree every two frames, a full turn every 720
                    // frames.
                    this.graphics.drawSpriteCentered(game.getImage(74), (float) dx, (float) dy, (float) ((game.frameCounter / 2) % 360));
                } else {
                    game.drawMarker(this.graphics, dx, dy);
                }
            }
            // Riders are hidden once the result is showing (resultShown).
            if (!(this.petIds == null || this.resultShown)) {
                for (int i = 0; i < this.petIds.length; i++) {
                    int petId = this.petIds[i];
                    if (game.isPetInData(petId)) {
                        int px = this.spoon.getX();
                        int py = this.spoon.getY();
                        int offsetX = 0;
                        int offsetY = 0;
                        int type = this.petTypes[i];
                        int slot = this.petSlots[i];
                        int flag = this.petFlags[i];
                        String animName = "walk";
                        // Type 0 stacks riders 50 px apart upward by slot. Type 3 uses a fixed
                        // offset per slot: slot 0 at (-10, 0), slot 1 at (40, -25) and slot 2 at
                        // (-5, -55).
                        switch (type) {
                            case 0:
                                if (flag == 0) {
                                    offsetX = 0;
                                    animName = "normal_ride";
                                } else {
                                    offsetX = 15;
                                    animName = "normal_ride_2";
                                }
                                offsetY = 0 - (slot * 50);
                                break;
                            case 1:
                                animName = "aomuke_sippo";
                                break;
                            case 2:
                                offsetX = -10;
                                animName = "tati";
                                break;
                            case 3:
                                animName = flag == 0 ? "double_ride_bottom" : "double_ride_top";
                                if (slot != 0) {
                                    if (slot != 1) {
                                        if (slot == 2) {
                                            offsetX = -5;
                                            offsetY = -55;
                                            break;
                                        }
                                    } else {
                                        offsetX = 40;
                                        offsetY = -25;
                                        break;
                                    }
                                } else {
                                    offsetX = -10;
                                    break;
                                }
                                break;
                        }
                        MapLayer layer = game.loadAnimation(petId, animName);
                        // Each rider is drawn at the spoon's collider anchor plus its offset.
                        int drawX = game.spoonColliderXAt(px) + (game.getSpoonColliderW() / 2);
                        int drawY = game.spoonColliderYAt(py) + (game.getSpoonColliderH() - 5);
                        game.drawAnimation(0, layer, drawX + offsetX, drawY + offsetY);
                    }
                }
            }
            // Each thrown pet is drawn at its mover's position, with frame step frameCounter / 2.
            for (int i = 0; i < this.slotPetIds.length; i++) {
                if (this.slotPetIds[i] >= 0) {
                    MapLayer thrownLayer = game.loadAnimation(this.slotPetIds[i], this.slotAnimNames[i]);
                    int sx = this.slotMovers[i].getX();
                    int sy = this.slotMovers[i].getY();
                    if (thrownLayer != null) {
                        thrownLayer.speed = 0;
                        thrownLayer.setFrameStep(game.frameCounter / 2);
                        thrownLayer.drawFrame(this.graphics, sx, sy);
                    }
                }
            }
            // The center pet walks with the bowl, and fade is passed on to drawAnimationAt.
            MapLayer animation = game.loadAnimation(this.centerPetId, "walk");
            int bx = this.bowl.getX();
            int by = this.bowl.getY();
            game.drawAnimationAt(0, animation, bx, by, this.fade);
        }
    }
}
