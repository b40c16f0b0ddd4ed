/*
 * Asynchronous counterpart of JSONConnection. Each request starts a new thread that calls
 * JSONConnection.post with the caller's headers and a fresh cookie list, converts the body, and
 * then posts exactly one callback to the main looper. Because the Handler is bound to the main
 * looper, the listener runs on the UI thread whichever thread built the request.
 */
package com.dg.utils;

import android.os.Handler;
import android.os.Looper;

import com.dg.update.AppUpdateCheck;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

/**
 * POSTs a request as JSON with the given headers on a thread of its own, and calls the listener
 * back on the main thread with the reply as T and its Set-Cookie values.
 */
public class SecureAPIRequest<T> {

	public interface onCookieResponseListener<T> {
		void onConnSuccess(T response, ArrayList<String> cookies, String url, Object originalRequest);

		void onConnFail(String errorMsg, String url, Object originalRequest);
	}

	public SecureAPIRequest(final String url, final Object request, final Map<String, String> headers,
			final Class<T> type, final onCookieResponseListener<T> listener) {
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<String> cookies = new ArrayList<String>();
				T reply = null;
				try {
					reply = JSONConnection.convert(JSONConnection.post(url, request, headers, cookies), type);
				} catch (IOException e) {
					// The failure is only logged here. reply stays null, so the main-thread
					// callback reports it through onConnFail.
					e.printStackTrace();
				}
				final T response = reply;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// An unreadable reply counts as a failed connection.
						if (response == null) {
							listener.onConnFail(AppUpdateCheck.MSG_NET_ERROR, url, request);
						} else {
							listener.onConnSuccess(response, cookies, url, request);
						}
					}
				});
			}
		}).start();
	}
}
