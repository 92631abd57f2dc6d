/*
 * Shows one demand, fetched by its id, together with the responses to it, and offers actions that
 * depend on who is viewing. onCreate only shows a progress dialog and starts getDemandDetails; the
 * layout is set after the response arrives, so the view fields stay null until then. The response
 * picks a two-image or one-image layout by whether target_cover is empty, fills listData for the
 * InvitedAdapter, and decides which action buttons appear. Replying opens
 * DemandOninvitationActivity, whose 1011 result inserts the new response at the top of the list;
 * the chat button opens a private RongIM conversation with the demand's poster.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.beautyshop.adapter.AllListView;
import com.example.beautyshop.adapter.InvitedAdapter;
import com.example.beautyshop.util.CustomProgress;
import com.example.beautyshop.util.HttpUtil;
import com.example.beautyshop.util.MyConfig;
import com.nostra13.universalimageloader.core.ImageLoader;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DemandDetailsActivity extends Activity implements View.OnClickListener {
    private RelativeLayout btn_back;
    private RelativeLayout layout_demand3;
    private EditText edit_demand_xqms;
    private EditText edit_demand_smfw;
    private ImageView img_demand_dqzx;
    private ImageView img_demand_mbzx;
    private Button btn_demand_lyl;
    private Button btn_demand_wyyy;
    /**
     * Set to 1 when the logged-in user posted this demand; it is passed to the adapter and used to
     * hide the action bar.
     */
    private int ifuid = 0;
    /**
     * Demand status from the server; "1" hides the action bar, and the value is also passed to the
     * adapter.
     */
    private String ifstatus;
    private int id;
    private LinearLayout layout_anl;
    private TextView tv_no_friend;
    /**
     * Poster's uid and nickname, used as the target id and title of the private conversation.
     */
    private int luid = 0;
    private String luname;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CustomProgress.show(this,"加载中...",false,null);
        // Defaults to 0 if the extra is missing; it is sent as the demand id and forwarded to the
        // invitation screen.
        id=getIntent().getIntExtra("id",0);
        new getDemandDetails().execute();
    }
    /**
     * Cover URLs in display order, with index 0 for the current look and index 1 for the target
     * look when present; handed to the image pager.
     */
    private String[] imgurl =null;
    InvitedAdapter adapter;
    /**
     * Binds the views that both layouts share and attaches the adapter to listData. It must run
     * after setContentView, which is why it is called only from initView1 and initView2.
     */
    private void initView(){
        tv_no_friend= (TextView) findViewById(R.id.tv_no_friend);
        adapter=new InvitedAdapter(this,listData);
        listView = (AllListView) findViewById(R.id.list);
        listView.setAdapter(adapter);
        layout_anl= (LinearLayout) findViewById(R.id.layout_anl);
        btn_demand_wyyy= (Button) findViewById(R.id.btn_demand_wyyy);
        btn_demand_wyyy.setOnClickListener(this);
        btn_demand_lyl= (Button) findViewById(R.id.btn_demand_lyl);
        btn_demand_lyl.setOnClickListener(this);
        btn_back= (RelativeLayout) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        layout_demand3 = (RelativeLayout) findViewById(R.id.layout_demand3);
        img_demand_dqzx = (ImageView) findViewById(R.id.img_demand_dqzx);
        img_demand_dqzx.setOnClickListener(this);
        edit_demand_xqms = (EditText) findViewById(R.id.edit_demand_xqms);
        edit_demand_smfw = (EditText) findViewById(R.id.edit_demand_smfw);
    }
    /**
     * Two-image layout; only this one binds img_demand_mbzx, so the index-1 viewer click exists
     * only when a target image is shown.
     */
    private void initView1(){
        setContentView(R.layout.activity_demand_details);
        initView();
        img_demand_mbzx = (ImageView) findViewById(R.id.img_demand_mbzx);
        img_demand_mbzx.setOnClickListener(this);
    }

    private void initView2(){
        setContentView(R.layout.activity_demand_details2);
        initView();
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()){
            case R.id.btn_back:
                DemandDetailsActivity.this.finish();
                break;
            case R.id.img_demand_dqzx:
                imageBrower(0,imgurl);
                break;
            case R.id.img_demand_mbzx:
                imageBrower(1,imgurl);
                break;
            case R.id.btn_demand_lyl:
                // Starts the chat only when the RongIM instance and its client are non-null;
                // otherwise it shows a connection prompt.
                if ((RongIM.getInstance() != null) && (RongIM.getInstance().getRongIMClient() != null)) {
                    RongIM.getInstance().startConversation(this, Conversation.ConversationType.PRIVATE, luid + "", luname);
                }else{
                    toast("服务器未连接成功");
                }
                break;
            case R.id.btn_demand_wyyy:
                intent.setClass(DemandDetailsActivity.this,DemandOninvitationActivity.class);
                intent.putExtra("id",id);
                // Request code 1010 pairs with the check in onActivityResult.
                DemandDetailsActivity.this.startActivityForResult(intent,1010);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reacts only when the invitation screen returns 1011; the data extras supply the new
        // response's price, uid and details.
        if ((requestCode==1010)&&(resultCode==1011)){
            listView.setVisibility(View.VISIBLE);
            tv_no_friend.setVisibility(View.GONE);
            btn_demand_wyyy.setVisibility(View.GONE);
            // Rebuilds listData with the new entry first. Existing entries [A, B] are copied into
            // listData2, listData is cleared, the new map (id 0) is added, and then listData2 is
            // appended, giving [new, A, B].
            for (Map<String, Object> m:listData){
                listData2.add(m);
            }
            listData.clear();
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("id", 0);
            map.put("price",data.getStringExtra("price"));
            map.put("uid",data.getStringExtra("uid"));
            map.put("details",data.getStringExtra("details"));
            listData.add(map);
            for (Map<String, Object> m:listData2){
                listData.add(m);
            }
            adapter.setIfuser(ifuid);
            adapter.setStatus(ifstatus);
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Opens ImagePagerActivity on the full array of cover URLs, starting at the given index.
     */
    private void imageBrower(int position, String[] urls) {
        Intent intent = new Intent(DemandDetailsActivity.this, ImagePagerActivity.class);
        intent.putExtra("image_urls", urls);
        intent.putExtra("image_index", position);
        startActivity(intent);
    }

    public void toast(String msg){
        Toast.makeText(DemandDetailsActivity.this,msg,Toast.LENGTH_SHORT).show();
    }
    /**
     * Fetches the demand by id; onPostExecute builds the screen from data.data1 (the demand),
     * data.ifexist and data.data2 (the responses).
     */
    private class getDemandDetails extends AsyncTask<String,Void,String> {
        @Override
        protected String doInBackground(String... params) {
            new MyConfig();
            MyConfig.params.put("g","Api");
            MyConfig.params.put("m","Demand");
            MyConfig.params.put("a","getDemandDetails");
            MyConfig.params.put("id",id);
            return HttpUtil.getDataByHttpPost(MyConfig.params,MyConfig.HttpUrl);
        }
        @Override
        protected void onPostExecute(String result) {
            try {
                String status= new JSONObject(result).getString("status");
                String info= new JSONObject(result).getString("info");
                // A status other than "0" shows info and closes the screen; an empty or malformed
                // response also closes it, through the catch branch.
                if (status.equals("0")) {
                    JSONObject mJsonObj = new JSONObject(result).getJSONObject("data");
                    String ifexist = mJsonObj.getString("ifexist");
                    JSONObject infolist = mJsonObj.getJSONObject("data1");
                    String target_cover = infolist.getString("target_cover");
                    // An empty target_cover selects the one-image layout and a one-element imgurl;
                    // otherwise both covers are loaded.
                    if (target_cover.equals("")) {
                        initView2();
                        imgurl = new String[1];
                        imgurl[0] = infolist.getString("before_cover");
                    }else{
                        initView1();
                        imgurl = new String[2];
                        imgurl[0] = infolist.getString("before_cover");
                        imgurl[1] = infolist.getString("target_cover");
                        ImageLoader.getInstance().displayImage(infolist.getString("target_cover"),img_demand_mbzx);
                    }
                    edit_demand_xqms.setText(infolist.getString("details"));
                    ImageLoader.getInstance().displayImage(infolist.getString("before_cover"),img_demand_dqzx);
                    // The address row is made visible and filled only when home_status is "1".
                    if (infolist.getString("home_status").equals("1")){
                        layout_demand3.setVisibility(View.VISIBLE);
                        edit_demand_smfw.setText(infolist.getString("home_address"));
                    }
                    SharedPreferences preferences = getSharedPreferences("user", Context.MODE_PRIVATE);
                    // The logged-in user's id and stylist flag come from the "user" preferences as
                    // strings, each defaulting to "0".
                    int uid = Integer.parseInt(preferences.getString("id", "0") + "");
                    int stylist = Integer.parseInt(preferences.getString("stylist", "0") + "");
                    ifstatus = infolist.getString("status");
                    luid = infolist.getInt("uid");
                    luname = infolist.getString("nicename");
                    if (uid == infolist.getInt("uid")) {
                        ifuid = 1;
                    }
                    // The action bar is hidden when the viewer posted the demand, is not a stylist
                    // (flag other than 1), or the demand status is "1". Example: stylist 1, a
                    // different uid and status "0" keep it visible.
                    if ((ifuid == 1)||(stylist!=1)||(ifstatus.equals("1"))){
                        layout_anl.setVisibility(View.GONE);
                    }
                    // ifexist "1" hides only the reply button, so chat stays available.
                    if (ifexist.equals("1")){
                        btn_demand_wyyy.setVisibility(View.GONE);
                    }
                    JSONArray forumlist2 = mJsonObj.getJSONArray("data2");
                    for (int i = 0; i < forumlist2.length(); i++) {
                        JSONObject jsonObj = (JSONObject) forumlist2.opt(i);
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("id", jsonObj.getString("id"));
                        map.put("details", jsonObj.getString("details"));
                        map.put("did", jsonObj.getString("did"));
                        map.put("price", jsonObj.getString("price"));
                        map.put("status", jsonObj.getString("status"));
                        map.put("uid", jsonObj.getInt("uid"));
                        map.put("nicename", jsonObj.getString("nicename"));
                        // Responses with status "1" get the R.drawable.zb resource under "url";
                        // other responses have no url key.
                        if (jsonObj.getString("status").equals("1")) {
                            map.put("url",R.drawable.zb);
                        }
                        listData.add(map);
                    }
                    // The adapter receives the ownership and status flags before it refreshes.
                    adapter.setIfuser(ifuid);
                    adapter.setStatus(ifstatus);
                    adapter.notifyDataSetChanged();
                    // An empty data2 array hides the list and shows the no-responses text instead.
                    if (listData.size()<1){
                        listView.setVisibility(View.GONE);
                        tv_no_friend.setText("当前没有应邀信息");
                        tv_no_friend.setVisibility(View.VISIBLE);
                    }else{
                        listView.setVisibility(View.VISIBLE);
                    }
                }else{
                    toast(info);
                    DemandDetailsActivity.this.finish();
                }
                // Reached after both the success and the server-error branches, so the dialog
                // closes in either case.
                CustomProgress.dialogcancel();
            } catch (JSONException e) {
                e.printStackTrace();
                CustomProgress.dialogcancel();
                toast("网络连接失败");
                DemandDetailsActivity.this.finish();
            }
            super.onPostExecute(result);
        }
    }
    private AllListView listView ;
    /**
     * Backing list for the adapter; listData2 is scratch space used when a new response is put at
     * the top.
     */
    private List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
    private List<Map<String, Object>> listData2 = new ArrayList<Map<String, Object>>();

}
