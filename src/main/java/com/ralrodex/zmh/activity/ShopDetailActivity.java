/*
 * Shows one shop's details and its video list, or the user's own uploaded videos when started with
 * isMyUpload set to true. onCreate reads the shop fields from the intent extras, fills the header
 * views and starts the first load, and onLazyLoad later picks loadMyVideos or loadData from
 * myUpload. Both loaders share the inherited loading flag and the pageNum/hasNextPage paging
 * state. Page 1 replaces the adapter and later pages append to it. An upload runs picker,
 * onActivityResult, onVideoSelected (which fetches a token), then uploadVideos on a worker thread,
 * then a save request back on the UI thread, and finally a reload from page 1.
 */
package com.ralrodex.zmh.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;
import com.ralrodex.zmh.R;
import com.ralrodex.zmh.albumlibrary.AlbumPicker;
import com.ralrodex.zmh.albumlibrary.engine.PicassoEngine;
import com.ralrodex.zmh.albumlibrary.util.IntentExtras;
import com.ralrodex.zmh.application.XApplication;
import com.ralrodex.zmh.server.ServerApi;
import com.ralrodex.zmh.server.SimpleResponseListener;

import dialog.ActionSheetDialog;

import app.util.AppUtils;
import app.util.DebugLog;
import app.util.MapUtils;

import com.ralrodex.zmh.server.ApiPaths;

import config.AppConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import adapter.VideoListAdapter;

public class ShopDetailActivity extends BaseActivity {
    /**
     * onActivityResult matches this code to send the picker's result to onVideoSelected.
     */
    private static final int VIDEO_SELECT_REQUEST_CODE = 300;
    /**
     * Passed to the picker's setMaxCount, so at most two videos come back per pick.
     */
    private static final int MAX_VIDEO_SELECT_PIECES = 2;

    private RecyclerView recyclerView;
    /**
     * The same array is handed to the adapter, and later pages are put into it, so the adapter
     * sees new rows after notifyDataSetChanged.
     */
    private JSONArray videoList;
    private VideoListAdapter adapter;

    /**
     * The shop's coordinates from the intent extras, used as the navigation destination; Baidu
     * navigation converts them first.
     */
    public float lat;
    public float lon;

    /**
     * Read from the isTodaySign extra in shop mode.
     */
    private boolean todaySigned;

    private String address;
    private String shopName;
    private String shopId;
    /**
     * True when distance is at most MAX_UPLOAD_DISTANCE; it gates the empty-view tap and the
     * upload prompt text. Unlike the upload button check, a distance of 0 also counts as in range
     * here.
     */
    private boolean inRange;

    /**
     * Chooses own-uploads mode or shop mode; it is set in onCreate before any load and is passed
     * to every VideoListAdapter built.
     */
    protected boolean myUpload;

    /**
     * Requests a page of the user's own videos, 50 per page, with no merchantsId, so it does not
     * depend on shop fields that stay unset in this mode.
     */
    private void loadMyVideos(){
        // Guards against overlapping requests; every callback path clears loading so later loads
        // are not blocked for good.
        if(loading){
            return;
        }
        loading=true;

        Map<String, String> params = new HashMap<>();
        params.put("pageNum", String.valueOf(pageNum));
        params.put("pageSize", String.valueOf(50));

        ServerApi.getInstance().sendRequest(ApiPaths.myVideoListPath, params, 0, new ServerApi.ResponseListener() {
            @Override
            public void onError() {
                loading = false;
            }

            @Override
            public void onNetworkProblem(String msg) {
                loading = false;
            }

            @Override
            public void onEvent(JSONObject response) {
                DebugLog.logDebugFormat("response:%s", response.toString());

                loading=false;

                try {
                    int code = response.optInt("code");
                    // Only the success code is handled as success; any other code leaves the list
                    // and the empty view as they are.
                    if(code != ServerApi.SUCCESS_CODE){
                        return;
                    }
                    // The server's pageNum overwrites the local one, so the paging state follows
                    // what the server returned.
                    JSONObject dataJson = response.optJSONObject("data");
                    pageNum = dataJson.optInt("pageNum" );
                    hasNextPage = dataJson.optBoolean("hasNextPage");


                    JSONArray jsonArray = dataJson.optJSONArray("list");
                    // Unlike loadData, an empty or missing list leaves notVideoLayout as it is.
                    if(jsonArray!= null && jsonArray.length()>0){
                        findViewById(R.id.notVideoLayout).setVisibility(View.GONE);
                        // Page 1 swaps in the new array and a fresh adapter, so a reload drops
                        // earlier rows; other pages are appended one by one into the existing
                        // array.
                        if(pageNum==1){
                            videoList = jsonArray;
                            adapter=new VideoListAdapter(ShopDetailActivity.this,videoList,myUpload);
                            adapter.setLoadMoreListener(ShopDetailActivity.this);
                            recyclerView.setAdapter(adapter);
                        }else{
                            for(int i=0;i<jsonArray.length();i++){
                                videoList.put(jsonArray.get(i));
                            }
                            adapter.notifyDataSetChanged();
                        }
                    }

                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 打开视频选择器
     */
    public void openVideoPicker(){
        // Without the permission the picker is simply not opened.
        if(!AppUtils.hasPermission(this)){
            return;
        }
        AlbumPicker.with(this)
                .setOnlyVideo()// 选择视频
                .setMaxCount(MAX_VIDEO_SELECT_PIECES)// 最大选择张数
                .setImageEngine(new PicassoEngine())//使用图片加载引擎
                .setCapture(false)//是否显示拍照
                .startForResult(VIDEO_SELECT_REQUEST_CODE);// 打开相册，请求码是300。
    }

    /**
     * Uploads the picked videos for this shop (with one upload token), then records those
     * uploaded for the shop and reloads its list.
     */
    private void onVideoSelected(Intent data) {
        // The picked URIs, kept final so the token callback can hand them to the worker thread.
        final List<Uri> videos = IntentExtras.getUriList(data);
        // The loading dialog stays up until the save response or a failure, and each of those
        // exits dismisses it.
        showLoading(null);
        ServerApi.getInstance().sendRequest(ApiPaths.uploadTokenPath, null, 0, new SimpleResponseListener() {
            @Override
            public void onEvent(JSONObject response) {
                if (response.optInt("code") != ServerApi.SUCCESS_CODE) {
                    dismissLoading();
                    return;
                }
                // The token arrives as the data string; syncPut blocks, so the uploads move to a
                // new thread.
                String token = response.optString("data");
                new Thread(() -> uploadVideos(videos, token)).start();
            }

            @Override
            public void onError() {
                dismissLoading();
            }
        });
    }

    /** Off the main thread: the upload blocks. */
    private void uploadVideos(List<Uri> videos, String token) {
        // A fresh upload client per call, sending over HTTPS to the fixed UPLOAD_HOST zone.
        UploadManager uploader = new UploadManager(new Configuration.Builder().useHttps(true)
                .zone(new FixedZone(new String[] {ServerApi.UPLOAD_HOST})).build());
        final Map<String, String> params = new HashMap<>();
        // Saved videos are tied to this shop's id, so this path only makes sense in shop mode.
        params.put("merchantsId", shopId);
        int uploaded = 0;
        for (Uri video : videos) {
            String path = AppUtils.getMediaInfo(video, this).getPath();
            // For shopId "12" and path "/sd/v.mp4" the key is "zmh_v12_<millis>.mp4"; the
            // millisecond time keeps keys of files uploaded in turn apart, and the original
            // extension is kept.
            String key = "zmh_v" + shopId + "_" + System.currentTimeMillis() + path.substring(path.lastIndexOf('.'));
            // Only successful uploads are listed, and the count rises only for them, so indices
            // stay dense: if the first file fails and the second succeeds, the second becomes
            // fileList[0].
            if (uploader.syncPut(path, key, token, null).isOK()) {
                params.put("fileList[" + uploaded++ + "].filePath", key);
            }
        }
        // The save request and the view updates in its callbacks go back to the UI thread; it is
        // sent whatever the success count.
        runOnUiThread(() -> ServerApi.getInstance().sendRequest(ApiPaths.merchantVideoSavePath, params, 1, new SimpleResponseListener() {
            @Override
            public void onEvent(JSONObject response) {
                dismissLoading();
                // Resetting to page 1 makes loadData rebuild the adapter, so the new videos show
                // from the top.
                pageNum = 1;
                loadData();
            }

            @Override
            public void onError() {
                dismissLoading();
            }
        }));
    }

    @Override
    public void onLazyLoad() {
        super.onLazyLoad();

        // Lazy loading follows the same mode split that onCreate uses.
        if(myUpload){
            loadMyVideos();
        }else{
            loadData();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed picker leaves everything unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == VIDEO_SELECT_REQUEST_CODE) {
            onVideoSelected(data);
            return;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shop_detail_activity);

        recyclerView=findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        TextView titleTxt = (TextView)findViewById(R.id.header_title_txt);

        myUpload = false;
        findViewById(R.id.imageBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The extra is optional; without it the screen stays in shop mode.
        if(getIntent().getExtras().containsKey("isMyUpload")){
            myUpload = getIntent().getExtras().getBoolean("isMyUpload");
        }
        // Own-uploads mode stops here, so shop fields, distance, the upload button, the map and
        // scroll listeners and the empty-view tap are never set up.
        if(myUpload){
            titleTxt.setText(getString(R.string.my_upload_video));

            loadMyVideos();

            return;
        }

        // Shop mode expects these string extras to be present.
        shopName = getIntent().getExtras().getString("shopName").trim();
        shopId = getIntent().getExtras().getString("shopId");
        String discount = getIntent().getExtras().getString("discount").trim();
        int distance = getIntent().getExtras().getInt("distance");
        address=getIntent().getExtras().getString("address").trim();
        String workTime=getIntent().getExtras().getString("workTime").trim();
        todaySigned=getIntent().getExtras().getBoolean("isTodaySign");
        lat=getIntent().getExtras().getFloat("lat");
        lon=getIntent().getExtras().getFloat("lon");

        titleTxt.setText(this.shopName);

        ((TextView)findViewById(R.id.addressText)).setText(address);
        ((TextView)findViewById(R.id.workTimeText)).setText(workTime);
        ((TextView)findViewById(R.id.discountText)).setText(discount);
        // the layout is shared with NewShopDetailActivity, which shows the shop in its list instead
        findViewById(R.id.shopInfoLayout).setVisibility(View.VISIBLE);

        // Distance is in metres: 850 gives "850m", 1500 gives "1.50km" (only above 1000), 1000
        // stays "1000m", and anything below 1 shows nothing.
        String distanceStr = distance+"m";
        if(distance>1000){
            distanceStr = String.format("%.2fkm",distance/1000f);
        }
        if(distance<1) {
            distanceStr = "";
        }
        TextView distanceText = findViewById(R.id.distanceText);
        distanceText.setText(distanceStr);

        final LottieAnimationView uploadVideoAnimaView = findViewById(R.id.navRightuploadVideoAnimaView);

        // The upload button appears only for a positive distance within MAX_UPLOAD_DISTANCE; 0
        // hides it.
        if(distance>0&&distance<=AppConfig.MAX_UPLOAD_DISTANCE){
            uploadVideoAnimaView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openVideoPicker();
                }
            });
            uploadVideoAnimaView.setVisibility(View.VISIBLE);
        }else{
            uploadVideoAnimaView.setVisibility(View.GONE);
        }

        ((LinearLayout)distanceText.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<String> params = new ArrayList<String>();
                if(MapUtils.isTencentMapInstalled()){
                    params.add(getString(R.string.tencen_map));
                }
                if(MapUtils.isBaiduMapInstalled()){
                    params.add(getString(R.string.baidu_map));
                }
                // With neither map app installed, a toast is shown and no dialog opens.
                if(params.size()==0){
                    showToast(getString(R.string.map_spport_error));
                    return;
                }
                ActionSheetDialog dlg = new ActionSheetDialog(ShopDetailActivity.this);
                dlg.setItems(getString(R.string.cancel),-1,params);
                dlg.setOnItemClickListener(new ActionSheetDialog.OnItemClickListener() {
                    @Override
                    public void onItemClick(int param, String content) {
                        // These locals are the user's current position and shadow the fields, so
                        // the shop's coordinates are read through ShopDetailActivity.this.
                        double lat = XApplication.getInstance().getLatitude();
                        double lon = XApplication.getInstance().getLongitude();
                        String fromName = getString(R.string.my_location);
                        if(content.equals(getString(R.string.tencen_map))){
                            MapUtils.openTencentMap(ShopDetailActivity.this,lat,lon,fromName
                                    ,ShopDetailActivity.this.lat,ShopDetailActivity.this.lon,ShopDetailActivity.this.address);
                        }else if(content.equals(getString(R.string.baidu_map))){
                            // Only the destination is converted for Baidu; the origin from
                            // XApplication is passed unchanged, and the two converted entries go
                            // in as the destination coordinates.
                            double[] baiduCoordinate = MapUtils.toBaiduCoordinate(ShopDetailActivity.this.lat,ShopDetailActivity.this.lon);

                            MapUtils.openBaiduMap(ShopDetailActivity.this,lat,lon,fromName
                                    ,baiduCoordinate[0],baiduCoordinate[1],ShopDetailActivity.this.address);
                        }
                    }
                });
                dlg.show();
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                //newState是当前RecyclerView滑动的状态
                if (newState == RecyclerView.SCROLL_STATE_IDLE) { //停止滑动
                    // Once scrolling settles, the video in view is started.
                    AppUtils.playVisibleVideo(recyclerView, false);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // Starts the first page for this shop as the screen opens.
        loadData();

        inRange = distance <= AppConfig.MAX_UPLOAD_DISTANCE;

        // Tapping the empty view opens the picker only when the shop is in range.
        findViewById(R.id.notVideoLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!inRange){
                    return;
                }
                openVideoPicker();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback stops when the activity leaves the foreground.
        AppUtils.stopVideoPlayback(recyclerView);
    }

    @Override
    protected void loadData(){
        if(loading){
            return;
        }
        loading=true;

        Map<String, String> params = new HashMap<>();
        params.put("pageNum", String.valueOf(pageNum));
        params.put("pageSize", String.valueOf(50));
        params.put("merchantsId",shopId);

        ServerApi.getInstance().sendRequest(ApiPaths.merchantVideoListPath, params, 0, new ServerApi.ResponseListener() {
            @Override
            public void onError() {
                loading = false;
            }

            @Override
            public void onNetworkProblem(String msg) {
                loading = false;
            }

            @Override
            public void onEvent(JSONObject response) {
                DebugLog.logDebugFormat("response:%s", response.toString());

                loading=false;

                try {
                    int code = response.optInt("code");
                    if(code != ServerApi.SUCCESS_CODE){
                        return;
                    }
                    JSONObject dataJson = response.optJSONObject("data");
                    pageNum = dataJson.optInt("pageNum" );
                    hasNextPage = dataJson.optBoolean("hasNextPage");


                    JSONArray jsonArray = dataJson.optJSONArray("list");

                    // An empty page shows notVideoLayout; in range, its text becomes the no-video
                    // line plus the upload prompt, otherwise it keeps the layout's text.
                    if(jsonArray.length()==0){
                        findViewById(R.id.notVideoLayout).setVisibility(View.VISIBLE);
                        if(inRange) {
                            String info = getString(R.string.not_video)
                                    + "\n" + getString(R.string.now_upload);
                            ((TextView)findViewById(R.id.noVideoText)).setText(info);
                        }
                        return;
                    }

                    if(jsonArray.length()>0){
                        findViewById(R.id.notVideoLayout).setVisibility(View.GONE);
                        // Same replace-or-append step as in loadMyVideos: page 1 rebuilds the
                        // adapter and later pages extend videoList.
                        if(pageNum==1){
                            videoList=jsonArray;
                            adapter=new VideoListAdapter(ShopDetailActivity.this,videoList,myUpload);
                            adapter.setLoadMoreListener(ShopDetailActivity.this);
                            recyclerView.setAdapter(adapter);
                        }else{
                            for(int i=0;i<jsonArray.length();i++){
                                videoList.put(jsonArray.get(i));
                            }
                            adapter.notifyDataSetChanged();
                        }
                    }

                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

}
