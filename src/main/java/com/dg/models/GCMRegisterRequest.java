/*
 * Has setters only, because Gson reads the fields directly when it builds the request. The field
 * names are the JSON keys the backend sees.
 */
package com.dg.models;

/**
 * Request body that hands a push registration ID to the backend for one user.
 */
public class GCMRegisterRequest {
	AppInfoBean validationInfo;
	String gcmId;
	String senderId;
	long userId;

	public void setValidationInfo(AppInfoBean validationInfo) {
		this.validationInfo = validationInfo;
	}

	public void setGcmId(String gcmId) {
		this.gcmId = gcmId;
	}

	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}
}
