/*
 * Process-wide mutable settings in which the app ids stay null until SdkCenter.init assigns them.
 */
package com.ralnemex.sdk;

public class SdkConfig {

    public static String WX_APP_ID;
    public static String QQ_APP_ID;
    public static String WX_API_HOST = "https://api.weixin.qq.com";
}
