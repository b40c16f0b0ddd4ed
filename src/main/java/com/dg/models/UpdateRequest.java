/*
 * Request body wrapping one AppInfoBean; AppUpdateCheck fills it from the stored appInfoJson
 * before sending.
 */
package com.dg.models;

public class UpdateRequest {

	 AppInfoBean validationInfo;

	public AppInfoBean getValidationInfo() {
		return validationInfo;
	}

	public void setValidationInfo(AppInfoBean validationInfo) {
		this.validationInfo = validationInfo;
	}

	
}
