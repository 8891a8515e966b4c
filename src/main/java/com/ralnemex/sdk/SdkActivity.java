/*
 * Unity player activity that routes activity results from the QQ SDK to the shared listeners in
 * SdkCenter. Its WeChat handler methods are empty, and WeChat responses are processed in
 * WXEntryActivity.
 */
package com.ralnemex.sdk;

import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.tauth.Tencent;
import com.unity3d.player.UnityPlayerActivity;

public class SdkActivity extends UnityPlayerActivity implements IWXAPIEventHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onReq(BaseReq baseReq) {

	}

	@Override
	public void onResp(BaseResp baseResp) {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 10114 goes to qqCommonListener, while 10102 and 11101 go to qqLoginListener so that
		// login outcomes reach Unity; other codes go only to super.
		switch (requestCode) {
			case 10114: {
				Tencent.onActivityResultData(requestCode, resultCode, data, SdkCenter.qqCommonListener);
				break;
			}
			case 10102:{
				Tencent.onActivityResultData(requestCode, resultCode, data, SdkCenter.qqLoginListener);
				break;
			}
			case 11101: {
				Tencent.onActivityResultData(requestCode, resultCode, data, SdkCenter.qqLoginListener);
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
}
