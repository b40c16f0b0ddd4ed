/*
 * Stored as JSON under "loginCookies". The dashboard reads it back and gives each value to
 * CookieManager.
 */
package com.dg.models;

import java.util.ArrayList;

/**
 * The session cookies, as the server's Set-Cookie values.
 */
public class UserCookies {
	ArrayList<String> cookies;

	public ArrayList<String> getCookies() {
		return cookies;
	}

	public void setCookies(ArrayList<String> cookies) {
		this.cookies = cookies;
	}
}
