/*
 * Holds the endpoint URLs in static fields. The static block fills every field once when the class
 * loads, and setBackend can overwrite them all together at any time; the tests use it to point
 * requests at their own backend.
 */
package com.dg.utils;

/**
 * Backend addresses. All of them are built from one base address, read from the system property
 * "dg.backend" (this machine's backend by default); setBackend points them elsewhere.
 */
public class ADPartnerGlobals {
	public static String loginUrl, refreshToken, updateCheck, gcmUrl, forgotUrl;
	/**
	 * GCM sender ID that push registration uses, from the system property "dg.gcmSenderId".
	 */
	public static String gcmSenderId = System.getProperty("dg.gcmSenderId", "0");

	static {
		setBackend(System.getProperty("dg.backend", "http://localhost:8080"));
	}

	/**
	 * Each URL is the base plus a fixed suffix; for example, base B gives loginUrl B/login and
	 * forgotUrl B/forgot. Callers read the fields at use time, so they see the latest base.
	 */
	public static void setBackend(String baseUrl) {
		loginUrl = baseUrl + "/login";
		refreshToken = baseUrl + "/refresh";
		updateCheck = baseUrl + "/update";
		gcmUrl = baseUrl + "/gcm";
		forgotUrl = baseUrl + "/forgot";
	}
}
