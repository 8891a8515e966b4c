/*
 * Fetches a URL with GET on a new thread and hands the response body back to the caller's Handler
 * as a Message whose what is the given type. The message is sent even when the request throws, and
 * then its data holds no "result", so the receiver must allow for a missing value.
 */
package com.ralnemex.sdk.uikit;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtil {

	private static final String TAG = "NetworkUtil";

	// 在子线程中 GET url，响应体以 "result" 放入消息数据，消息的 what 为 type
	public static void sendWxAPI(final Handler handler, final String url, final int type) {
		new Thread(() -> {
			Message msg = handler.obtainMessage(type);
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				// A status of 400 or above reads the error stream, so an error page's body still
				// arrives as the result; a null stream leaves the body empty.
				InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; in != null && (n = in.read(buffer)) != -1; ) {
					body.write(buffer, 0, n);
				}
				conn.disconnect();
				msg.getData().putString("result", body.toString("UTF-8"));
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
			handler.sendMessage(msg);
		}).start();
	}
}
