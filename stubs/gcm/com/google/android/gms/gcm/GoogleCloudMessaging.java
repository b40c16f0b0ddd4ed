/*
 * Stand-in for Google Cloud Messaging's client, which no package registry serves. It has only what
 * the app calls. register hands out a new registration ID for the sender without asking any
 * server; push delivery itself is the system's, so a run hands GcmBroadcastReceiver the intent.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

/**
 * Builds each registration ID locally from the package name, first sender and a random UUID, and
 * never throws IOException, unlike the real client.
 */
public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	public String register(String... senderIds) throws IOException {
		return context.getPackageName() + ":" + senderIds[0] + ":" + UUID.randomUUID();
	}

	/**
	 * The intent's "message_type" extra; a message without one is a regular message.
	 */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
