/*
 * Shows one shop: onCreate builds a header item from intent extras and puts it first in a
 * RecyclerView list, then loadData pages in the shop's videos from the server. The header stays at
 * index 0 when page 1 reloads the list. When scrolling stops, visible video plays, and onPause
 * stops playback. It also offers navigation in installed map apps and an upload bar that opens an
 * image picker when uploading is allowed.
 */
package com.ralrodex.zmh.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrodex.zmh.R;
import com.ralrodex.zmh.albumlibrary.AlbumPicker;
import com.ralrodex.zmh.albumlibrary.engine.PicassoEngine;
import com.ralrodex.zmh.application.XApplication;
import com.ralrodex.zmh.server.ServerApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import n4.ShopDetailAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

import config.AppConfig;
import dialog.ActionSheetDialog;
import v4.DynamicInfo;
import v4.RankItem;
import com.ralrodex.zmh.server.ApiPaths;
import app.util.AppUtils;
import app.util.DebugLog;
import app.util.MapUtils;

public class NewShopDetailActivity extends BaseActivity {
    /**
     * Shop coordinates from the intent extras, used as the navigation destination; a missing extra
     * reads as 0.
     */
    public float lat;
    public float lon;
    private RecyclerView recyclerView;
    private List<DynamicInfo> items;
    private ShopDetailAdapter adapter;
    private String shopId;
    private String shopName;
    private String address;
    private String score;
    private String price;
    private String city;
    private boolean todaySigned;
    private boolean canUpload;
    private DynamicInfo headerItem;

    /**
     * Offers only the map apps that are installed; with none installed it shows a toast and
     * returns.
     */
    public void showMapNavigation() {

        List<String> options = new ArrayList<>();
        if (MapUtils.isTencentMapInstalled()) {
            options.add(getString(R.string.tencen_map));
        }
        if (MapUtils.isBaiduMapInstalled()) {
            options.add(getString(R.string.baidu_map));
        }
        if (options.size() == 0) {
            showToast(getString(R.string.map_spport_error));
            return;
        }
        final ActionSheetDialog sheet = new ActionSheetDialog(this);
        sheet.setItems(getString(R.string.cancel), -1, options);
        sheet.setOnItemClickListener(new ActionSheetDialog.OnItemClickListener() {
            @Override
            public void onItemClick(int index, String item) {
                // The start point is the last position stored in XApplication by the location
                // flow.
                double latitude = XApplication.getInstance().getLatitude();
                double longitude = XApplication.getInstance().getLongitude();
                String fromAddress = getString(R.string.my_location);
                // The chosen item is matched by its label, so these strings must be the same ones
                // added to the options list.
                if (item.equals(getString(R.string.tencen_map))) {
                    MapUtils.openTencentMap(NewShopDetailActivity.this, latitude,
                            longitude, fromAddress, lat, lon, address);
                } else if (item.equals(getString(R.string.baidu_map))) {
                    // Baidu Maps needs the destination in its own coordinate system
                    double[] bd = MapUtils.toBaiduCoordinate(lat, lon);
                    MapUtils.openBaiduMap(NewShopDetailActivity.this, latitude, longitude, fromAddress,
                            bd[0], bd[1], address);
                }
            }
        });
        sheet.show();
    }

    public void pickImages() {
        // Returns quietly when AppUtils.hasPermission is false. Otherwise the picker allows up to
        // two images and returns under code 300.
        if (!AppUtils.hasPermission(this)) {
            return;
        }
        AlbumPicker.with(this).setup().setMaxCount(2)
                .setImageEngine(new PicassoEngine()).setFlag(false)
                .startForResult(300);
    }

    @Override
    public void onLazyLoad() {
        super.onLazyLoad();
        // Goes through loadData, whose loading flag drops any call made while a request is still
        // pending.
        loadData();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shop_detail_activity);
        // The extras shopName, locationInfo, signInfo, address, workTime, videoPath, branchName
        // and categories must all be present, because each one is trimmed.
        shopName = getIntent().getExtras().getString("shopName").trim();
        findViewById(R.id.imageBack).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView titleTxt = (TextView) findViewById(R.id.header_title_txt);
        titleTxt.setText(shopName);
        shopId = getIntent().getExtras().getString("shopId");
        String locationInfo = getIntent().getExtras().getString("locationInfo").trim();
        String signInfo = getIntent().getExtras().getString("signInfo").trim();
        // Reads as 0 when absent, which passes the distance check for uploading.
        int distance = getIntent().getExtras().getInt("distance");
        address = getIntent().getExtras().getString("address").trim();
        score = getIntent().getExtras().getString("score");
        city = getIntent().getExtras().getString("city");
        price = getIntent().getExtras().getString("price");
        String workTime = getIntent().getExtras().getString("workTime").trim();
        todaySigned = getIntent().getExtras().getBoolean("isTodaySign");
        String videoPath = getIntent().getExtras().getString("videoPath").trim();
        lat = getIntent().getExtras().getFloat("lat");
        lon = getIntent().getExtras().getFloat("lon");
        items = new ArrayList<DynamicInfo>();
        // Kept in a field so that a reload of page 1 can put it back at index 0 after clearing the
        // list.
        headerItem = new DynamicInfo();
        RankItem shopItem = new RankItem();
        shopItem.setAddress(address);
        shopItem.setShopId(shopId);
        shopItem.setWorkTime(workTime);
        shopItem.setLocationInfo(locationInfo);
        shopItem.setSignInfo(signInfo);
        shopItem.setDistance(distance);
        shopItem.setShopName(shopName);
        shopItem.setScore(score);
        shopItem.setCity(city);
        shopItem.setPrice(price);
        String branchName = getIntent().getExtras().getString("branchName").trim();
        shopItem.setBranchName(branchName);
        String categories = getIntent().getExtras().getString("categories").trim();
        shopItem.setCategories(categories);
        headerItem.setVideoPath(videoPath);
        headerItem.setShop(shopItem);
        items.add(headerItem);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        adapter = new ShopDetailAdapter(this, items);
        adapter.setLoadMoreListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                switch (newState) {
                    // 停止滑动
                    case RecyclerView.SCROLL_STATE_IDLE:
                        // When scrolling stops, AppUtils.playVisibleVideo picks the video to play
                        // among the visible rows.
                        AppUtils.playVisibleVideo(recyclerView, false);
                        break;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        // The request is asynchronous, so canUpload below is set before any reply is handled.
        loadData();
        // Uploading needs both the caller's flag and a distance within AppConfig.MAX_UPLOAD_DISTANCE.
        canUpload = getIntent().getExtras().getBoolean("canUpload", false) && distance <= AppConfig.MAX_UPLOAD_DISTANCE;
        // the bar is the upload entry here
        findViewById(R.id.notVideoLayout).setVisibility(canUpload ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.noVideoText)).setText(R.string.now_upload);
        findViewById(R.id.notVideoLayout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The bar is only visible when canUpload is true; this check repeats that rule at
                // click time.
                if (!canUpload) {
                    return;
                }
                pickImages();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops any playing video when the screen leaves the foreground.
        AppUtils.stopVideoPlayback(recyclerView);
    }

    @Override
    protected void loadData() {
        // The loading flag prevents overlapping requests; each answer, or a failure, clears it.
        if (loading) {
            return;
        }
        loading = true;
        Map<String, String> params = new HashMap<>();
        // Requests the page in pageNum with a fixed page size of 50 for this shop's id.
        params.put("pageNum", String.valueOf(pageNum));
        params.put("pageSize", String.valueOf(50));
        params.put("merchantsId", shopId);
        ServerApi.getInstance().sendRequest(ApiPaths.merchantVideoListPath, params, 0, new ServerApi.ResponseListener() {

            @Override
            public void onError() {
                loading = false;
            }

            @Override
            public void onEvent(JSONObject response) {
                DebugLog.logDebugFormat("response:%s", response.toString());
                loading = false;
                try {
                    int code = response.optInt("code");
                    // Only the success code is treated as success. Any other response leaves the
                    // list unchanged.
                    if (code != ServerApi.SUCCESS_CODE) {
                        return;
                    }
                    JSONObject data = response.optJSONObject("data");
                    // The paging state comes from the server's reply and overwrites the local
                    // pageNum and hasNextPage.
                    pageNum = data.optInt("pageNum");
                    hasNextPage = data.optBoolean("hasNextPage");
                    JSONArray dataArray = data.optJSONArray("list");
                    // An empty later page returns early; an empty first page leaves only the
                    // header in place.
                    if (dataArray.length() == 0 && pageNum > 1) {
                        return;
                    }
                    List<DynamicInfo> pageItems = new ArrayList<>();
                    for (int i = 0; i < dataArray.length(); i++) {
                        // If any element fails to parse, the catch below drops the whole page and
                        // leaves the list unchanged.
                        pageItems.add(DynamicInfo.fromJson(dataArray.getJSONObject(i)));
                    }
                    // the first page replaces the list but keeps the shop header
                    if (pageNum == 1) {
                        items.clear();
                        items.add(headerItem);
                    }
                    items.addAll(pageItems);
                    // The whole list is redrawn after every page that is applied.
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNetworkProblem(String msg) {
                loading = false;
            }
        });
    }
}
