/*
 * Loads an existing shop into an edit form, checks the owner's changes, and sends them back to the
 * server. onCreate reads the shop id from the intent, and getShopsDetails fills the text fields,
 * the cover image and up to three gallery images. Tapping finish validates the form and then runs
 * a chain of AsyncTasks, one after another: a name check, an upload for each newly picked image in
 * slot order 0 to 3, and finally updateShops. The tasks share the fields cover, imgurl and files
 * and the text snapshots taken at submit, so each step must finish before the next one reads them.
 * Coordinates come back from BaiduDituActivity, and images from the system picker, through
 * onActivityResult.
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
import com.example.beautyshop.util.CustomProgress;
import com.example.beautyshop.util.HttpUtil;
import com.example.beautyshop.util.MyConfig;
import com.example.beautyshop.util.UploadUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the click listener for back, finish, the location button and the four image slots.
 * It uses the activity_shops_add layout and replaces its title text in initView.
 */
public class ShopsUpdateActivity extends Activity implements View.OnClickListener{

	private TextView txt_finish;
	private RelativeLayout btn_back;
	private TextView tv_top_ts;
	/**
	 * Shop id from the launching intent's "id" extra, 0 when absent. It is posted by
	 * getShopsDetails and updateShops and compared with the name-check reply.
	 */
	int id;
	private ImageView img_xzwz;
	private ImageView shops_img1;
	private ImageView shops_img2;
	private ImageView shops_img3;
	private ImageView shops_img4;
	private EditText edit_shaop_lxfs;
	private EditText edit_shaop_dz;
	private EditText edit_shaop_sjjj;
	private EditText edit_shaop_dpmc;
	private EditText shaop_name1;
	private EditText shaop_name2;
	private EditText shaop_name3;
	private EditText shaop_name4;
	private EditText shaop_name5;
	private EditText shaop_price1;
	private EditText shaop_price2;
	private EditText shaop_price3;
	private EditText shaop_price4;
	private EditText shaop_price5;
	/**
	 * Both coordinates at 0.0 means no location yet. The address field's focus listener opens the
	 * map only then, and submit is refused while both are 0.0.
	 */
	private double latitude = 0.0;
	private double longitude = 0.0;
	private String shaopname;//店铺名称
	private String slxfs;//联系方式
	private String sdz;//地址
	private String ssjjj;//商家简介
	private String sname1;//商品名称1
	private String sname2;//商品名称2
	private String sname3;//商品名称3
	private String sname4;//商品名称4
	private String sname5;//商品名称5
	private String sprice1;//商品价格1
	private String sprice2;//商品价格2
	private String sprice3;//商品价格3
	private String sprice4;//商品价格4
	private String sprice5;//商品价格5
	/**
	 * Set during the submit check. Parsing here only proves the price text is numeric, because
	 * updateShops sends the sprice strings.
	 */
	private double price1;
	private double price2;
	private double price3;
	private double price4;
	private double price5;
	/**
	 * Chosen image paths, keyed "picPath" plus the request code (0 to 3).
	 */
	private Map<String, String> picPath = new HashMap<String, String>();
	/**
	 * Picked image files keyed "img0" to "img3" by slot. The upload chain checks these keys to
	 * decide which uploads run, and picking the same slot again replaces its entry.
	 */
	private Map<String, File> files = new HashMap<String, File>();
	/**
	 * Gallery image URLs in slot order: index 0 is shops_img2, 1 is shops_img3 and 2 is
	 * shops_img4. Filled from the loaded shop, rewritten by uploadFile1 to uploadFile3, then sent
	 * as "images".
	 */
	private JSONArray imgurl = new JSONArray();
	private String about;
	private String address;
	private String contact;
	/**
	 * Cover URL shown in shops_img1. It is loaded from the shop and replaced by the url that
	 * uploadFile0 gets back.
	 */
	private String cover;//头部图片地址
	/**
	 * Count of complete name/price rows found at submit; at least one is required.
	 */
	private int spgs = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shops_add);
		initView();
		// Starts loading the shop at once; the form is filled when the reply arrives on the UI
		// thread.
		new getShopsDetails().execute();
	}
	/**
	 * Must read the shop id before onCreate starts getShopsDetails, which posts it.
	 */
	private void initView() {
		id = getIntent().getIntExtra("id",0);
		btn_back = (RelativeLayout) findViewById(R.id.btn_back);
		txt_finish = (TextView)findViewById(R.id.txt_finish);
		btn_back.setOnClickListener(this);
		txt_finish.setOnClickListener(this);
		img_xzwz = (ImageView)findViewById(R.id.img_xzwz);
		img_xzwz.setOnClickListener(this);
		img_xzwz.setImageResource(R.drawable.xfj);
		tv_top_ts = (TextView)findViewById(R.id.tv_top_ts);
		tv_top_ts.setText("修改信息");
		shops_img1 = (ImageView)findViewById(R.id.shops_img1);
		shops_img1.setOnClickListener(this);
		shops_img2 = (ImageView)findViewById(R.id.shops_img2);
		shops_img2.setOnClickListener(this);
		shops_img3 = (ImageView)findViewById(R.id.shops_img3);
		shops_img3.setOnClickListener(this);
		shops_img4 = (ImageView)findViewById(R.id.shops_img4);
		shops_img4.setOnClickListener(this);
		
		edit_shaop_dz = (EditText)findViewById(R.id.edit_shaop_dz);
		shaop_name1 = (EditText)findViewById(R.id.edit_shaop_name1);
		shaop_name2 = (EditText)findViewById(R.id.edit_shaop_name2);
		shaop_name3 = (EditText)findViewById(R.id.edit_shaop_name3);
		shaop_name4 = (EditText)findViewById(R.id.edit_shaop_name4);
		shaop_name5 = (EditText)findViewById(R.id.edit_shaop_name5);
		shaop_price1 = (EditText)findViewById(R.id.edit_shaop_price1);
		shaop_price2 = (EditText)findViewById(R.id.edit_shaop_price2);
		shaop_price3 = (EditText)findViewById(R.id.edit_shaop_price3);
		shaop_price4 = (EditText)findViewById(R.id.edit_shaop_price4);
		shaop_price5 = (EditText)findViewById(R.id.edit_shaop_price5);
		edit_shaop_sjjj = (EditText)findViewById(R.id.edit_shaop_sjjj);
		edit_shaop_lxfs = (EditText)findViewById(R.id.edit_shaop_lxfs);
		edit_shaop_dpmc = (EditText)findViewById(R.id.edit_shaop_dpmc);
		// Focusing the address field opens the map picker with request 1000 only while no
		// coordinates are set. Once the shop's saved coordinates have loaded, only img_xzwz opens
		// the map.
		edit_shaop_dz.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if(latitude == 0.0 && longitude == 0.0){
						Intent intent = new Intent();
						intent.setClass(ShopsUpdateActivity.this,BaiduDituActivity.class);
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
		case R.id.btn_back:
			finish();
			
			break;
		case R.id.txt_finish:
			// Snapshot every input into fields here; the background tasks read these fields, not
			// the EditTexts.
			shaopname = edit_shaop_dpmc.getText().toString();//店铺名称
			shaopname = Common.replaceBlank(shaopname);//去除空格
			if(shaopname.equals("")){
				toast("请填写店铺名称");
				return;
			}
			slxfs = edit_shaop_lxfs.getText().toString();//联系方式
			sdz = edit_shaop_dz.getText().toString();//地址
			ssjjj = edit_shaop_sjjj.getText().toString();//商家简介
			sname1 = shaop_name1.getText().toString();//商品名称1
			sname2 = shaop_name2.getText().toString();//商品名称2
			sname3 = shaop_name3.getText().toString();//商品名称3
			sname4 = shaop_name4.getText().toString();//商品名称4
			sname5 = shaop_name5.getText().toString();//商品名称5
			sprice1 = shaop_price1.getText().toString();//商品价格1
			sprice2 = shaop_price2.getText().toString();//商品价格2
			sprice3 = shaop_price3.getText().toString();//商品价格3
			sprice4 = shaop_price4.getText().toString();//商品价格4
			sprice5 = shaop_price5.getText().toString();//商品价格5
			
			about = ssjjj;
			address = sdz;
			contact = slxfs;
			if(ssjjj.equals("")){toast("请填写商家简介");return;}
			if(sdz.equals("")){toast("请填写商家地址");return;}
			// Text in the address box is not enough; a map position must have been loaded or
			// picked.
			if(latitude == 0.0 && longitude == 0.0){toast("请选择商家地址");return;}
			if(slxfs.equals("")){toast("请填写联系方式");return;}
			// 每次提交重新统计已填写的价目数
			spgs = 0;
			try {
				// In each row the name and price must both be empty or both be filled. Name "Cut"
				// with an empty price stops here; name "Cut" with price "abc" passes, but
				// Double.parseDouble throws and the catch shows the price error.
				if(((sname1.equals("") && !sprice1.equals("")) || (!sname1.equals("") && sprice1.equals("")))){toast("请把名称和价格填写完整");return;}
				if(!sprice1.equals("") && !sname1.equals("")){price1 = Double.parseDouble(sprice1);spgs++;}
			
				if(((sname2.equals("") && !sprice2.equals("")) || (!sname2.equals("") && sprice2.equals("")))){toast("请把名称和价格填写完整");return;}
				if(!sprice2.equals("") && !sname2.equals("")){price2 = Double.parseDouble(sprice2);spgs++;}
			
				if(((sname3.equals("") && !sprice3.equals("")) || (!sname3.equals("") && sprice3.equals("")))){toast("请把名称和价格填写完整");return;}
				if(!sprice3.equals("") && !sname3.equals("")){price3 = Double.parseDouble(sprice3);spgs++;}
			
				if(((sname4.equals("") && !sprice4.equals("")) || (!sname4.equals("") && sprice4.equals("")))){toast("请把名称和价格填写完整");return;}
				if(!sprice4.equals("") && !sname4.equals("")){price4 = Double.parseDouble(sprice4);spgs++;}
			
				if(((sname5.equals("") && !sprice5.equals("")) || (!sname5.equals("") && sprice5.equals("")))){toast("请把名称和价格填写完整");return;}
				if(!sprice5.equals("") && !sname5.equals("")){price5 = Double.parseDouble(sprice5);spgs++;}
			} catch (NumberFormatException e) {toast("请填写正确价格");return;}// 价格不是数字
			
			if(spgs == 0){toast("至少填写一个价目表");return;}
			
			// Disable the button so the chain cannot start twice. Every failure branch later
			// restores the "完成" text and re-enables it, and success finishes the activity.
			txt_finish.setText("处理中");txt_finish.setEnabled(false);
			new getIfShopsNmae().execute();
			break;
			
		case R.id.img_xzwz:
			intent.setClass(ShopsUpdateActivity.this, BaiduDituActivity.class);
			startActivityForResult(intent, 1000);
			break;
		case R.id.shops_img1:
			// Slots 1 to 4 use request codes 0 to 3, which onActivityResult maps back to the views
			// and to the "img" keys.
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(intent, 0);
			break;
		case R.id.shops_img2:
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(intent, 1);
			break;
		case R.id.shops_img3:
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(intent, 2);
			break;
		case R.id.shops_img4:
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(intent, 3);
			break;
		}
	}
	
	
	protected void toast(String string) {
		Toast.makeText(ShopsUpdateActivity.this, string,Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Handles two kinds of result: map picks (request 1000) and gallery picks (requests 0 to 3).
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The map activity answers with result code 1001. Missing extras give 0.0, which submit
		// treats as no location.
		if(resultCode == 1001 && requestCode == 1000){
			img_xzwz.setImageResource(R.drawable.xfj);
			latitude = data.getDoubleExtra("latitude", 0.0);
			longitude = data.getDoubleExtra("longitude", 0.0);
		}
		if(requestCode == 1 || requestCode == 2  || requestCode == 0 || requestCode == 3){
			if(data!=null){//判断data 是否为空，等于空，表示相册没有图片
				if(data!= null){
					Uri uri = data.getData();
					String path = Common.getPath(this, uri);
					// The suffix check is exact and case-sensitive, so paths ending in "JPG" or
					// "jpeg" are rejected.
					if(!path.endsWith("jpg") && !path.endsWith("png")){
						toast("请选择图库里面的"+"jpg"+"和"+"png"+"图片");
						return;
					}
					ContentResolver cr = this.getContentResolver();
					try {
						// The bitmap is decoded in full, both for the size check and for the
						// preview in the slot.
						Bitmap bitmap = MediaStore.Images.Media.getBitmap(cr, uri);
						int byteCount = Common.getBitmapSize(bitmap);
						// Integer division rounds down to whole megabytes, so only 11 MB and above
						// is refused. For example, 11,000,000 bytes gives 10 and passes, while
						// 11,534,336 bytes gives 11 and is refused.
						int zsize = byteCount/1024/1024;
						if(zsize>10){
							toast("图片太大");
							return;
						}
						// The path and file are recorded only after the checks, so a rejected pick
						// keeps the slot's previous choice.
						picPath.put("picPath"+requestCode , path);
						File file = new File(path);
						files.put("img"+requestCode, file);
						if(requestCode == 0){
							shops_img1.setImageBitmap(bitmap);
						}else if(requestCode == 1){
							shops_img2.setImageBitmap(bitmap);
						}else if(requestCode == 2){
							shops_img3.setImageBitmap(bitmap);
						}else{
							shops_img4.setImageBitmap(bitmap);
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						toast("图片读取失败");
					} catch (IOException e) {
						e.printStackTrace();
						toast("图片读取失败");
					}
				}
			}
		}
	}
	
	/**
	 * First step of the submit chain: posts the snapshotted name with action getIfShopsNmae.
	 */
	private class getIfShopsNmae extends AsyncTask<String, Void, String>{
		
		@Override
		protected String doInBackground(String... params) {
			new MyConfig();
			MyConfig.params.put("g", "Api");
			MyConfig.params.put("m", "Shops");
			MyConfig.params.put("a", "getIfShopsNmae");
			MyConfig.params.put("name", shaopname);
			String strResult = HttpUtil.getDataByHttpPost(MyConfig.params,MyConfig.HttpUrl);
			return strResult;
		}
		@Override
		protected void onPostExecute(String result) {
			try {
				String status = new JSONObject(result).getString("status");
				String info = new JSONObject(result).getString("info");
				String data = new JSONObject(result).getString("data");
				// Proceeds when status is "0" or when the returned data equals this shop's id as
				// text (id 42 matches data "42"), so keeping the shop's own name is accepted. It
				// then starts the first upload whose slot has a file, in order img0, img1, img2,
				// img3; with none, it goes straight to updateShops.
				if(status.equals("0") || data.equals(""+id)){
					if(files.size()>0){
						if(files.get("img0")!=null){
							new uploadFile0().execute();
						}else if(files.get("img1")!=null){
							new uploadFile1().execute();
						}else if(files.get("img2")!=null){
							new uploadFile2().execute();
						}else if(files.get("img3")!=null){
							new uploadFile3().execute();
						}else{
							new updateShops().execute();
						}
					}else{
						new updateShops().execute();
					}
				}else{
					txt_finish.setText("完成");txt_finish.setEnabled(true);
					toast(info);
				}
				
			} catch (JSONException e) {
				// A reply that is not JSON, or that lacks status, info or data, lands here and is
				// reported as a network failure.
				e.printStackTrace();
				txt_finish.setText("完成");txt_finish.setEnabled(true);
				toast("网络连接失败");
			}
			super.onPostExecute(result);
		}
		
	}
	/**
	 * Loads the shop by id and fills the form; data1 holds the shop fields and data2 the price
	 * list.
	 */
	private class getShopsDetails extends AsyncTask<String, Void, String>{
		@Override
		protected String doInBackground(String... params) {
			new MyConfig();
			MyConfig.params.put("g", "Api");
			MyConfig.params.put("m", "Shops");
			MyConfig.params.put("a", "getShopsDetails");
			MyConfig.params.put("id", id);
			String strResult = HttpUtil.getDataByHttpPost(MyConfig.params,MyConfig.HttpUrl);
			return strResult;
		}
		
		@Override
		protected void onPostExecute(String result) {
			try {
				String status = new JSONObject(result).getString("status");
				String info = new JSONObject(result).getString("info");
				JSONObject data = new JSONObject(result).optJSONObject("data");
				if(status.equals("0")){
					JSONObject shopsinfo = data.getJSONObject("data1");
					edit_shaop_sjjj.setText(""+shopsinfo.get("about"));//商家简介
					edit_shaop_dz.setText(""+shopsinfo.get("address"));//address--地址    contact--联系方式      longitude---经度     latitude----纬度
					edit_shaop_lxfs.setText(""+shopsinfo.get("contact"));
					edit_shaop_dpmc.setText(""+shopsinfo.get("name"));
					// Stored coordinates let the location check pass without reopening the map.
					latitude = Double.parseDouble(""+shopsinfo.get("latitude"));
					longitude = Double.parseDouble(""+shopsinfo.get("longitude"));
					
					cover = ""+shopsinfo.get("cover");
					ImageLoader.getInstance().displayImage(cover, shops_img1);
					
					// data2 is read as text and parsed as a JSON array of items with name and
					// price, unless it is empty.
					String dinfo = ""+data.get("data2");
					if(!dinfo.equals("")){
						JSONArray sinfo = new JSONArray(dinfo);
						int sinfo_count = sinfo.length();
						for(int i=0;i<sinfo_count;i++){
							JSONObject sinfos = (JSONObject) sinfo.opt(i);
							String spname = sinfos.getString("name");
							String spprice = sinfos.getString("price");
							// Items 0 to 3 fill rows 1 to 4, and every later item goes to row 5.
							// With six items, row 5 ends up showing the sixth.
							if(i==0){
								shaop_name1.setText(spname);
								shaop_price1.setText(spprice);
							}else if(i==1){
								shaop_name2.setText(spname);
								shaop_price2.setText(spprice);
							}else if(i==2){
								shaop_name3.setText(spname);
								shaop_price3.setText(spprice);
							}else if(i==3){
								shaop_name4.setText(spname);
								shaop_price4.setText(spprice);
							}else{
								shaop_name5.setText(spname);
								shaop_price5.setText(spprice);
							}
						}
					}
					String images = ""+shopsinfo.get("images");
					if(!images.equals("")){
						JSONArray imagesArr = new JSONArray(images);
						int images_count = imagesArr.length();
						// Only the first three URLs are kept and shown; any more are dropped.
						// imgurl is appended to, so this depends on the task running once per
						// activity.
						for(int i=0;i<images_count;i++){
							String imgstr = (String) imagesArr.opt(i);
							if(i==0){
								imgurl.put(imgstr);
								ImageLoader.getInstance().displayImage(imgstr, shops_img2);
							}else if(i==1){
								imgurl.put(imgstr);
								ImageLoader.getInstance().displayImage(imgstr, shops_img3);
							}else if(i==2){
								imgurl.put(imgstr);
								ImageLoader.getInstance().displayImage(imgstr, shops_img4);
							}
						}
					}
				}else{
					toast(info);
				}
				CustomProgress.dialogcancel();//关闭加载框
			} catch (JSONException e) {
				e.printStackTrace();
				toast("网络连接失败");
			}
			super.onPostExecute(result);
		}
	}
	/**
	 * Last step of the chain: sends the submit snapshot plus cover and imgurl as changed by any
	 * uploads.
	 */
	private class updateShops extends AsyncTask<String, Void, String>{
		@Override
		protected String doInBackground(String... params) {
			new MyConfig();
			MyConfig.params.put("g", "Api");
			MyConfig.params.put("m", "Shops");
			MyConfig.params.put("a", "updateShops");
			MyConfig.params.put("id", id);
			MyConfig.params.put("name", shaopname);
			MyConfig.params.put("about", about);
			MyConfig.params.put("address", address);
			MyConfig.params.put("contact", contact);
			MyConfig.params.put("images", imgurl);
			MyConfig.params.put("cover", cover);
			MyConfig.params.put("latitude", latitude);
			MyConfig.params.put("longitude", longitude);
			
			// Validation already rejected half-filled rows, so each row is sent either complete or
			// as two empty strings. All five name/price key pairs are present either way.
			if(sname1.equals("") || sprice1.equals("")){
				MyConfig.params.put("name1", "");
				MyConfig.params.put("price1", "");
			}else{
				MyConfig.params.put("name1", sname1);
				MyConfig.params.put("price1", sprice1);
			}
			if(sname2.equals("") || sprice2.equals("")){
				MyConfig.params.put("name2", "");
				MyConfig.params.put("price2", "");
			}else{
				MyConfig.params.put("name2", sname2);
				MyConfig.params.put("price2", sprice2);
			}
			if(sname3.equals("") || sprice3.equals("")){
				MyConfig.params.put("name3", "");
				MyConfig.params.put("price3", "");
			}else{
				MyConfig.params.put("name3", sname3);
				MyConfig.params.put("price3", sprice3);
			}
			if(sname4.equals("") || sprice4.equals("")){
				MyConfig.params.put("name4", "");
				MyConfig.params.put("price4", "");
			}else{
				MyConfig.params.put("name4", sname4);
				MyConfig.params.put("price4", sprice4);
			}
			if(sname5.equals("") || sprice5.equals("")){
				MyConfig.params.put("name5", "");
				MyConfig.params.put("price5", "");
			}else{
				MyConfig.params.put("name5", sname5);
				MyConfig.params.put("price5", sprice5);
			}
			
			
			String strResult = HttpUtil.getDataByHttpPost(MyConfig.params,MyConfig.HttpUrl);
			return strResult;
		}
		@Override
		protected void onPostExecute(String result) {
			try {
				String status = new JSONObject(result).getString("status");
				String info = new JSONObject(result).getString("info");
				// The value is not used, but the call requires a data key; without it the
				// JSONException branch reports a network failure.
				new JSONObject(result).getString("data");
				if(status.equals("0")){
					toast("修改成功");
					// Success closes the screen, so the button stays disabled.
					finish();
				}else{
					txt_finish.setText("完成");txt_finish.setEnabled(true);
					toast(info);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
				txt_finish.setText("完成");txt_finish.setEnabled(true);
				toast("网络连接失败");
			}
			super.onPostExecute(result);
		}
		
	}
	/**
	 * Uploads the cover slot's file with the Users uploadFile action, as a single-entry map under
	 * "img0".
	 */
	private class uploadFile0 extends AsyncTask<String, Void, String>{
		@Override
		protected String doInBackground(String... params) {
			String response="";
			new MyConfig();
			MyConfig.params.put("g", "Api");
			MyConfig.params.put("m", "Users");
			MyConfig.params.put("a", "uploadFile");
				try {
					Map<String, File> files1 = new HashMap<String, File>();
					files1.put("img0", files.get("img0"));
					// On IOException the response stays empty, so new JSONObject("") in
					// onPostExecute throws and the user sees the network failure message.
					response = UploadUtil.post(MyConfig.HttpUrl,MyConfig.params, files1);
				} catch (IOException e) {
					e.printStackTrace();
				}
			return response;
		}
		@Override
		protected void onPostExecute(String result) {
			try {
				String status = new JSONObject(result).getString("status");
				String info = new JSONObject(result).getString("info");
				String data = new JSONObject(result).getString("data");
				if(status.equals("0")){
					// data is itself JSON text that holds the uploaded file's url.
					String img_url = new JSONObject(data).getString("url");
					cover = img_url;
					// Continue with the next picked slot in fixed order, ending at updateShops.
					if(files.get("img1")!=null){
						new uploadFile1().execute();
					}else if(files.get("img2")!=null){
						new uploadFile2().execute();
					}else if(files.get("img3")!=null){
						new uploadFile3().execute();
					}else{
						new updateShops().execute();
					}
				}else{
					txt_finish.setText("完成");txt_finish.setEnabled(true);
					toast(info);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				txt_finish.setText("完成");txt_finish.setEnabled(true);
				toast("网络连接失败");
			}
			super.onPostExecute(result);
		}
	}
	/**
	 * Uploads slot img1 and writes its URL to imgurl index 0.
	 */
	private class uploadFile1 extends AsyncTask<String, Void, String>{
		@Override
		protected String doInBackground(String... params) {
			String response="";
			new MyConfig();
			MyConfig.params.put("g", "Api");
			MyConfig.params.put("m", "Users");
			MyConfig.params.put("a", "uploadFile");
				try {
					Map<String, File> files1 = new HashMap<String, File>();
					files1.put("img1", files.get("img1"));
					response = UploadUtil.post(MyConfig.HttpUrl,MyConfig.params, files1);
				} catch (IOException e) {
					e.printStackTrace();
				}
			return response;
		}
		@Override
		protected void onPostExecute(String result) {
			try {
				String status = new JSONObject(result).getString("status");
				String info = new JSONObject(result).getString("info");
				String data = new JSONObject(result).getString("data");
				if(status.equals("0")){
					String img_url = new JSONObject(data).getString("url");
					JSONArray imgurl2 = new JSONArray();
					// Rebuilds imgurl with the new URL at index 0 and the rest copied; optString
					// gives "" for a missing index. An empty imgurl becomes [url], and [a, b, c]
					// becomes [url, b, c].
					for(int i=0;i<Math.max(imgurl.length(), 1);i++){// 原图不足时补空，新图放在第1张
						if(i==0){
							imgurl2.put(img_url);
						}else{
							imgurl2.put(imgurl.optString(i));
						}
					}
					imgurl = imgurl2;
					
					if(files.get("img2")!=null){
						new uploadFile2().execute();
					}else if(files.get("img3")!=null){
						new uploadFile3().execute();
					}else{
						new updateShops().execute();
					}
				}else{
					txt_finish.setText("完成");txt_finish.setEnabled(true);
					toast(info);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				txt_finish.setText("完成");txt_finish.setEnabled(true);
				toast("网络连接失败");
			}
			super.onPostExecute(result);
		}
	}
	/**
	 * Same steps as uploadFile1 for slot img2, with target index 1.
	 */
	private class uploadFile2 extends AsyncTask<String, Void, String>{
		@Override
		protected String doInBackground(String... params) {
			String response="";
			new MyConfig();
			MyConfig.params.put("g", "Api");
			MyConfig.params.put("m", "Users");
			MyConfig.params.put("a", "uploadFile");
			try {
				Map<String, File> files1 = new HashMap<String, File>();
				files1.put("img2", files.get("img2"));
				response = UploadUtil.post(MyConfig.HttpUrl,MyConfig.params, files1);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return response;
		}
		@Override
		protected void onPostExecute(String result) {
			try {
				String status = new JSONObject(result).getString("status");
				String info = new JSONObject(result).getString("info");
				String data = new JSONObject(result).getString("data");
				if(status.equals("0")){
					String img_url = new JSONObject(data).getString("url");
					JSONArray imgurl2 = new JSONArray();
					// With imgurl empty the loop runs twice and gives ["", url]; with [a, b, c] it
					// gives [a, url, c].
					for(int i=0;i<Math.max(imgurl.length(), 2);i++){// 原图不足时补空，新图放在第2张
						if(i==1){
							imgurl2.put(img_url);
						}else{
							imgurl2.put(imgurl.optString(i));
						}
					}
					imgurl = imgurl2;
					if(files.get("img3")!=null){
						new uploadFile3().execute();
					}else{
						new updateShops().execute();
					}
				}else{
					txt_finish.setText("完成");txt_finish.setEnabled(true);
					toast(info);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				txt_finish.setText("完成");txt_finish.setEnabled(true);
				toast("网络连接失败");
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Last possible upload: slot img3 goes to index 2, then updateShops always follows on success.
	 */
	private class uploadFile3 extends AsyncTask<String, Void, String>{
		@Override
		protected String doInBackground(String... params) {
			String response="";
			new MyConfig();
			MyConfig.params.put("g", "Api");
			MyConfig.params.put("m", "Users");
			MyConfig.params.put("a", "uploadFile");
			try {
				Map<String, File> files1 = new HashMap<String, File>();
				files1.put("img3", files.get("img3"));
				response = UploadUtil.post(MyConfig.HttpUrl,MyConfig.params, files1);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return response;
		}
		@Override
		protected void onPostExecute(String result) {
			try {
				String status = new JSONObject(result).getString("status");
				String info = new JSONObject(result).getString("info");
				String data = new JSONObject(result).getString("data");
				if(status.equals("0")){
					String img_url = new JSONObject(data).getString("url");
					JSONArray imgurl2 = new JSONArray();
					// From [a] the result is [a, "", url]. Uploads run in slot order, so earlier
					// replacements are already in imgurl when this step copies it.
					for(int i=0;i<Math.max(imgurl.length(), 3);i++){// 原图不足时补空，新图放在第3张
						if(i==2){
							imgurl2.put(img_url);
						}else{
							imgurl2.put(imgurl.optString(i));
						}
					}
					imgurl = imgurl2;
					
					new updateShops().execute();
				}else{
					txt_finish.setText("完成");txt_finish.setEnabled(true);
					toast(info);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				txt_finish.setText("完成");txt_finish.setEnabled(true);
				toast("网络连接失败");
			}
			super.onPostExecute(result);
		}
	}
}
