/*
 * Calls the SDK as a game would, with sample arguments, on a Robolectric device where neither
 * WeChat nor QQ is installed, so those calls answer with not-installed codes or toasts.
 */
package com.ralnemex.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

// The start (README): the game's part with sample input; prints the messages that reach the game.
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void play() throws Exception {
        Robolectric.buildActivity(SdkActivity.class).setup();
        SdkCenter.init("wx_app_id", "qq_app_id");
        SdkCenter.wx_send_auth("snsapi_userinfo");
        SdkCenter.wx_pay("{\"appid\":\"wx_app_id\",\"prepayId\":\"wx_prepay\"}");
        SdkCenter.qq_login();
        SdkCenter.qq_logout();
        SdkCallBack.callback("{\"type\":9,\"code\":0,\"data\":\"hello\"}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        SdkCenter.ali_pay("app_id=2021000000000000&method=alipay.trade.app.pay");
        // Returns once a fourth message arrives: WeChat sign-in, QQ login and the sample callback
        // make three, and Alipay's answer comes later from another thread.
        SdkCenterTest.awaitMessage(3);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println(item.msg);
        }
    }
}
