package jp.co.cymevan.spoonpetatsume;

import jp.co.cymevan.engine.GlCanvas;

/**
 * Initialization state, sets up game objects
 */
public final class InitState extends ScreenBase {
  private static InitState instance;

  private InitState() {
  }

  /**
   * Returns the one shared instance, re-attached to the given game on every call so it always acts
   * on the latest game object.
   */
  static InitState getInstance(AlbumScene2 game) {
    if (instance == null) {
      instance = new InitState();
    }
    instance.attach(game);
    return instance;
  }

  @Override
  final boolean update() {
    game.audio = game.getAudio();
    if (game.audio != null) {
      game.audio.activity = game.activity;
      game.audio.initSoundPool();
    }
    game.messageLayer = new MessageLayer(game);
    game.messageLayer.runner = game.dataLoader;
    game.messageLayer.setPadding(50, 670, 320);
    game.messageLayer.fontSize = 27;
    // messageLayer has already taken the previous dialogue runner above, so this replacement must stay
    // after that assignment.
    game.dataLoader = new DataLoader(game);
    game.dataLoader.setColors(game.palette.length, game.palette);
    game.screenFade = new ScreenFade(game);
    game.activity.checkVersion();
    game.spriteLayer = new ObjectLayer(game);
    game.spriteLayer.redraw = true;
    sceneSystem.logEvents = false;
    if (game.translations == null) {
      game.translations = new HashedStringTable();
    }

    game.loadLanguageSetting();

    // A zero map id means none is chosen yet; a saved or earlier non-zero id is kept as it is.
    if (game.languageId == 0) {
      if (GActivity.isJapanese()) {
        game.languageId = 1;
        game.saveLanguage();
      } else {
        game.languageId = 2;
        game.useFallback = true;
      }
    }

    game.translations.setTableIndex(game.languageId);
    game.cooldownActive = false;

    // Sixteen vertices of three floats each; only x and y of each vertex are read below.
    float[] vertices = new float[48];
    GlCanvas.fillCircleVertices(vertices, 125.0f);
    // Point 16 wraps to vertex 0 through i % 16, closing the outline with 17 points.
    for (int i = 0; i < 17; i++) {
      game.floorOutlines[0][i][0] = (int) vertices[i % 16 * 3 + 0];
      // Scales y to a 90-unit height over a 250-unit width, e.g. a vertex at y=125 becomes 45,
      // matching floorOutlineBoxes[0].
      game.floorOutlines[0][i][1] = (int) (vertices[i % 16 * 3 + 1] * 90.0f / 250.0f);
    }

    GlCanvas.fillCircleVertices(vertices, 185.0f);
    for (int i = 0; i < 17; i++) {
      game.floorOutlines[1][i][0] = (int) vertices[i % 16 * 3 + 0];
      // Same flattening for radius 185: y=185 becomes 65, giving the 370 by 130 box of
      // floorOutlineBoxes[1].
      game.floorOutlines[1][i][1] = (int) (vertices[i % 16 * 3 + 1] * 130.0f / 370.0f);
    }

    GlCanvas.fillCircleVertices(vertices, 100.0f);
    for (int i = 0; i < 17; i++) {
      game.floorOutlines[2][i][0] = (int) vertices[i % 16 * 3 + 0];
      game.floorOutlines[2][i][1] = (int) vertices[i % 16 * 3 + 1];
    }

    // Fall back to fixed outlines when the generated vertices are empty
    if (game.floorOutlines[0][0][0] == 0 && game.floorOutlines[0][0][1] == 0) {
      int[][][] presets = {
          {{125,0},{115,17},{88,31},{47,41},{0,45},{-47,41},{-88,31},{-115,17},{-125,0},{-115,-17},{-88,-31},{-47,-41},{0,-45},{47,-41},{88,-31},{115,-17},{125,0}},
          {{185,0},{170,24},{130,45},{70,60},{0,65},{-70,60},{-130,45},{-170,24},{-185,0},{-170,-24},{-130,-45},{-70,-60},{0,-65},{70,-60},{130,-45},{170,-24},{185,0}},
          {{100,0},{92,38},{70,70},{38,92},{0,100},{-38,92},{-70,70},{-92,38},{-100,0},{-92,-38},{-70,-70},{-38,-92},{0,-100},{38,-92},{70,-70},{92,-38},{100,0}}
      };
      for (int outline = 0; outline < 3; outline++) {
        for (int point = 0; point < 17; point++) {
          game.floorOutlines[outline][point][0] = presets[outline][point][0];
          game.floorOutlines[outline][point][1] = presets[outline][point][1];
        }
      }
    }

    // Set camera rects
    game.floorOutlineBoxes[0][0] = -125; game.floorOutlineBoxes[0][1] = -45;
    // Each rect is x, y, width, height centred on the origin, sized to the matching outline in
    // floorOutlines.
    game.floorOutlineBoxes[0][2] = 250;  game.floorOutlineBoxes[0][3] = 90;
    game.floorOutlineBoxes[1][0] = -185; game.floorOutlineBoxes[1][1] = -65;
    game.floorOutlineBoxes[1][2] = 370;  game.floorOutlineBoxes[1][3] = 130;
    game.floorOutlineBoxes[2][0] = -100; game.floorOutlineBoxes[2][1] = -100;
    game.floorOutlineBoxes[2][2] = 200;  game.floorOutlineBoxes[2][3] = 200;

    game.activity.setupBilling();
    game.loadVersionCheck();

    if (game.busyFlag) {
      game.startPendingMove(200, 0, 4);
    } else {
      game.startPendingMove(100, 0, 0);
    }
    // Always false; progress comes from the pending move started above rather than from a redraw
    // request.
    return false;
  }

  @Override
  final void draw() {
    graphics.setColor(0, 0, 0, 255);
    graphics.fillScreen();
  }
}
