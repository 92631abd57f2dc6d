/*
 * Renders a ListView of users from a list of maps, filling each row with name, age, distance and
 * avatar, and opens OtherInfoActivity with that user's details when the row is tapped. Each
 * getView call inflates a fresh activity_friend_item row, collects its views into a ViewCache,
 * reads the map at that position and binds it. Avatars load through the Universal Image Loader
 * singleton, which must be initialised before use. The context must be set before getView runs,
 * because it is used to inflate rows, load resources and start the activity.
 */
package com.example.beautyshop.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.beautyshop.activity.OtherInfoActivity;
import com.example.beautyshop.activity.R;
import com.example.beautyshop.util.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AroundAdapter extends BaseAdapter {
	 public List<Map<String, Object>> contents = new ArrayList<Map<String,Object>>();
	    private Context mcontext;
	    ViewCache viewCache;
	 
	    public Context getMcontext() {
	    	
			return mcontext;
		}

		public void setMcontext(Context mcontext) {
			this.mcontext = mcontext;
		}


		public AroundAdapter(){
	    	
	    }
	    
	    public AroundAdapter(Context context,List<Map<String, Object>> contents) {
	    	this.mcontext = context;
	    	this.contents = contents;
	    	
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
	 
	    /**
	     * Always returns null; row data is read from contents instead.
	     */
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
			target = inflater.inflate(R.layout.activity_friend_item, null); 
			
			
			viewCache = (ViewCache)target.getTag();
			if(viewCache == null){
				
				viewCache = new ViewCache();
				viewCache.txt_friend_age = (TextView)target.findViewById(R.id.txt_friend_age);
				viewCache.tv_friend_name = (TextView)target.findViewById(R.id.tv_friend_name);
				viewCache.txt_friend_map = (TextView)target.findViewById(R.id.txt_friend_map);
				viewCache.icon_firend = (CircleImageView)target.findViewById(R.id.icon_firend);
				target.setTag(viewCache);
			}else{
				viewCache = (ViewCache)target.getTag();
			}
	        //Bind to load data source ListView
	        final  Map<String, Object> m = contents.get(position);
	        // Parsed before anything is bound. A missing "uid" becomes the text "null", and a
	        // missing or non-numeric value throws NumberFormatException, so no row is returned.
	        final int uid = Integer.parseInt(m.get("uid")+"");
	        // A "stylist" value of "1" puts a fixed label before the nickname. Any other value,
	        // including a missing key, shows the nickname alone.
	        if((m.get("stylist")+"").equals("1")){
	        	viewCache.tv_friend_name.setText("造型师-"+m.get("user_nicename"));
		      }else{
		        viewCache.tv_friend_name.setText(m.get("user_nicename")+"");
		      }
	      
	        // Any "sex" other than "1", including a missing key, puts the female icon to the left
	        // of the age text. setBounds is needed because setCompoundDrawables uses the
	        // drawable's existing bounds.
	        if(!(m.get("sex")+"").equals("1")){
	        	Drawable drawable=mcontext.getResources().getDrawable(R.drawable.icon_female);
	        	drawable.setBounds(0,0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
	        	viewCache.txt_friend_age.setCompoundDrawables(drawable, null, null, null);
	        }
            viewCache.txt_friend_age.setText(m.get("age")+"");
	        viewCache.txt_friend_map.setText(m.get("map")+"");
            String picUrl = m.get("avatar")+""; 
 			
 			ImageLoader.getInstance().displayImage(picUrl, viewCache.icon_firend);
	      
	        // The listener captures the final uid and this row's map, so a tap sends this row's
	        // values. Text extras built with +"" carry "null" for missing keys, and the distance
	        // goes under "mapjl".
	        target.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent();
					intent.setClass(mcontext, OtherInfoActivity.class);
					intent.putExtra("id", uid);
					intent.putExtra("name", m.get("user_nicename")+"");
					intent.putExtra("avatar", m.get("avatar")+"");
					intent.putExtra("age", m.get("age")+"");
					intent.putExtra("sex", m.get("sex")+"");
					intent.putExtra("mapjl", m.get("map")+"");
					mcontext.startActivity(intent);
					
				}
			});
	        
	        return target;
	    }
	    
	    public class ViewCache{
	    	private TextView txt_friend_age;
	    	private TextView tv_friend_name;
	    	private TextView txt_friend_map;
	    	private CircleImageView icon_firend;
	    }

}
