/*
 * Handles incoming GCM pushes and turns them into a notification. onHandleIntent classifies the
 * message type, passes regular messages and unrecognised types to sendNotificationNew, then
 * releases the wake lock through GcmBroadcastReceiver. sendNotificationNew posts only when a
 * registration is stored under GCM_DATA_BEAN and the package named in the push is installed. It
 * maps optional push extras onto an ADNotificationManager, some only on newer API levels, and
 * posts under NOTIFICATION_ID.
 */
package com.dg.gcm;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.dg.channel.ADNotificationManager;
import com.dg.channel.AppsDaily;
import com.dg.channel.R;
import com.dg.models.GCMDataBean;
import com.dg.utils.CoreGsonUtils;
import com.dg.utils.CoreStateStorage;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.InputStream;
import java.net.URL;

public class GcmIntentService extends IntentService {
    /**
     * Every notification from this service is posted under this one id.
     */
    public static final int NOTIFICATION_ID = 102;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            Log.v("GCMIntentService", "extras not empty");
            /**
             * Filter messages based on message type. Since it is likely that
             * GCM will be extended in the future with new message types, just
             * ignore any message types you're not interested in, or that you
             * don't recognize.
             * */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType)) {
                // Send errors and deleted-message notices are only logged.
                Log.v("GCMIntentService",
                        "messageType: GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR");
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {
                Log.v("GCMIntentService",
                        "messageType: GoogleCloudMessaging.MESSAGE_TYPE_DELETED");
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {
                Log.v("GCMIntentService",
                        "messageType: GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE");
                sendNotificationNew(extras, intent);
            } else {
                // Unrecognised message types are treated like regular messages and also produce a
                // notification.
                Log.v("GCMIntentService", "messageType: else .. test purpoe");
                sendNotificationNew(extras, intent);
            }
        } else {
            Log.v("GCMIntentService", "extras are empty");
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }


    private void sendNotificationNew(Bundle cmdBundle, Intent intent) {

        // A stored registration is required; without a readable GCM_DATA_BEAN nothing is posted.
        String gcmDataBeanStr = CoreStateStorage.getValue(this, "GCM_DATA_BEAN");
        GCMDataBean gcmDataBean = null;
        if (gcmDataBeanStr != null) {
            gcmDataBean = CoreGsonUtils.fromJson(gcmDataBeanStr, GCMDataBean.class);
        }
        if (gcmDataBean != null) {
            ADNotificationManager notiBuilder = new ADNotificationManager(this);
            // The push names a package in packageName; when it is not installed the push is only
            // logged.
            boolean isPackageAvailable = isPackageExisted(cmdBundle.getString("packageName"));
            if (isPackageAvailable) {

                // Only the exact value "Y" attaches a tap action: a one-shot PendingIntent opening
                // AppsDaily with every push extra copied in. The two flags are distinct bits, so
                // adding them equals OR-ing them. A failure here leaves the notification without a
                // tap action.
                if (cmdBundle.containsKey("notificationHasIntent")) {
                    if (cmdBundle.getString("notificationHasIntent").equals("Y")) { // start
                        // intent
                        // if
                        // has
                        // intent

                        try {
                            Intent inty = new Intent(this, AppsDaily.class);
                            inty.replaceExtras(cmdBundle);
                            PendingIntent contentIntent = PendingIntent
                                    .getActivity(
                                            this,
                                            0,
                                            inty,
                                            PendingIntent.FLAG_UPDATE_CURRENT
                                                    + PendingIntent.FLAG_ONE_SHOT);
                            notiBuilder.setMainAction(contentIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                notiBuilder.setAutoCancel(true);


                if (cmdBundle.containsKey("notificationContentTitle")) {
                    if (cmdBundle.getString("notificationContentTitle") != null)
                        notiBuilder.setTitleText(cmdBundle.getString("notificationContentTitle"));
                }
                if (cmdBundle.containsKey("notificationContentText")) {
                    if (cmdBundle.getString("notificationContentText") != null)
                        notiBuilder.setContentText(cmdBundle.getString("notificationContentText"));
                }

                // hasLargeIcon and hasVibration act only on "Y", while hasLightCode below turns
                // the light on whenever the key exists, whatever its value.
                if (cmdBundle.containsKey("hasLargeIcon"))// setLargeIcon
                    if (cmdBundle.getString("hasLargeIcon").equals("Y"))
                        notiBuilder.setLargeNotificationIcon(BitmapFactory.decodeResource(this.getResources(),
                                R.drawable.appicon));

                if (cmdBundle.containsKey("notificationSubText"))// setSubText
                    // only on newer versions
                    if (cmdBundle.getString("notificationSubText") != null && isJellyBeanAPI16())
                        notiBuilder.setThirdLineText(cmdBundle.getString("notificationSubText"));

                if (cmdBundle.containsKey("notificationTickerText")) {
                    if (cmdBundle.getString("notificationTickerText") != null)
                        notiBuilder.setTickerText(cmdBundle.getString("notificationTickerText"));
                }
                // notificationTime and notificationPriority are parsed from strings; a non-numeric
                // value throws NumberFormatException, which is not caught in this method, so
                // nothing is posted.
                if (cmdBundle.containsKey("notificationTime"))
                    notiBuilder.setWhen(Long.parseLong(cmdBundle.getString("notificationTime")));

                // Priority and sub text are applied only when isJellyBeanAPI16 holds.
                if (cmdBundle.containsKey("notificationPriority"))// setPriority
                    // only on newer versions
                    if (isJellyBeanAPI16())
                        notiBuilder.setPriority(Integer.parseInt(cmdBundle.getString("notificationPriority")));

                if (cmdBundle.containsKey("hasVibration")) // vibration code
                    if (cmdBundle.getString("hasVibration").equals("Y"))
                        notiBuilder.setShouldVibrate(true);

                if (cmdBundle.containsKey("hasLightCode")) // led glow code
                    notiBuilder.setShouldShowLight(true);


                // For the bigpicture style the image is downloaded synchronously on this worker
                // thread from notificationBigImagelink; any failure, including a missing link,
                // falls back to the bundled default picture.
                if ("bigpicture".equals(cmdBundle.getString("gcmStyle"))) { // code
                    // for
                    // adding
                    // bigpicture
                    if (isJellyBean()) {
                        try {
                            URL url = new URL(cmdBundle.getString("notificationBigImagelink"));
                            InputStream in = url.openConnection().getInputStream();
                            Bitmap image = BitmapFactory.decodeStream(in);
                            in.close();
                            notiBuilder.setBigImage(image);

                        } catch (Exception e) {
                            e.printStackTrace();
                            notiBuilder.setBigImage(BitmapFactory.decodeResource(this.getResources(), R.drawable.gcmdefaultbigpicture));
                        }
                    }

                } else if ("bigtext".equals(cmdBundle.getString("gcmStyle"))) { // bigtext
                    if (cmdBundle.containsKey("notificationBigText")) {
                        if (isJellyBean())
                            notiBuilder.setBigTextImage(cmdBundle.getString("notificationBigText"));
                    }
                }

                // Posts with whatever fields the push supplied; fields it left out are never set.
                notiBuilder.Notify(NOTIFICATION_ID);
            } else {
                Log.v("sendNotification", " in sendNotification(): package not exsist");
            }
        }
    }

    /**
     * method to check that os is Jelly Bean or not
     *
     * @return isJellyBean
     */
    public static boolean isJellyBean() {
        boolean isJellyBean = false;
        // Uses SDK_INT above ICE_CREAM_SANDWICH_MR1, so API 16 and up, when SDK_INT is non-zero;
        // otherwise it compares release strings, where "4.1" sorts above "4.0.4".
        if (Build.VERSION.SDK_INT != 0
                && Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            isJellyBean = true;
        else if (android.os.Build.VERSION.RELEASE.compareTo("4.0.4") > 0)
            isJellyBean = true;
        return isJellyBean;
    }

    /**
     * method to check that os is newer than API 16 or not
     *
     * @return isJellyBean
     */
    public static boolean isJellyBeanAPI16() {
        boolean isJellyBean = false;
        // SDK_INT must exceed JELLY_BEAN (16), so API 17 and up qualify; in the string fallback
        // "4.1.1" sorts above "4.1", but "4.1" itself does not.
        if (Build.VERSION.SDK_INT != 0
                && Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
            isJellyBean = true;
        else if (android.os.Build.VERSION.RELEASE.compareTo("4.1") > 0)
            isJellyBean = true;
        return isJellyBean;
    }

    /**
     * check package existed in the device or not
     *
     * @param targetPackage package name of the App
     * @return true , if app exists
     */
    private boolean isPackageExisted(String targetPackage) {
        PackageManager pm = getPackageManager();
        try {
            // GET_META_DATA only affects what info comes back; whether the package exists is
            // decided by whether NameNotFoundException is thrown.
            pm.getPackageInfo(targetPackage,
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

}
