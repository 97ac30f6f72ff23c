/*
 * Closes the web panel when a view tagged "TAG_END" is clicked, but ignores clicks until
 * LoadPageRunnable has set pageReady.
 */
package jp.co.cymevan.spoonpetatsume;

import android.view.View;

final class CloseClickListener implements android.view.View.OnClickListener {
	final WebViewPanel webPanel;

	CloseClickListener(WebViewPanel panel) {
		webPanel = panel;
	}

	@Override
	public final void onClick(View v) {
		// ページが表示された後のクリックのみを受け付ける
		if(webPanel.pageReady) {
			String tag = (String)v.getTag();
			if(tag.equals("TAG_END")) {
				webPanel.close();
			}
    	}
	}
}
