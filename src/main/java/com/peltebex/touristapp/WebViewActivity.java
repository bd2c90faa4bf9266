/*
 * Inflates a WebView, keeps navigation inside it, enables JavaScript and loads the intent's "url"
 * extra once in onCreate.
 */
package com.peltebex.touristapp;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page of the "url" extra inside the app.
 */
public class WebViewActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_activity);
		WebView web = (WebView) findViewById(R.id.web_view);
		// Without a WebViewClient, a tapped link would open in another app rather than in this
		// view.
		web.setWebViewClient(new WebViewClient());
		web.getSettings().setJavaScriptEnabled(true);
		web.loadUrl(getIntent().getStringExtra("url"));
	}
}
