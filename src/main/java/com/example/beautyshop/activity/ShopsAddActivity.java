/*
 * Collects a new shop's name, up to five name/price rows, introduction, address, map coordinates,
 * contact and four gallery photos, then registers the shop on the server. Pressing finish
 * validates the form and starts a chain of AsyncTasks: getIfShopsNmae checks the name, uploadFile
 * sends the photos one at a time by re-launching itself, and pursueShops posts the form with the
 * returned photo URLs. The tasks read and write the activity's fields, so the finish button stays
 * disabled while the chain runs and is re-enabled by whichever step fails. The map picker and the
 * gallery report back through onActivityResult, which fills the coordinates and photo maps read at
 * submit time.
 */
package com.example.beautyshop.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.beautyshop.util.Common;
import com.example.beautyshop.util.HttpUtil;
import com.example.beautyshop.util.MyConfig;
import com.example.beautyshop.util.UploadUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each request is written into the static MyConfig.params map and posted to MyConfig.HttpUrl;
 * within one submit the tasks run one after another, since each next task is started from the
 * previous one's onPostExecute.
 */
public class ShopsAddActivity extends Activity implements View.OnClickListener {

	//定义控件
	private RelativeLayout btn_back;//返回
	private TextView txt_finish;//完成
	private ImageView img_xzwz;//选择位置
	private ImageView shops_img1;//店铺照片 显示4张
	private ImageView shops_img2;//
	private ImageView shops_img3;//
	private ImageView shops_img4;//
	
	private EditText edit_shaop_dz;//店铺地址
	private EditText edit_shaop_sjjj;//商家介绍
	private EditText edit_shaop_lxfs;//联系方式
	private EditText edit_shaop_dpmc;//商家 店铺名称
	
	private EditText shaop_name1;//商品名称
	private EditText shaop_name2;//商品名称
	private EditText shaop_name3;//商品名称
	private EditText shaop_name4;//商品名称
	private EditText shaop_name5;//商品名称
	private EditText shaop_price1;//商品价格
	private EditText shaop_price2;//商品价格
	private EditText shaop_price3;//商品价格
	private EditText shaop_price4;//商品价格
	private EditText shaop_price5;//商品价格
	//商品个数
	private int spgs = 0;
	//定义商品名称字符串
	private String sname1;
	private String sname2;
	private String sname3;
	private String sname4;
	private String sname5;
	//定义商品价格字符串
	private String sprice1;
	private String sprice2;
	private String sprice3;
	private String sprice4;
	private String sprice5;
	
	/**
	 * Filled only to check that a price text parses as a number; the registration request sends
	 * the sname and sprice strings instead.
	 */
	private double price1;
	private double price2;
	private double price3;
	private double price4;
	private double price5;
	
	private String ssjjj;//商家介绍 网络请求
	private String slxfs;//联系方式 网络请求
	private String sdz;//店铺地址  网络请求
	private String shaopname;//店铺名称  网络请求
	private double latitude = 0;//纬度  网络请求
	private double longitude = 0;//经度  网络请求
	
	private String about;
	private String address;
	private String contact;
	private String cover;//封面图
	//保存路径
	private Map<String, String> picPath = new HashMap<String, String>();
	//文件
	private Map<String, File> files = new HashMap<String, File>();
	/**
	 * cover receives the first uploaded URL, so this array ends up holding only the URLs of the
	 * remaining photos, in slot order.
	 */
	private JSONArray imgurl = new JSONArray();//店铺图片Url
	/**
	 * Also serves as the slot index of the photo being uploaded, since uploadFile reads
	 * files.get("img" + sccs).
	 */
	private int sccs = 0;//上传照片成功次数
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shops_add);
		initView();
	}
	private void initView() {
		//初始化界面控件
		btn_back = (RelativeLayout) findViewById(R.id.btn_back);
		txt_finish = (TextView) findViewById(R.id.txt_finish);
		btn_back.setOnClickListener(this);
		txt_finish.setOnClickListener(this);
		
		img_xzwz = (ImageView) findViewById(R.id.img_xzwz);
		img_xzwz.setOnClickListener(this);
		
		shops_img1 = (ImageView) findViewById(R.id.shops_img1);
		shops_img1.setOnClickListener(this);
		shops_img2 = (ImageView) findViewById(R.id.shops_img2);
		shops_img2.setOnClickListener(this);
		shops_img3 = (ImageView) findViewById(R.id.shops_img3);
		shops_img3.setOnClickListener(this);
		shops_img4 = (ImageView) findViewById(R.id.shops_img4);
		shops_img4.setOnClickListener(this);
		
		edit_shaop_dz = (EditText) findViewById(R.id.edit_shaop_dz);
		//商品名称
		shaop_name1 = (EditText) findViewById(R.id.edit_shaop_name1);
		shaop_name2 = (EditText) findViewById(R.id.edit_shaop_name2);
		shaop_name3 = (EditText) findViewById(R.id.edit_shaop_name3);
		shaop_name4 = (EditText) findViewById(R.id.edit_shaop_name4);
		shaop_name5 = (EditText) findViewById(R.id.edit_shaop_name5);
		//商品价格
		shaop_price1 = (EditText) findViewById(R.id.edit_shaop_price1);
		shaop_price2 = (EditText) findViewById(R.id.edit_shaop_price2);
		shaop_price3 = (EditText) findViewById(R.id.edit_shaop_price3);
		shaop_price4 = (EditText) findViewById(R.id.edit_shaop_price4);
		shaop_price5 = (EditText) findViewById(R.id.edit_shaop_price5);
		
		edit_shaop_sjjj = (EditText) findViewById(R.id.edit_shaop_sjjj);
		edit_shaop_lxfs = (EditText) findViewById(R.id.edit_shaop_lxfs);
		edit_shaop_dpmc = (EditText) findViewById(R.id.edit_shaop_dpmc);
		
		// Opens the map picker on focus only while both coordinates are still 0, which the class
		// treats as no location chosen; once a location is picked the field can be edited freely
		// and img_xzwz reopens the picker.
		edit_shaop_dz.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					if(latitude == 0&&longitude ==0){
						Intent intent = new Intent();
						intent.setClass(ShopsAddActivity.this, BaiduDituActivity.class);
						startActivityForResult(intent, 1000);
					}
				}
			}
		});
		
	}
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.btn_back://返回
			finish();
			break;
		case R.id.txt_finish://完成
			// Reset so that rows counted on an earlier, rejected press are not counted again.
			spgs = 0;
			shaopname = edit_shaop_dpmc.getText().toString();
			// Common.replaceBlank runs only on the shop name; the other text fields are checked
			// and sent as typed.
			shaopname = Common.replaceBlank(shaopname);
			if(shaopname.equals("")){
				toast("请填写店铺名称");
				return;
			}
			sname1 = shaop_name1.getText().toString();
			sname2 = shaop_name2.getText().toString();
			sname3 = shaop_name3.getText().toString();
			sname4 = shaop_name4.getText().toString();
			sname5 = shaop_name5.getText().toString();
			sprice1 = shaop_price1.getText().toString();
			sprice2 = shaop_price2.getText().toString();
			sprice3 = shaop_price3.getText().toString();
			sprice4 = shaop_price4.getText().toString();
			sprice5 = shaop_price5.getText().toString();
			try {
				// A row must be blank in both fields or filled in both; a name without a price, or
				// the reverse, aborts the submit. Example: name "cut" with an empty price shows
				// the incomplete-row toast before any later row is checked.
				if((sname1.equals("")&&!sprice1.equals(""))||(!sname1.equals("")&&sprice1.equals(""))){
					toast("请把名称和价格填写完整");
					return;
				}
				// Each complete row adds one to spgs; rows may be skipped, so filling only rows 2
				// and 5 gives spgs = 2.
				if(!sprice1.equals("")&&!sname1.equals("")){
					price1 = Double.parseDouble(sprice1);
					spgs++;
				}
				if((sname2.equals("")&&!sprice2.equals(""))||(!sname2.equals("")&&sprice2.equals(""))){
					toast("请把名称和价格填写完整");
					return;
				}
				if(!sprice2.equals("")&&!sname2.equals("")){
					price2 = Double.parseDouble(sprice2);
					spgs++;
				}
				if((sname3.equals("")&&!sprice3.equals(""))||(!sname3.equals("")&&sprice3.equals(""))){
					toast("请把名称和价格填写完整");
					return;
				}
				if(!sprice3.equals("")&&!sname3.equals("")){
					price3 = Double.parseDouble(sprice3);
					spgs++;
				}
				if((sname4.equals("")&&!sprice4.equals(""))||(!sname4.equals("")&&sprice4.equals(""))){
					toast("请把名称和价格填写完整");
					return;
				}
				if(!sprice4.equals("")&&!sname4.equals("")){
					price4 = Double.parseDouble(sprice4);
					spgs++;
				}
				if((sname5.equals("")&&!sprice5.equals(""))||(!sname5.equals("")&&sprice5.equals(""))){
					toast("请把名称和价格填写完整");
					return;
				}
				if(!sprice5.equals("")&&!sname5.equals("")){
					price5 = Double.parseDouble(sprice5);
					spgs++;
				}
			} catch (NumberFormatException e) {// 价格不是数字
				toast("请填写正确价格");
				return;
			}
			
			
			if(spgs ==0){
				toast("至少填写一个价目表");
				return;
			}
			
			slxfs = edit_shaop_lxfs.getText().toString();
			sdz = edit_shaop_dz.getText().toString();
			ssjjj= edit_shaop_sjjj.getText().toString();
			about = ssjjj;
			address = sdz;
			contact = slxfs;
			// The checks run in this order and only the first failing one is reported.
			if(ssjjj.equals("")){
				toast("请填写商家简介");
				return;
			}
			if(sdz.equals("")){
				toast("请填写商家地址");
				return;
			}
			// Typed address text is not enough; coordinates must come back from the map picker
			// with result code 1001.
			if(latitude ==0&&longitude == 0){
				toast("请选择商家地址");
				return;
			}
			if(slxfs.equals("")){
				toast("请填写联系方式");
				return;
			}
			// files is keyed by slot, "img0" to "img3", so picking again for the same slot
			// replaces the entry and the count reaches 4 only when every slot holds a photo.
			if(files.size()<4){
				toast("请选择4张照片");
				return;
			}
			// Stays disabled until the task chain ends; every failure path in the three tasks
			// restores the text and re-enables it, and success finishes the activity.
			txt_finish.setText("处理中");
			txt_finish.setEnabled(false);
			sccs = 0;// 每次提交从第一张照片重新上传
			// A fresh array drops URLs collected by an earlier attempt that failed part-way.
			imgurl = new JSONArray();
			new getIfShopsNmae().execute();
			break;
		case R.id.img_xzwz://选择位置
			intent.setClass(this, BaiduDituActivity.class);
			startActivityForResult(intent, 1000);
			break;
		case R.id.shops_img1://店铺照片
			// The request code, 0 to 3 across the four photo views, identifies the slot, and
			// onActivityResult uses it as the suffix of the map keys.
			intent.setType("image/*");  
            intent.setAction(Intent.ACTION_GET_CONTENT); 
			startActivityForResult(intent, 0);
			break;
		case R.id.shops_img2://店铺照片
			intent.setType("image/*");  
            intent.setAction(Intent.ACTION_GET_CONTENT); 
			startActivityForResult(intent, 1);
			break;
		case R.id.shops_img3://店铺照片
			intent.setType("image/*");  
            intent.setAction(Intent.ACTION_GET_CONTENT); 
			startActivityForResult(intent, 2);
			break;
		case R.id.shops_img4://店铺照片
			intent.setType("image/*");  
            intent.setAction(Intent.ACTION_GET_CONTENT); 
			startActivityForResult(intent, 3);
			break;
		}
	}
	protected void toast(String str){
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1000 comes from both the address field and img_xzwz; any other result code
		// leaves the coordinates unchanged.
		if (resultCode == 1001 && requestCode == 1000) {
			img_xzwz.setImageResource(R.drawable.xfj);
			latitude = data.getDoubleExtra("latitude", 0);
			longitude = data.getDoubleExtra("longitude", 0);
		}
		if (requestCode == 1||requestCode == 2||requestCode == 0||requestCode==3) {// 店铺照片
			if (data != null) {
				if (data != null) {
					Uri uri = data.getData();
					String path = Common.getPath(this, uri);
					// Only paths ending in jpg or png are accepted; the check is case-sensitive,
					// so "photo.JPG" is refused with the gallery toast.
					if(path.endsWith("jpg")||path.endsWith("png")){
						ContentResolver cr = this.getContentResolver();
						try {
							Bitmap bitmap = MediaStore.Images.Media.getBitmap(
									cr, uri);
							// The value from Common.getBitmapSize is divided by 1048576, and
							// anything above 10 is rejected before storing, leaving the slot as it
							// was.
							double len = Common.getBitmapSize(bitmap) / 1048576;
							if(len>10){
								toast("图片太大");
							}else{
								// The path and the file are stored under the same slot suffix,
								// keeping picPath and files the same size, which uploadFile relies
								// on to know when the last photo is sent.
								picPath.put("picPath" + requestCode, path);
								File file = new File(path);
								files.put("img" + requestCode, file);
								if(requestCode == 0){
									shops_img1.setImageBitmap(bitmap);
								}else if(requestCode == 1){
									shops_img2.setImageBitmap(bitmap);
								}else if(requestCode == 2){
									shops_img3.setImageBitmap(bitmap);
								}else{
									shops_img4.setImageBitmap(bitmap);
								}
							}
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							toast("图片读取失败");
						} catch (IOException e) {
							e.printStackTrace();
							toast("图片读取失败");
						}
					}else{
						toast("请选择图库里面的jpg和png图片");
					}
				}
			}
		}
		
	}
	/**
	 * 文件上传
	 * */
	private class uploadFile extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			String result = "";
			new MyConfig();
			MyConfig.params.put("g", "Api");
			MyConfig.params.put("m", "Users");
			MyConfig.params.put("a", "uploadFile");
			try {
				Map<String, File> files1 = new HashMap<String, File>();
				// One file per request: the photo in slot sccs, sent under the key "img" + sccs.
				files1.put("img" + sccs, files.get("img" + sccs));
				result = UploadUtil.post(MyConfig.HttpUrl, MyConfig.params,
						files1);
			} catch (IOException e) {
				// On IOException the result stays "", so the JSONObject parse in onPostExecute
				// throws and the network-failure toast is shown.
				e.printStackTrace();
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			try {
				String status = new JSONObject(result).getString("status");
				String info = new JSONObject(result).getString("info");
				String data = new JSONObject(result).getString("data");
				if (status.equals("0") ) {
					// Trace with four photos: sccs 0 stores its URL as cover, sccs 1 and 2 append
					// to imgurl, and at sccs 3 the test 3+1<4 fails, so the last URL is appended
					// and registration starts with one cover and three images.
					if (sccs+1<picPath.size()) {//照片没有上传完成，继续上传下一张
						String img_url = new JSONObject(data).getString("url");
						if(sccs == 0){
							cover = img_url;
						}else{
							imgurl.put(img_url);
						}
						sccs = sccs + 1;
						new uploadFile().execute();
					} else {//上传完成
						String img_url = new JSONObject(data).getString("url");
						imgurl.put(img_url);
						// Registration starts only after the last upload succeeds; a failed upload
						// stops the chain and keeps the photos sent so far on the server side.
						new pursueShops().execute();
					}
				} else {//上传失败
					txt_finish.setText("完成");
					txt_finish.setEnabled(true);
					toast(info);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				txt_finish.setText("完成");
				txt_finish.setEnabled(true);
				toast("网络连接失败");
			}
			super.onPostExecute(result);
		}
	}
	/**
	 * 注册商家
	 * */
	private class pursueShops extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			new MyConfig();
			MyConfig.params.put("g", "Api");
			MyConfig.params.put("m", "Shops");
			MyConfig.params.put("a", "pursueShops");
			MyConfig.params.put("name",shaopname);
			MyConfig.params.put("about",about);
			MyConfig.params.put("address",address);
			MyConfig.params.put("contact",contact);
			// The JSONArray and the coordinate doubles are handed over as objects, not strings;
			// how they become request values is decided by HttpUtil.
			MyConfig.params.put("images",imgurl);
			MyConfig.params.put("cover",cover);
			MyConfig.params.put("latitude",latitude);
			MyConfig.params.put("longitude",longitude);
			// Only complete rows are sent, keyed name1/price1 to name5/price5 by their position on
			// the form, so the numbering can have gaps, for example only name2 and name5.
			if(!sname1.equals("")&&!sprice1.equals("")){
				MyConfig.params.put("name1",sname1);
				MyConfig.params.put("price1",sprice1);
			}
			if(!sname2.equals("")&&!sprice2.equals("")){
				MyConfig.params.put("name2",sname2);
				MyConfig.params.put("price2",sprice2);
			}
			if(!sname3.equals("")&&!sprice3.equals("")){
				MyConfig.params.put("name3",sname3);
				MyConfig.params.put("price3",sprice3);
			}
			if(!sname4.equals("")&&!sprice4.equals("")){
				MyConfig.params.put("name4",sname4);
				MyConfig.params.put("price4",sprice4);
			}
			if(!sname5.equals("")&&!sprice5.equals("")){
				MyConfig.params.put("name5",sname5);
				MyConfig.params.put("price5",sprice5);
			}
			String reString = HttpUtil.getDataByHttpPost(MyConfig.params,MyConfig.HttpUrl);
			return reString;
		}
		@Override
		protected void onPostExecute(String result) {
			try {
				String status = new JSONObject(result).getString("status");
				String info = new JSONObject(result).getString("info");
				// The value is discarded, but the call throws when "data" is missing, so such a
				// reply is reported as a network failure.
				new JSONObject(result).getString("data");
				if (status.equals("0")) {
					toast("注册成功");
					// Closing the activity is the only success path of the whole chain; the button
					// is not re-enabled here.
					finish();//结束当前界面
				}else{
					txt_finish.setText("完成");
					txt_finish.setEnabled(true);
					toast(info);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				txt_finish.setText("完成");
				txt_finish.setEnabled(true);
				toast("网络连接失败");
			}
			super.onPostExecute(result);
		}
	}
	/**
	 * 店铺名称验证
	 * */
	private class getIfShopsNmae extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			new MyConfig();
			MyConfig.params.put("g", "Api");
			MyConfig.params.put("m", "Shops");
			MyConfig.params.put("a", "getIfShopsNmae");
			MyConfig.params.put("name", shaopname);
			String reString = HttpUtil.getDataByHttpPost(MyConfig.params,MyConfig.HttpUrl);
			return reString;
		}
		@Override
		protected void onPostExecute(String result) {
			try {
				String status = new JSONObject(result).getString("status");
				String info = new JSONObject(result).getString("info");
				new JSONObject(result).getString("data");
				// Status "0" means the name check passed; uploading begins with slot 0 because
				// sccs was reset before this task was started.
				if (status.equals("0")) {
					new uploadFile().execute();
				} else {
					txt_finish.setText("完成");
					txt_finish.setEnabled(true);
					toast(info);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				txt_finish.setText("完成");
				txt_finish.setEnabled(true);
				toast("网络连接失败");
			}
			// Every branch above either starts the next task or restores the finish button, so the
			// chain never ends with the button left disabled unless the activity finishes.
			super.onPostExecute(result);
		}
	}

}
