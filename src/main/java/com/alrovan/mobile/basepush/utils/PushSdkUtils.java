/*
 * Gives the push layer a stable install id and a blocking form POST to the push server. The id is
 * kept in its own preferences file, apart from other saved data.
 */
package com.alrovan.mobile.basepush.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.UUID;

public class PushSdkUtils {

	private static final String STORE_FILE_NAME = "ppsf3_14159_device";
	private static final String STORE_KEY_DEVICE_ID = "device_id";

	/**
	 * One id for this install: made on first use and kept in the app's preferences.
	 */
	public static synchronized String getDeviceId(Context context) {
		SharedPreferences store = context.getSharedPreferences(STORE_FILE_NAME, Context.MODE_PRIVATE);
		String id = store.getString(STORE_KEY_DEVICE_ID, null);
		// synchronized, so two threads arriving first cannot each make and store a different id;
		// commit writes synchronously, so the id is on disk before it is returned.
		if (id == null) {
			id = UUID.randomUUID().toString();
			store.edit().putString(STORE_KEY_DEVICE_ID, id).commit();
		}
		return id;
	}

	/**
	 * Blocking: posts the fields (form-encoded) to the push server's method, url + "/" + method, and
	 * returns the answer as text; null when the request fails.
	 */
	public static String requestServiceServer(String url, String method, Map<String, String> params, Context context) {
		HttpURLConnection conn = null;
		try {
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> field : params.entrySet()) {
				if (body.length() > 0) body.append('&');
				// A null value is sent as an empty field, so key "token" with a null value becomes
				// "token=".
				String value = field.getValue() != null ? field.getValue() : "";
				body.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
			}
			conn = (HttpURLConnection) new URL(url.replaceAll("/+$", "") + "/" + method).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// A status of 400 or above reads the error stream, so a server error still returns its
			// body text; null comes only from an exception, such as a 15-second timeout.
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			// read returns -1 at the end of the stream, and a null error stream leaves the answer
			// empty.
			for (int n; in != null && (n = in.read(chunk)) > 0; ) answer.write(chunk, 0, n);
			return answer.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) conn.disconnect();
		}
	}
}
