/*
 * Holds the state of a web page shown in place of the game view. LoadPageRunnable shows the
 * container, CloseClickListener calls close, and WebViewPanelCallback sets loaded or failed from
 * an HTTP check.
 */
package jp.co.cymevan.spoonpetatsume;

import android.os.Handler;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import okhttp3.OkHttpClient;

public final class WebViewPanel {
	public GActivity activity;
	public AlbumScene2 gameView;
	public boolean isShowing = false;
	public boolean isClosing = false;
	public String currentTitle = "";
	public String lastMessage = "";

    /** 特商法情報のURL */
    public String tokushouUrl = "https://company.example/info/tokushou.html";
    public boolean loaded = false;
    public boolean failed = false;
    OkHttpClient httpClient;

    FrameLayout container = null;
    WebView webView = null;
    Button closeButton = null;
    Handler handler = new Handler();
    Runnable timeoutRunnable;
    boolean pageReady = false;

    public WebViewPanel(GActivity activity, AlbumScene2 gameView) {
    	this.activity = activity;
    	this.gameView = gameView;
    }

	public final void markFailed() {
		loaded = false;
		isShowing = false;
		failed = true;
	}

	public final void close() {
		if(webView != null) {
			// Blanks the WebView and drops its cache and history before the game view is restored.
			webView.loadUrl("about:blank");
			webView.stopLoading();
			webView.clearCache(true);
			webView.clearHistory();
			webView.setWebChromeClient(null);
			webView.setWebViewClient(null);
		}

		// ゲーム画面に戻す
		if(gameView != null) {
			activity.setContentView(gameView);
			// Resetting pageReady makes close clicks count again only after the next page load.
			pageReady = false;
			isShowing = false;
		}
		// Cancels any pending timeout so it cannot run after the panel has closed.
		handler.removeCallbacks(timeoutRunnable);
	}
}
