/*
 * Starts loading the panel's URL and marks the page ready so close clicks count, then shows the
 * panel's container.
 */
package jp.co.cymevan.spoonpetatsume;

final class LoadPageRunnable implements Runnable {
	final WebViewPanel webPanel;

	LoadPageRunnable(WebViewPanel panel) {
		webPanel = panel;
	}

	@Override
	public final void run() {
	    webPanel.webView.loadUrl(webPanel.tokushouUrl);
		webPanel.pageReady = true;
		webPanel.activity.setContentView(webPanel.container);
	}
}
