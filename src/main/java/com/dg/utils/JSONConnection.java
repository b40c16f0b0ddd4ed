/*
 * Blocking JSON-over-HTTP client. The constructor does the whole exchange at once: it serializes
 * the request, posts it, converts the reply and then calls the listener, so the object holds no
 * state. Its static post and convert are shared with SecureAPIRequest, which runs them on its own
 * thread and also collects cookies. Network errors and non-200 answers lead to onConnFail with the
 * shared network-error message, while an unparsable body still reaches onConnSuccess, as null.
 */
package com.dg.utils;

import com.dg.update.AppUpdateCheck;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * POSTs a request as JSON and hands back the reply as T, or the raw text when T is String. It runs
 * on the caller's thread, so it must not be created on the main thread.
 */
public class JSONConnection<T> {

	public interface onResponseListener<T> {
		void onConnSuccess(T response, String url, Object originalRequest);

		void onConnFail(String errorMsg, String url, Object originalRequest);
	}

	public JSONConnection(String url, Object request, Class<T> type, onResponseListener<T> listener) {
		T response;
		try {
			response = convert(post(url, request, null, null), type);
		} catch (IOException e) {
			listener.onConnFail(AppUpdateCheck.MSG_NET_ERROR, url, request);
			return;
		}
		listener.onConnSuccess(response, url, request);
	}

	/**
	 * For String the raw body is returned as it is. Any other type goes through fromJson, so an
	 * empty or malformed body becomes null.
	 */
	static <T> T convert(String body, Class<T> type) {
		return type == String.class ? type.cast(body) : CoreGsonUtils.fromJson(body, type);
	}

	/**
	 * Adds the reply's Set-Cookie values to cookies when it is not null. Any answer but 200 OK is
	 * an IOException.
	 */
	static String post(String url, Object request, Map<String, String> headers, List<String> cookies) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod("POST");
			// Connecting may take up to 20 s and each read up to 60 s. A timeout is a
			// SocketTimeoutException, which as an IOException ends up as a failure.
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(60000);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					conn.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			OutputStream out = conn.getOutputStream();
			out.write(CoreGsonUtils.toJson(request).getBytes("UTF-8"));
			out.close();
			// getResponseCode sends the request and reads the status. Any other status, even 201
			// or 204, is rejected here before the body is read.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			// Index 0 is the status line, whose key is null, so the scan starts at 1 and stops at
			// the first null key. Each repeated Set-Cookie header is added separately.
			for (int i = 1; cookies != null && conn.getHeaderFieldKey(i) != null; i++) {
				if ("Set-Cookie".equalsIgnoreCase(conn.getHeaderFieldKey(i))) {
					cookies.add(conn.getHeaderField(i));
				}
			}
			// The body is collected in 4 KB chunks and decoded as UTF-8 only once at the end, so a
			// multi-byte character split across chunks stays intact.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				body.write(buf, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} finally {
			// disconnect runs in finally, so the connection is released on the success path and
			// the exception path alike.
			conn.disconnect();
		}
	}
}
