/*
 * Holds app-wide settings: a base URL from the beautyshop.url system property or its fallback, a
 * save folder fixed at class load, and a static parameter map.
 */
package com.example.beautyshop.util;

import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MyConfig {
	//保存文件夹名称
	 public static final String IMAGE_SAVE_DIR = "BeautyShop";

	/**
	 * 网络请求基地址
	 */
	public static String HttpUrl = System.getProperty("beautyshop.url", "http://203.0.113.10/index.php");
	
	public static String APK_FILE = "";  
	
	/**
	 * 保存文件的地址
	 */
	public final static String FILEDIR = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ File.separator + IMAGE_SAVE_DIR;
	
	  /**
     * * 秘钥
     */
    public static final Map<String, Object> params  = new HashMap<String, Object>(); 

    /**
     * params holds no _token until the first instance is built; each new instance re-puts that
     * key.
     */
    public MyConfig() {
    	String token="YOUR_TOKEN";
    	String security="YOUR_SECURITY";
    	// 对令牌和秘钥加密，用作请求身份标识
    	String _token = AuthCode.authcodeEncode(token,security,0);
    	params.put("_token", _token);

	}

}
