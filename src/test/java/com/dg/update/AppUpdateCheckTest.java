package com.dg.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.dg.BackendTest;
import com.dg.backend.Backend;
import com.dg.channel.LoginActivity;
import com.dg.channel.SplashScreen;
import com.dg.utils.CoreStateStorage;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateCheckTest extends BackendTest {
    private static final String APK = "channel-1.0.6.apk";
    private final byte[] file = new byte[200_000];
    private Backend.Release release;
    private SplashScreen splash;

    @Before
    public void offerRelease() throws Exception {
        new Random(6).nextBytes(file);
        release = new Backend.Release("1.0.6", APK, file);
        backend.release = release;
        File[] old = new File(AppUpdateCheck.app_filepath).listFiles();
        for (File f : old == null ? new File[0] : old) f.delete();
        signApp(new Signature("0a0b"), new Signature("0a0b"));
    }

    /** Robolectric's package manager stands in for the device's: the app's and the archive's signatures. */
    private void signApp(Signature installed, Signature archive) throws Exception {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {installed};
        PackageInfo info = new PackageInfo();
        info.packageName = app.getPackageName();
        info.versionName = "1.0.6";
        info.signatures = new Signature[] {archive};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(downloaded().getCanonicalPath(), info);
    }

    private static File downloaded() {
        return new File(AppUpdateCheck.app_filepath, APK);
    }

    private AlertDialog launch() throws Exception {
        splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        AlertDialog dialog = latestDialog();
        assertEquals("Update Available", shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    private Intent update() throws Exception {
        click(launch(), AlertDialog.BUTTON_POSITIVE);
        return nextActivity();
    }

    private static void assertInstalls(Intent install) {
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(downloaded().getName(), install.getData().getLastPathSegment());
    }

    @Test
    public void updateDownloadsChecksAndInstallsTheNewRelease() throws Exception {
        AlertDialog dialog = launch();
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        assertInstalls(nextActivity());
        assertArrayEquals(file, Files.readAllBytes(downloaded().toPath()));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void downloadResumesFromThePartialFileOrReplacesIt() throws Exception {
        File temp = new File(AppUpdateCheck.app_filepath, APK + "_temp");
        temp.getParentFile().mkdirs();
        Files.write(temp.toPath(), Arrays.copyOf(file, 50_000));
        assertInstalls(update());
        assertArrayEquals(file, Files.readAllBytes(downloaded().toPath()));

        // A partial file longer than the release: the server sends the whole file with 200.
        downloaded().delete();
        Files.write(temp.toPath(), new byte[300_000]);
        AppUpdateCheck.destroyInstance();
        CoreStateStorage.removeKey(app, "lastUpdateCheckTime");
        assertInstalls(update());
        assertArrayEquals(file, Files.readAllBytes(downloaded().toPath()));
    }

    @Test
    public void corruptDownloadOrAnotherSignatureEndsInErrorAndTheLaunchGoesOn() throws Exception {
        File temp = new File(AppUpdateCheck.app_filepath, APK + "_temp");
        temp.getParentFile().mkdirs();
        Files.write(temp.toPath(), new byte[50_000]);
        assertEquals(LoginActivity.class.getName(), update().getComponent().getClassName());
        assertTrue(!downloaded().exists());

        AppUpdateCheck.destroyInstance();
        signApp(new Signature("0a0b"), new Signature("0c0d"));
        assertEquals(LoginActivity.class.getName(), update().getComponent().getClassName());
    }

    @Test
    public void aVersionWithATwoDigitPartIsOfferedAsNewer() throws Exception {
        backend.release = new Backend.Release("1.0.10", APK, file);
        launch();
    }

    @Test
    public void storeLinkOpensTheStore() throws Exception {
        release.googlePlayUrl = "https://play.example/store/apps/details?id=com.dg.channel";
        Intent store = update();
        assertEquals("market://details?id=com.dg.channel", store.getDataString());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void cancelLeavesOnAForcedUpdateAndDownloadsASilentOneInTheBackground() throws Exception {
        release.forced = "Y";
        click(launch(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(nextActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(splash.isFinishing());

        release.forced = "N";
        release.silent = "Y";
        AppUpdateCheck.destroyInstance();
        CoreStateStorage.removeKey(app, "updateResponse");
        CoreStateStorage.removeKey(app, "lastUpdateCheckTime");
        click(launch(), AlertDialog.BUTTON_NEGATIVE);
        Intent first = nextActivity(), second = nextActivity();
        Intent install = Intent.ACTION_VIEW.equals(first.getAction()) ? first : second;
        Intent login = install == first ? second : first;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertInstalls(install);
    }

    @Test
    public void noUpdateACachedAnswerAndTheDailyLimitGoStraightToTheSession() throws Exception {
        backend.release = null;
        Robolectric.buildActivity(SplashScreen.class).setup();
        assertEquals(LoginActivity.class.getName(), nextActivity().getComponent().getClassName());

        // The cached no-update answer holds until its reminder, though the backend now has a release.
        backend.release = release;
        Robolectric.buildActivity(SplashScreen.class).setup();
        assertEquals(LoginActivity.class.getName(), nextActivity().getComponent().getClassName());

        CoreStateStorage.removeKey(app, "updateResponse");
        Robolectric.buildActivity(SplashScreen.class).setup();
        assertEquals(LoginActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }
}
