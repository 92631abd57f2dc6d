package com.example.beautyshop.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.example.beautyshop.activity.ForumDetailsActivity;
import com.example.beautyshop.activity.OtherInfoActivity;
import com.example.beautyshop.activity.R;
import com.example.beautyshop.util.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Shows forum post rows with an unread-count badge. Tapping a row opens the post; tapping another
 * user's avatar opens that user's profile.
 */
public class ForumAdapter extends BaseAdapter {
	 public List<Map<String, Object>> contents = new ArrayList<Map<String,Object>>();
	    private Context mcontext;
	    ViewCache viewCache;
	    private int usid;
	 
	    public Context getMcontext() {
	    	
			return mcontext;
		}

		public void setMcontext(Context mcontext) {
			this.mcontext = mcontext;
		}


		public ForumAdapter(){
	    	
	    }
	    
	    /**
	     * type is not used. usid is read as in DemandAdapter: 0 when absent, and it throws if the
	     * stored text is not an int.
	     */
	    public ForumAdapter(Context context,List<Map<String, Object>> contents,int type) {
	    	this.mcontext = context;
	    	this.contents = contents;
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
	        View target = null;	
	    	LayoutInflater inflater = LayoutInflater.from(mcontext);
			target = inflater.inflate(R.layout.activity_forum_index_item, null); 
			viewCache = (ViewCache)target.getTag();

			if(viewCache == null){
				
				viewCache = new ViewCache();
				viewCache.tv_forum_uname = (TextView)target.findViewById(R.id.tv_forum_uname);
				viewCache.tv_forum_count = (TextView)target.findViewById(R.id.tv_forum_count);
				viewCache.txt_forum_time = (TextView)target.findViewById(R.id.txt_forum_time);
				viewCache.txt_forum_content = (TextView)target.findViewById(R.id.txt_forum_content);
				viewCache.icon_firend = (CircleImageView)target.findViewById(R.id.icon_firend);
				viewCache.btn_messagecount = (Button)target.findViewById(R.id.btn_messagecount);
				
				target.setTag(viewCache);
			}else{
				viewCache = (ViewCache)target.getTag();
			}
	        //Bind to load data source ListView
	        final  Map<String, Object> m = contents.get(position);
	       // Both "id" and "uid" must be integers, or parseInt throws and the row fails.
	       final int fid = Integer.parseInt(m.get("id")+"");
	       final int uid = Integer.parseInt(m.get("uid")+"");
	        if((m.get("stylist")+"").equals("1")){
	        	viewCache.tv_forum_uname.setText("造型师-"+m.get("user_nicename"));
		      }else{
		        viewCache.tv_forum_uname.setText(m.get("user_nicename")+"");
		      }
	     
	        // Badge rule: above 99 shows "+99", so 150 gives "+99". 1 to 99 shows the number, so 5
	        // gives "5". 0 or less leaves the badge as the layout sets it. A non-numeric "count"
	        // throws.
	        String mcount = m.get("count")+"";	
	        int mcount2 = Integer.parseInt(mcount);
	        if(mcount2 > 99){
	        	viewCache.btn_messagecount.setVisibility(View.VISIBLE);
	        	viewCache.btn_messagecount.setText("+99");
	        }else if(mcount2>0){
	        	viewCache.btn_messagecount.setVisibility(View.VISIBLE);
	        	viewCache.btn_messagecount.setText(mcount2+"");
	        }
	        // "comments" is wrapped in full-width brackets, for example 3 gives "（3）".
	        viewCache.tv_forum_count.setText("（"+m.get("comments")+"）");
	        viewCache.txt_forum_time.setText(m.get("time")+"");
	        viewCache.txt_forum_content.setText(m.get("content")+"");
	        String picUrl = m.get("avatar")+""; 
 			
 			ImageLoader.getInstance().displayImage(picUrl, viewCache.icon_firend);     
        
	        target.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					 // arg0 is the row itself, so this finds that row's own badge and hides it
					 // before opening the post.
					 Button b = (Button)arg0.findViewById(R.id.btn_messagecount);
					 b.setVisibility(View.GONE);
					Intent intent = new Intent();
					intent.setClass(mcontext, ForumDetailsActivity.class);
					intent.putExtra("id", fid);
					mcontext.startActivity(intent);
					
				}
			});
	        // Only another user's avatar opens a profile; on the user's own posts no avatar
	        // listener is set.
	        if(usid != uid){
	        	viewCache.icon_firend.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(mcontext, OtherInfoActivity.class);
						intent.putExtra("id", uid);
						mcontext.startActivity(intent);
						
					}
				});
	        }
	      
	        
	        return target;
	    }
	    
	    public class ViewCache{
	    	private TextView tv_forum_uname;
	    	private TextView tv_forum_count;
	    	private TextView txt_forum_time;
	    	private TextView txt_forum_content;
	    	private CircleImageView icon_firend;
	    	private Button btn_messagecount;
	    }

}
