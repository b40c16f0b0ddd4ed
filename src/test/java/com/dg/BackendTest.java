/*
 * Shared Robolectric base for the app's tests. Before each test it starts a Backend, points every
 * ADPartnerGlobals URL at it and drops the AppUpdateCheck instance, and after each test it stops
 * the backend. The helpers work across threads: waitUntil polls by draining the main looper, and
 * the sign-in, activity and dialog helpers build on it so a test can wait for results that arrive
 * after a click.
 */
package com.dg;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;

import com.dg.channel.LoginActivity;
import com.dg.channel.R;

import com.dg.backend.Backend;
import com.dg.update.AppUpdateCheck;
import com.dg.utils.ADPartnerGlobals;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Starts the stubs/ backend for each test and points the app at it. */
public abstract class BackendTest {
    protected Backend backend;
    protected Application app;

    @Before
    public void startBackend() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = new Backend(0);
        ADPartnerGlobals.setBackend(backend.url());
        // Keeps one test's update-check state from carrying into the next.
        AppUpdateCheck.destroyInstance();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Runs the main looper until the condition holds (background threads post to it). */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Up to 500 rounds with a 20 ms sleep, about 10 s in all. The condition is checked after
        // each idle, so callbacks that background threads posted have already run.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        // One last check after the loop, so a condition that became true during the final sleep
        // still passes; otherwise it fails with "timed out".
        assertTrue("timed out", condition.call());
    }

    /** Waits for the next activity that the app starts. */
    protected Intent nextActivity() throws Exception {
        Intent[] next = new Intent[1];
        // The lambda writes into an array because captured locals must be effectively final.
        // getNextStartedActivity also removes the intent it returns, so successive calls yield
        // successive activities.
        waitUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Signs in as the backend's user "demo" through LoginActivity; returns what it opens. */
    protected Intent signIn(Intent loginIntent) throws Exception {
        // setup runs create, start and resume, so the form is laid out before the fields are
        // filled in.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        ((EditText) login.findViewById(R.id.txtuserid)).setText("demo");
        ((EditText) login.findViewById(R.id.txtenterpin)).setText("secret");
        // The click only begins the login. nextActivity then waits until the reply has been
        // handled and a screen started.
        login.findViewById(R.id.login_button).performClick();
        return nextActivity();
    }

    protected void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what Utils.isNetworkAvailable reads as offline. The online case
        // is a connected Wi-Fi network.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Waits for a dialog to show; one that was closed doesn't count. */
    protected static AlertDialog latestDialog() throws Exception {
        // isShowing is checked because the shadow keeps returning the last dialog even after it
        // was dismissed.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the looper lets work posted by the click handler run before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Makes this device one with Google Play services. */
    protected void installPlayServices() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        // Registers the package name that Utils.checkPlayServices looks up, so that check then
        // returns true.
        shadowOf(app.getPackageManager()).installPackage(gms);
    }
}
