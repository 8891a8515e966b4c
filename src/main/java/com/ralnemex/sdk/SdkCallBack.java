/*
 * Delivers every SDK outcome to Unity as a single string passed to the method OnSdkCallback on the
 * GameObject named "Main Camera". The TYPE_ constants tell Unity which flow a message belongs to,
 * and the CODE_ constants are status codes this module produces itself.
 */
package com.ralnemex.sdk;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class SdkCallBack {

	private static final String TAG = "Unity3DCallback";
	public static final String Target_Camera = "Main Camera";
	public static final String Target_CallBack = "OnSdkCallback";

	public static final int TYPE_WX_SEND_AUTH = 0;
	public static final int TYPE_WX_GET_TOKEN = 1;
	public static final int TYPE_QQ_LOGIN = 2;
	public static final int TYPE_WECHAT_PAY = 3;
	public static final int TYPE_ALY_PAY = 4;

	public static final int CODE_QQ_SUCCESS = 0;
	public static final int CODE_QQ_CANCEL = -2;
	public static final int CODE_QQ_NOT_INSTALLED = -3;
	public static final int CODE_QQ_NULL = -1;
	public static final int CODE_WX_ERR_NOT_INSTALLED = -7;

	public static final int ALY_PAY_SUCCESS = 9000;
	public static final int ALY_PAY_UNKNOWN = -1;

	public static void unity3dSendMessage(String str) {
		UnityPlayer.UnitySendMessage(Target_Camera, Target_CallBack, str);
	}

	/**
	 * Wraps the values as {"type","code","data"}; for example callback(TYPE_QQ_LOGIN,
	 * CODE_QQ_CANCEL, null) sends {"type":2,"code":-2}, because org.json drops a key that is put
	 * with a null value.
	 */
	public static void callback(int type, int errCode, Object data) {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("type", type);
			jsonObject.put("code", errCode);
			jsonObject.put("data", data);
			unity3dSendMessage(jsonObject.toString());
		} catch (Throwable e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Sends caller-built JSON unchanged, without the type/code envelope.
	 */
	public static void callback(String json) {
		unity3dSendMessage(json);
	}
}
