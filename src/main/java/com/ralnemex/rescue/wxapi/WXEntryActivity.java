/*
 * Receives the responses that the WeChat app returns after a request sent from SdkCenter, and
 * forwards login and payment results to Unity through SdkCallBack before closing itself. It builds
 * its own IWXAPI from SdkConfig.WX_APP_ID, so SdkCenter.init must already have set that id. Every
 * intent, whether at creation or through onNewIntent, goes to handleIntent, which dispatches to
 * onReq or onResp, and both of those end with finish.
 */
package com.ralnemex.rescue.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ralnemex.sdk.SdkCallBack;
import com.ralnemex.sdk.SdkConfig;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	private static final String TAG = "WXEntryActivity";

	private IWXAPI api;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This is a separate instance from the one SdkCenter registers, and this class uses it
		// only to decode intents.
		api = WXAPIFactory.createWXAPI(this, SdkConfig.WX_APP_ID, false);

		try {
			api.handleIntent(getIntent(), this);
		} catch(Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes later getIntent calls return the newest intent rather
		// than the one the activity was created with.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		finish();
	}

	// 第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
	@Override
	public void onResp(BaseResp resp) {
		switch (resp.getType()) {
			case ConstantsAPI.COMMAND_SENDAUTH:{
				// On success the response is cast to SendAuth.Resp and Unity receives code ERR_OK
				// with the auth fields as a JSON string; on any other code the data is just
				// errStr.
				if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
					SendAuth.Resp auth = (SendAuth.Resp) resp;
					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put("result", auth.authResult);
						jsonObject.put("openId", auth.openId);
						jsonObject.put("code", auth.code);
						jsonObject.put("url", auth.url);
						jsonObject.put("lang", auth.lang);
						jsonObject.put("country", auth.country);
					} catch(JSONException e) {
						Log.e(TAG, e.getMessage());
					}
					SdkCallBack.callback(SdkCallBack.TYPE_WX_SEND_AUTH, resp.errCode, jsonObject.toString());
				} else {
					SdkCallBack.callback(SdkCallBack.TYPE_WX_SEND_AUTH, resp.errCode, resp.errStr);
				}
				break;
			}
			// Payment results pass errCode and errStr through unchanged, and response types other
			// than these two send no callback.
			case ConstantsAPI.COMMAND_PAY_BY_WX: {
				SdkCallBack.callback(SdkCallBack.TYPE_WECHAT_PAY, resp.errCode, resp.errStr);
				break;
			}
		}

		// Runs for every response type, so the activity never stays open after a result.
		finish();
	}

}
