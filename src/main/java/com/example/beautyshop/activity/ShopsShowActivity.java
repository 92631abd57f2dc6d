/*
 * Shows one shop's details: the shop id comes from the launching intent and the logged-in user's
 * id from the "user" preferences. The getShopsDetails task posts that shop id to the server and,
 * on the main thread, fills the name, about, address and contact fields, up to five service rows
 * and up to three photos. The owner uid returned by the server decides between the edit link,
 * shown when it matches the logged-in user, and the consult button. That button opens a private
 * chat with the owner, using uid and nickname saved by the task. A loading dialog covers the
 * screen from onCreate until the response is handled.
 */
package com.example.beautyshop.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.beautyshop.util.CustomProgress;
import com.example.beautyshop.util.HttpUtil;
import com.example.beautyshop.util.MyConfig;
import com.nostra13.universalimageloader.core.ImageLoader;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopsShowActivity extends Activity implements View.OnClickListener{
	private TextView tv_top,txt_xg;
	private EditText edit_shaop_dz,edit_shaop_sjjj,edit_shaop_lxfs;
	 private ImageView shops_img1,shops_img2,shops_img3;
     private Button btn_zxzx;
     private RelativeLayout btn_back;
     /**
      * id is the shop being shown, ifuid the logged-in user, luid the shop owner's uid as returned
      * by the server.
      */
     int id,ifuid,luid;
     private RelativeLayout layout_shops_zxzx;
     String luname;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shops_show);
		// Dismissed only in getShopsDetails.onPostExecute, on both the success and the
		// parse-failure path.
		CustomProgress.show(ShopsShowActivity.this, "加载中...", false, null);
		initView();
		//获取登录信息
		SharedPreferences sharedPreferences = getSharedPreferences("user", Context.MODE_PRIVATE); 
		// A missing stored id yields 0, which is then compared with the owner uid.
		ifuid= Integer.parseInt(sharedPreferences.getString("id", "0"));
		 // Must run after initView, because doInBackground sends the id that initView reads from
		 // the intent.
		 new getShopsDetails().execute();
	}
	private void initView() {
		Intent intent = getIntent();
		// Without an "id" extra the request is sent for shop id 0.
		id=intent.getIntExtra("id", 0);
		layout_shops_zxzx=(RelativeLayout) findViewById(R.id.layout_shops_zxzx);
		btn_back=(RelativeLayout) findViewById(R.id.btn_back);
		 btn_zxzx=(Button) findViewById(R.id.btn_shops_zxzx);
		 btn_back.setOnClickListener(this);
		 btn_zxzx.setOnClickListener(this);
		 txt_xg=(TextView) findViewById(R.id.txt_xg);
		 txt_xg.setOnClickListener(this);
		 tv_top=(TextView) findViewById(R.id.tv_top);
		 edit_shaop_dz=(EditText) findViewById(R.id.edit_shaop_dz);
		 edit_shaop_sjjj=(EditText) findViewById(R.id.edit_shaop_sjjj);
		 edit_shaop_lxfs=(EditText) findViewById(R.id.edit_shaop_lxfs);
		 shops_img1=(ImageView) findViewById(R.id.shops_img1);
		 shops_img2=(ImageView) findViewById(R.id.shops_img2);
		 shops_img3=(ImageView) findViewById(R.id.shops_img3);
	}
	
	@Override
	public void onClick(View view) {
		Intent intent = new Intent();
		switch(view.getId()){
    	case R.id.btn_back:
    		finish();
    		break;
    	case R.id.txt_xg:
    		intent.setClass(this, ShopsUpdateActivity.class);
    		 intent.putExtra("id", id);
    		startActivity(intent);
    		break;
    	case R.id.btn_shops_zxzx:
    	// luid and luname are only filled once details have loaded; a tap before that opens a chat
    	// with target "0" and a null title.
    	if (RongIM.getInstance() != null && RongIM.getInstance().getRongIMClient() != null) {
            /**
             * 启动单聊
             * context -应用上下文。
             * targetUserId - 要与之聊天的用户 Id。
             */
            RongIM.getInstance().startConversation(this, Conversation.ConversationType.PRIVATE,luid+"", luname);
        } else {
        	toast("服务器未连接成功");
        }
    	 break;
    	}
	}
	protected void toast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	/**
	 * Runs the request off the main thread; onPostExecute then updates the views and the owner
	 * fields used by onClick.
	 */
	private class getShopsDetails extends AsyncTask<String, Void, String>{
 		@Override
 		protected String doInBackground(String... params) {
 	        MyConfig myconfig = new MyConfig();
 	        myconfig.params.put("g", "Api");
 	       myconfig.params.put("m", "Shops");
 	        myconfig.params.put("a", "getShopsDetails");
 	        myconfig.params.put("id", id);
 	        return HttpUtil.getDataByHttpPost(myconfig.params,MyConfig.HttpUrl);
 	      
 		}
 		@Override
 		protected void onPostExecute(String result) {
               try {
        	  // Status "0" means success; any other status shows the server's info text as a
        	  // toast.
        	  String status=new JSONObject(result).getString("status");
        	  String info=new JSONObject(result).getString("info");
        	  // optJSONObject gives null when "data" is absent, but data is only read inside the
        	  // success branch.
        	  JSONObject data=new JSONObject(result).optJSONObject("data");
        	  if(status.equals("0"))
        	  {
        		  JSONObject shopsinfo=data.getJSONObject("data1");
        		  tv_top.setText(shopsinfo.get("name")+"");
        		  edit_shaop_sjjj.setText(shopsinfo.get("about")+"");
        		  edit_shaop_dz.setText(shopsinfo.get("address")+"");
        		  edit_shaop_lxfs.setText(shopsinfo.get("contact")+"");
        		  luname=shopsinfo.get("nicename")+"";
        		  // Appending "" lets parseInt accept a uid sent either as a JSON number or as a
        		  // string.
        		  luid=Integer.parseInt(shopsinfo.get("uid")+"");
        		  // The owner viewing their own shop gets the edit link and loses the consult
        		  // button.
        		  if(ifuid==luid){
        			  txt_xg.setVisibility(View.VISIBLE);
        			  layout_shops_zxzx.setVisibility(View.GONE);
        		  }
        		  // A missing "data2" key makes get throw, so the whole response falls into the
        		  // "网络连接失败" handler.
        		  String dinfo=data.get("data2")+"";
        		  if(!dinfo.equals("")){
        			JSONArray sinfo=new JSONArray(dinfo);
        		 int sinfo_count=sinfo.length();
        		 for(int j=0;j<sinfo_count;j++)
        		 {
        			 JSONObject sinfos=(JSONObject) sinfo.opt(j);
        			 String spname=sinfos.getString("name");
        			 String spprice=sinfos.getString("price");
        			 String spunit=sinfos.getString("unit");
        			 // The last item always goes to slot 5 and earlier items to slots 1–4 by
        			 // index. With 3 items, j=0 goes to slot 1, j=1 to slot 2 and j=2 to slot 5. A
        			 // single item lands in slot 5. Items from index 4 up to the second-to-last
        			 // match no branch and are not shown.
        			 if(sinfo_count==j+1){
        				 RelativeLayout layout1=(RelativeLayout)findViewById(R.id.layout_shaop5);
        				 layout1.setVisibility(View.VISIBLE);
        				 TextView name1=(TextView)findViewById(R.id.text_shaop_name5);
        				 TextView price1=(TextView)findViewById(R.id.text_shaop_price5);
        				 name1.setText(spname);
        				 price1.setText(spprice+"元/"+spunit);
        			 }else if(j==0)
        			 {
        				 RelativeLayout layout1=(RelativeLayout)findViewById(R.id.layout_shaop1);
        				 layout1.setVisibility(View.VISIBLE);
        				 TextView name1=(TextView)findViewById(R.id.text_shaop_name1);
        				 TextView price1=(TextView)findViewById(R.id.text_shaop_price1);
        				 name1.setText(spname);
        				 price1.setText(spprice+"元/"+spunit);
        			 }else if(j==1)
        			 {
        				 RelativeLayout layout1=(RelativeLayout)findViewById(R.id.layout_shaop2);
        				 layout1.setVisibility(View.VISIBLE);
        				 TextView name1=(TextView)findViewById(R.id.text_shaop_name2);
        				 TextView price1=(TextView)findViewById(R.id.text_shaop_price2);
        				 name1.setText(spname);
        				 price1.setText(spprice+"元/"+spunit);
        			 }else if(j==2)
        			 {
        				 RelativeLayout layout1=(RelativeLayout)findViewById(R.id.layout_shaop3);
        				 layout1.setVisibility(View.VISIBLE);
        				 TextView name1=(TextView)findViewById(R.id.text_shaop_name3);
        				 TextView price1=(TextView)findViewById(R.id.text_shaop_price3);
        				 name1.setText(spname);
        				 price1.setText(spprice+"元/"+spunit);
        			 }else if(j==3)
        			 {
        				 RelativeLayout layout1=(RelativeLayout)findViewById(R.id.layout_shaop4);
        				 layout1.setVisibility(View.VISIBLE);
        				 TextView name1=(TextView)findViewById(R.id.text_shaop_name4);
        				 TextView price1=(TextView)findViewById(R.id.text_shaop_price4);
        				 name1.setText(spname);
        				 price1.setText(spprice+"元/"+spunit);
        			 }
        			 }
        		  }
        		  // The array's JSON text is re-parsed. Only entries 0–2 are displayed, in
        		  // shops_img1 to shops_img3; further URLs are skipped.
        		  String images=shopsinfo.get("images")+"";
        		  if(!images.equals(""))
        		  {
        			  JSONArray imagesArr=new JSONArray(images);
        			  int images_count=imagesArr.length();
        			  for(int i=0;i<images_count;i++)
        			  {
        				  // Each entry is cast to String, so it must be a URL string rather than
        				  // an object.
        				  String imgstr=(String) imagesArr.opt(i);
        				  if(i==0)
        				  {
        					  ImageLoader.getInstance().displayImage(imgstr, shops_img1);
        				  }else if(i==1)
        				  {
        					  ImageLoader.getInstance().displayImage(imgstr, shops_img2);
        				  }else if(i==2)
        				  {
        					  ImageLoader.getInstance().displayImage(imgstr, shops_img3);
        				  }
        				  
        			  }
        		  }
        	  }else
        			  {
        		  toast(info);
        			  }
        	  CustomProgress.dialogcancel();
               } catch (JSONException e) {
        		e.printStackTrace();
        		CustomProgress.dialogcancel();
        		// Any malformed or incomplete response ends up here, not only network errors.
        		toast("网络连接失败");
        	}

 			super.onPostExecute(result);
 		}
 	}
}
