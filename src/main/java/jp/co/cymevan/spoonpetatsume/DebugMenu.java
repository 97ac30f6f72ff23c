/*
 * A singleton screen created on first use that holds a table of menu labels, two style names, four
 * size codes with display names, and nine dialog slots. Each static refresh entry point only
 * fetches the shared instance through getInstance, which also reattaches it to the given scene.
 * The per-frame update reports no change whether or not the game's debugMode is set. reset drops
 * the game's debugDialog reference and sets screenPhase back to 0.
 */
package jp.co.cymevan.spoonpetatsume;

import java.util.HashMap;
import java.util.Map;

public final class DebugMenu extends ScreenBase {
  /**
   * Shared across scenes; it is created on the first getInstance call and nothing here clears it.
   */
  private static DebugMenu instance;
  /**
   * Entries are looked up by position, so inserting or removing one changes the meaning of every
   * later index; some entries are empty strings.
   */
  private final String[] labels =
      {
          "1\u6642\u9593\u9032\u3081\u308b",
          "6\u6642\u9593\u9032\u3081\u308b",
          "12\u6642\u9593\u9032\u3081\u308b",
          "1\u65e5\u9032\u3081\u308b",
          "N\u5206\u9032\u3081\u308b",
          "\u30ed\u30b0",
          "\u5168\u6240\u6301\u54c1\u30af\u30ea\u30a2",
          "\u5168\u6240\u6301\u54c1MAX",
          "\u30b0\u30c3\u30ba\u30af\u30ea\u30a2",
          "\u30b0\u30c3\u30ba\u8a2d\u7f6e",
          "\u30da\u30c3\u30c8\u30af\u30ea\u30a2",
          "\u30da\u30c3\u30c8\u8a2d\u7f6e",
          "F\u30da\u30c3\u30c8\u30af\u30ea\u30a2",
          "F\u30da\u30c3\u30c8\u8a2d\u7f6e",
          "\u30d5\u30e9\u30b0\u30af\u30ea\u30a2",
          "\u30d5\u30e9\u30b0\u30bb\u30c3\u30c8",
          "\u9280+100",
          "\u91d1+100",
          "\u92800",
          "\u91d10",
          "\u9280MAX",
          "\u91d1MAX",
          "\u304a\u793c1\u56de",
          "\u304a\u793c20\u56de",
          "\u30a2\u30a4\u30c6\u30e00",
          "\u30a2\u30a4\u30c6\u30e0\u5168\u6240\u6301",
          "\u5bb60",
          "\u5bb6\u5168\u6240\u6301",
          "\u5b9d\u3082\u306e0",
          "\u5b9d\u3082\u306e\u5168\u6240\u6301",
          "\u5b9d\u7269\u6388\u4e0e",
          "\u518d\u8d77\u52d5",
          "\u30bf\u30c3\u30c1\u9818\u57df\u8868\u793a:",
          "\u30c7\u30d0\u30c3\u30b0\u60c5\u5831:",
          "----------",
          "\u304a\u793c\u53d7\u3051\u53d6\u308a",
          "\u5168\u8a2a\u554f\u56de\u65700",
          "\u5168\u8a2a\u554f\u56de\u6570+1",
          "\u5168\u54e1\u624b\u5e33\u30af\u30ea\u30a2",
          "\u5168\u54e1\u624b\u5e33\u767b\u9332",
          "\u5168\u4e57\u3063\u305f\u56de\u65700",
          "\u5168\u4e57\u3063\u305f\u56de\u6570+1",
          "\u30a2\u30eb\u30d0\u30e0\u30af\u30ea\u30a2",
          "\u30a2\u30eb\u30d0\u30e0\u57cb\u3081\u308b",
          "\u30a2\u30eb\u30d0\u30e0MAX\u30af\u30ea\u30a2",
          "\u30a2\u30eb\u30d0\u30e0MAX+1",
          "\u5168\u904a\u5177\u4f7f\u7528\u56de\u65700",
          "\u904a\u5177\u4f7f\u7528\u56de\u6570+1",
          "\u904a\u3073\u5834\u304a\u793c\u30af\u30ea\u30a2",
          "\u904a\u3073\u5834\u304a\u793c\u6e08\u307f",
          "\u8a2a\u554f\u56de\u65700",
          "\u8a2a\u554f\u56de\u6570+1",
          "\u624b\u5e330",
          "\u624b\u5e33+1",
          "SE\u30c6\u30b9\u30c8",
          "\u30c1\u30e5\u30fc\u30c8\u30ea\u30a2\u30eb\u7d42",
          "D\u30dc\u30bf\u30f3\u8868\u793aON/OFF",
          "\u5e83\u544a:",
          "\u5b89\u5fc3\u30e2\u30fc\u30c9\u958b\u59cb",
          "\u904a\u3073\u5834\u304a\u793c\u56de\u6570",
          "\u30bb\u30fc\u30d6",
          "\u30ed\u30fc\u30c9",
          "\u7d42\u4e86\u3059\u308b",
          "\u6700\u521d\u304b\u3089",
          "\uff8a\uff9e\uff70\uff7c\uff9e\uff6e\uff9d\uff81\uff6a\uff6f\uff78\u8d77\u52d5",
          "\uff8a\uff9e\uff70\uff7c\uff9e\uff6e\uff9d\uff81\uff6a\uff6f\uff78\u901a\u4fe1\uff83\uff7d\uff84",
          "\uff78\uff9e\uff6f\uff7d\uff9e\u81ea\u52d5\u305b\u3063\u3061",
          "\uff8d\uff9f\uff6f\uff84\u81ea\u52d5\u305b\u3063\u3061",
          "\u8a00\u8a9e:",
          "\u8a00\u8a9e\u8a2d\u5b9a\uff78\uff98\uff71",
          "FacebookTest",
          "InstagramTest",
          "\u8a00\u8a9e\u8a2d\u5b9aUI",
          "\u540d\u524d\u78ba\u8a8d",
          "\u79fb\u52d5\u70b9\u8868\u793a:",
          "",
          "\u8ab2\u91d1\u30a2\u30a4\u30c6\u30e0\u8cfc\u5165",
          "\u8ab2\u91d1\u30a2\u30a4\u30c6\u30e0\u6d88\u8cbb",
          "\u89e3\u50cf\u5ea6\u5909\u66f4",
          "\u3082\u3088\u3046\u304c\u3048",
          "\u30d1\u30cd\u30eb\u7528\u30d5\u30e9\u30b0",
          "\uff8a\uff9f\uff88\uff99\uff80\uff72\uff99+1",
          "\u30d1\u30cd\u30eb\u5168\u6240\u6301",
          "\u30d1\u30cd\u30eb0",
          "\u30b7\u30fc\u30f3\u5207\u66ff",
          "",
          "\uff78\uff9a\uff7c\uff9e\uff6f\uff840",
          "\uff78\uff9a\uff7c\uff9e\uff6f\uff84+1",
          "\uff78\uff9a\uff7c\uff9e\uff6f\uff84MAX",
          "\u7121\u6599\uff78\uff9a\uff7c\uff9e\uff6f\uff84:",
          "\uff80\uff72\uff99\u5165\u624b\uff8c\uff97\uff78\uff9e:",
          "\uff80\uff72\uff99\u9023\u7d9a\u5165\u624b:",
          "\u5360\u3044\u5fc5\u4e2d:",
          "",
          "\u52d5\u753b\uff81\uff79\uff6f\uff84",
          "",
          "SavedInfoVer",
          "InfoPopup\u56de\u6570"};
  /**
   * A fixed pair of style names at index 0 and 1.
   */
  private final String[] styles = {"default", "square"};
  /**
   * Each size code is also a key in sizeNames, so looking up any element of this array finds a
   * name.
   */
  private int[] sizes = {1900, 2000, 2100, 1200};
  /**
   * A raw HashMap subclass filled by an instance initializer; the int keys are autoboxed to
   * Integer, so lookups need Integer (or int) keys, not longs or strings.
   */
  private Map sizeNames = new HashMap() {
    {
      put(1900, "\u5360\u3044");
      put(2000, "\u30d1\u30cd\u30eb");
      put(2100, "\u30b9\u30da\u30b7\u30e3\u30eb");
      put(1200, "\u30d8\u30eb\u30d7");
    }
  };
  /**
   * Nine slots, each null until a view is stored in it.
   */
  private ScrollBarView[] dialogs = new ScrollBarView[9];

  /**
   * Private, so getInstance is the only way to create the shared object.
   */
  private DebugMenu() {}

  /**
   * Always returns false after attaching the scene.
   */
  static boolean refreshMenu(AlbumScene2 scene) {
    getInstance(scene);
    return false;
  }

  static void refreshPanel(AlbumScene2 scene) {
    getInstance(scene);
  }

  static void refreshOverlay(AlbumScene2 scene) {
    getInstance(scene);
  }

  static void refreshStatus(AlbumScene2 scene) {
    getInstance(scene);
  }

  /**
   * Not synchronized; the null check and the assignment assume calls come from one thread.
   */
  static DebugMenu getInstance(AlbumScene2 scene) {
    if (instance == null) {
      instance = new DebugMenu();
    }
    // This runs on every call, not only on creation, so game, graphics and sceneSystem always
    // point at the scene passed most recently.
    instance.attach(scene);
    return instance;
  }

  /**
   * The debugMode branch has an empty body, so this returns false in both cases.
   */
  final boolean update() {
    if (game.debugMode) {
    }
    return false;
  }

  /**
   * After this the game holds no dialog reference, and screenPhase returns to its initial value of
   * 0.
   */
  final void reset() {
    game.debugDialog = null;
    screenPhase = 0;
  }
}
