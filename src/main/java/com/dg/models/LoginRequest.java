/*
 * Holds the credentials, user type and device info for a login. Gson serializes the fields by
 * name, and only the name and password can be read back through getters.
 */
package com.dg.models;

/**
 * Login request body. It is also what "remember me" stores.
 */
public class LoginRequest {
	String userName;
	String password;
	String userType;
	AppInfoBean validationInfo;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	public void setValidationInfo(AppInfoBean validationInfo) {
		this.validationInfo = validationInfo;
	}
}
