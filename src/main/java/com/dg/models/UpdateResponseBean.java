/*
 * Gson target that only unwraps the data object of the update reply.
 */
package com.dg.models;

/**
 * Envelope of the update check's answer.
 */
public class UpdateResponseBean {
	UpdateResponse data;

	public UpdateResponse getData() {
		return data;
	}
}
