/*
 * Posts the shared static parameter map to the shop server in the background, then reads the JSON
 * reply's status and info, showing info as a toast for any status other than 0. Every constructor
 * call stores an AuthCode-encoded _token in that map, which all instances share.
 */
package com.example.beautyshop.util;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyAsyncTask extends AsyncTask<String, Void, String> {

	/**
	 * Used only for the toasts in onPostExecute, so set it with setMcontext before executing the
	 * task.
	 */
	private Context mcontext;
	
  
    public Context getMcontext() {
		return mcontext;
	}

	public void setMcontext(Context mcontext) {
		this.mcontext = mcontext;
	}

	/**
     * * 服务器地址
     */
    public static final String HttpUrl = "http://shop-api.example/index.php";
    /**
     * * 秘钥
     */
    public static final Map<String, Object> params  = new HashMap<String, Object>(); 

    
  
    public MyAsyncTask() {
    	String token="YOUR_TOKEN";
    	String security="YOUR_SECURITY";
    	// 对令牌和秘钥加密，用作请求身份标识
    	String _token = AuthCode.authcodeEncode(token,security,0);
    	params.put("_token", _token);

	}

	@Override
    protected String doInBackground(String... params) {
       return HttpUtil.getDataByHttpPost(MyAsyncTask.params,HttpUrl);
    }

    @Override  
    protected void onPostExecute(String result) {  
       // A result that is not a JSON object with status, info and data throws JSONException and
       // shows the network-failure toast; this covers the "" returned on a non-200 reply and any
       // error: string.
       try {
			String status=new JSONObject(result).getString("status");
			String info=new JSONObject(result).getString("info");
			String data=new JSONObject(result).getString("data");
			
			if(status.equals("0")){
			}else{
				Toast.makeText(mcontext, info,Toast.LENGTH_SHORT).show();
			}
			
			
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(mcontext, "网络连接失败",Toast.LENGTH_SHORT).show();
		}      super.onPostExecute(result);
    }  

}
