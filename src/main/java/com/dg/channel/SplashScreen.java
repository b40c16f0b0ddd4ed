/*
 * Launch screen that decides whether the user goes to the web dashboard or to login. onCreate
 * hides the status bar, brings the stored app info up to date for this build, then, when online,
 * runs an update check whose callbacks lead to refreshApi; offline, a retry dialog calls
 * refreshApi directly. refreshApi sends the stored refresh token and authHeader cookie for new
 * credentials. It stores what comes back and opens WebActivity, or clears user data and opens
 * LoginActivity. Cancelling the dialog or an update check that exits finishes the screen without
 * opening either activity.
 */
package com.dg.channel;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import com.dg.models.AppInfoBean;
import com.dg.models.LoginResponseBean;
import com.dg.models.RefreshRequest;
import com.dg.models.UpdateResponse;
import com.dg.models.UserCookies;
import com.dg.ui.MaterialDialog;
import com.dg.update.AppUpdateCheck;
import com.dg.utils.ADPartnerGlobals;
import com.dg.utils.CoreGsonUtils;
import com.dg.utils.CoreStateStorage;
import com.dg.utils.SecureAPIRequest;
import com.dg.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SplashScreen extends Activity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Below Jelly Bean the window flag hides the status bar; from Jelly Bean on, the decor
        // view's system UI flag does it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
        setContentView(R.layout.activity_splash);
        // Runs before any network call so that the appInfoJson entry, which refreshApi reads as
        // validation info, exists and matches this build.
        appInfoBeanChanged();
        if (Utils.isNetworkAvailable(this))
            updateCheckApi();
        else
            internetUnavailableDialog();
    }

    public void startLoginActivity() {
        Intent intent = new Intent(SplashScreen.this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * isRefershed becomes the shouldSetWebviewCookie extra: true after a refresh has stored new
     * cookies, false when the refresh call failed and the old cookies remain.
     */
    public void startWebActivity(boolean isRefershed) {
        Intent intent = new Intent(SplashScreen.this, WebActivity.class);
        intent.putExtra("shouldSetWebviewCookie", isRefershed);
        startActivity(intent);
        finish();
    }

    public void internetUnavailableDialog() {
        MaterialDialog bdialog = new MaterialDialog(this, 1);
        bdialog.setCancelable(false);
        bdialog.setMessage("Please enable internet connection to proceed.");
        // Retry checks connectivity again and, when online, calls refreshApi straight away, so the
        // update check is not run on this path; when still offline a new dialog replaces this one.
        bdialog.setPositiveButton("Retry", new MaterialDialog.OnSweetClickListener() {
            @Override
            public void onClick(MaterialDialog materialDialog) {
                materialDialog.dismiss();
                boolean chk = Utils.isNetworkAvailable(SplashScreen.this);
                if (chk) {
                    refreshApi();
                } else internetUnavailableDialog();
            }
        });
        bdialog.setNegativeButton("Cancel", new MaterialDialog.OnSweetClickListener() {
            @Override
            public void onClick(MaterialDialog materialDialog) {
                materialDialog.dismiss();
                // Cancel closes this screen without opening login or the dashboard.
                finish();
            }
        });
        // Show it
        bdialog.show();
    }

    public void refreshApi() {
        UserCookies userCookies;
        try {
            // A refresh is tried only when a refresh token is stored and at least one cookie was
            // saved; otherwise, or when anything in this block throws (such as unparsable stored
            // JSON), all user data is cleared and login opens.
            userCookies = CoreGsonUtils.fromJson(CoreStateStorage.getValue(SplashScreen.this, "loginCookies", ""), UserCookies.class);
            if (!TextUtils.isEmpty(CoreStateStorage.getValue(SplashScreen.this, "refreshToken")) && userCookies != null && userCookies.getCookies().size() > 0) {
                RefreshRequest request = new RefreshRequest();
                request.setValidationInfo(CoreGsonUtils.fromJson(CoreStateStorage.getValue(SplashScreen.this, "appInfoJson"), AppInfoBean.class));
                Map<String, String> headerMap = new HashMap<>();

                headerMap.put("refreshToken", CoreStateStorage.getValue(SplashScreen.this, "refreshToken"));
                if (userCookies != null) {
                    for (String cookie : userCookies.getCookies()) {
                        // Each cookie is split at its first '=', so "authHeader=abc=1" gives key
                        // authHeader and value "abc=1"; only that cookie, matched ignoring case,
                        // is sent as a header. A cookie with no '=' makes indexOf return -1 and
                        // substring throw, which the outer catch turns into a logout.
                        int ind = cookie.indexOf("=");
                        String key = cookie.substring(0, ind);
                        String value = cookie.substring(ind + 1, cookie.length());
                        if ("authHeader".equalsIgnoreCase(key)) {
                            headerMap.put("authHeader", value);
                        }
                    }
                }
                // The request carries the stored app info as validation info plus the header map;
                // its callbacks, not this method, choose the next screen.
                new SecureAPIRequest<LoginResponseBean>(ADPartnerGlobals.refreshToken, request, headerMap, LoginResponseBean.class, new SecureAPIRequest.onCookieResponseListener<LoginResponseBean>() {

                    @Override
                    public void onConnSuccess(LoginResponseBean loginResponseBean, ArrayList<String> cookies, String url, Object originalRequest) {
                        // Returned cookies replace the stored set before the error check, so they
                        // are kept even when the response then leads to logout.
                        if (cookies != null && cookies.size() > 0) {
                            UserCookies userCookies = new UserCookies();
                            userCookies.setCookies(cookies);
                            CoreStateStorage.PutValue(SplashScreen.this, "loginCookies", CoreGsonUtils.toJson(userCookies));
                        }
                        // Success needs both no error and a data object; the new auth bean,
                        // refresh token and dashboard URL are all stored before WebActivity opens.
                        if (loginResponseBean.getError() == null) {
                            if (loginResponseBean.getData() != null) {
                                CoreStateStorage.PutValue(SplashScreen.this, "userAuthBean", CoreGsonUtils.toJson(loginResponseBean.getData().getUserAuthBean()));
                                CoreStateStorage.PutValue(SplashScreen.this, "refreshToken", loginResponseBean.getData().getRefreshToken());
                                CoreStateStorage.PutValue(SplashScreen.this, "dashboardUrl", loginResponseBean.getData().getUrl());
                                startWebActivity(true);
                                finish();
                            } else {
                                Utils.removeAllUserData(SplashScreen.this);
                                startLoginActivity();
                            }
                        } else {
                            Utils.removeAllUserData(SplashScreen.this);
                            startLoginActivity();
                        }
                    }

                    @Override
                    public void onConnFail(String errorMsg, String url, Object originalRequest) {
                        // On a connection failure the stored credentials are left in place and
                        // WebActivity opens with false, so a network problem does not log the user
                        // out.
                        startWebActivity(false);
                    }
                });

            } else {
                Utils.removeAllUserData(SplashScreen.this);
                startLoginActivity();
            }


        } catch (Exception e) {
            e.printStackTrace();
            Utils.removeAllUserData(SplashScreen.this);
            startLoginActivity();
        }

    }

    private void updateCheckApi() {
        // When isUpdatingApp is true nothing further happens here and the update flow takes over;
        // otherwise the refresh runs. On error, shouldExit finishes the screen unless it is
        // already finishing, else the refresh still runs.
        AppUpdateCheck appUpdateCheck = AppUpdateCheck.getInstance(this, new AppUpdateCheck.AppUpdateResponse() {
            @Override
            public void onCheckComplete(UpdateResponse response, boolean isUpdatingApp) {
                if (!isUpdatingApp)
                    refreshApi();
            }

            @Override
            public void onErrorReceived(boolean shouldExit) {
                if (shouldExit) {
                    if (!isFinishing())
                        finish();
                } else {
                    refreshApi();
                }

            }
        });
        appUpdateCheck.checkForUpdate();
    }

    /**
     * Creates appInfoJson when it is absent or does not parse, and otherwise corrects the version,
     * signature, Android ID and IMEI list when they differ or are missing. Storage is written only
     * when something changed, and appUpdateExecutions runs only when a version change was recorded
     * in oldAppVersion.
     */
    private void appInfoBeanChanged() {
        boolean hasChanged = false;
        String value = CoreStateStorage.getValue(this, "appInfoJson", "");
        String oldAppVersion = null;
        AppInfoBean appInfoBean = null;
        if (TextUtils.isEmpty(value)) {
            appInfoBean = new AppInfoBean();
            String ownAppSignature = Utils.getOwnAppSignature(this);

            appInfoBean.setAppSignature(ownAppSignature);
            appInfoBean.setAppVersion("1.0.5");
            appInfoBean.setAndroidId(Utils.getAndroidID(this));
            appInfoBean.setImei(Utils.getIMEI(this));
            hasChanged = true;
            // A first launch counts as an upgrade from "0", so appUpdateExecutions runs then too.
            oldAppVersion = "0";
        } else {
            appInfoBean = CoreGsonUtils.fromJson(value, AppInfoBean.class);
            if (appInfoBean != null) {
                String ownAppSignature = Utils.getOwnAppSignature(this);
                String currentAppVersionCode = "1.0.5";

                // For example, a stored version "1.0.4" sets oldAppVersion to "1.0.4" and the
                // bean's version to "1.0.5"; the comparison ignores case.
                if (!currentAppVersionCode.equalsIgnoreCase(appInfoBean.getAppVersion())) {
                    oldAppVersion = appInfoBean.getAppVersion();
                    appInfoBean.setAppVersion(currentAppVersionCode);
                    hasChanged = true;
                }
                if (!ownAppSignature.equalsIgnoreCase(appInfoBean.getAppSignature())) {
                    appInfoBean.setAppSignature(ownAppSignature);
                    hasChanged = true;
                }
                if (appInfoBean.getAndroidId() == null) {
                    appInfoBean.setAndroidId(Utils.getAndroidID(this));
                    hasChanged = true;
                }
                // An empty IMEI list is refilled from the device.
                if (appInfoBean.getImei().size() < 1) {
                    appInfoBean.setImei(Utils.getIMEI(this));
                    hasChanged = true;
                }
            } else {
                // When the stored JSON yields no object, a new bean is built with only signature
                // and version; Android ID and IMEI are left unset here, and oldAppVersion stays
                // null so appUpdateExecutions is skipped.
                appInfoBean = new AppInfoBean();
                String ownAppSignature = Utils.getOwnAppSignature(this);
                String currentAppVersionCode = "1.0.5";
                appInfoBean.setAppSignature(ownAppSignature);
                appInfoBean.setAppVersion(currentAppVersionCode);
                hasChanged = true;

            }
        }
        if (hasChanged) {
            CoreStateStorage.PutValue(this, "appInfoJson", CoreGsonUtils.toJson(appInfoBean));
            if (oldAppVersion != null)
                appUpdateExecutions(oldAppVersion, "1.0.5");
        }
    }

    private void appUpdateExecutions(String oldVersionCode, String currentVersionCode) {
        // Any recorded version change drops the stored updateResponse entry, whatever the old and
        // new versions are.
        CoreStateStorage.removeKey(SplashScreen.this, "updateResponse");
    }
}
