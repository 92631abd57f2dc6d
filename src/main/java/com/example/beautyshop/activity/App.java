/*
 * Sets up process-wide services when the application starts and sends each location fix to the
 * server. onCreate initialises the Rong IM client and its event handler, creates the Baidu
 * location and geofence clients, registers a listener on the location client, gets the vibrator
 * service and configures the global image loader. Each fix the listener receives is saved in the
 * "user" preferences and then posted by a background task, so other screens, such as the
 * nearby-users list, can read the last stored coordinates.
 */
package com.example.beautyshop.activity;

import android.app.Application;
import android.app.Service;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.util.Log;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.GeofenceClient;
import com.baidu.location.LocationClient;
import com.example.beautyshop.util.HttpUtil;
import com.example.beautyshop.util.MyConfig;
import com.example.beautyshop.util.MyUserInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import io.rong.imkit.RongIM;

import org.json.JSONException;
import org.json.JSONObject;

public class App extends Application{
	
	
	
	private SharedPreferences.Editor editor;
	private SharedPreferences sharedPreferences;
	public LocationClient mLocationClient;
	public GeofenceClient mGeofenceClient;
	public MyLocationListener mMyLocationListener;
	public TextView mLocationResult,logMsg;
	public Vibrator mVibrator;
	String longitude;
	String latitude;
	
	//控制用户信息的服务
    public static final MyUserInfo myuser = new MyUserInfo();
	
	@Override
	public void onCreate() {
		super.onCreate();
		RongIM.init(this);
		RongCloudEvent.init(this);
		//实例化LocationClient类
		mLocationClient = new LocationClient(getApplicationContext());
		//注册监听函数
        mMyLocationListener = new MyLocationListener();
		mLocationClient.registerLocationListener( mMyLocationListener );
		//注册地理围栏sdk的client
        mGeofenceClient = new GeofenceClient(getApplicationContext());
        //震动
        mVibrator =(Vibrator)getApplicationContext().getSystemService(Service.VIBRATOR_SERVICE);
		
		
	
		// Images with an empty or failing URI show the empty_photo drawable, and decoded images
		// are cached both in memory and on disk.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.empty_photo)
		.showImageOnFail(R.drawable.empty_photo)
		.cacheInMemory(true)
		.cacheOnDisc(true).build();
		
		// The disk cache is capped at 50 MB (50 * 1024 * 1024 bytes) and 100 files.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext())
				.defaultDisplayImageOptions(options)
				.discCacheSize(50 * 1024 * 1024)
				.discCacheFileCount(100)
				.writeDebugLogs()
				.build();
		// ImageLoader is a singleton, so this init has to run before any screen displays an image
		// through it.
		ImageLoader.getInstance().init(config);
	}

	public class MyLocationListener implements BDLocationListener {
    	
		@Override
		public void onReceiveLocation(BDLocation location) {
            // Coordinates go into the outer fields because the upload task reads them from there
            // rather than from arguments; AroundActivity parses the same stored strings with
            // Double.parseDouble.
            latitude = String.valueOf(location.getLatitude());
            longitude =  String.valueOf(location.getLongitude());
            
            sharedPreferences = getSharedPreferences("user", MODE_PRIVATE);
            editor = sharedPreferences.edit();
            
            editor.putString("latitude", latitude);
            editor.putString("longitude", longitude);
            editor.commit();
            
            // A new task is created for each fix because an AsyncTask instance can run only once.
            new updateUserLocation().execute();
		}
    }
	
	private class updateUserLocation extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			MyConfig myConfig = new MyConfig();
			myConfig.params.put("g", "Api"); 
			myConfig.params.put("m", "Users"); 
			myConfig.params.put("a", "updateUserLocation"); 
			myConfig.params.put("latitude", latitude); 
			myConfig.params.put("longitude", longitude); 
			// params is a static map on MyConfig, so the puts made through the new instance land
			// in the shared map that is posted to MyConfig.HttpUrl.
			return HttpUtil.getDataByHttpPost(MyConfig.params,MyConfig.HttpUrl);
		}
		
		@Override
		protected void onPostExecute(String result) {
			try {
				String status = new JSONObject(result).getString("status");
				String info =  new JSONObject(result).getString("info");
				String data =  new JSONObject(result).getString("data");
				// Only status "0" counts as success; otherwise the data field is logged, and
				// nothing is retried.
				if (status.equals("0")) { 
					Log.i("updateUserLocation", "位置更新成功");
				} else {
					Log.i("updateUserLocation", "位置更新失败,"+data);
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}
	
}
