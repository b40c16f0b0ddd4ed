/*
 * Shows a single web page that the launching intent describes, with an Up arrow that closes the
 * screen. Both the action-bar title and the URL come from intent extras, so the caller decides
 * everything the page shows.
 */
package com.dg.channel;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page given in "anotherWebUrl" under the title given in "title".
 */
public class OtherWebViewActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBar.setTitle(getIntent().getStringExtra("title"));
		actionBar.setDisplayHomeAsUpEnabled(true);
		// JavaScript is not enabled here, so it stays at the WebView default of off, unlike the
		// dashboard.
		WebView webView = new WebView(this);
		// Setting a WebViewClient makes links open inside this view rather than being handed to an
		// outside browser.
		webView.setWebViewClient(new WebViewClient());
		setChildContent(webView);
		webView.loadUrl(getIntent().getStringExtra("anotherWebUrl"));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Up arrow arrives as android.R.id.home. Finishing returns to whatever screen started
		// this one.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
