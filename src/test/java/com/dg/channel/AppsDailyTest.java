/*
 * Checks that a notification tap on AppsDaily without a session sends the user to LoginActivity
 * first, and that after signing in WebActivity opens with the tapped action_url as anotherWebUrl.
 * Once a session is stored, a second tap must go straight to WebActivity.
 */
package com.dg.channel;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.dg.BackendTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppsDailyTest extends BackendTest {

    @Test
    public void notificationTapWithoutSessionSignsInThenOpensItsUrl() throws Exception {
        // The URL is on the test backend, so a session set up through its login applies to it.
        String offer = backend.url() + "/offers";
        Robolectric.buildActivity(AppsDaily.class, new Intent().putExtra("action_url", offer)).setup();
        Intent login = nextActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        Intent web = signIn(login);
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(offer, web.getStringExtra("anotherWebUrl"));

        // The login above stored a session, so this tap should skip LoginActivity. The "/2" suffix
        // proves that the new URL is passed on, not the first one.
        Robolectric.buildActivity(AppsDaily.class, new Intent().putExtra("action_url", offer + "/2")).setup();
        Intent again = nextActivity();
        assertEquals(WebActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(offer + "/2", again.getStringExtra("anotherWebUrl"));
    }
}
