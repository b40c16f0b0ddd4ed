/*
 * Bean that Gson turns into JSON, with the field names as the keys. Renaming a field therefore
 * changes what the backend receives.
 */
package com.dg.models;

import java.util.ArrayList;

/**
 * What the app tells the backend about itself with each request. The IMEI list is never null.
 */
public class AppInfoBean {
	String appSignature;
	String appVersion;
	String androidId;
	/**
	 * Starts as an empty list, so a bean nobody filled still serializes imei as an empty array.
	 */
	ArrayList<String> imei = new ArrayList<String>();

	public String getAppSignature() {
		return appSignature;
	}

	public void setAppSignature(String appSignature) {
		this.appSignature = appSignature;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getAndroidId() {
		return androidId;
	}

	public void setAndroidId(String androidId) {
		this.androidId = androidId;
	}

	public ArrayList<String> getImei() {
		return imei;
	}

	public void setImei(ArrayList<String> imei) {
		this.imei = imei;
	}
}
