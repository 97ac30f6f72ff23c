package jp.co.cymevan.spoonpetatsume;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

final class WebViewPanelCallback implements Callback {
	final WebViewPanel self;
	
	WebViewPanelCallback(WebViewPanel panel) {
		self = panel;
	}

	@Override
	public final void onFailure(Call call, IOException e) {
		self.markFailed();	
	}

	@Override
	public final void onResponse(Call call, Response response) {
		if(response.code() != HttpURLConnection.HTTP_OK) {
			self.markFailed();
		} else {
			self.loaded = true;
		}
		response.close();
	}
}
