/*
 * Feeds a list of maps to a ListView, one row per map, showing the row's 1-based number next to
 * the map's "contact" value. The context and list come from the two-argument constructor or the
 * setters. The list is read on every getCount and getView call, so changes to it show once the
 * owning view refreshes.
 */
package com.example.beautyshop.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.beautyshop.activity.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AboutAdapter extends BaseAdapter {
	 /**
	  * Rows are read from this list by index. It starts empty, so getCount returns 0 until a list
	  * is supplied.
	  */
	 public List<Map<String, Object>> contents = new ArrayList<Map<String,Object>>();
	    private Context mcontext;
	    ViewCache viewCache;
	 
	
	 
	    public Context getMcontext() {
	    	
			return mcontext;
		}

		public void setMcontext(Context mcontext) {
			this.mcontext = mcontext;
		}


		public AboutAdapter(){
	    	
	    }
	    
	    public AboutAdapter(Context context,List<Map<String, Object>> contents) {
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
	     * Always returns null, so code that needs a row's data reads contents directly.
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
	        // Inflates a new activity_about_item row on each call instead of reusing convertView,
	        // then keeps its two text views in a ViewCache.
	        View target = null;	
	    	LayoutInflater inflater = LayoutInflater.from(mcontext);
			target = inflater.inflate(R.layout.activity_about_item, null); 
			
			
			viewCache = (ViewCache)target.getTag();
			if(viewCache == null){
				
				viewCache = new ViewCache();
				viewCache.img_hm = (TextView)target.findViewById(R.id.img_hm);
				viewCache.tv_zlxq = (TextView)target.findViewById(R.id.tv_zlxq);
				target.setTag(viewCache);
			}else{
				viewCache = (ViewCache)target.getTag();
			}
	        //Bind to load data source ListView
	        Map<String, Object> m = contents.get(position);
	       
	        // Position 0 shows "1" and position 4 shows "5". A missing "contact" key prints as
	        // "null".
	        viewCache.img_hm.setText((position+1)+"");
	        viewCache.tv_zlxq.setText(m.get("contact")+"");
	       
	      
	        
	        return target;
	    }
	    
	    public class ViewCache{
	    	private TextView img_hm;
	    	private TextView tv_zlxq;
	    }

}
