/*
 * Sends both stored state and network bodies through a single Gson instance, so they share one
 * configuration.
 */
package com.dg.utils;

import android.text.TextUtils;

import com.google.gson.Gson;

/**
 * JSON conversion with one shared Gson.
 */
public class CoreGsonUtils {
	private static final Gson gson = new Gson();

	public static String toJson(Object object) {
		return gson.toJson(object);
	}

	/**
	 * Returns null for null, empty or unreadable JSON.
	 */
	public static <T> T fromJson(String json, Class<T> type) {
		if (TextUtils.isEmpty(json)) {
			return null;
		}
		// Gson reports malformed or mismatched JSON with runtime exceptions. Catching them lets
		// callers treat bad stored data the same as absent data.
		try {
			return gson.fromJson(json, type);
		} catch (RuntimeException e) {
			return null;
		}
	}
}
