package com.dg.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.dg.BackendTest;
import com.dg.models.AppInfoBean;
import com.dg.utils.CoreGsonUtils;
import com.dg.utils.CoreStateStorage;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest extends BackendTest {

    @Test
    public void freshInstallWithNoBackendOpensLogin() throws Exception {
        backend.stop();
        Robolectric.buildActivity(SplashScreen.class).setup();
        Intent next = nextActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(CoreStateStorage.getValue(app, "appInfoJson"));
    }

    @Test
    public void storedSessionIsRenewedAndOpensDashboardWithCookies() throws Exception {
        signIn(new Intent());
        String oldToken = CoreStateStorage.getValue(app, "refreshToken");
        Robolectric.buildActivity(SplashScreen.class).setup();
        Intent next = nextActivity();
        assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("shouldSetWebviewCookie", false));
        assertNotEquals(oldToken, CoreStateStorage.getValue(app, "refreshToken"));
    }

    @Test
    public void refusedRefreshWipesUserDataAndOpensLogin() throws Exception {
        signIn(new Intent());
        CoreStateStorage.PutValue(app, "refreshToken", "revoked");
        Robolectric.buildActivity(SplashScreen.class).setup();
        assertEquals(LoginActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertNull(CoreStateStorage.getValue(app, "userAuthBean"));
        assertNull(CoreStateStorage.getValue(app, "loginCookies"));
        assertNotNull(CoreStateStorage.getValue(app, "loginReq"));
        assertNotNull(CoreStateStorage.getValue(app, "appInfoJson"));
    }

    @Test
    public void unreadableAppInfoIsReplacedAndAnEmptyImeiListFilledOnceTheDeviceGivesIt() throws Exception {
        backend.stop();
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        CoreStateStorage.PutValue(app, "appInfoJson", "{not json");
        Robolectric.buildActivity(SplashScreen.class).setup();
        nextActivity();
        AppInfoBean info = CoreGsonUtils.fromJson(CoreStateStorage.getValue(app, "appInfoJson"), AppInfoBean.class);
        assertEquals("1.0.5", info.getAppVersion());
        assertTrue(info.getImei().isEmpty());

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        Robolectric.buildActivity(SplashScreen.class).setup();
        nextActivity();
        info = CoreGsonUtils.fromJson(CoreStateStorage.getValue(app, "appInfoJson"), AppInfoBean.class);
        assertEquals(Collections.singletonList("356938035643809"), info.getImei());
    }

    @Test
    public void backendDownKeepsSessionAndOpensDashboardWithoutCookieFlag() throws Exception {
        signIn(new Intent());
        backend.stop();
        Robolectric.buildActivity(SplashScreen.class).setup();
        Intent next = nextActivity();
        assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.getBooleanExtra("shouldSetWebviewCookie", true));
        assertNotNull(CoreStateStorage.getValue(app, "userAuthBean"));
    }

    @Test
    public void offlineLaunchAsksForNetworkAndRetriesOrCloses() throws Exception {
        setOnline(false);
        Robolectric.buildActivity(SplashScreen.class).setup().get();
        AlertDialog dialog = latestDialog();
        assertEquals("Please enable internet connection to proceed.", shadowOf(dialog).getMessage().toString());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        AlertDialog again = latestDialog();
        assertNotEquals(dialog, again);
        setOnline(true);
        click(again, AlertDialog.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(), nextActivity().getComponent().getClassName());

        setOnline(false);
        SplashScreen other = Robolectric.buildActivity(SplashScreen.class).setup().get();
        click(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(other.isFinishing());
    }
}
