/*
 * Shows demand posts with poster name and avatar, a before image, a target image or text, a
 * participant count and a status label. It can also offer deletion when delete mode is on. The
 * constructor reads the signed-in user's id from the "user" preferences, and rows posted by that
 * user hide their distance. Tapping a row opens DemandDetailsActivity with the post id. Tapping
 * the delete icon stores the post id and row index in fields and shows a confirm dialog. On
 * confirm, deleteDemand sends the request in the background and, on status "0", removes the row
 * and refreshes the adapter passed to setDemandAdapter.
 */
package com.example.beautyshop.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.beautyshop.activity.DemandDetailsActivity;
import com.example.beautyshop.activity.R;
import com.example.beautyshop.util.CircleImageView;
import com.example.beautyshop.util.ConfirmProgress;
import com.example.beautyshop.util.HttpUtil;
import com.example.beautyshop.util.MyConfig;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DemandAdapter extends BaseAdapter {
	 public List<Map<String, Object>> contents = new ArrayList<Map<String,Object>>();
	    private Context mcontext;
	    ViewCache viewCache;
	    
	    ViewGroup viewGroup;
	    /**
	     * The signed-in user's id. It is 0 when none is stored or when the no-argument constructor
	     * is used.
	     */
	    private int usid;
	    /**
	     * When 1, getView shows each row's delete icon and wires it to the confirm dialog. Any
	     * other value leaves the icon as the layout defines it.
	     */
	    private int scxs;
	    /**
	     * Notified by clean after a removal. clean throws NullPointerException if this was never
	     * set.
	     */
	    private DemandAdapter demandAdapter;
	    /**
	     * Post id and row index from the last delete-icon tap. A second tap before confirming
	     * overwrites both, so only the latest choice is deleted.
	     */
	    private int d_id;
	    private int position2;
	 
	    public void setDemandAdapter(DemandAdapter demandAdapter) {
			this.demandAdapter = demandAdapter;
		}

		public void setScxs( int scxs) {
			this.scxs = scxs;
		}

	    public Context getMcontext() {
	    	
			return mcontext;
		}

		public void setMcontext(Context mcontext) {
			this.mcontext = mcontext;
		}


		public DemandAdapter(){
	    	
	    }
	    
	    public DemandAdapter(Context context,List<Map<String, Object>> contents) {
	    	this.mcontext = context;
	    	this.contents = contents;
	    	// A missing "id" key falls back to "0". A stored non-numeric value throws
	    	// NumberFormatException here.
	    	SharedPreferences sp = mcontext.getSharedPreferences("user", Context.MODE_PRIVATE);
	    	usid = Integer.parseInt(sp.getString("id", "0"));
	    }
	 
	    public List<Map<String, Object>> getContents() {
			return contents;
		}
	 
		public void setContents(List<Map<String, Object>> contents) {
			this.contents = contents;
		}
		

		public int getCount() {
	        return this.contents.size();
	    }
	 
	    public Object getItem(int position) {
	         return null;
	    }
	 
	    /**
	     * Obtain the ListView specified location Item ID
	     */
	    public long getItemId(int position) {
	        return position;
	    }
	 
	    /**
	     * Created by Load And view renderer ListView Item style
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	viewGroup = parent;
	    	final int position1 =position;
	        View target = null;	
	    	LayoutInflater inflater = LayoutInflater.from(mcontext);
			target = inflater.inflate(R.layout.activity_demand_item, null); 
			
			
			viewCache = (ViewCache)target.getTag();
			if(viewCache == null){
				
				viewCache = new ViewCache();
				viewCache.txt_demand_map = (TextView)target.findViewById(R.id.txt_demand_map);
				viewCache.txt_demand_zgyys = (TextView)target.findViewById(R.id.txt_demand_zgyys);
				viewCache.txt_demand_yhm = (TextView)target.findViewById(R.id.txt_demand_yhm);
				viewCache.txt_demand_ywc = (TextView)target.findViewById(R.id.txt_demand_ywc);
				viewCache.txt_demand_mbzx = (EditText)target.findViewById(R.id.txt_demand_mbzx);
				viewCache.img_demand_dqzx = (ImageView)target.findViewById(R.id.img_demand_dqzx);
				viewCache.img_demand_mbzx = (ImageView)target.findViewById(R.id.img_demand_mbzx);
				viewCache.img_demand_sc = (ImageView)target.findViewById(R.id.img_demand_sc);	
				viewCache.img_demand_yhm = (CircleImageView)target.findViewById(R.id.img_demand_yhm);
				target.setTag(viewCache);
			}else{
				viewCache = (ViewCache)target.getTag();
			}
	        //Bind to load data source ListView
	        final Map<String, Object> m = contents.get(position);
	        int uid = Integer.parseInt(m.get("uid")+"");
	       final int did = Integer.parseInt(m.get("id")+"");
	        viewCache.txt_demand_yhm.setText(m.get("name")+"");
	        
	        // Own posts hide the distance view entirely. With usid 0, a post whose "uid" is also 0
	        // counts as the user's own.
	        if(usid == uid){
	        	viewCache.txt_demand_map.setVisibility(View.GONE);
	        }else{
	        	viewCache.txt_demand_map.setText(m.get("map")+"");
	        }
	        // A "pcount" of 3 shows "3人".
	        viewCache.txt_demand_zgyys.setText(m.get("pcount")+"人");
	        String picUrl = m.get("before_cover")+""; 
 			
 			ImageLoader.getInstance().displayImage(picUrl, viewCache.img_demand_dqzx);
 			String picUrl2 = m.get("target_cover")+""; 
 			// An empty "target_cover" shows the "details" text in the EditText, with its cursor
 			// hidden, instead of a target image. A missing key becomes "null", which is not empty,
 			// so an image load is attempted.
 			if(!picUrl2.equals("")){
 				ImageLoader.getInstance().displayImage(picUrl2, viewCache.img_demand_mbzx);
 			}else{
 				viewCache.txt_demand_mbzx.setVisibility(View.VISIBLE);
 				viewCache.txt_demand_mbzx.setText(m.get("details")+"");
 				viewCache.txt_demand_mbzx.setCursorVisible(false);
 			}
            
 			
 			String picUrl3 = m.get("avatar")+""; 
 			
 			ImageLoader.getInstance().displayImage(picUrl3, viewCache.img_demand_yhm);
 			// Status "0" shows a green in-progress label. Every other value, including a missing
 			// key, shows an orange completed label.
 			if((m.get("status")+"").equals("0")){
 				viewCache.txt_demand_ywc.setTextColor(Color.parseColor("#3cb446"));
 				viewCache.txt_demand_ywc.setText("发布中");
			}else{
				viewCache.txt_demand_ywc.setTextColor(Color.parseColor("#ff7043"));
				viewCache.txt_demand_ywc.setText("已完成");
			}
	      
	        if(scxs == 1){
	        	viewCache.img_demand_sc.setVisibility(View.VISIBLE);
	        	viewCache.img_demand_sc.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						// Kept in fields because deleteDemand reads them later, after the dialog
						// is confirmed, and takes no arguments.
						d_id = did;
						position2=position1;
						ConfirmProgress.show(mcontext, "确定要删除该需求？", false, null);
						ConfirmProgress.mycancel(new mycancel());
						ConfirmProgress.myconfirm(new myconfirm());
					}
				});
	        }
              
	        target.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent();
					intent.setClass(mcontext, DemandDetailsActivity.class);
					intent.putExtra("id", did);
					mcontext.startActivity(intent);
				}
			});
	        
	        return target;
	    }
	    
	    public class ViewCache{
	    	private TextView txt_demand_map;
	    	private TextView txt_demand_zgyys;
	    	private TextView txt_demand_yhm;
	    	private TextView txt_demand_ywc;
	    	private EditText txt_demand_mbzx;
	    	private CircleImageView img_demand_yhm;
	    	private ImageView img_demand_dqzx;
	    	private ImageView img_demand_mbzx;
	    	private ImageView img_demand_sc;
	    }
	    
	    
	    
	    /**
	     * Puts the delete request for d_id into the static MyConfig.params map and posts it to
	     * MyConfig.HttpUrl through HttpUtil.getDataByHttpPost. The JSON reply is handled on the UI
	     * thread.
	     */
	    private class deleteDemand extends AsyncTask<String, Void, String>{

			@Override
			protected String doInBackground(String... arg0) {

				new MyConfig();
				MyConfig.params.put("g", "Api");
				MyConfig.params.put("m", "Demand");
				MyConfig.params.put("a", "deleteDemand");
				MyConfig.params.put("id", d_id);

				return HttpUtil.getDataByHttpPost(MyConfig.params, MyConfig.HttpUrl);
			  
			}
			
			/**
			 * The reply must contain "status", "info" and "data". If any is missing or the body is
			 * not JSON, a network-failure toast shows and dialogcancel is not called. Status "0"
			 * removes row position2 and closes the dialog; any other status shows the server's
			 * info text.
			 */
			protected void onPostExecute(String result) {
				try {
					String status= new JSONObject(result).getString("status");
					String info= new JSONObject(result).getString("info");
					new JSONObject(result).getString("data");
					if(status.equals("0")){
						clean(position2);
						ConfirmProgress.dialogcancel();
					  
					}else{
						 toast(info+"");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					toast("网络连接失败");
				}
				super.onPostExecute(result);
			}
	    }
	    
	    public void toast(String msg){
	    	Toast.makeText(mcontext, msg, Toast.LENGTH_SHORT).show();
	    }
	    
	    /**
	     * Removing a row shifts every later index down by one, which is why position2 must match
	     * the row that was tapped.
	     */
	    public void clean(int position){
	    	contents.remove(position);
	    	demandAdapter.notifyDataSetChanged();
	    	
	    }
	    
	    
	    
	    public class mycancel implements View.OnClickListener{

			@Override
			public void onClick(View arg0) {
				
				ConfirmProgress.dialogcancel();
			}
	    	
	    }
	    
	    public class myconfirm implements View.OnClickListener{

			@Override
			public void onClick(View arg0) {
				new deleteDemand().execute();
			}
	    	
	    }

}
