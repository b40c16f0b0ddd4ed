/*
 * Registers the device for Google Cloud Messaging and reports the outcome as a status string to a
 * GCMComponentObserver. check works on a new thread: it verifies Play Services and reads the
 * registration stored under GCM_DATA_BEAN. It then registers afresh with the sender id, resends
 * the stored id when the user has changed, or reports that the device is already registered. Both
 * sending paths post the id to the backend and, on a success reply, store it with the app version,
 * SDK level and user id. Some results are reported from that background thread.
 */
package com.dg.gcm;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.dg.models.AppInfoBean;
import com.dg.models.GCMDataBean;
import com.dg.models.GCMRegisterRequest;
import com.dg.utils.ADPartnerGlobals;
import com.dg.utils.CoreGsonUtils;
import com.dg.utils.CoreStateStorage;
import com.dg.utils.JSONConnection;
import com.dg.utils.Utils;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMComponent {
    /**
     * The user this instance registers for; check compares it with the stored user to decide
     * whether to resend.
     */
    long userId;
    String senderId;
    GCMComponentObserver iObserver;
    private GoogleCloudMessaging gcm;
    private Context mContext;

    public GCMComponent(Context context, String senderId, long userId) {
        mContext = context;
        this.senderId = senderId;
        this.userId = userId;
    }

    /**
     * Each call starts a new thread and replaces the observer field, so results from an earlier
     * call still running are reported to the latest observer.
     */
    public void check(GCMComponentObserver observer) {
        iObserver = observer;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (Utils.checkPlayServices(mContext)) {
                        gcm = GoogleCloudMessaging.getInstance(mContext);
                        // Passing false ignores a user change, so a user switch is handled below
                        // by resending the same id instead of registering again; a null result
                        // (nothing stored) counts as empty and triggers registration.
                        String regid = getRegistrationId(false);
                        // Yields 0 when nothing readable is stored.
                        long userid = getRegisteredUser();
                        if (TextUtils.isEmpty(regid)) {
                            registerInBackground();
                        } else if (userid != userId) {
                            sendRegistrationIdToBackend(regid);
                        } else {
                            iObserver.gcmSyncComplete(GCMConstant.KEY_CODE_ALREADYREG);
                        }
                    } else {
                        iObserver.gcmSyncComplete(GCMConstant.KEY_CODE_PLAYSERVICEERROR);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    iObserver.gcmSyncComplete(GCMConstant.KEY_CODE_ERROR);
                }
            }
        });
        t.start();


    }

    /**
     * Uses the user-checked lookup, so a registration stored for another user, an older app
     * version or a lower SDK level counts as not initialised.
     */
    public boolean isInitialised() {
        String regid = getRegistrationId(true);
        if (TextUtils.isEmpty(regid)) {
            return false;
        } else {
            return true;
        }
    }

    private void sendRegistrationIdToBackend(final String regid) {
        try {
            GCMRegisterRequest jreg = new GCMRegisterRequest();
            jreg.setValidationInfo(CoreGsonUtils.fromJson(CoreStateStorage.getValue(mContext, "appInfoJson"), AppInfoBean.class));
            jreg.setGcmId(regid);
            jreg.setSenderId(senderId);
            jreg.setUserId(userId);
            // The id is stored, which reports SUCCESS, only when the JSON reply has an error field
            // equal to "null" (ignoring case) and data.success is true; other replies report
            // ERROR, parse problems report CONNECTSERVERERROR, and a null entity reports nothing.
            new JSONConnection<String>(ADPartnerGlobals.gcmUrl, jreg, String.class, new JSONConnection.onResponseListener<String>() {

                @Override
                public void onConnSuccess(String entity, String url, Object originalRequest) {
                    if (entity != null) {
                        try {
                            JSONObject jObj = new JSONObject(entity);
                            if (jObj.getString("error").equalsIgnoreCase("null")) {
                                JSONObject jdata = jObj.getJSONObject("data");
                                if (jdata.getBoolean("success")) {
                                    storeRegistrationId(regid);
                                } else {
                                    iObserver.gcmSyncComplete(GCMConstant.KEY_CODE_ERROR);
                                }
                            } else {
                                iObserver.gcmSyncComplete(GCMConstant.KEY_CODE_ERROR);
                            }
                        } catch (JSONException e) {
                            iObserver.gcmSyncComplete(GCMConstant.KEY_CODE_CONNECTSERVERERROR);
                            e.printStackTrace();
                        } catch (Exception e) {
                            iObserver.gcmSyncComplete(GCMConstant.KEY_CODE_CONNECTSERVERERROR);
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onConnFail(String errorMsg, String url, Object originalRequest) {
                    iObserver.gcmSyncComplete(GCMConstant.KEY_CODE_CONNECTSERVERERROR);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            iObserver.gcmSyncComplete(GCMConstant.KEY_CODE_ERROR);
        }

    }


    /**
     * Joins lines without their line breaks, so a stream holding "a\nb" yields "ab"; the stream is
     * closed only after a full read.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        while ((line = bufferedReader.readLine()) != null)
            result += line;

        inputStream.close();
        return result;

    }


    private void storeRegistrationId(String regId) {
        // Stores nothing and reports ERROR if the context, sender id or id is null.
        if (mContext != null && senderId != null && regId != null) {

            // The version and SDK level saved here are what getRegistrationId later compares
            // against to force re-registration.
            String appVersion = "1.0.5";
            int androidVersion = Build.VERSION.SDK_INT;
            GCMDataBean gcmDataBean = new GCMDataBean();
            gcmDataBean.setRegisterAppVersion(appVersion);
            gcmDataBean.setRegistrationId(regId);
            gcmDataBean.setSenderId(senderId);
            gcmDataBean.setRegisterAndroidVersion(androidVersion);
            gcmDataBean.setUserId(userId);
            CoreStateStorage.PutValue(mContext, "GCM_DATA_BEAN", CoreGsonUtils.toJson(gcmDataBean));
            iObserver.gcmSyncComplete(GCMConstant.KEY_CODE_SUCCESS);
        } else {
            iObserver.gcmSyncComplete(GCMConstant.KEY_CODE_ERROR);
        }
    }

    /**
     * Returns "" to force re-registration when the stored ID is empty, the stored version is null
     * or sorts below the current one, or the SDK level has risen. With checkUser set, a user change
     * does the same. The comparison is a string compare, so "1.0.10" sorts below "1.0.5". Returns
     * null when nothing readable is stored.
     */
    private String getRegistrationId(boolean checkUser) {
        String registrationId = null;
        if (mContext != null) {
            String gcmDataBeanStr = CoreStateStorage.getValue(mContext, "GCM_DATA_BEAN", null);
            if (gcmDataBeanStr != null) {
                GCMDataBean gcmDataBean = CoreGsonUtils.fromJson(gcmDataBeanStr, GCMDataBean.class);
                if (gcmDataBean != null) {
                    registrationId = gcmDataBean.getRegistrationId();
                    String registeredVersion = gcmDataBean.getRegisterAppVersion();
                    String currentVersion = "1.0.5";
                    if (TextUtils.isEmpty(registrationId)) {
                        return "";
                    } else if (registeredVersion != null && registeredVersion.compareToIgnoreCase(currentVersion) >= 0) {
                        if (Build.VERSION.SDK_INT > gcmDataBean.getRegisterAndroidVersion()) {
                            return "";
                        } else if (userId != gcmDataBean.getUserId() && checkUser) {
                            return "";
                        }
                    } else {
                        return "";
                    }
                }

            }

        }

        return registrationId;
    }

    /**
     * Returns 0 when no readable registration is stored.
     */
    private long getRegisteredUser() {
        long registeredUser = 0;
        if (mContext != null) {
            String gcmDataBeanStr = CoreStateStorage.getValue(mContext, "GCM_DATA_BEAN", null);
            if (gcmDataBeanStr != null) {
                GCMDataBean gcmDataBean = CoreGsonUtils.fromJson(gcmDataBeanStr, GCMDataBean.class);
                if (gcmDataBean != null)
                    registeredUser = gcmDataBean.getUserId();
            }
        }
        return registeredUser;
    }

    /**
     * Runs on the thread started by check, as gcm.register blocks while contacting the service;
     * gcm is created here if it is still null. An empty id reports ERROR, and any exception, IO or
     * otherwise, reports PLAYSERVICEERROR.
     */
    private void registerInBackground() {
        try {
            if (gcm == null) {
                gcm = GoogleCloudMessaging.getInstance(mContext);
            }
            String regid = gcm.register(senderId);
            if (TextUtils.isEmpty(regid)) {
                iObserver.gcmSyncComplete(GCMConstant.KEY_CODE_ERROR);
            } else {
                sendRegistrationIdToBackend(regid);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            iObserver.gcmSyncComplete(GCMConstant.KEY_CODE_PLAYSERVICEERROR);
        } catch (Exception e) {
            e.printStackTrace();
            iObserver.gcmSyncComplete(GCMConstant.KEY_CODE_PLAYSERVICEERROR);
        }
    }
}
