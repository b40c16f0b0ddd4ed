/*
 * Plain mutable bean holding a sender id, a registration id, an app version string, an integer
 * Android version and a numeric user id. Each has one getter and one setter, with no validation;
 * unset fields stay null or zero.
 */
package com.dg.models;

public class GCMDataBean {

	private String senderId;
	private String registrationId;
	private String registerAppVersion;
	/**
	 * Stored as an int, unlike the string app version, and stays 0 until set.
	 */
	private int registerAndroidVersion;
	private long userId;

	public String getSenderId() {
		return senderId;
	}

	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}

	public String getRegistrationId() {
		return registrationId;
	}

	public void setRegistrationId(String registrationId) {
		this.registrationId = registrationId;
	}

	public String getRegisterAppVersion() {
		return registerAppVersion;
	}

	public void setRegisterAppVersion(String registerAppVersion) {
		this.registerAppVersion = registerAppVersion;
	}

	public int getRegisterAndroidVersion() {
		return registerAndroidVersion;
	}

	public void setRegisterAndroidVersion(int registerAndroidVersion) {
		this.registerAndroidVersion = registerAndroidVersion;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long usderId) {
		this.userId = usderId;
	}

}
