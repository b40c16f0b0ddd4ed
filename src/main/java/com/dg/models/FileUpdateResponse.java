/*
 * Holds whether an update download succeeded, plus a message for the user. Both are set in the
 * constructor and can be changed later through the setters.
 */
package com.dg.models;

/**
 * Outcome of an update download.
 */
public class FileUpdateResponse {
	boolean success;
	String message;

	public FileUpdateResponse(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
