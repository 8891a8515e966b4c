package com.ralnemex.rescue.wxapi;

// 微信支付的结果由微信送到此处，与授权结果一样经 WXEntryActivity.onResp 回传
public class WXPayEntryActivity extends WXEntryActivity {
}
