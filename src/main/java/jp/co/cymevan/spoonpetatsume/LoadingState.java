/*
 * Runs the loading screen as a per-frame state machine keyed by game.sceneStep, doing one step per
 * call to update. Steps 0 to 111 load strings and save data, delete temporary files, run data
 * entries, release audio and load sounds, wait for the version check, and then request a move to
 * scene 300. When game.useFallback is set, step 0 sends control instead to the language buttons at
 * 500 and 501, which either restart loading at step 1 or exit through 520. The step counter is
 * shared with draw, which uses it as the frame of the cup animation.
 */
package jp.co.cymevan.spoonpetatsume;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import jp.co.cymevan.engine.CommonUtils;
import jp.co.cymevan.engine.MapLayer;

final class LoadingState extends ScreenBase {
  private static LoadingState instance;

  /**
   * Set once in step 0 from the range 0 to cupCodes.length - 1, and used by draw to pick which cup
   * animation to show.
   */
  private int cupIndex;
  /**
   * Reset to 0 in step 1 and raised by most later steps; draw uses step + 10 as the frame, so
   * after step 2 it is 1 and the cup shows frame 11.
   */
  private int step;
  private final String[] cupCodes =
      {"008", "009", "010", "011", "012", "013"};

  private LoadingState() {
  }

  /**
   * The single instance is reused, but attach runs on every call so it is bound to the game passed
   * in even when it already exists.
   */
  static LoadingState getInstance(AlbumScene2 game) {
    if (instance == null) {
      instance = new LoadingState();
    }
    instance.attach(game);
    return instance;
  }

  @Override
  final boolean update() {
    // Only steps 0, 1 and 500 report true; every other step returns false.
    boolean result = false;
    AlbumScene2.ignoreValue("procLoding:" + this.game.sceneStep);

    switch (this.game.sceneStep) {
      case 0:
        if (this.game.busyFlag) {
          this.game.activity.checkVersion();
        }
        // This reads the version early; step 110 reads it again after versionCheckState leaves 1.
        this.game.newestVersion = this.game.activity.getVersion();

        if (TutorialScreen.needsUpdate(this.game)) {
          TutorialScreen.start(this.game);
        }
        DebugMenu.refreshStatus(this.game);

        new StringBuilder("\u30ed\u30fc\u30c9\u958b\u59cb:")
            .append(CommonUtils.formatNow("yyyy/MM/dd HH:mm:ss"));

        this.game.loadStrings();

        this.cupIndex = CommonUtils.randomBetween(0, this.cupCodes.length - 1);

        this.game.sceneStep++;
        // InitState sets useFallback when no language was stored and the device is not Japanese,
        // so loading is held until the player picks one at step 500.
        if (this.game.useFallback) {
          this.game.sceneStep = 500;
        }
        result = true;
        break;

      case 1:
        this.game.hasBorder();
        // Resetting here means a return from step 501 to step 1 restarts the progress count that
        // drives the cup animation.
        this.step = 0;
        this.game.sceneStep++;
        result = true;
        break;

      case 2:
        System.gc();
        // If loading with false fails, it retries with true; the result of the retry is not
        // checked.
        if (!this.game.loadSaveData(false)) {
          this.game.loadSaveData(true);
        }
        this.game.refreshUi();
        this.step++;
        this.game.sceneStep = 5;
        break;

      case 5: {
        // Delete today's and yesterday's temporary files
        String[] tmpFiles = new String[2];
        // Both today's and yesterday's date stamps are built, so files named on the previous day
        // are removed as well.
        tmpFiles[0] = "__TMP_FILE__" + CommonUtils.formatNow("yyyyMMdd_");
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_");
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        tmpFiles[1] = "__TMP_FILE__" + format.format(yesterday.getTime());
        sceneSystem.deleteCacheFilesMatching(tmpFiles);
        this.step++;
        this.game.sceneStep = 10;
        break;
      }

      case 10:
        this.step++;
        // While busyFlag is set, steps 10 to 50 skip their data entries but still advance.
        if (!this.game.busyFlag) {
          this.game.runDataEntry("evt00_data", "ENTRY_00_INIT");
        }
        this.game.sceneStep = 20;
        break;

      case 20:
        if (!this.game.busyFlag) {
          this.game.runDataEntry("evt00_data", "ENTRY_01_NEKO");
        }
        this.step++;
        this.game.sceneStep = 30;
        break;

      case 30:
        if (!this.game.busyFlag) {
          this.game.runDataEntry("evt00_data", "ENTRY_02_GOODS");
        }
        this.step++;
        this.game.sceneStep = 40;
        break;

      case 40:
        if (!this.game.busyFlag) {
          this.game.runDataEntry("evt00_data", "ENTRY_03_SHOP");
        }
        this.step++;
        this.game.sceneStep = 50;
        break;

      case 50:
        if (!this.game.busyFlag) {
          this.game.runDataEntry("evt00_data", "ENTRY_04_TAKARA");
          this.game.runDataEntry("evt00_data", "ENTRY_05_BG");
          this.game.runDataEntry("evt00_data", "ENTRY_06_INFO");
        }
        this.step++;
        this.game.sceneStep = 60;
        break;

      case 60:
        // releasingAudio stays true only while releaseAudio runs.
        this.game.releasingAudio = true;
        this.game.releaseAudio();
        this.game.releasingAudio = false;
        this.step++;
        this.game.sceneStep = 70;
        break;

      case 70:
        this.step++;
        this.game.sceneStep = 80;
        break;

      case 80:
        if (!this.game.dataStore.isSet(6)) {
          this.game.sleepBriefly();
        }
        this.step++;
        this.game.sceneStep = 90;
        break;

      case 90:
        // Sounds 0 to 12 load here and 13 to 26 in step 100, so the work is split over two frames;
        // any index without a name is skipped.
        for (int i = 0; i < 13; i++) {
          if (SoundNames.getSoundName(i) != null) {
            this.game.loadRawSound(i);
          }
        }
        this.step++;
        this.game.sceneStep = 100;
        break;

      case 100:
        for (int i = 13; i < 27; i++) {
          if (SoundNames.getSoundName(i) != null) {
            this.game.loadRawSound(i);
          }
        }
        this.step++;
        this.game.sceneStep = 110;
        break;

      case 110:
        this.step++;
        // While versionCheckState is 1 this step repeats every frame; once it changes, the version
        // is read again and loading goes on to 111.
        if (this.game.activity.versionCheckState != 1) {
          this.game.newestVersion = this.game.activity.getVersion();

          if (TutorialScreen.needsUpdate(this.game)) {
            TutorialScreen.start(this.game);
          }
          this.game.sceneStep++;
        }
        break;

      case 111:
        this.game.pendingClear = false;
        MainMenu.getInstance(this.game).pickFlyerPet();
        this.game.flagBytes[0] = 100;
        this.game.updateActivePets();
        this.game.readyToStart = true;
        this.game.busyFlag = false;
        this.game.dirty2 = true;
        this.step++;
        this.game.sceneStep++;
        this.game.startPendingMove(300, 0, 4);
        // When the idle timeout applies, a move to 1700 is requested after the one to 300.
        if (OptionMenu.isIdleTimeout(this.game)) {
          this.game.startPendingMove(1700, 0, 4);
        }
        break;

      case 500: {
        // Both buttons sit 100 below the view centre and are then shifted 100 left and 100 right
        // of centre, so on an 800-high view they lie at y 500.
        int buttonY = this.graphics.viewHeight / 2 + 100;
        this.game.placeButton(56, 127, 0, buttonY, -1);
        this.game.setButtonCenterX(56);
        this.game.moveSpriteX(56, -100);
        this.game.placeButton(57, 126, 0, buttonY, -1);
        this.game.setButtonCenterX(57);
        this.game.moveSpriteX(57, 100);
        this.game.sceneStep++;
        result = true;
        break;
      }

      case 501:
        boolean backPressed = this.game.isBackPressed();
        boolean languageChosen = false;
        // Button 56 selects language 1 (Japanese) and button 57 selects language 2 (English).
        if (this.game.isButtonFired(56)) {
          languageChosen = true;
          this.game.setLanguage(1, true);
        } else if (this.game.isButtonFired(57)) {
          languageChosen = true;
          this.game.setLanguage(2, true);
        }

        // Back is checked before the language choice, so it wins: it starts a fade and a 4-frame
        // countdown, and step 520 exits when the countdown reaches 0.
        if (backPressed) {
          this.game.screenFade.startFade(64);
          this.game.setCountDownFrameTimer(4);
          this.game.sceneStep = 520;
        } else if (languageChosen) {
          // Clearing useFallback lets draw show the cup, and step 1 resumes normal loading.
          this.game.useFallback = false;
          this.game.sceneStep = 1;
        }
        break;

      case 510:
        // Once the yes/no dialog is closed, a yes answer leaves through the fade to 520, and any
        // other answer resumes loading at step 1.
        if (!this.game.yesNoOpen) {
          if (this.game.isYesAnswered()) {
            this.game.sceneStep = 520;
            this.game.screenFade.startFade(64);
            this.game.setCountDownFrameTimer(4);
          } else {
            this.game.sceneStep = 1;
          }
        }
        break;

      case 520:
        if (this.game.isCountDownAt(0)) {
          this.game.exitApp();
          // No case handles 521, so update does nothing more after the exit call.
          this.game.sceneStep = 521;
        }
        break;
    }

    return result;
  }

  @Override
  final void draw() {
    this.graphics.setColor(255, 255, 255, 255);
    this.game.drawTiledBitmap(331);
    this.game.drawBackground(this.game.getImage(55));
    this.graphics.setTextSize(24);
    int tx = 5 - this.graphics.letterboxX;
    int ty = 5 - this.graphics.letterboxY;

    this.graphics.drawTextOutlined("Ver." + sceneSystem.getVersionName(), tx, ty, 0);
    int centerX = this.graphics.viewWidth / 2;
    int centerY = -this.graphics.letterboxY + this.graphics.contentHeight / 3;
    this.graphics.drawSpriteNatural(this.game.getImage(332), centerX, centerY, 3);

    // While a language is being chosen, only the background, the version label and the logo are
    // drawn.
    if (!this.game.useFallback) {
      int cx = this.graphics.viewWidth / 2;
      int cy = this.graphics.viewHeight / 2;
      this.graphics.drawSpriteNatural(this.game.getImage(130), cx, cy, 3);
      int bottomY = this.graphics.letterboxY + this.graphics.contentHeight;
      int centerX2 = this.graphics.viewWidth / 2;
      int centerY2 = this.graphics.viewHeight / 2;
      int cupY = centerY2 + 200;
      int frame = this.step + 10;
      // The cup code comes from cupIndex and its frame follows the loading step, so the animation
      // moves as loading progresses.
      MapLayer cupAnim = this.game.loadGoodsAnime("008", this.cupCodes[this.cupIndex]);
      cupAnim.setPose(0);
      cupAnim.setFrameStep(frame);
      cupAnim.drawFrame(this.graphics, centerX2, cupY);

      // The spark is placed at an offset read from the cup's flag 0 and attribute 0 for the
      // current frame, so it follows the cup.
      int vx = centerX2 + cupAnim.readFlag(0);
      int vy = cupY + cupAnim.readAttr(0);

      MapLayer sparkAnim = this.game.loadAnimation(0, "cup_2");
      sparkAnim.setPose(0);
      sparkAnim.setFrameStep(frame);
      sparkAnim.drawFrame(this.graphics, vx, vy);
      this.game.screenFade.drawFade(1);
    }
  }
}
