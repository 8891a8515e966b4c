/*
 * Checks SdkCenter end to end on a Robolectric device: each test launches the package's launcher
 * activity, resets SdkCenter's WeChat and QQ objects and calls init. Messages to the game are read
 * back from the log the UnityPlayer stub writes, with sent() counting them and received() checking
 * the last one. WeChat and QQ are faked by installing their packages and answering the intents the
 * SDK starts, and the token exchange is answered by a local HTTP server.
 */
package com.ralnemex.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.ralnemex.rescue.wxapi.WXEntryActivity;
import com.ralnemex.rescue.wxapi.WXPayEntryActivity;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class SdkCenterTest {

    private Intent launch;
    private SdkActivity activity;

    @Before
    public void start() throws Exception {
        // These statics are set to null before init, so no test sees the WeChat or QQ object left
        // by an earlier test.
        for (String name : new String[]{"wxApi", "qqApi"}) {
            Field field = SdkCenter.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // Resolves the manifest's launcher activity; the first test checks that it is SdkActivity.
        launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.ralnemex.rescue");
        activity = Robolectric.buildActivity(SdkActivity.class, launch).setup().get();
        SdkCenter.init("wx_app", "qq_app");
        // Clears the QQ stub's static session, which would otherwise make qq_login answer at once
        // with an earlier test's sign-in.
        SdkCenter.qq_logout();
    }

    // an app as WeChat's is: it names the activity that takes pay requests in its meta-data
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.Pay");
        // Once installed, getPackageInfo succeeds, so the stub's isQQInstalled is true; the WeChat
        // meta-data also goes with QQ's package, where nothing reads it.
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /**
     * The exact counts the tests assert rely on the log starting empty in each test.
     */
    private static int sent() {
        return ShadowLog.getLogsForTag("Unity").size();
    }

    // the game's last message: checks its type and code, gives its data
    private static Object received(int type, int code) throws Exception {
        String message = ShadowLog.getLogsForTag("Unity").get(sent() - 1).msg;
        // Strips the "Main Camera.OnSdkCallback " prefix that UnitySendMessage's stub puts before
        // the JSON.
        JSONObject json = new JSONObject(message.replace("Main Camera.OnSdkCallback ", ""));
        // Joining type and code lets one assertion report both, for example "0 0" for a successful
        // sign-in.
        assertEquals(type + " " + code, json.get("type") + " " + json.get("code"));
        // Gives null when the message has no data; otherwise a string or a JSON value.
        return json.opt("data");
    }

    static void awaitMessage(int before) throws InterruptedException {
        // Polls every 20 ms for up to 500 rounds, about ten seconds, idling the main looper each
        // time so that results posted from worker threads run. On timeout it returns quietly, and
        // the next received() then reads an older message or fails.
        for (int i = 0; i < 500 && sent() == before; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // WeChat answers as WeChat does: from its own package to the app's entry activity
    private Activity answerWx(BaseResp resp, Class<? extends Activity> entry) throws Exception {
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = "com.ralnemex.rescue";
        args.targetClassName = entry.getName();
        args.bundle = new Bundle();
        // Writes the response's fields, errCode and errStr among them, into the extras that
        // WeChat's SDK reads back.
        resp.toBundle(args.bundle);
        // Sending from a package context of com.tencent.mm makes the intent come from WeChat's
        // package; Robolectric records it as started instead of opening it.
        MMessageActV2.send(activity.createPackageContext("com.tencent.mm", 0), args);
        // WeChat's SDK handles an incoming intent only when this token extra is present.
        Intent intent = shadowOf(activity).getNextStartedActivity().putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        // Setup runs the entry activity's onCreate with WeChat's intent, which is where the answer
        // is passed on to the game.
        return Robolectric.buildActivity(entry, intent).setup().get();
    }

    // the game calls from the engine's thread, which has no looper
    private static void fromGame(Runnable call) throws Exception {
        // Waits for the call on a thread with no looper, then idles the main looper so that work
        // it posted, such as toasts and callbacks, takes effect.
        Executors.newSingleThreadExecutor().submit(call).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void answerQQ(int resultCode, Intent answer) {
        // Returns the intent the activity last started for a result as the answer from QQ, which
        // reaches the activity's onActivityResult.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), resultCode, answer);
    }

    @Test
    public void androidStartsTheActivityThatUnityPlays() {
        assertEquals(SdkActivity.class.getName(), launch.getComponent().getClassName());
        // Set by the stub UnityPlayerActivity's onCreate during setup.
        assertSame(activity, UnityPlayer.currentActivity);
    }

    @Test
    public void loadsFirstOnTheEngineThread() throws Exception {
        ClassLoader fresh = new ClassLoader(getClass().getClassLoader()) {
            @Override
            public Class<?> loadClass(String name) throws ClassNotFoundException {
                // Every name that starts with SdkCenter's, its nested classes included, is defined
                // afresh from target/classes, so their static initialisers run again on the
                // executor's thread, which has no looper; get() rethrows any failure. The test
                // must run from the module's root.
                if (!name.startsWith(SdkCenter.class.getName())) {
                    return super.loadClass(name);
                }
                try {
                    byte[] code = Files.readAllBytes(Paths.get("target/classes", name.replace('.', '/') + ".class"));
                    return defineClass(name, code, 0, code.length);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
        };
        Executors.newSingleThreadExecutor().submit(() -> Class.forName(SdkCenter.class.getName(), true, fresh)).get();
    }

    @Test
    public void callbackHandsJsonToTheGame() {
        SdkCallBack.callback("{\"type\":9}");
        assertEquals("Main Camera.OnSdkCallback {\"type\":9}", ShadowLog.getLogsForTag("Unity").get(0).msg);
    }

    @Test
    public void wechatJobsWithoutWeChat() throws Exception {
        fromGame(() -> SdkCenter.wx_send_auth("snsapi_userinfo"));
        received(SdkCallBack.TYPE_WX_SEND_AUTH, SdkCallBack.CODE_WX_ERR_NOT_INSTALLED);
        // Without WeChat the pay call shows a toast but sends the game nothing, so the two calls
        // give two toasts, one message and no started intent.
        fromGame(() -> SdkCenter.wx_pay("{}"));
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(1, sent());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void wechatSignIn() throws Exception {
        install("com.tencent.mm");
        SdkCenter.wx_send_auth("snsapi_userinfo");
        // Rebuilds the request from the extras of the intent that was sent to WeChat; "none" is
        // the state that the SDK's auth request carries.
        SendAuth.Req req = new SendAuth.Req(shadowOf(activity).getNextStartedActivity().getExtras());
        assertEquals("snsapi_userinfo none", req.scope + " " + req.state);

        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "auth_code";
        assertTrue(answerWx(resp, WXEntryActivity.class).isFinishing());
        // On success the data is a JSON text holding the auth code; on failure, as below, it is
        // errStr.
        assertEquals("auth_code", new JSONObject((String) received(0, 0)).get("code"));

        resp.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
        resp.errStr = "denied";
        answerWx(resp, WXEntryActivity.class);
        assertEquals("denied", received(0, BaseResp.ErrCode.ERR_AUTH_DENIED));
    }

    @Test
    public void wechatPay() throws Exception {
        install("com.tencent.mm");
        // org.json accepts unquoted keys and values, and each field gets its own letter, so
        // "abcdefg" shows every field mapped in order: packageVal to packageValue and timestamp to
        // timeStamp.
        SdkCenter.wx_pay("{appid:a,partnerId:b,prepayId:c,packageVal:d,nonceStr:e,timestamp:f,sign:g}");
        PayReq req = new PayReq();
        req.fromBundle(shadowOf(activity).getNextStartedActivity().getExtras());
        assertEquals("abcdefg", req.appId + req.partnerId + req.prepayId + req.packageValue + req.nonceStr + req.timeStamp + req.sign);

        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        resp.errStr = "cancelled";
        // The pay entry only extends WXEntryActivity, so the pay answer reaches the game by the
        // same path, with TYPE_WECHAT_PAY as its type.
        assertTrue(answerWx(resp, WXPayEntryActivity.class).isFinishing());
        assertEquals("cancelled", received(SdkCallBack.TYPE_WECHAT_PAY, BaseResp.ErrCode.ERR_USER_CANCEL));
    }

    @Test
    public void wechatToken() throws Exception {
        // Port 0 lets the system pick a free port; the handler echoes the query, so the test sees
        // exactly what the SDK requested.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sns/oauth2/access_token", exchange -> {
            byte[] body = exchange.getRequestURI().getQuery().getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        SdkConfig.WX_API_HOST = "http://127.0.0.1:" + server.getAddress().getPort();
        SdkCenter.wx_get_token("s", "good");
        awaitMessage(0);
        // The appid comes from init's "wx_app", the secret and the code from wx_get_token's
        // arguments.
        assertEquals("appid=wx_app&secret=s&code=good&grant_type=authorization_code", received(SdkCallBack.TYPE_WX_GET_TOKEN, 0));
        server.stop(0);
    }

    @Test
    public void qqSignInWithoutQQ() throws Exception {
        fromGame(SdkCenter::qq_login);
        received(SdkCallBack.TYPE_QQ_LOGIN, SdkCallBack.CODE_QQ_NOT_INSTALLED);
        // A single toast tells the player that QQ is missing.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void qqSignInAndOut() throws Exception {
        install("com.tencent.mobileqq");
        // A landscape request makes the login ask QQ to restore landscape, seen as "true" below.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        SdkCenter.qq_login();
        ShadowActivity.IntentForResult asked = shadowOf(activity).peekNextStartedActivityForResult();
        // 11101 is the request code the QQ stub uses for every login.
        assertEquals(11101, asked.requestCode);
        Intent intent = asked.intent;
        assertEquals("qq_app all true", intent.getStringExtra("appId") + " " + intent.getStringExtra("scope") + " " + intent.getStringExtra("restoreLandscape"));
        answerQQ(Activity.RESULT_CANCELED, null);
        received(SdkCallBack.TYPE_QQ_LOGIN, SdkCallBack.CODE_QQ_CANCEL);

        SdkCenter.qq_login();
        answerQQ(Activity.RESULT_OK, new Intent().putExtra("errorCode", -6).putExtra("errorMessage", "bad id"));
        // QQ's errorCode -6 becomes the message's code and errorMessage its data.
        assertEquals("bad id", received(SdkCallBack.TYPE_QQ_LOGIN, -6));

        SdkCenter.qq_login();
        answerQQ(Activity.RESULT_OK, new Intent().putExtra("response", "{}"));
        // An empty JSON response is passed on but not kept as the stub's session, and the game is
        // told CODE_QQ_NULL.
        received(SdkCallBack.TYPE_QQ_LOGIN, SdkCallBack.CODE_QQ_NULL);

        SdkCenter.qq_login();
        answerQQ(Activity.RESULT_OK, new Intent().putExtra("response", "{\"openid\":\"qq_user\"}"));
        assertEquals("{\"openid\":\"qq_user\"}", received(SdkCallBack.TYPE_QQ_LOGIN, 0));

        SdkCenter.qq_logout();
        SdkCenter.qq_login();
        // After logout, login asks QQ again instead of answering from the stored session.
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void alipayAnswersUnpaid() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        SdkCenter.ali_pay("app_id=2021000000000000&method=alipay.trade.app.pay");
        awaitMessage(0);
        // The result's resultStatus is the same value as the code sent to the game, 4000 here.
        assertEquals("4000", new JSONObject((String) received(SdkCallBack.TYPE_ALY_PAY, 4000)).get("resultStatus"));
    }
}
