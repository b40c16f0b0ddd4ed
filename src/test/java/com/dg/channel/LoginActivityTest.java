/*
 * Drives LoginActivity against the test backend through its form widgets and checks what a user
 * would see: the next activity, the values left in CoreStateStorage, Snackbar and dialog messages,
 * the remember-me state on the next launch and the forgot-password page. Outcomes arrive after the
 * click, so every check waits through BackendTest's looper helpers instead of asserting right
 * away.
 */
package com.dg.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.dg.BackendTest;
import com.dg.ui.MaterialDialog;
import com.dg.update.AppUpdateCheck;
import com.dg.utils.CoreStateStorage;
import com.dg.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends BackendTest {

    private LoginActivity login;

    /**
     * Builds a fresh activity for each submit and keeps it in the field so the caller can inspect
     * it afterwards. The result is the Snackbar text, found by the design library's snackbar_text
     * ID once the Snackbar is attached.
     */
    private String submit(String name, String password) throws Exception {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txtuserid)).setText(name);
        ((EditText) login.findViewById(R.id.txtenterpin)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        TextView[] snackbar = new TextView[1];
        waitUntil(() -> (snackbar[0] = login.findViewById(android.support.design.R.id.snackbar_text)) != null);
        return snackbar[0].getText().toString();
    }

    @Test
    public void goodLoginStoresSessionAndOpensDashboard() throws Exception {
        Intent web = signIn(new Intent());
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // This flag makes WebActivity copy the stored cookies into CookieManager before it loads
        // the dashboard.
        assertTrue(web.getBooleanExtra("shouldSetWebviewCookie", false));
        // The test backend's session cookie contains authHeader and its user has ID 1001. Both
        // must reach storage as JSON.
        assertTrue(CoreStateStorage.getValue(app, "loginCookies").contains("authHeader"));
        assertNotNull(CoreStateStorage.getValue(app, "refreshToken"));
        assertTrue(CoreStateStorage.getValue(app, "userAuthBean").contains("1001"));
        assertEquals(backend.url() + "/dashboard", CoreStateStorage.getValue(app, "dashboardUrl"));
    }

    @Test
    public void formErrorsAndConnectionFailureShowTheirMessage() throws Exception {
        // Each submit creates a new activity, so a Snackbar from an earlier attempt cannot be
        // mistaken for this one.
        assertEquals("Username cannot be empty", submit("", "secret"));
        assertEquals("Password cannot be empty", submit("demo", ""));
        // With no active network the form must stop before posting and say so.
        setOnline(false);
        assertEquals("Please enable internet connection", submit("demo", "secret"));
        setOnline(true);
        // The network is up but the backend is stopped, so the POST itself fails and the shared
        // network-error text is expected.
        backend.stop();
        assertEquals(AppUpdateCheck.MSG_NET_ERROR, submit("demo", "secret"));
        // After a failed attempt the button must be usable again.
        assertTrue(login.findViewById(R.id.login_button).isEnabled());
    }

    @Test
    public void wrongPasswordShowsTheBackendsMessage() throws Exception {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txtuserid)).setText("demo");
        ((EditText) login.findViewById(R.id.txtenterpin)).setText("wrong");
        login.findViewById(R.id.login_button).performClick();
        // Waits until the latest dialog is a MaterialDialog; latestDialog then also requires that
        // it is showing.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof MaterialDialog);
        assertEquals("Invalid user name or password", shadowOf(latestDialog()).getMessage().toString());
        // A rejected login keeps the form open.
        assertFalse(login.isFinishing());
    }

    @Test
    public void rememberMeFillsTheFormNextTimeAndUntickedForgetsIt() throws Exception {
        signIn(new Intent());
        LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("demo", ((EditText) next.findViewById(R.id.txtuserid)).getText().toString());
        // The user name is restored on relaunch but the password field stays empty.
        assertEquals("", ((EditText) next.findViewById(R.id.txtenterpin)).getText().toString());
        // The stored "loginReq" is decoded with deString and must not contain the password.
        assertFalse(Utils.deString(CoreStateStorage.getValue(app, "loginReq")).contains("secret"));

        ((EditText) next.findViewById(R.id.txtenterpin)).setText("secret");
        ((CheckBox) next.findViewById(R.id.rememberCheck)).setChecked(false);
        next.findViewById(R.id.login_button).performClick();
        // Waits for this login to finish before relaunching, so the next form reflects it.
        nextActivity();
        LoginActivity last = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("", ((EditText) last.findViewById(R.id.txtuserid)).getText().toString());
        assertFalse(((CheckBox) last.findViewById(R.id.rememberCheck)).isChecked());
    }

    @Test
    public void forgotPasswordOpensTheBackendsPage() throws Exception {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.forgotPassword).performClick();
        Intent help = nextActivity();
        // The started intent is passed straight to OtherWebViewActivity, so the title and URL
        // extras it carries are what the page shows.
        OtherWebViewActivity page = Robolectric.buildActivity(OtherWebViewActivity.class, help).setup().get();
        assertEquals("Forgot Password", page.getSupportActionBar().getTitle());
        // The web view is the container's first child, the one setChildContent added.
        android.webkit.WebView web = (android.webkit.WebView) ((android.view.ViewGroup) page.findViewById(R.id.container)).getChildAt(0);
        assertEquals(backend.url() + "/forgot", shadowOf(web).getLastLoadedUrl());
        // Clicking home reaches onOptionsItemSelected as android.R.id.home, which must finish the
        // page.
        shadowOf(page).clickMenuItem(android.R.id.home);
        assertTrue(page.isFinishing());
    }
}
