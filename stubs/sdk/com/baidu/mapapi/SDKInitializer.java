// Stand-in for the Baidu map SDK: the map renderer is not rebuilt here.
package com.baidu.mapapi;

import android.content.Context;

/**
 * initialize is empty here. Baidu's own initialize sets up the map SDK before any map view is
 * made.
 */
public class SDKInitializer {

	/** 无需初始化 */
	public static void initialize(Context context) {
	}
}
