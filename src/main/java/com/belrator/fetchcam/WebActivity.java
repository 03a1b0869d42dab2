/*
 * Opens a WebView screen from an Intent built by one of two static starters. onCreate renders the
 * HTML extra when there is one, or else loads the URL extra, with a Basic Authorization header on
 * that request when preemptive auth was asked for. When the server asks for HTTP authentication,
 * the user and password from the extras are offered once.
 */
package com.belrator.fetchcam;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obmetra.WebCamViewerCommon.BaseActivity;
import com.obmetra.webcamdrivers.WebCamUtils;

import java.util.HashMap;

/**
 * Shows a web page, giving the user and password when the page asks for HTTP authentication.
 */
public class WebActivity extends BaseActivity {
	static final String EXTRA_TITLE = "title";
	static final String EXTRA_URL = "url";
	static final String EXTRA_HTML = "html";
	static final String EXTRA_USER = "user";
	static final String EXTRA_PASS = "pass";
	static final String EXTRA_PREEMPTIVE_AUTH = "preemptiveAuth";

	/** bPreemptiveAuth: the credentials go with the first request instead of after the server asks. */
	public static void showUrlActivity(Context c, String strTitle, String strUrl, String strUser, String strPass,
			boolean bPreemptiveAuth) {
		// onCreate reads these extras back under the same keys.
		Intent intent = new Intent(c, WebActivity.class);
		intent.putExtra(EXTRA_TITLE, strTitle);
		intent.putExtra(EXTRA_URL, strUrl);
		intent.putExtra(EXTRA_USER, strUser);
		intent.putExtra(EXTRA_PASS, strPass);
		intent.putExtra(EXTRA_PREEMPTIVE_AUTH, bPreemptiveAuth);
		c.startActivity(intent);
	}

	/** Shows the page strHtml instead of a URL. */
	public static void showHtmlActivity(Context c, String strTitle, String strHtml) {
		// With no URL, user or password extras, onCreate takes the HTML branch.
		Intent intent = new Intent(c, WebActivity.class);
		intent.putExtra(EXTRA_TITLE, strTitle);
		intent.putExtra(EXTRA_HTML, strHtml);
		c.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		setTitle(intent.getStringExtra(EXTRA_TITLE));
		final String strUser = intent.getStringExtra(EXTRA_USER);
		final String strPass = intent.getStringExtra(EXTRA_PASS);

		WebView webView = new WebView(this);
		webView.setWebViewClient(new WebViewClient() {
			// Only the first challenge is answered with the given pair; a second one means the
			// pair was refused, so it is cancelled instead of resending the same credentials again
			// and again.
			private boolean bAuthTried = false;

			@Override
			public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String strHost, String strRealm) {
				if (bAuthTried) {
					handler.cancel();
					return;
				}
				bAuthTried = true;
				handler.proceed(strUser, strPass);
			}
		});
		setContentView(webView);

		HashMap<String, String> mapHeaders = new HashMap<String, String>();
		// The header needs both the flag and a user; its value is "Basic " followed by what
		// getBasicAuthString returns for the pair.
		if (intent.getBooleanExtra(EXTRA_PREEMPTIVE_AUTH, false) && strUser != null) {
			mapHeaders.put("Authorization", "Basic " + WebCamUtils.getBasicAuthString(strUser, strPass));
		}
		// HTML wins over a URL; in that branch the headers built above go unused.
		if (intent.getStringExtra(EXTRA_HTML) != null) {
			webView.loadDataWithBaseURL(null, intent.getStringExtra(EXTRA_HTML), "text/html", "utf-8", null);
		}
		else {
			webView.loadUrl(intent.getStringExtra(EXTRA_URL), mapHeaders);
		}
	}
}
