/*
 * Lets the user write a rating post with text and one to six pictures, then publish it. Pictures
 * are picked slot by slot through the system content picker, with the slot index as the request
 * code. The chosen path and File are stored under picPath and head keys that carry that index.
 * Publishing uploads the files one at a time: each uploadFile task collects the returned URL in
 * imgurl and starts the next, and the last one starts pursueForum. pursueForum posts the text,
 * stored location and URL array, and on success returns result 1502 to its caller and finishes.
 */
package com.example.beautyshop.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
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

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评论发表
 */
public class RatingPursueActivity extends Activity implements View.OnClickListener{

	private RelativeLayout btn_back;
	private TextView txt_finish;
	private ImageView forum_tp1,forum_tp2,forum_tp3,forum_tp4,forum_tp5,forum_tp6;
	private EditText edit_shaop_sjjj;
	
	/**
	 * Keyed picPath0 to picPath5 by slot. Its size is the number of filled slots and sets how many
	 * uploads run.
	 */
	private Map<String, String> picPath = new HashMap<String, String>();
	/**
	 * Keyed head0 to head5. uploadFile reads head plus sccs, so the keys must run without gaps
	 * from head0, which the slot-order checks in onClick keep.
	 */
	private Map<String, File> files = new HashMap<String, File>();
	/**
	 * URLs returned by the server in upload order, sent as the images field of the post.
	 */
	private JSONArray imgurl = new JSONArray();
	
	/**
	 * Index of the picture being uploaded. Each successful uploadFile moves it on by one.
	 */
	private int sccs = 0;//当前上传的图片序号
	
	private String content;
	private int type=4;//类型
	
	private double latitude_start,longitude_start;//经纬度信息
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_grade_publish);
		
		SharedPreferences sharedPreferences= getSharedPreferences("user", Activity.MODE_PRIVATE); 
		// Location is read as strings from the user preferences and parsed, and missing values
		// default to 0. A stored value that is not a number makes parseDouble throw here.
		latitude_start = Double.parseDouble(sharedPreferences.getString("latitude", "0"));
		longitude_start = Double.parseDouble(sharedPreferences.getString("longitude", "0"));
		
		initView();
	}
	
	private void initView(){
		btn_back = (RelativeLayout)findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		txt_finish = (TextView)findViewById(R.id.txt_finish);
		txt_finish.setOnClickListener(this);
		
		edit_shaop_sjjj = (EditText)findViewById(R.id.edit_shaop_sjjj);//内容
		
		forum_tp1 = (ImageView)findViewById(R.id.forum_tp1);//图片上传
		forum_tp1.setOnClickListener(this);
		forum_tp2 = (ImageView)findViewById(R.id.forum_tp2);//图片上传
		forum_tp2.setOnClickListener(this);
		forum_tp3 = (ImageView)findViewById(R.id.forum_tp3);//图片上传
		forum_tp3.setOnClickListener(this);
		forum_tp4 = (ImageView)findViewById(R.id.forum_tp4);//图片上传
		forum_tp4.setOnClickListener(this);
		forum_tp5 = (ImageView)findViewById(R.id.forum_tp5);//图片上传
		forum_tp5.setOnClickListener(this);
		forum_tp6 = (ImageView)findViewById(R.id.forum_tp6);//图片上传
		forum_tp6.setOnClickListener(this);
	}
	
	public void onClick(View v){
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.txt_finish://点击确定
			content = edit_shaop_sjjj.getText().toString();
			// Common.replaceBlank runs before the empty check, so text that it reduces to nothing
			// is refused.
			content = Common.replaceBlank(content);
			if(content.equals("")){
				toast("请输入内容");
				break;
			}
			
			if(picPath.size()<1){
				toast("最少选择一张图片");
				break;
			}
			
			// Resetting the counter and URL array here means a retry after a failed publish
			// uploads every picture again from head0. The new URLs do not pile onto the old ones.
			sccs = 0;//每次发表从第一张图片重新上传
			imgurl = new JSONArray();
			/**
			 * 判断是否有上传图片
			 */
			if(picPath.size()>0){//图片文件上传与数据提交
				new uploadFile().execute();
			}else{//文字信息提交
				new pursueForum().execute();
			}
			// The tasks dismiss this dialog on an error status, on a JSON failure, or after the
			// final post replies.
			CustomProgress.show(this,"发布中...",false,null);
			
			break;
		case R.id.forum_tp1://上传图片1
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(intent, 0);//请求码区分不同图片

			break;
		case R.id.forum_tp2://上传图片2
			// A slot can only be picked once the slot before it has a file, which keeps the head
			// keys contiguous for the upload chain.
			if(files.get("head0")==null){
				toast("请按顺序添加");
				break;
			}
			
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT); 
			startActivityForResult(intent, 1);//请求码区分不同图片

			break;
		case R.id.forum_tp3://上传图片3
			if(files.get("head1")==null){
				toast("请按顺序添加");
				break;
			}
			
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT); 
			startActivityForResult(intent, 2);//请求码区分不同图片

			break;
		case R.id.forum_tp4://上传图片4
			if(files.get("head2")==null){
				toast("请按顺序添加");
				break;
			}
			
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT); 
			startActivityForResult(intent, 3);//请求码区分不同图片

			break;
		case R.id.forum_tp5://上传图片5
			if(files.get("head3")==null){
				toast("请按顺序添加");
				break;
			}
			
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT); 
			startActivityForResult(intent, 4);//请求码区分不同图片

			break;
		case R.id.forum_tp6://上传图片6
			if(files.get("head4")==null){
				toast("请按顺序添加");
				break;
			}
			
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT); 
			startActivityForResult(intent, 5);//请求码区分不同图片

			break;
		}
	}
	
	/**
	 * 获取图片路径
	 */
	@Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);  
        
        //选择图片返回
        if (requestCode == 1||requestCode == 2||requestCode == 0||requestCode == 3||requestCode == 4||requestCode == 5&& data != null) {
        	if(data != null){
    	       //Get the URI of the selected file   
                final Uri uri = data.getData();
                Log.i("uri", uri.toString());

                // Only the ending of the resolved path is checked. Picking the same slot again
                // overwrites its picPath and head entries.
                final String path = Common.getPath(this, uri);
                if(!path.endsWith("jpg")&&!path.endsWith("png")){
    				toast("请选择图库里面的jpg和png图片");
    			}else{
    				ContentResolver cr = this.getContentResolver();
  		      	  	try {
 		      	  		Bitmap bitmap = MediaStore.Images.Media.getBitmap(cr, uri);
 		      	  		// Example: a size of 12,582,912 from Common.getBitmapSize divides to 12
 		      	  		// and is refused. A picture that passes is shown in its slot using this
 		      	  		// same decoded bitmap.
 		      	  		if(Common.getBitmapSize(bitmap)/1024/1024>10){
 		      	  			toast("图片太大"); 
 		      	  		}else{
 		      	  			picPath.put("picPath"+requestCode, path);
 		      	  			File file = new File(path);
 		      	  			files.put("head"+requestCode, file);
 		      	  			if(requestCode==0){
 		      	  				forum_tp1.setImageBitmap(bitmap);
 		 	      	  		}else if(requestCode==1){
 		 	      	  			forum_tp2.setImageBitmap(bitmap);
 		 	      	  		}else if(requestCode==2){
 		 	      	  			forum_tp3.setImageBitmap(bitmap);
 		 	      	  		}else if(requestCode==3){
 		 	      	  			forum_tp4.setImageBitmap(bitmap);
 		 	      	  		}else if(requestCode==4){
 		 	      	  			forum_tp5.setImageBitmap(bitmap);
 		 	      	  		}else if(requestCode==5){
 		 	      	  			forum_tp6.setImageBitmap(bitmap);
 		 	      	  		}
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
	 * 信息提示
	 * @param text
	 */
	private void toast(String text){
		Toast.makeText(RatingPursueActivity.this, text, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * 文件上传
	 */
	private class uploadFile extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			String uploadResult = "";
			new MyConfig();
			MyConfig.params.put("g", "Api");
			MyConfig.params.put("m", "Users");
			MyConfig.params.put("a", "uploadFile");
			
			try {
				Map<String, File> files1 = new HashMap<String, File>();		
			    // Each task sends a one-entry map holding only the current picture, so each
			    // request carries exactly one file.
			    files1.put("head"+sccs, files.get("head"+sccs));
				// An IOException leaves the result empty. That fails JSON parsing in onPostExecute
				// and ends in the network-failure toast.
				uploadResult = UploadUtil.post(MyConfig.HttpUrl,MyConfig.params,files1);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return uploadResult;
		}
		
		@Override
		protected void onPostExecute(String result) {
			//对从服务器获取的数据进行解析
			try {
				String status = new JSONObject(result).getString("status");
				String info = new JSONObject(result).getString("info");
				String data = new JSONObject(result).getString("data");
				//返回标志，0为正常返回
				if(status.equals("0")){					
					// Example with three pictures: sccs 0 and 1 pass this test and chain another
					// upload. At sccs 2, 2+1 is not less than 3, so the last URL is added and the
					// post is sent.
					if(sccs+1<picPath.size()){
						String img_url = new JSONObject(data).getString("url");
				  		imgurl.put(img_url);//将上传成功的图片路径加入数组
				  		sccs = sccs + 1;
				  		
				  		new uploadFile().execute();//上传成功后继续上传下一张
					}else{
						String img_url = new JSONObject(data).getString("url");
				  		imgurl.put(img_url);//将上传成功的图片路径加入数组 
				  		
				  		new pursueForum().execute();//图片上传成功后执行数据提交
					}					
				}else{
					CustomProgress.dialogcancel();
					toast(info);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
				CustomProgress.dialogcancel();
				toast("网络连接失败");
			}
			super.onPostExecute(result);
		}
		
	}
	
	/**
	 * 评论发表
	 */
	private class pursueForum extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			new MyConfig();
			MyConfig.params.put("g", "Api");
			MyConfig.params.put("m", "Forum");
			MyConfig.params.put("a", "pursueForum");
			// These keys go into the same static MyConfig.params map that the upload and list
			// requests also fill.
			MyConfig.params.put("type", type);//类型
			MyConfig.params.put("content", content);//内容
			MyConfig.params.put("latitude", latitude_start);//纬度
			MyConfig.params.put("longitude", longitude_start);//经度
			
			if(imgurl!=null){
				MyConfig.params.put("images", imgurl);
			}
			
			return HttpUtil.getDataByHttpPost(MyConfig.params,MyConfig.HttpUrl);		
		}
		
		@Override
		protected void onPostExecute(String result) {
			//对从服务器获取的数据进行解析
			try {
				String status = new JSONObject(result).getString("status");
				String info = new JSONObject(result).getString("info");
				// A reply without a data key throws here, so it is reported as a network failure
				// even when status is 0.
				new JSONObject(result).getString("data");
				//返回标志，0为正常返回
				if(status.equals("0")){
					toast("发表成功");
					Intent intent = new Intent();
					// RatingActivity restarts itself on result code 1502, which reloads its lists
					// so the new post shows up.
					setResult(1502, intent);
					finish();
				}else{
					toast(info);
				}
				CustomProgress.dialogcancel();
				
			} catch (JSONException e) {
				e.printStackTrace();
				CustomProgress.dialogcancel();
				toast("网络连接失败");
			}
			super.onPostExecute(result);
		}
		
	}


}
