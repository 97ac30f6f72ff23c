/*
 * Records the result of an OkHttp request on the panel: an HTTP 200 response sets loaded, and any
 * other status or a network failure marks the panel failed.
 */
package jp.co.cymevan.spoonpetatsume;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

final class WebViewPanelCallback implements Callback {
	final WebViewPanel webPanel;
	
	WebViewPanelCallback(WebViewPanel panel) {
		webPanel = panel;
	}

	@Override
	public final void onFailure(Call call, IOException e) {
		webPanel.markFailed();	
	}

	@Override
	public final void onResponse(Call call, Response response) {
		if(response.code() != HttpURLConnection.HTTP_OK) {
			webPanel.markFailed();
		} else {
			webPanel.loaded = true;
		}
		response.close();
	}
}
