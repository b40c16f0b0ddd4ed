package com.dg.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.dg.BackendTest;
import com.dg.utils.CoreStateStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest extends BackendTest {

    private static ShadowWebView webOf(BaseActivity activity) {
        return shadowOf((WebView) ((ViewGroup) activity.findViewById(R.id.container)).getChildAt(0));
    }

    @Test
    public void dashboardLoadsWithSessionCookiesAndRegistersForPush() throws Exception {
        installPlayServices();
        Intent intent = signIn(new Intent());
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        String dashboard = backend.url() + "/dashboard";
        assertEquals(dashboard, webOf(web).getLastLoadedUrl());
        assertTrue(webOf(web).wasClearCacheCalled());
        assertTrue(CookieManager.getInstance().getCookie(dashboard).contains("authHeader="));
        waitUntil(() -> backend.registrations.containsKey(1001L) && CoreStateStorage.getValue(app, "GCM_DATA_BEAN") != null);
    }

    @Test
    public void anotherWebUrlIsShownInsteadOfTheDashboard() throws Exception {
        CoreStateStorage.PutValue(app, "dashboardUrl", backend.url() + "/dashboard");
        Intent intent = new Intent(app, WebActivity.class).putExtra("anotherWebUrl", backend.url() + "/offers");
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        assertEquals(backend.url() + "/offers", webOf(web).getLastLoadedUrl());
        assertNull(CookieManager.getInstance().getCookie(backend.url() + "/offers"));
    }

    @Test
    public void menuOpensAboutUsWhoseLinkOpensTheBrowserAndUpClosesIt() throws Exception {
        WebActivity web = Robolectric.buildActivity(WebActivity.class).setup().get();
        assertTrue(shadowOf(web).clickMenuItem(1));
        Intent about = nextActivity();
        ActAboutUs aboutUs = Robolectric.buildActivity(ActAboutUs.class, about).setup().get();
        assertEquals(app.getString(R.string.app_name), ((TextView) aboutUs.findViewById(R.id.name)).getText().toString());
        assertEquals("Version: 1.0.5", ((TextView) aboutUs.findViewById(R.id.version)).getText().toString());
        aboutUs.findViewById(R.id.link).performClick();
        Intent browser = nextActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://localhost:8080", browser.getDataString());

        setOnline(false);
        aboutUs.findViewById(R.id.link).performClick();
        AlertDialog dialog = latestDialog();
        assertEquals("Please enable internet connection to proceed.", shadowOf(dialog).getMessage().toString());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        shadowOf(aboutUs).clickMenuItem(android.R.id.home);
        assertTrue(aboutUs.isFinishing());
    }
}
