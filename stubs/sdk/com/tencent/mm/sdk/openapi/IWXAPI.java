// Stand-in for the WeChat open SDK: sharing is the app's own intent to WeChat.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

	boolean registerApp(String appId);

	boolean isWXAppInstalled();
}
