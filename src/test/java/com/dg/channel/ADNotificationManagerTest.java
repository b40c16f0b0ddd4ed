/*
 * Checks how ADNotificationManager turns its builder-style settings into a posted notification,
 * read back through Robolectric's shadow NotificationManager. URL actions must open AppsDaily with
 * the address in action_url, ready-made PendingIntents must pass through unchanged, and sticky
 * notifications must drop auto-cancel. The custom two-image layout, whose images load in the
 * background, must hide an image that cannot be fetched and take new URLs when reposted under the
 * same ID.
 */
package com.dg.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dg.BackendTest;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ADNotificationManagerTest extends BackendTest {

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Unwraps the intent the PendingIntent was made from and asserts that it targets AppsDaily
     * before returning its action_url, so every use also checks the target activity.
     */
    private static String urlOf(PendingIntent action) {
        Intent intent = shadowOf(action).getSavedIntent();
        assertEquals(AppsDaily.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("action_url");
    }

    @Test
    public void urlActionsOpenAppsDailyWithTheirAddressAndStickyStays() {
        // ID 7 is the key for lookup and clearing. setSticky(true) should give an ongoing
        // notification without auto-cancel.
        new ADNotificationManager(app).setBasicParameters(7, "Title", "Text", "http://a/main")
                .setButtons("Open", "http://a/yes", "Later", "http://a/no")
                .setBigImage(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)).setSticky(true).Notify();
        Notification n = notifications().getNotification(7);
        assertEquals("http://a/main", urlOf(n.contentIntent));
        // Buttons should appear in the order given, the first one first.
        assertEquals("http://a/yes", urlOf(n.actions[0].actionIntent));
        assertEquals("http://a/no", urlOf(n.actions[1].actionIntent));
        // The 8x8 bitmap only needs to exist; the check is that the big-picture style carries it.
        assertNotNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Masking with FLAG_AUTO_CANCEL gives 0 when the bit is clear, so a tap leaves a sticky
        // notification in place.
        assertEquals(0, n.flags & Notification.FLAG_AUTO_CANCEL);

        // Clearing by ID must remove the notification from the manager.
        ADNotificationManager.clearNotification(app, 7);
        assertNull(notifications().getNotification(7));
    }

    @Test
    public void pendingIntentActionsAndBigTextAreUsedAsGiven() {
        // Different request codes and target activities make these two separate PendingIntents.
        PendingIntent main = PendingIntent.getActivity(app, 1, new Intent(app, WebActivity.class), 0);
        PendingIntent yes = PendingIntent.getActivity(app, 2, new Intent(app, LoginActivity.class), 0);
        // A null PendingIntent for the second button is expected to drop that button, which leaves
        // one action.
        new ADNotificationManager(app).setBasicParameters(8, "Title", "Text", main)
                .setButtons("Yes", yes, "No", null).setBigTextImage("Long text").Notify();
        Notification n = notifications().getNotification(8);
        // assertSame proves that the given PendingIntent object itself is used.
        assertSame(main, n.contentIntent);
        assertEquals(1, n.actions.length);
        assertSame(yes, n.actions[0].actionIntent);
        assertEquals("Long text", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // Without setSticky the notification should cancel itself when tapped.
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    }

    @Test
    public void customTwoImageHidesAnImageThatCannotBeFetchedAndShownAgainTakesTheNewUrls() throws Exception {
        // A file URI to the app icon gives an image that loads without any network.
        String image = new File("src/main/res/drawable/appicon.png").toURI().toString();
        new ADNotificationManager(app).setNotificationId(9)
                .setCustomTwoImage("Old", "Old", image, "http://a/old1", image, "http://a/old2", null);
        // The two-image notification only appears after its images load in the background, hence
        // the wait.
        waitUntil(() -> notifications().getNotification(9) != null);
        new ADNotificationManager(app).setNotificationId(9)
                .setCustomTwoImage("Two offers", "Pick one", backend.url() + "/missing.png", "http://a/1", image, "http://a/2", null);
        // Waits on the ticker text because a notification with ID 9 already exists from the first
        // post.
        waitUntil(() -> "Two offers".equals(notifications().getNotification(9).tickerText.toString()));
        // RemoteViews.apply inflates the custom layout into real views, so their texts and
        // visibility can be inspected.
        View view = notifications().getNotification(9).contentView.apply(app, new FrameLayout(app));
        assertEquals("Two offers", ((TextView) view.findViewById(R.id.notification_title)).getText().toString());
        assertEquals("Pick one", ((TextView) view.findViewById(R.id.textView1)).getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.imageView1).getVisibility());
        ImageView second = view.findViewById(R.id.imageView2);
        assertEquals(View.VISIBLE, second.getVisibility());
        assertNotNull(second.getDrawable());
        second.performClick();
        Intent tap = nextActivity();
        assertEquals(AppsDaily.class.getName(), tap.getComponent().getClassName());
        assertEquals("http://a/2", tap.getStringExtra("action_url"));
    }
}
