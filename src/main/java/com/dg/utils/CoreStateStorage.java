/*
 * Static key-value helpers over one private preferences file named CoreStateStorage. Every call
 * looks the file up again from the given context, so any of the app's contexts reaches the same
 * data. Writes use apply, which updates the in-memory copy at once and saves to disk in the
 * background, so a read right after a put already sees the new value.
 */
package com.dg.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored state, one SharedPreferences file.
 */
public class CoreStateStorage {
	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("CoreStateStorage", Context.MODE_PRIVATE);
	}

	/**
	 * Returns null when the key is absent.
	 */
	public static String getValue(Context context, String key) {
		return getValue(context, key, null);
	}

	public static String getValue(Context context, String key, String defaultValue) {
		return prefs(context).getString(key, defaultValue);
	}

	/**
	 * SharedPreferences throws ClassCastException when a key was stored with a different type.
	 * Each key must therefore keep one type across the typed getters and putters.
	 */
	public static boolean getBooleanValue(Context context, String key, boolean defaultValue) {
		return prefs(context).getBoolean(key, defaultValue);
	}

	public static long getLongValue(Context context, String key, long defaultValue) {
		return prefs(context).getLong(key, defaultValue);
	}

	public static void PutValue(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).apply();
	}

	public static void PutBooleanValue(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).apply();
	}

	public static void PutLongValue(Context context, String key, long value) {
		prefs(context).edit().putLong(key, value).apply();
	}

	public static void removeKey(Context context, String key) {
		prefs(context).edit().remove(key).apply();
	}
}
