/*
 * Registers App.myuser with RongIM as the user-info provider and asks for caching of the results.
 */
package com.example.beautyshop.activity;

import android.content.Context;

import io.rong.imkit.RongIM;

/**
 * 融云事件：向 RongIM 注册用户信息提供者
 */
public class RongCloudEvent {

	public static void init(Context context) {
		RongIM.setUserInfoProvider(App.myuser, true);
	}
}
