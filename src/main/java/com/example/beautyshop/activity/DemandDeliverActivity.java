/*
 * Collects a beauty demand from the user (a current-look photo, an optional target photo, a
 * description, and whether home service is wanted with an address) and publishes it in two network
 * stages. Image picks arrive in onActivityResult, which stores local paths in
 * before_cover/target_cover and the files in the files map under img1/img2. The finish button
 * validates the input and starts uploadFile, which uploads one image per task and chains itself
 * for the second. Once the uploads are done it starts pursueDemand, which sends the form with the
 * returned image URLs and the stored coordinates. One progress dialog stays up across the whole
 * chain and is closed on failure or on the final response.
 */
package com.example.beautyshop.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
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

import org.json.JSONException;
import org.json.JSONObject;

public class DemandDeliverActivity extends Activity implements View.OnClickListener {
    private RelativeLayout btn_back;
    /**
     * Starts as "1" to match radio_yes being checked in onCreate; pursueDemand sends it as
     * home_status, and the address check in onClick applies only while it is "1".
     */
    private String home_status = "1";
    private String home_address = "";
    /**
     * Holds the local file path after a pick, and onClick uses it only to check that something was
     * chosen; uploadFile overwrites it with the server URL before pursueDemand sends it.
     */
    private String before_cover = "";
    /**
     * Same lifecycle as before_cover, for the optional second image; it stays empty when none is
     * picked, and DemandDetailsActivity treats an empty target_cover as a one-image demand.
     */
    private String target_cover = "";
    private String details;
    private RadioButton radio_no;
    private RadioButton radio_yes;
    private RadioGroup radio_smfw;
    private Button btn_wc;
    private ImageView img_dqzx;
    private ImageView img_mbzx;
    private EditText edit_dz;
    private EditText edit_xq;
    /**
     * Read from the "user" preferences in onCreate (a missing value defaults to "0", giving 0.0)
     * and sent unchanged with the demand.
     */
    private double latitude_start;
    private double longitude_start;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demand_publish);
        btn_back= (RelativeLayout) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        radio_smfw = (RadioGroup) findViewById(R.id.radio_smfw);
        radio_no= (RadioButton) findViewById(R.id.radio_no);
        radio_yes = (RadioButton) findViewById(R.id.radio_yes);
        // Checked by default so the address row starts visible, consistent with home_status "1".
        radio_yes.setChecked(true);
        radio_yes.setOnClickListener(this);
        radio_no.setOnClickListener(this);
        layout_smdz= (RelativeLayout) findViewById(R.id.layout_smdz);
        btn_wc= (Button) findViewById(R.id.btn_wc);
        btn_wc.setOnClickListener(this);
        edit_xq = (EditText) findViewById(R.id.edit_xq);
        edit_dz = (EditText) findViewById(R.id.edit_dz);
        img_dqzx = (ImageView) findViewById(R.id.img_dqzx);
        img_dqzx.setOnClickListener(this);
        img_mbzx = (ImageView) findViewById(R.id.img_mbzx);
        img_mbzx.setOnClickListener(this);
        SharedPreferences preferences = getSharedPreferences("user",
                Context.MODE_PRIVATE);
        latitude_start = Double.parseDouble(preferences.getString("latitude", "0"));
        longitude_start = Double.parseDouble(preferences.getString("longitude", "0"));

    }
    public void toast(String msg){
        Toast.makeText(DemandDeliverActivity.this,msg,Toast.LENGTH_SHORT).show();
    }
    @Override
    public void onClick(View v) {
        // A new Intent is built on each click; only the two image cases use it, as an
        // ACTION_GET_CONTENT picker for any image type.
        Intent intent = new Intent();
        switch (v.getId()){
            case R.id.btn_back:
                DemandDeliverActivity.this.finish();
                break;
            case R.id.img_dqzx:
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // Request code 1080 marks the current-look picker and 1090 below marks the target
                // picker; onActivityResult uses them to decide which slot (img1 or img2) the file
                // fills.
                DemandDeliverActivity.this.startActivityForResult(intent,1080);
                break;
            case R.id.img_mbzx:
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                DemandDeliverActivity.this.startActivityForResult(intent, 1090);
                break;
            case R.id.radio_yes:
                home_status="1";
                layout_smdz.setVisibility(View.VISIBLE);
                break;
            case R.id.radio_no:
                home_status="0";
                layout_smdz.setVisibility(View.GONE);
                break;
            case R.id.btn_wc:
                // Validation stops at the first failing check and shows a prompt; only the
                // current-look image is required, and the target image is optional.
                if (before_cover.equals("")){
                    toast("请选择当前造型");
                    break;
                }
                details=edit_xq.getText().toString();
                // The text returned by Common.replaceBlank, not the raw input, is both checked for
                // empty and later sent.
                details=Common.replaceBlank(details);
                if (details.equals("")){
                    toast("描述详情不能为空");
                    break;
                }
                home_address=edit_dz.getText().toString();
                home_address=Common.replaceBlank(home_address);
                // The address is required only when home service is selected; with home_status "0"
                // an empty address is accepted and sent as is.
                if (home_status.equals("1")&&home_address.equals("")){
                    toast("请填写上门地址");
                    break;
                }
                // The dialog is not dismissed here; uploadFile closes it on error, and
                // pursueDemand closes it at the end of the chain.
                CustomProgress.show(this, "处理中...", false, null);
                new uploadFile().execute();
                break;
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1080 || requestCode == 1090) {
            // A null Intent, as when the picker returns nothing, leaves the existing selection
            // untouched.
            if (data != null) {
                // 得到图片的全路径
                Uri uri = data.getData();
                String reimgpath = Common.getPath(this, uri);
                // Only paths ending in jpg or png are accepted; the check looks at the path from
                // Common.getPath, not at the image content.
                if (!(reimgpath.endsWith("jpg") || reimgpath.endsWith("png"))) {
                    toast("请选择图库里面的jpg和png图片");
                }else {
                    ContentResolver cr = this.getContentResolver();
                    try {
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(cr, uri);
                        int l = Common.getBitmapSize(bitmap);
                        // Integer division: 8388607/1048576 = 7 passes, while 8388608/1048576 = 8
                        // is rejected, so only sizes below 8 × 1048576 are accepted.
                        if (l / 1048576 > 7) {
                            toast("图片太大");
                        } else {
                            File file = new File(reimgpath);
                            // Picking again for the same slot replaces both the stored path and
                            // the img1/img2 entry, so the map holds at most two files.
                            if (requestCode==1080) {
                                before_cover = reimgpath;
                                files.put("img1",file);
                                img_dqzx.setImageBitmap(bitmap);
                            }else if (requestCode == 1090) {
                                target_cover = reimgpath;
                                files.put("img2",file);
                                img_mbzx.setImageBitmap(bitmap);
                            }
                        }
                    }catch (FileNotFoundException e) {
                        e.printStackTrace();
                        toast("图片读取失败");
                    }catch (IOException e) {
                        e.printStackTrace();
                        toast("图片读取失败");
                    }
                }
            }
        }
    }
    // number of the image currently being uploaded (img1, img2)
    private int sccs = 1;
    /**
     * Keyed "img1"/"img2"; its size tells uploadFile whether a second upload is needed.
     */
    private Map<String, File> files = new HashMap<String, File>();
    /**
     * Uploads the single file named "img" + sccs. Its onPostExecute then either starts another
     * uploadFile for img2 or moves on to pursueDemand, so the uploads run one after another.
     */
    private class uploadFile extends AsyncTask<String,Void,String> {

        @Override
        protected String doInBackground(String... params) {
            // An IOException leaves result empty; parsing "" then throws JSONException in
            // onPostExecute, which closes the dialog and reports a connection failure.
            String result = "";
            new MyConfig();
            MyConfig.params.put("g", "Api");
            MyConfig.params.put("m", "Users");
            MyConfig.params.put("a", "uploadFile");
            try {
                Map<String, File> files1 = new HashMap<String, File>();
                // Each request carries exactly one file, chosen by the current value of sccs.
                files1.put("img" + sccs, files.get("img" + sccs));
                result = UploadUtil.post(MyConfig.HttpUrl, MyConfig.params, files1);
            } catch (IOException e) {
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
                // Status "0" means success; data is itself a JSON string holding the uploaded
                // image's url.
                if (status.equals("0")) {
                    String img_url = new JSONObject(data).getString("url");
                    Log.i("img_url", img_url);
                    // sccs 1 maps to the current-look image, and any later value maps to the
                    // target image.
                    if (sccs == 1) {
                        before_cover = img_url;
                    } else {
                        target_cover = img_url;
                    }
                    // Example: with both images picked, files.size() is 2. After img1 (sccs 1),
                    // sccs becomes 2 and img2 is uploaded; after img2, sccs < 2 fails and the
                    // demand is submitted. With only img1 picked, a size of 1 goes straight to
                    // submission.
                    if ((files.size()>1)&&(sccs < 2)){
                        sccs++;
                        new uploadFile().execute();
                    }else {
                        new pursueDemand().execute();
                    }
                }else{
                    // Any non-success status stops the chain and shows the server's info text.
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
     * Sends every form field in one POST; it is started only after all picked images have been
     * uploaded, so the cover fields hold URLs by then.
     */
    private class pursueDemand extends AsyncTask<String,Void,String>{

        @Override
        protected String doInBackground(String... params) {
            new MyConfig();
            MyConfig.params.put("g","Api");
            MyConfig.params.put("m","Demand");
            MyConfig.params.put("a","pursueDemand");
            MyConfig.params.put("home_status",home_status);
            MyConfig.params.put("home_address",home_address);
            MyConfig.params.put("details",details);
            MyConfig.params.put("before_cover",before_cover);
            MyConfig.params.put("target_cover",target_cover);
            MyConfig.params.put("latitude", latitude_start);
            MyConfig.params.put("longitude", longitude_start);
            return HttpUtil.getDataByHttpPost(MyConfig.params,MyConfig.HttpUrl);
        }
        @Override
        protected void onPostExecute(String result) {
            try {
                Log.i("pursueDemand", result);
                String status = new JSONObject(result).getString("status");
                String info = new JSONObject(result).getString("info");

                new JSONObject(result).getString("data");
                if(status.equals("0")) {
                    toast("发布成功");
                    Intent intent = new Intent();
                    // Returns result code 1011 with an empty Intent to the activity that started
                    // this one, then closes the screen.
                    setResult(1011,intent);
                    DemandDeliverActivity.this.finish();
                }else{
                    toast(info);
                }
                // Dismisses the dialog after both success and server-side failure; on failure the
                // screen stays open.
                CustomProgress.dialogcancel();
            } catch (JSONException e) {
                e.printStackTrace();
                CustomProgress.dialogcancel();
                toast("网络连接失败");
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Address row that the radio buttons show or hide; it is assigned in onCreate.
     */
    private RelativeLayout layout_smdz;
}
