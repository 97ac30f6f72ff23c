/*
 * Runs an abstract game on its own thread, which owns an EGL/OpenGL ES context drawn onto this
 * SurfaceView's surface. The surface callbacks and the touch handler run on the UI thread and only
 * set volatile flags or write into the shared TouchManager. Each pass, the loop thread reads those
 * flags. It tears resources down when the surface goes away, the view is hidden or paused, or the
 * keyguard is up, and rebuilds the context and calls onLoad again once they clear. A presented
 * frame latches input, calls onLogic, onDraw, onPostDraw and onFrameEnd in that order, overlays
 * recorded shapes, steps the music fade, swaps buffers and sleeps to the frame rate.
 */
package jp.co.cymevan.engine;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.nio.Buffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * ゲームループ用View
 */
public abstract class GameLoopView extends SurfaceView
		implements SurfaceHolder.Callback, Runnable {

	/**
	 * Logical screen size handed to setScreenSize together with the viewport size whenever the
	 * surface changes; the constructor sets 640 by 960.
	 */
	protected int virtualWidth;
	protected int virtualHeight;
	public GlCanvas graphics; //キャンバス
	public TouchManager gameSystem; //ゲームシステム
	public SoundPlayer audio; //音声プレイヤー
	public Thread loopThread; //ゲームループ
	/**
	 * Loop condition of run; run sets it true when it starts and requestExit clears it from any
	 * thread.
	 */
	public volatile boolean running; //実行中フラグ
	/**
	 * Any of hidden, paused, a pending destroy or a keyguard lock makes the loop unload resources
	 * and stop presenting.
	 */
	public volatile boolean hidden; //画面非表示フラグ
	/**
	 * Slots filled by the screenshot capture at the end of a frame, indexed by screenshotIndex;
	 * recycleBitmaps empties them.
	 */
	public Bitmap[] bitmaps = new Bitmap[3]; //共用bitmap
	/**
	 * True between a successful onLoad and the matching onUnload, so neither runs twice in a row.
	 */
	public boolean started = false; //リソースロード済フラグ
	public boolean paused = false; //休止フラグ
	/**
	 * When set, the loop reads screenshotIndex and the rectangle below once after the frame's
	 * drawing and clears the flag, so the pixel read happens on the thread that owns the GL
	 * context.
	 */
	public boolean screenshotRequested;
	public int screenshotIndex;
	public int screenshotX;
	public int screenshotY;
	public int screenshotWidth;
	public int screenshotHeight;
	/**
	 * Frames per second averaged over each block of ten frames; stays 0 until the first ten have
	 * run.
	 */
	public int fps = 0; //FPS
	long lastFrameTime; // 前回の画面更新時間
	/**
	 * Target milliseconds per frame, 1000 / frameRate in integer division; 40 fps gives 25 ms.
	 */
	int frameDelayMs; // フレーム待機時間
	private SurfaceHolder holder; // サーフェイス用ホルダー
	EGL10 egl; // egl API
	EGLDisplay eglDisplay; // ディスプレイ
	EGLContext eglContext; // コンテキスト
	EGLSurface eglSurface; // サーフェイス
	private Context context; //コンテキスト
	private Class<?> activityClass; //Activityクラス
	private int surfaceWidth; //サーフェイスの幅（横）
	private int surfaceHeight; //サーフェイスの高さ（縦）
	private int viewportWidth; //画面サイズ設定用の幅 額縁有りなら額縁の幅
	private int viewportHeight; //画面サイズ設定用の高さ 額縁有りなら額縁の高さ
	/**
	 * Set by surfaceChanged on the UI thread and consumed by the loop, which then calls
	 * setScreenSize between frames.
	 */
	private boolean viewportDirty; //サーフェイス変更フラグ
	/**
	 * Only borderX decides hasBorder; when it is positive the viewport takes the border size
	 * instead of the surface size.
	 */
	private int borderX = 0; //額縁の幅 0なら額縁無し
	private int borderY = 0; //額縁の高さ
	private int frameRate; //フレームレート
	private volatile boolean exitRequested = false; // 終了リクエストフラグ
	private volatile boolean switchRequested = false; // シーン切り替えリクエストフラグ
	private boolean loadedFlag = false; // ロード済みフラグ
	private volatile boolean pendingResume = false; // 2度目のサーフェス作成フラグ
	/**
	 * Set by surfaceDestroyed; the loop answers it by unloading and destroying the EGL surface and
	 * context, then clears it.
	 */
	private volatile boolean pendingDestroy = false; // サーフェイス破棄リクエストフラグ
	private volatile boolean surfaceCreatedOnce = false; // サーフェイスが初めて作られたかフラグ
	/**
	 * Whether the window surface currently exists; the loop tries to create EGL only while this is
	 * true.
	 */
	private volatile boolean surfaceReady = false; // サーフェイスが有効かフラグ
	private volatile boolean redrawPending = false;
	/**
	 * Owned by the loop thread: true while an EGL context and window surface exist and are
	 * current.
	 */
	private boolean eglReady = false; // EGLの準備ができているかフラグ
	/**
	 * Makes initGraphics build GlCanvas, TouchManager and SoundPlayer only on its first success;
	 * later calls reuse them with the new GL object.
	 */
	private boolean graphicsReady = false; // グラフィックの準備ができているかフラグ
	private int fpsFrames = 0;
	private int fpsElapsed = 0;

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	public GameLoopView(Context context) {
		super(context);

		this.context = context;

		// Registers for surface callbacks; the loop thread is started from surfaceCreated, not
		// here.
		holder = getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);

		// frameRate 40 gives a 25 ms frame delay in run.
		frameRate = 40;
		virtualWidth = 640;
		virtualHeight = 960;
		hidden = false;
	}

	/**
	 * 画面のY座標を変換する
	 * @param y 画面のY座標
	 * @return 座標調整後のY
	 */
	private int convertY(int y) {
		// Shifts y by the gap between surface and viewport height expressed in virtual pixels;
		// surface 1000, viewport 960 and pixelScale 2 give y - 20.
		return (int)(y - (surfaceHeight - viewportHeight) / graphics.pixelScale);
	}

	/**
	 * 直接の終了リクエスト
	 */
	public final void requestExit() {
		// Only sets flags. The loop finishes its current pass and tears down, then releases
		// graphics and finishes the activity group because exitRequested is set.
		running = false;
		exitRequested = true;
	}

	/**
	 * サウンドプレイヤー取得
	 * @return サウンドプレイヤー
	 */
	public SoundPlayer getAudio() {
		return audio;
	}

	/**
	 * ゲームシステム取得
	 * @return ゲームシステム
	 */
	public TouchManager getGSystem() {
		return gameSystem;
	}

	/**
	 * グラフィック取得
	 * @return グラフィック
	 */
	public GlCanvas getGraphics() {
		return graphics;
	}

	/**
	 * サーフェイスの高さ取得
	 * @return サーフェイスの高さ
	 */
	public int getSurfaceHeight() {
		return surfaceHeight;
	}

	/**
	 * サーフェイスの幅取得
	 * @return サーフェイスの幅
	 */
	public int getSurfaceWidth() {
		return surfaceWidth;
	}

	/**
	 * グラフィックの初期化
	 */
	private boolean initGraphics() {
		GL10 gl;

		// A failure creating the context or window surface returns false, so run can retry after a
		// short sleep.
		try {
			gl = (GL10) createEglContext().getGL();
		} catch (Exception e) {
			return false;
		}

		// The context must be a GameActivity, which receives the shared objects here.
		if (!graphicsReady) {
			graphics = new GlCanvas();
			gameSystem = new TouchManager(context, frameRate);
			audio = new SoundPlayer(context, gameSystem);
			gameSystem.initNodes();
			((GameActivity) context).pad = gameSystem;
			((GameActivity) context).screen = this;
			graphicsReady = true;
		}

		// Runs on every success because a fresh EGL context makes the previous GL object useless.
		graphics.initialize(gl, gameSystem);
		gameSystem.gl = gl;

		return true;
	}

	/**
	 * グラフィックの廃棄
	 */
	private void releaseGraphics() {
		if (gameSystem != null) {
			TouchManager gsystem = gameSystem;
			// リスト内の全リソースを解放
			for (CacheNode node = gsystem.tail.next; node != gsystem.head;
					node = node.next) {
				node.entry.reset();
				node.entry = null;
			}
			// With these null, onTouchEvent ignores input from now on.
			gameSystem = null;
		}
		graphics = null;
		audio = null;
	}

	/**
	 * サウンドリソースの廃棄
	 */
	private void releaseAudio() {
		if (audio == null) return;
		SoundPlayer player = audio;
		// 再開用に再生位置と曲を保存
		player.resumePosition = player.players[0] == null ? 0
				: player.players[0].getCurrentPosition();
		player.resumeTrack = player.currentSound;
		// Slot 0 is kept for resuming; only slots 1 to 4 are released, and a slot whose release
		// throws keeps its player.
		player.stop();
		player.stopAll();
		for (int i = 0; i < 4; i++) {
			if (player.players[i + 1] != null) {
				try {
					player.players[i + 1].release();
					player.players[i + 1] = null;
				} catch (Exception e) {
					// 何もしない
				}
			}
		}
	}

	/**
	 * フレームがあるか
	 * @return true:フレームあり false:フレームなし
	 */
	private boolean hasBorder() {
		return borderX > 0;
	}

	/**
	 * EGLコンテキストの生成
	 * @return EGLコンテキスト
	 */
	private EGLContext createEglContext() {
		egl = (EGL10) EGLContext.getEGL();
		eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

		int[] version = new int[2];
		egl.eglInitialize(eglDisplay, version);

		// Requests a 5-6-5 RGB color buffer with a 16-bit depth buffer; only the first matching
		// config is used.
		int[] configSpec = {
			EGL10.EGL_RED_SIZE, 5,
			EGL10.EGL_GREEN_SIZE, 6,
			EGL10.EGL_BLUE_SIZE, 5,
			EGL10.EGL_DEPTH_SIZE, 16, //デプスバッファ
			EGL10.EGL_NONE //終端
		};
		EGLConfig[] configs = new EGLConfig[1];
		int[] numConfig = new int[1];
		egl.eglChooseConfig(eglDisplay, configSpec, configs, 1, numConfig);
		EGLConfig config = configs[0];
		eglContext = egl.eglCreateContext(eglDisplay, config,
				EGL10.EGL_NO_CONTEXT, null);
		try {
			eglSurface = egl.eglCreateWindowSurface(eglDisplay, config,
				holder, null);
		} catch (Exception e) {
			// The surface is not usable yet; the failure goes on to initGraphics and the loop retries.
			egl.eglDestroyContext(eglDisplay, eglContext);
			throw e;
		}
		// Making the context current binds it to the calling thread, so all later GL and EGL calls
		// must come from the loop thread.
		egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
		return eglContext;
	}

	/**
	 * EGLコンテキストの廃棄
	 */
	private void destroyEglContext() {
		// Unbinds before destroying the surface and context, then terminates the display;
		// createEglContext must run again before any drawing.
		egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE,
				EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
		egl.eglDestroySurface(eglDisplay, eglSurface);
		egl.eglDestroyContext(eglDisplay, eglContext);
		egl.eglTerminate(eglDisplay);
		eglReady = false;
	}

	/**
	 * bitmapリソースの破棄
	 */
	public final void recycleBitmaps() {
		Bitmap[] bitmap = bitmaps;
		for (int i = 0, s = bitmap.length; i < s; i++) {
			CommonUtils.recycleBitmap(bitmap[i]);
			bitmap[i] = null;
		}
	}

	/**
	 * 小休止
	 */
	private static void sleepBriefly() {
		try {
			// Short 10 ms wait used while the surface or a resumable state is not there yet, so
			// the loop does not spin.
			Thread.sleep(10);
		} catch (InterruptedException e) {
			//何もしない
		}
	}

	/**
	 * These callbacks are invoked only on the loop thread; onLoad and onUnload alternate, guarded
	 * by started.
	 */
	public abstract void onLoad(); //リソース読み込み
	public abstract void onUnload(); //リソース開放
	public abstract void onLogic(); //ロジック
	public abstract void onDraw(); //描画
	public abstract void onPostDraw(); //描画処理後に実行される
	public abstract void onFrameEnd(); //フレーム終了で実行される

	/**
	 * ロック中かのチェック
	 * @return ロック中か
	 */
	private boolean isKeyguardLocked() {
		KeyguardManager kmanager = (KeyguardManager) context
			.getSystemService(Context.KEYGUARD_SERVICE);
		// Checked on every loop pass so the game unloads while the lock screen is up.
		return kmanager.inKeyguardRestrictedInputMode();
	}

	/**
	 * タッチイベント処理
	 * @return true:常にtrue
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		TouchManager gsystem = gameSystem;
		// Input that arrives before initGraphics or after releaseGraphics is consumed without
		// effect.
		if (gsystem == null) return true;
		if (graphics == null) return true;

		// Multi-touch path; the else branch handles a single pointer in slot 0.
		if (Build.VERSION_CODES.ECLAIR <= Build.VERSION.SDK_INT) {
			int action = e.getAction() & MotionEvent.ACTION_MASK;
			// Index of the pointer that changed, meaningful for the POINTER_DOWN and POINTER_UP
			// actions.
			int pointer = (e.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
					>> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			int count = e.getPointerCount();
			int x, y, i;

			switch (action) {
				case MotionEvent.ACTION_DOWN: // 画面タッチ
				case MotionEvent.ACTION_POINTER_DOWN: //2点目以降
					// Takes the first free slot of five (touchIds below zero); a sixth finger gets
					// no slot.
					for (i = 0; i < 5; i++) {
						if (gsystem.touchIds[i] < 0) {
							// Raw pixels become virtual coordinates by dividing by pixelScale and
							// subtracting the letterbox offset; x 330 at scale 0.5 with letterboxX
							// 20 gives 640.
							x = (int)(e.getX(pointer) / graphics.pixelScale -
									graphics.letterboxX);
							y = (int)(e.getY(pointer) / graphics.pixelScale -
									graphics.letterboxY);
							if (hasBorder()) y = convertY(y);
							gsystem.onTouchDown(i, e.getPointerId(pointer), x, y);
							break;
						}
					}
					break;
				case MotionEvent.ACTION_UP: //画面タッチ解除
				case MotionEvent.ACTION_POINTER_UP: //2点目以降
					// Releases the slot holding this pointer id; when only one pointer remains,
					// every slot gets onTouchUp at this position.
					for (i = 0; i < 5; i++) {
						if (gsystem.touchIds[i] == e.getPointerId(pointer)
								|| count <= 1) {
							x = (int)(e.getX(pointer) / graphics.pixelScale -
									graphics.letterboxX);
							y = (int)(e.getY(pointer) / graphics.pixelScale -
									graphics.letterboxY);
							if (hasBorder()) y = convertY(y);
							e.getPointerId(pointer);
							gsystem.onTouchUp(i, x, y);
						}
					}
					break;
				case MotionEvent.ACTION_MOVE: //ドラッグ
					// A MOVE event carries every pointer, so each one is matched to its slot by
					// id.
					for (pointer = 0; pointer < count; pointer++) {
						for (i = 0; i < 5; i++) {
							if (gsystem.touchIds[i] == e.getPointerId(pointer)) {
								x = (int)(e.getX(pointer) / graphics.pixelScale -
										graphics.letterboxX);
								y = (int)(e.getY(pointer) / graphics.pixelScale -
										graphics.letterboxY);
								if (hasBorder()) y = convertY(y);
								gsystem.moveTouch(i, x, y);
							}
						}
					}
					break;
				case MotionEvent.ACTION_CANCEL: //タッチキャンセル
					// Cancels the matching slot, or every slot when only one pointer remains.
					for (i = 0; i < 5; i++) {
						if (gsystem.touchIds[i] == e.getPointerId(pointer)
								|| count <= 1) {
							gsystem.cancelTouch(i);
						}
					}
					break;
				default: //何もしない
					break;
			}
		} else {
			// Single-pointer path: each loop runs exactly once, always on slot 0 with pointer id
			// 0.
			switch (e.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN: //画面タッチ
					for (int i = 0, s = 1 - 1; i <= s; i++) {
						if (gsystem.touchIds[0] < 0) {
							gsystem.onTouchDown(0, 0, (int)(e.getX() /
									graphics.pixelScale - graphics.letterboxX),
									(int)(e.getY() / graphics.pixelScale -
									graphics.letterboxY));
							break;
						}
					}
					break;
				case MotionEvent.ACTION_UP: //画面タッチ解除
					for (int p = 0, sp = 1 - 1; p <= sp; p++) {
						gsystem.onTouchUp(p, (int)(e.getX() / graphics.pixelScale -
								graphics.letterboxX), (int)(e.getY() /
								graphics.pixelScale - graphics.letterboxY));
					}
					break;
				case MotionEvent.ACTION_MOVE: //ドラッグ
					for (int jp = 0, sjp = 1 - 1; jp <= sjp; jp++) {
						for (int ip = 0, sip = 1 - 1; ip <= sip; ip++) {
							gsystem.moveTouch(ip, (int)(e.getX() /
									graphics.pixelScale - graphics.letterboxX),
									(int)(e.getY() / graphics.pixelScale -
									graphics.letterboxY));
						}
					}
					break;
				case MotionEvent.ACTION_CANCEL: //タッチキャンセル
					for (int jq = 0, sjq = 1 - 1; jq <= sjq; jq++) {
						gsystem.cancelTouch(jq);
					}
					break;
				default: //何もしない
					break;
			}
		}
		return true;
	}

	/**
	 * ゲームループ
	 */
	@Override
	public void run() {
		long now;
		long elapsed;
		int sleepMs;
		// Reset so a fresh run starts visible and unloaded.
		running = true;
		hidden = false;
		started = false;
		// If setup fails here, the loop below retries it and loads once it succeeds.
		eglReady = initGraphics();
		screenshotRequested = false;
		// onLoad and texture setup run here only if the context exists; otherwise the startPending
		// branch does them later.
		if (eglReady) gameSystem.updateTextures();

		if (!loadedFlag) {
			loadedFlag = true;
		}

		if (eglReady) onLoad();
		started = eglReady;
		lastFrameTime = System.currentTimeMillis();
		// 20 fps is used when frameRate is not positive, giving 50 ms.
		frameDelayMs = 1000 / 20; //フレームレート未設定時の既定値
		if (frameRate > 0) frameDelayMs = 1000 / frameRate;
		while (running) {
			redrawPending = false;
			// This local shadows the paused field and combines every reason to stop drawing.
			boolean paused = pendingDestroy || hidden || this.paused ||
					isKeyguardLocked();
			if (paused) {
				if (started) {
					onUnload();
					releaseAudio();
					gameSystem.releaseAllTextures();
					started = false;
				}
				// EGL is destroyed only for a pending destroy, not for hide, pause or lock, so
				// those states keep the context for a quick return.
				if (eglReady && pendingDestroy) {
					pendingDestroy = false;
					destroyEglContext();
					// Continuing re-evaluates every flag, so the following passes wait in the
					// sleep branch until the surface returns.
					continue;
				}
			}

			// 再開時の初期化
			boolean startPending = !hidden && !isKeyguardLocked() && !this.paused &&
					surfaceReady && (!eglReady || !started);
			if (startPending) {
				if (!eglReady) {
					if (!initGraphics()) {
						sleepBriefly();
						continue;
					}
					eglReady = true;
				}
				if (!started) {
					gameSystem.updateTextures();
					onLoad();
					// 中断していた曲を再開
					SoundPlayer player = audio;
					// Restarts the track saved by releaseAudio at its saved position.
					if (player.resumeTrack != null) {
						player.playFrom(player.resumeTrack, player.resumePosition);
					}
					started = true;
				}
				// Skipping to the next pass rechecks the state before the first frame is drawn.
				continue;
			}
			boolean canPresent = !hidden && surfaceReady && started &&
					eglReady && !this.paused && !isKeyguardLocked();
			// For example the surface is gone or the view is hidden after unloading: wait without
			// drawing.
			if (!canPresent) {
				sleepBriefly();
				continue;
			}
			if (viewportDirty) {
				viewportDirty = false;
				graphics.setScreenSize(viewportWidth, viewportHeight,
						virtualWidth, virtualHeight);
			}

			TouchManager gsystem = gameSystem;
			int i;
			// The click, drag and swipe flags set by the touch thread are latched for exactly one
			// frame: the value seen by onLogic is the one raised since the previous frame, and the
			// raw flag is cleared only once latched, so a flag raised in between is kept.
			for (i = 0; i < 5; i++) {
				gsystem.dragPending[i] = false;
				if (gsystem.dragged[i]) gsystem.dragPending[i] = true;
				if (gsystem.dragPending[i]) gsystem.dragged[i] = false;

				gsystem.clickPending[i] = false;
				if (gsystem.clicked[i]) gsystem.clickPending[i] = true;
				if (gsystem.clickPending[i]) gsystem.clicked[i] = false;

				gsystem.swipePending[i] = false;
				if (gsystem.quickSwipe[i]) gsystem.swipePending[i] = true;
				if (gsystem.swipePending[i]) gsystem.quickSwipe[i] = false;
			}

			// Reset so the overlays below draw only what this frame's callbacks recorded.
			gsystem.recordCount = 0;
			gsystem.polygonCount = 0;
			onLogic(); //ゲームロジック処理
			onDraw(); //ゲーム描画処理
			onPostDraw(); //同上
			onFrameEnd();

			GlCanvas canvas = graphics;

			// Each recorded entry holds a color index followed by four values passed to
			// drawRectOutline; the color comes from colorTable at alpha 196.
			for (i = 0; i < gsystem.recordCount; i++) {
				canvas.setColor(TouchManager.colorTable[gsystem.pendingEvents[i][0]][0],
						TouchManager.colorTable[gsystem.pendingEvents[i][0]][1],
						TouchManager.colorTable[gsystem.pendingEvents[i][0]][2],
						196);
				canvas.drawRectOutline(gsystem.pendingEvents[i][1],
						gsystem.pendingEvents[i][2],
						gsystem.pendingEvents[i][3],
						gsystem.pendingEvents[i][4]);
			}

			int j;
			// Each polygon is drawn as lines between consecutive points; the last point is not
			// joined back to the first, and a single-point polygon draws nothing.
			for (i = 0; i < gsystem.polygonCount; i++) {
				canvas.setColor(TouchManager.colorTable[gsystem.polygonFlags[i]][0],
						TouchManager.colorTable[gsystem.polygonFlags[i]][1],
						TouchManager.colorTable[gsystem.polygonFlags[i]][2],
						196);
				for (j = 0; j < gsystem.polygons[i].length - 1; j++) {
					canvas.drawLine(gsystem.polygons[i][j][0],
							gsystem.polygons[i][j][1],
							gsystem.polygons[i][j + 1][0],
							gsystem.polygons[i][j + 1][1]);
				}
			}

			canvas.swapAlpha(255);

			//フェードインアウト
			SoundPlayer player = audio;
			// Volume moves by volumeStep each frame until it reaches or passes targetVolume, where
			// it is clamped and the step cleared; a fade ending at 0 stops playback. From 100 with
			// step -30 toward 0 it goes 70, 40, 10, then clamps to 0 and stops.
			if (player.volumeStep != 0) {
				player.currentVolume += player.volumeStep;
				if (player.volumeStep > 0 &&
						player.currentVolume >= player.targetVolume) {
					player.currentVolume = player.targetVolume;
					player.volumeStep = 0;
				}
				if (player.volumeStep < 0 &&
						player.currentVolume <= player.targetVolume) {
					player.currentVolume = player.targetVolume;
					player.volumeStep = 0;
					if (player.currentVolume == 0) {
						player.stop();
					}
				}
				player.applyVolume(player.volume);
			}

			//ループ再生
			if (player.restartPending) {
				if (player.players[0] == null) {
					player.restartPending = false;
				} else {
					try {
						player.players[0].seekTo(0);
						player.players[0].start();
						player.restartPending = false;
					} catch (Exception e) { }
				}
			}

			//スリープ
			now = System.currentTimeMillis();
			// Elapsed is clamped to 0..frameDelayMs, and a clock that went backwards counts as a
			// full frame, so the sleep tops the frame up to frameDelayMs: with 25 ms, 18 ms of
			// work sleeps 7 ms and 30 ms sleeps 0.
			elapsed = now - lastFrameTime;
			if (elapsed < 0) elapsed = frameDelayMs;
			if (elapsed >= frameDelayMs) elapsed = frameDelayMs;
			sleepMs = (int)(frameDelayMs - elapsed);
			if (sleepMs > 0) {
				try {
					Thread.sleep(sleepMs);
				} catch (Exception e) {
					//何もしない
				}
			}

			now = System.currentTimeMillis();
			// fpsElapsed includes the sleep; ten frames over 250 ms give fps 10 * 1000 / 250 = 40.
			fpsElapsed += (int)(now - lastFrameTime);
			fpsFrames++;
			if (fpsFrames >= 10) {
				fps = fpsFrames * 1000 / fpsElapsed;
				fpsFrames = 0;
				fpsElapsed = 0;
			}
			// Taken after the sleep, so the next frame's work is measured from here.
			lastFrameTime = System.currentTimeMillis();

			// Read before eglSwapBuffers, so the pixels are this frame's drawing; the request
			// fields are copied first.
			if (screenshotRequested) {
				screenshotRequested = false;
				final int idx = screenshotIndex;
				final int captureX = screenshotX;
				final int captureY = screenshotY;
				final int captureWidth = screenshotWidth;
				final int captureHeight = screenshotHeight;
				// The previous bitmap in the slot is recycled before it is replaced.
				CommonUtils.recycleBitmap(bitmaps[idx]);
				bitmaps[idx] = null;
				// glReadPixels writes one RGBA int per pixel, so the array needs width times
				// height entries.
				final int[] pixels = new int[captureWidth * captureHeight];
				final IntBuffer buf = IntBuffer.wrap(pixels);
				((Buffer) buf).position(0);
				graphics.gl.glReadPixels(captureX, captureY, captureWidth, captureHeight,
						GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buf);
				bitmaps[idx] = TouchManager.createFlippedBitmap(pixels, captureWidth, captureHeight,
						Bitmap.Config.ARGB_8888);
			}

			//画面描画
			egl.eglSwapBuffers(eglDisplay, eglSurface);
		}

		//ゲーム終了処理
		if (started) {
			// Same teardown as the pause path, done once after running goes false.
			onUnload();
			releaseAudio();
			gameSystem.releaseAllTextures();
			started = false;
		}

		//EGL開放
		if (eglReady) destroyEglContext();

		// 終了処理
		if (exitRequested) {
			// 完全に終了
			releaseGraphics();
			// Finishes this activity and the ones below it in the task with the same affinity.
			android.support.v4.app.ActivityCompat.finishAffinity(
					(Activity)context);
		} else if (switchRequested) {
			// シーン切り替え
			releaseGraphics();
			
			// アクティビティ切り替え処理
			Intent intent = new Intent(context, activityClass);
			((Activity)context).startActivity(intent);
			((Activity)context).finish();
		}
	}

	/**
	 * サーフェイスに変更があったときの処理
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format,
			int width, int height) {
		synchronized (this) {
			// Runs on the UI thread and only records sizes; the loop applies them through
			// viewportDirty.
			surfaceWidth = width;
			surfaceHeight = height;
			viewportWidth = hasBorder() ? borderX : width;
			viewportHeight = hasBorder() ? borderY : height;
			viewportDirty = true;
		}
	}

	/**
	 * サーフェイス作成時の処理
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Lets the loop rebuild EGL on its next pass.
		surfaceReady = true;
		// Only the first creation starts the loop thread; later creations are picked up by the
		// running loop through surfaceReady.
		if (surfaceCreatedOnce) {
			pendingResume = true;
		} else {
			surfaceCreatedOnce = true;
			if (loopThread == null) {
				loopThread = new Thread(this);
				loopThread.start();
				redrawPending = true;
			}
		}
	}

	/**
	 * サーフェイス廃棄時の処理
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The loop thread performs the unload and EGL teardown on its next pass.
		pendingDestroy = true;
		surfaceReady = false;
	}
}
