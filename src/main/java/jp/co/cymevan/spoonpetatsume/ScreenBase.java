package jp.co.cymevan.spoonpetatsume;

import jp.co.cymevan.engine.GlCanvas;
import jp.co.cymevan.engine.TouchManager;

public abstract class ScreenBase {
  protected AlbumScene2 game;
  protected GlCanvas graphics;
  protected TouchManager sceneSystem;
  protected int screenPhase = 0;

  protected ScreenBase() {}

  /** Installs the scene helpers used by GL screen objects. */
  protected final void attach(AlbumScene2 scene) {
    // Called on every getInstance, so the shared screen always points at the latest scene and its
    // helpers.
    game = scene;
    graphics = scene.graphics;
    sceneSystem = scene.gameSystem;
  }

  /** One frame of the screen's logic; true when it rebuilt or changed what it shows. */
  boolean update() {
    return false;
  }

  void draw() {
  }

  /** Drawing that goes over the overlays' dimming. */
  void render() {
  }

  /** Called when the graphics come back. */
  void reset() {
  }

  /** Called each frame in other scenes; true when it started a move of its own. */
  boolean onMenuKey() {
    return false;
  }
}
