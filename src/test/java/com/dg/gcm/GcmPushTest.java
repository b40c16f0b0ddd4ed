package com.dg.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.dg.BackendTest;
import com.dg.channel.AppsDaily;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GcmPushTest extends BackendTest {

    private Bundle payload(String style) {
        Bundle b = new Bundle();
        b.putString("packageName", "com.dg.channel");
        b.putString("notificationHasIntent", "Y");
        b.putString("action_url", backend.url() + "/offers");
        b.putString("notificationContentTitle", "New offer");
        b.putString("notificationContentText", "Ten percent off");
        b.putString("notificationTickerText", "Offer");
        b.putString("notificationSubText", "Today only");
        b.putString("notificationTime", "1700000000000");
        b.putString("notificationPriority", "1");
        b.putString("hasLargeIcon", "Y");
        b.putString("hasVibration", "Y");
        b.putString("hasLightCode", "Y");
        b.putString("gcmStyle", style);
        b.putString("notificationBigText", "All week long");
        b.putString("notificationBigImagelink", backend.url() + "/no-such-image.png");
        return b;
    }

    /** Hands the receiver what GCM would, then runs the service it starts; returns what is shown. */
    private Notification[] push(Bundle extras) {
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.dg.channel").putExtras(extras));
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(GcmIntentService.class, service).create().handleIntent();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications().toArray(new Notification[0]);
    }

    private void register() throws InterruptedException {
        installPlayServices();
        LinkedBlockingQueue<String> result = new LinkedBlockingQueue<>();
        new GCMComponent(app, "4711", 1001).check(result::add);
        assertEquals(GCMConstant.KEY_CODE_SUCCESS, result.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void pushAfterRegistrationBecomesOneNotificationThatOpensAppsDaily() throws Exception {
        assertEquals(0, push(payload("bigtext")).length);
        register();
        Notification[] shown = push(payload("bigtext"));
        assertEquals(1, shown.length);
        Notification n = shown[0];
        assertEquals("New offer", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ten percent off", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Offer", n.tickerText.toString());
        assertEquals("Today only", n.extras.getString(Notification.EXTRA_SUB_TEXT));
        assertEquals("All week long", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(1700000000000L, n.when);
        assertEquals(1, n.priority);
        assertNotNull(n.getLargeIcon());
        assertNotNull(n.vibrate);
        assertTrue((n.flags & Notification.FLAG_SHOW_LIGHTS) != 0);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(AppsDaily.class.getName(), tap.getComponent().getClassName());
        assertEquals(backend.url() + "/offers", tap.getStringExtra("action_url"));

        Bundle noUrl = payload("bigpicture");
        noUrl.remove("action_url");
        shown = push(noUrl);
        assertEquals(1, shown.length);
        assertNotNull(shown[0].extras.getParcelable(Notification.EXTRA_PICTURE));
    }

    @Test
    public void nothingIsShownForAnAbsentPackageOrAnErrorOrDeletedMessage() throws Exception {
        register();
        Bundle absent = payload("bigtext");
        absent.putString("packageName", "com.example.absent");
        assertEquals(0, push(absent).length);
        for (String type : new String[] {"send_error", "deleted_messages"}) {
            Bundle b = payload("bigtext");
            b.putString("message_type", type);
            assertEquals(0, push(b).length);
        }
    }
}
