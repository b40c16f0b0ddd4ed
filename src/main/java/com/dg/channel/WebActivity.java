/*
 * Builds the dashboard as a JavaScript-enabled web view. The URL comes from the launching intent's
 * extra, or else from the one saved at login. On request it first copies the saved session cookies
 * into CookieManager and clears the cache, and only then loads. Afterwards, if a user is stored,
 * it starts a push-registration check whose status is only logged. The options menu adds About Us,
 * which opens ActAboutUs.
 */
package com.dg.channel;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.WebViewClient;

import com.dg.gcm.GCMComponent;
import com.dg.gcm.GCMComponentObserver;
import com.dg.models.LoginResponseBean;
import com.dg.models.UserCookies;
import com.dg.ui.MyOverScrollWebView;
import com.dg.utils.ADPartnerGlobals;
import com.dg.utils.CoreGsonUtils;
import com.dg.utils.CoreStateStorage;

/**
 * The dashboard. It shows "anotherWebUrl" when given, else the stored dashboard URL, and registers
 * this device for pushes for the signed-in user.
 */
public class WebActivity extends BaseActivity {
	/**
	 * Item ID for About Us. It only needs to differ from other IDs handled in
	 * onOptionsItemSelected, such as android.R.id.home in the superclass.
	 */
	private static final int MENU_ABOUT_US = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyOverScrollWebView webView = new MyOverScrollWebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		setChildContent(webView);

		String url = getIntent().getStringExtra("anotherWebUrl");
		if (url == null) {
			url = CoreStateStorage.getValue(this, "dashboardUrl");
		}
		// The cookies are set before loadUrl, so the first request for the page already carries
		// the session. They are keyed to the URL being loaded, so they apply to that URL's host.
		if (getIntent().getBooleanExtra("shouldSetWebviewCookie", false)) {
			UserCookies userCookies = CoreGsonUtils.fromJson(CoreStateStorage.getValue(this, "loginCookies"), UserCookies.class);
			// fromJson returns null for a missing, empty or unreadable stored value, so in those
			// cases the loop is skipped instead of failing.
			if (userCookies != null && userCookies.getCookies() != null) {
				for (String cookie : userCookies.getCookies()) {
					CookieManager.getInstance().setCookie(url, cookie);
				}
			}
		}
		// With true, the cache is cleared before the load below, so the page is not served from an
		// earlier session's cache.
		if (getIntent().getBooleanExtra("appCacheClear", false)) {
			webView.clearCache(true);
		}
		webView.loadUrl(url);

		// Reads the user that login stored as JSON. When there is none, because the user is signed
		// out or the value is unreadable, no push registration is attempted.
		LoginResponseBean.UserAuthBean user = CoreGsonUtils.fromJson(CoreStateStorage.getValue(this, "userAuthBean"), LoginResponseBean.UserAuthBean.class);
		if (user != null) {
			new GCMComponent(getApplicationContext(), ADPartnerGlobals.gcmSenderId, user.getUserId()).check(new GCMComponentObserver() {
				@Override
				public void gcmSyncComplete(String syncStatus) {
					Log.v("WebActivity", "push registration: " + syncStatus);
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_ABOUT_US, Menu.NONE, "About Us");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_ABOUT_US) {
			startActivity(new Intent(this, ActAboutUs.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
