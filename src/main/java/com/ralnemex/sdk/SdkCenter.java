/*
 * Provides the static entry points Unity calls to start WeChat login, token exchange and payment,
 * QQ login and logout, and Alipay payment, and every outcome goes back through SdkCallBack. init
 * must run first, because the WeChat and QQ API objects read their app ids from SdkConfig when
 * they are lazily created, then stay cached, so a later init does not rebuild them. Asynchronous
 * results return on the main thread: Alipay and the token request through Handlers, QQ through
 * listeners fed by SdkActivity.onActivityResult, and WeChat through WXEntryActivity.
 */
package com.ralnemex.sdk;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.ralnemex.sdk.uikit.NetworkUtil;
import com.tencent.connect.common.Constants;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.DefaultUiListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SdkCenter {

    /**
     * These are created on first use and bound to whichever activity is
     * UnityPlayer.currentActivity at that moment.
     */
    private static IWXAPI wxApi;
    private static Tencent qqApi;
    private static final WxHttpHandler wxHttpHandler = new WxHttpHandler();

    /**
     * These listeners are public so that SdkActivity can pass the same instances to
     * Tencent.onActivityResultData.
     */
    public static final IUiListener qqLoginListener = new QQLoginListener();
    public static final IUiListener qqCommonListener = new QQCommonListener();

    private static IWXAPI getOrCreateWxApi() {
        // registerApp runs only once, together with creation.
        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(UnityPlayer.currentActivity, SdkConfig.WX_APP_ID, false);
            wxApi.registerApp(SdkConfig.WX_APP_ID);
        }
        return wxApi;
    }

    /**
     * Must be called before the first WeChat or QQ call, since the cached API objects keep the ids
     * they were created with.
     */
    public static void init(String wxAppId, String qqAppId) {
        SdkConfig.WX_APP_ID = wxAppId;
        SdkConfig.QQ_APP_ID = qqAppId;
    }

    // 微信授权登录
    public static void wx_send_auth(String scope) {
        // When WeChat is missing, a toast is shown on the UI thread, Unity gets
        // CODE_WX_ERR_NOT_INSTALLED, and no request is sent; a real result arrives later in
        // WXEntryActivity.onResp.
        if (!getOrCreateWxApi().isWXAppInstalled()) {
            UnityPlayer.currentActivity.runOnUiThread(() -> Toast.makeText(UnityPlayer.currentActivity, "抱歉，您尚未安装微信应用程序", Toast.LENGTH_LONG).show());
            SdkCallBack.callback(SdkCallBack.TYPE_WX_SEND_AUTH, SdkCallBack.CODE_WX_ERR_NOT_INSTALLED, "未安装微信应用程序");
            return;
        }

        SendAuth.Req req = new SendAuth.Req();
        req.scope = scope;
        req.state = "none";
        getOrCreateWxApi().sendReq(req);
    }

    public static void wx_get_token(String secret, String code) {

        // secret and code are placed into the query as given, with no URL encoding; wxHttpHandler
        // handles messages whose what equals the type passed here.
        String url = String.format("%s/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code", SdkConfig.WX_API_HOST, SdkConfig.WX_APP_ID, secret, code);
        NetworkUtil.sendWxAPI(wxHttpHandler, url, SdkCallBack.TYPE_WX_GET_TOKEN);
    }

    public static void wx_pay(String json) {
        // Unlike wx_send_auth, this path only shows the toast and sends no callback to Unity.
        if (!getOrCreateWxApi().isWXAppInstalled()) {
            UnityPlayer.currentActivity.runOnUiThread(() -> Toast.makeText(UnityPlayer.currentActivity, "抱歉，您尚未安装微信应用程序", Toast.LENGTH_LONG).show());
            return;
        }

        PayReq req = new PayReq();
        // Keys that are missing leave their fields unset, note that "packageVal" maps to
        // packageValue, and a parse failure is swallowed so the request below is still sent with
        // whatever was filled.
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.has("appid")) {
                req.appId = jsonObject.getString("appid");
            }
            if (jsonObject.has("partnerId")) {
                req.partnerId = jsonObject.getString("partnerId");
            }
            if (jsonObject.has("prepayId")) {
                req.prepayId = jsonObject.getString("prepayId");
            }
            if (jsonObject.has("packageVal")) {
                req.packageValue = jsonObject.getString("packageVal");
            }
            if (jsonObject.has("nonceStr")) {
                req.nonceStr = jsonObject.getString("nonceStr");
            }
            if (jsonObject.has("timestamp")) {
                req.timeStamp = jsonObject.getString("timestamp");
            }
            if (jsonObject.has("sign")) {
                req.sign = jsonObject.getString("sign");
            }
        } catch (Exception ignored) { }

        getOrCreateWxApi().sendReq(req);
    }

    private static Tencent getOrCreateQQApi() {
        if (qqApi == null) {
            // The permission flag is set before the instance is created, and creation happens only
            // once with the QQ_APP_ID current at that time.
            Tencent.setIsPermissionGranted(true);
            qqApi = Tencent.createInstance(SdkConfig.QQ_APP_ID, UnityPlayer.currentActivity, null);
        }
        return qqApi;
    }

    // QQ授权登录
    public static void qq_login() {

        if (!getOrCreateQQApi().isQQInstalled(UnityPlayer.currentActivity)) {
            UnityPlayer.currentActivity.runOnUiThread(() -> Toast.makeText(UnityPlayer.currentActivity, "抱歉，您尚未安装QQ应用程序", Toast.LENGTH_LONG).show());
            SdkCallBack.callback(SdkCallBack.TYPE_QQ_LOGIN, SdkCallBack.CODE_QQ_NOT_INSTALLED, "未安装QQ应用程序");
            return;
        }

        Activity activity = UnityPlayer.currentActivity;

        Map<String, Object> params = new HashMap<>();
        // Only SCREEN_ORIENTATION_SENSOR_LANDSCAPE adds KEY_RESTORE_LANDSCAPE; any other
        // orientation, including fixed landscape, leaves it out.
        if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
            params.put(Constants.KEY_RESTORE_LANDSCAPE, true);
        }

        params.put(Constants.KEY_SCOPE, "all");
        // The outcome reaches Unity through qqLoginListener, either directly or via
        // SdkActivity.onActivityResult.
        getOrCreateQQApi().login(activity, qqLoginListener, params);
    }

    // 退出QQ登录
    public static void qq_logout() {
        getOrCreateQQApi().logout(UnityPlayer.currentActivity);
    }

    private static final int ALI_PAY_FLAG = 1001;
    private static final int ALI_AUTH_FLAG = 1002;

    public static void ali_pay(String orderInfo) {

        Runnable payRunnable = () -> {
            PayTask alipay = new PayTask(UnityPlayer.currentActivity);
            // payV2 returns only when the payment flow ends, which is why it runs off the main
            // thread, and its result map travels as msg.obj.
            Map<String, String> result = alipay.payV2(orderInfo, true);

            Message msg = new Message();
            msg.what = ALI_PAY_FLAG;
            msg.obj = result;
            alipayHandle.sendMessage(msg);
        };
        // 在子线程中发起支付，结果经 alipayHandle 回传
        new Thread(payRunnable).start();
    }

    /**
     * Bound to the main looper so the Unity callback is sent from the main thread whichever worker
     * thread posted the message.
     */
    private static final Handler alipayHandle = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ALI_PAY_FLAG:

                    Map<String, String> dataMap = (Map<String, String>) msg.obj;
                    // resultStatus becomes the numeric code, so "9000" gives 9000, which equals
                    // ALY_PAY_SUCCESS, and the whole map goes along as JSON; without that key
                    // Unity gets ALY_PAY_UNKNOWN and an empty string.
                    if (dataMap.containsKey("resultStatus")) {
                        SdkCallBack.callback(SdkCallBack.TYPE_ALY_PAY,
                                Integer.parseInt(dataMap.get("resultStatus")),
                                new JSONObject(dataMap).toString());
                    } else {
                        SdkCallBack.callback(SdkCallBack.TYPE_ALY_PAY,
                                SdkCallBack.ALY_PAY_UNKNOWN, "");
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Always reports code 0 and passes the "result" string from the message bundle as data, so
     * Unity has to inspect that payload itself.
     */
    private static class WxHttpHandler extends Handler {
        WxHttpHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SdkCallBack.TYPE_WX_GET_TOKEN:
                    // 微信授权获取token
                    SdkCallBack.callback(msg.what, 0, msg.getData().getString("result"));
                    break;
            }
        }
    }

    /**
     * Serves request code 10114 in SdkActivity and ignores every event, so nothing reaches Unity
     * from it.
     */
    public static class QQCommonListener extends DefaultUiListener {

        @Override
        public void onComplete(Object response) { }

        @Override
        public void onError(UiError e) { }

        @Override
        public void onWarning(int i) { }

        @Override
        public void onCancel() { }
    }

    public static class QQLoginListener extends DefaultUiListener {

        @Override
        public void onComplete(Object response) {

            // Both a null response and an empty JSON object are reported as CODE_QQ_NULL, and the
            // null data means the message carries no "data" key.
            if (response == null) {
                SdkCallBack.callback(SdkCallBack.TYPE_QQ_LOGIN, SdkCallBack.CODE_QQ_NULL, null);
                return;
            }

            // The cast expects the SDK to deliver a JSONObject.
            JSONObject jsonResponse = (JSONObject) response;
            if (jsonResponse.length() == 0) {
                SdkCallBack.callback(SdkCallBack.TYPE_QQ_LOGIN, SdkCallBack.CODE_QQ_NULL, null);
                return;
            }

            SdkCallBack.callback(SdkCallBack.TYPE_QQ_LOGIN, SdkCallBack.CODE_QQ_SUCCESS, jsonResponse.toString());
        }

        @Override
        public void onError(UiError e) {
            // The SDK's own error code and message are forwarded unchanged.
            SdkCallBack.callback(SdkCallBack.TYPE_QQ_LOGIN, e.errorCode, e.errorMessage);
        }

        @Override
        public void onWarning(int i) { }

        @Override
        public void onCancel() {
            // Cancellation sends CODE_QQ_CANCEL with no data key.
            SdkCallBack.callback(SdkCallBack.TYPE_QQ_LOGIN, SdkCallBack.CODE_QQ_CANCEL, null);
        }
    }
}
