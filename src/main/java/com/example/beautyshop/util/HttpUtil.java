/*
 * Wraps Apache HttpClient for the app's network calls: GET and form POST requests return the
 * response body as a string, an empty string on a non-200 status, or error: followed by the
 * exception message. The variants that take a Context check connectivity first and return null
 * when offline. POST requests also keep a login session: after a successful reply, the first
 * cookie whose name contains Yauth is saved in static fields and sent back as a Cookie header on
 * later POSTs.
 */
package com.example.beautyshop.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/** 连接返回信息工具类 */
public class HttpUtil {
	private static final String TAG = HttpUtil.class.getSimpleName();
	// 请求超时时间
	private static int timeoutConnection = 30000;
	// 读取超时
	private static int timeoutSocket = 30000;
	//登录Session
	public static String PHPSESSID;
	/**
	 * Holds the saved cookie's name; it is set together with PHPSESSID and joined with it as
	 * name=value in the Cookie header.
	 */
	public static String PHPSESSID_NAME;
	static {
		PHPSESSID=null;
		PHPSESSID_NAME=null;
	}


	/**
	 * @Title: isConnnected
	 * @Description: 网络是否连接
	 * @param @param context
	 * @param @return 设定文件
	 * @return boolean 返回类型
	 * @throws
	 */
	public static boolean isConnnected(Context context) {
		// Returns true at the first network reported CONNECTED; flag itself is never set, so
		// reaching the end means no network was connected, which shows a failure toast and returns
		// false.
		boolean flag = false;
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			// 获取网络连接管理的对象
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (NetworkInfo info1 : info) {
					if (info1.getState() == NetworkInfo.State.CONNECTED) {
						Log.e(TAG, "the net is ok");
						return true;
					}
				}
			}
		}

		if (!flag) {
			Toast.makeText(context, "网络连接失败", Toast.LENGTH_SHORT).show();
		}

		return flag;
	}

	/**
	 * @Title: getResponseForGet
	 * @Description: 获取网络返回信息，不带参数
	 * @param @param strUrl
	 * @param @param context
	 * @param @return 设定文件
	 * @return String 返回类型
	 * @throws
	 */
	public static String getResponseForGet(String strUrl, Context context) {
		// A null result means no connection, and a toast has already been shown; an empty string
		// or error: text comes from the request itself.
		boolean flag = isConnnected(context);
		String result = null;
		if (flag) {
			result = getResponseForGet(strUrl);
		}
		return result;

	}

	/**
	 * POST counterpart of the GET variant: returns null when offline, otherwise whatever
	 * getDataByHttpPost returns.
	 */
	public static String getResponseForPost(Map<String, Object> paramMap,
			String url, Context context) {
		String result = null;
		boolean flag = isConnnected(context);
		if (flag) {
			result = getDataByHttpPost(paramMap, url);
		}
		return result;
	}

	/**
	 * @Title: getDataByHttpPost
	 * @Description: post请求方式
	 * @param @param paramMap
	 * @param @param url
	 * @param @return 设定文件
	 * @return String 返回类型
	 * @throws
	 */
	public static String getDataByHttpPost(Map<String, Object> paramMap,
			String url) {
		// Starts empty, so a non-200 reply returns "" rather than null.
		String results = "";
		// Each call gets a new client, which is shut down in finally; its cookie store therefore
		// holds only cookies from this request's response.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			// 将需要发的请求自动转换成特定的相应格式
			Iterator<?> it = paramMap.entrySet().iterator();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			while (it.hasNext()) {
				Map.Entry<String, Object> entry = (Map.Entry<String, Object>) it.next();
				Object v = entry.getValue();
				// Null values are sent as empty strings; for example, the map {id=5, note=null}
				// becomes the form pairs id=5 and note= in the UTF-8 body.
				String value = (v == null ? "" : v.toString());
				params.add(new BasicNameValuePair(entry.getKey().toString(), value));
			}
			HttpPost httpRequest = new HttpPost(url);
			// 设置请求的参数的编码format
			httpRequest
					.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			
			//设置Cookie
			if(PHPSESSID!=null){
				// Sends the saved session back as name=value; no Cookie header is sent until a
				// successful reply has set PHPSESSID.
				httpRequest.setHeader("Cookie", PHPSESSID_NAME + "=" + PHPSESSID);
			}

			// Both limits are 30000 ms: one for opening the connection and one for waiting on
			// data.
			HttpParams httpParameters = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			HttpConnectionParams
					.setSoTimeout(httpParameters, timeoutSocket);
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {// 信息为服务端产生的
				results = EntityUtils.toString(httpResponse.getEntity(),
						HTTP.UTF_8);
				//获得客户端Cookie
                CookieStore mCookieStore = httpClient.getCookieStore();
              //获得头部中的cookie
                List<Cookie> cookies = mCookieStore.getCookies();
                // Takes the first cookie whose name contains Yauth anywhere, such as a cookie
                // named Yauth_user; if none matches, the previously saved session stays in place.
                for (int i = 0; i < cookies.size(); i++) {
                	if(indexOfString(cookies.get(i).getName(), "Yauth")){
                    //Cookie的名称和值
                		 PHPSESSID=cookies.get(i).getValue();
                		 PHPSESSID_NAME=cookies.get(i).getName();
                		 break;
                	}
                }
			}

		} catch (UnsupportedEncodingException e1) {
			// Each failure becomes error: plus the exception message, so callers have to check for
			// that prefix instead of expecting JSON.
			results = "error:" + e1.getMessage();
			Log.e(TAG, "支持编码出错：" + e1.getMessage());
		} catch (ClientProtocolException e2) {
			results = "error:" + e2.getMessage();
			Log.e(TAG, "客户端协议出错：" + e2.getMessage());
		} catch (IOException e3) {
			results = "error:" + e3.getMessage();
			Log.e(TAG, "IO流出错：" + e3.getMessage());
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return results;
	}

	/**
	 * @Title: getResponseForGet
	 * @Description: 网络返回的信息
	 * @param @param strUrl
	 * @param @return 设定文件
	 * @return String 返回类型
	 * @throws
	 */
	public static String getResponseForGet(String strUrl) {
		// GET requests go through getRespose, which sets neither the session Cookie header nor the
		// custom timeouts.
		HttpGet httpRequest = new HttpGet(strUrl);
		return HttpUtil.getRespose(httpRequest);
	}
	
	
	
	/**
	 * 判断子串的位置
	 * @param src 源String
	 * @param dest 要匹配的子String
	 * @return 
	 * 
	 */
	public static boolean indexOfString(String src,String dest){
		boolean flag=false;
		int i=-1;
		// Any match position counts, including 0: indexOf("Yauth_id", "Yauth") is 0, so the result
		// is true, and only -1 gives false.
		i = src.indexOf(dest);
		if (i != -1) {
			flag=true;
		}
		
		return flag;
	}

	/**
	 * Runs any prepared request with a fresh client and returns the UTF-8 body on 200, "" on any
	 * other status, or error: plus the message; unlike the POST path, it also catches any other
	 * Exception.
	 */
	public static String getRespose(HttpUriRequest uriRequest) {
		String results = "";
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			// 发送请求
			HttpResponse httpResponse = client.execute(uriRequest);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			if (HttpStatus.SC_OK == statusCode) {// 信息为服务端产生的
				results = EntityUtils.toString(httpResponse.getEntity(),
						HTTP.UTF_8);
				Log.i(TAG, "results=" + results);
			}
		} catch (UnsupportedEncodingException e1) {
			results = "error:" + e1.getMessage();
			Log.e(TAG, "支持编码出错：" + e1.getMessage());
		} catch (ClientProtocolException e2) {
			results = "error:" + e2.getMessage();
			Log.e(TAG, "客户端协议出错：" + e2.getMessage());
		} catch (IOException e3) {
			results = "error:" + e3.getMessage();
			Log.e(TAG, "IO流出错：" + e3.getMessage());
		} catch (Exception e) {
			results = "error:" + e.getMessage();
			Log.e(TAG, "出错：" + e.getMessage());
		} finally {
			// Shutting down the connection manager releases this per-call client's connections
			// whether or not the request succeeded.
			client.getConnectionManager().shutdown();
		}
		return results;
	}
	

}
