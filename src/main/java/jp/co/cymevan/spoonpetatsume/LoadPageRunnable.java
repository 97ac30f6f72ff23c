package jp.co.cymevan.spoonpetatsume;

final class LoadPageRunnable implements Runnable {
	final WebViewPanel self;

	LoadPageRunnable(WebViewPanel panel) {
		self = panel;
	}

	@Override
	public final void run() {
	    self.webView.loadUrl(self.tokushouUrl);
		self.pageReady = true;
		self.activity.setContentView(self.container);
	}
}
