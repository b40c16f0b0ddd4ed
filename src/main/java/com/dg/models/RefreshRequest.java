/*
 * Request wrapper carrying one AppInfoBean as validationInfo, through one getter and one setter.
 */
package com.dg.models;

public class RefreshRequest {
	AppInfoBean validationInfo;

	public AppInfoBean getValidationInfo() {
		return validationInfo;
	}

	public void setValidationInfo(AppInfoBean validationInfo) {
		this.validationInfo = validationInfo;
	}

	

}
