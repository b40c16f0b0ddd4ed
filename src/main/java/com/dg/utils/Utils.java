/*
 * Static helpers whose only shared state lives in CoreStateStorage. They check connectivity and
 * tell the user when it is missing, show short messages, encode text kept in storage, drop the
 * session keys that login writes, and gather the device details that AppInfoBean holds.
 */
package com.dg.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;

import com.dg.ui.MaterialDialog;

import java.nio.charset.Charset;
import java.util.ArrayList;

public class Utils {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo is null when there is no default network, and that case reads as
		// offline.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Tells the user to turn the network on. Ok closes the dialog, and the activity too when
	 * finishActivity is set.
	 */
	public static void internetUnavailableDialog(final Activity activity, final boolean finishActivity, boolean cancelable) {
		MaterialDialog dialog = new MaterialDialog(activity, 1);
		// With cancelable false, Ok is the only way out: back presses and taps outside the dialog
		// do not close it.
		dialog.setCancelable(cancelable);
		dialog.setMessage("Please enable internet connection to proceed.");
		dialog.setPositiveButton("Ok", new MaterialDialog.OnSweetClickListener() {
			@Override
			public void onClick(MaterialDialog materialDialog) {
				materialDialog.dismiss();
				if (finishActivity) {
					activity.finish();
				}
			}
		});
		dialog.show();
	}

	public static void showSnackBar(View view, String message, int duration) {
		Snackbar.make(view, message, duration).show();
	}

	/**
	 * Keeps stored text from being read at a glance. deString reverses it.
	 */
	public static String enString(String text) {
		// NO_WRAP keeps the result on a single line. For example, "ab" encodes to "YWI=".
		return Base64.encodeToString(text.getBytes(UTF8), Base64.NO_WRAP);
	}

	/**
	 * Base64.decode throws IllegalArgumentException for text that is not valid Base64, so a value
	 * stored in another form cannot be read back here.
	 */
	public static String deString(String text) {
		return new String(Base64.decode(text, Base64.NO_WRAP), UTF8);
	}

	/**
	 * Forgets the signed-in user. The remembered login, the app info and the push registration
	 * stay.
	 */
	public static void removeAllUserData(Context context) {
		// These are the session keys. Afterwards WebActivity finds no stored user and skips push
		// registration, and the missing cookie JSON parses to null.
		CoreStateStorage.removeKey(context, "loginCookies");
		CoreStateStorage.removeKey(context, "refreshToken");
		CoreStateStorage.removeKey(context, "userAuthBean");
		CoreStateStorage.removeKey(context, "dashboardUrl");
	}

	/**
	 * The app's first signing certificate as hex, or "" when it cannot be read.
	 */
	public static String getOwnAppSignature(Context context) {
		try {
			Signature[] signatures = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			if (signatures != null && signatures.length > 0) {
				// toCharsString gives the certificate bytes as hex, two characters per byte.
				return signatures[0].toCharsString();
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Callers receive an empty string instead of null when the package lookup fails or no
		// signature is present.
		return "";
	}

	public static String getAndroidID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Empty where the device has no IMEI or refuses to give it.
	 */
	@SuppressWarnings("deprecation")
	public static ArrayList<String> getIMEI(Context context) {
		ArrayList<String> imei = new ArrayList<String>();
		try {
			// getDeviceId needs the phone-state permission. Without it the platform throws
			// SecurityException, which leaves the list empty, as does a null or empty ID.
			String id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			if (!TextUtils.isEmpty(id)) {
				imei.add(id);
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return imei;
	}

	/**
	 * Whether Google Play services is installed on the device.
	 */
	public static boolean checkPlayServices(Context context) {
		try {
			// Only checks that the package exists, not its version or whether it is enabled. Flags
			// 0 ask for no extra details.
			context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
