package com.pengyang.retail.hjt_plus_flutter.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

/**
 * 微信回调页面：微信把分享、登录的结果送到这里
 */
public class WXEntryActivity extends WXCallbackActivity {
}
