/*
 * Builds the shopping screen: one tab and pager page per goods category fetched from the server, a
 * cart view that opens a cart dialog, and a checkout path that matches selected cart entries
 * against the goods shown in the child pages. loadGoodsTypes starts a background thread that
 * downloads a text list of category video paths and, alongside it, requests the categories. Each
 * result calls updatePages, which pairs categories with paths by index and rebuilds the pager
 * adapter. pageItems and videoPaths change only on the UI thread, and the loading flag prevents
 * overlapping category requests.
 */
package com.ralrodex.zmh.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.ralrodex.zmh.R;
import com.ralrodex.zmh.activity.BaseActivity;
import com.ralrodex.zmh.activity.ConfirmOrderActivity;
import com.ralrodex.zmh.activity.NewMainActivity;
import com.ralrodex.zmh.application.XApplication;
import com.ralrodex.zmh.server.ServerApi;
import com.ralrodex.zmh.view.ShoppingCartView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import n4.ShoppingPagerAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import u4.CartDialog;

import v4.CartGoods;
import v4.GoodsCategory;

import com.ralrodex.zmh.server.ApiPaths;
import app.util.DebugLog;

/**
 * The last created instance is kept in a static field so other screens can reach it through
 * getInstance.
 */
public class ShoppingFragment extends BaseFragment {

    private static ShoppingFragment instance;

    private ViewPager2 viewPager;
    private ShoppingPagerAdapter pagerAdapter;
    private List<String> videoPaths;
    private TabLayout tabLayout;
    private List<GoodsCategory> pageItems;
    private ShoppingCartView cartView;
    /** Where the category videos and their list are, a setting so that runs can point it elsewhere. */
    public static String mediaHost = "https://media.example/";

    private void updatePages() {
        // With no categories yet, the paths are only kept; the category response calls this again,
        // so either order of arrival ends with paired titles.
        if (pageItems.size() == 0) {
            return;
        }
        DebugLog.logDebug("createChildPage update");
        // Pairs by index up to the shorter list; for example 4 categories and 3 paths set titles
        // on the first 3 and leave the fourth unchanged.
        for (int i = 0; i < pageItems.size() && i < videoPaths.size(); i++) {
            GoodsCategory category = pageItems.get(i);
            category.setTitle(videoPaths.get(i));
        }

        // A new adapter is set rather than notifying the old one, so the child pages are recreated
        // from the current list.
        pagerAdapter = new ShoppingPagerAdapter(this, pageItems);
        viewPager.setOffscreenPageLimit(5);// 保留页面个数
        viewPager.setAdapter(pagerAdapter);
    }

    /**
     * This returns null until the first onCreate.
     */
    public static ShoppingFragment getInstance() {
        return instance;
    }

    public static ShoppingFragment newInstance() {
        ShoppingFragment fragment = new ShoppingFragment();
        return fragment;
    }

    /**
     * Stops video in each goods child page.
     */
    private void stopChildGoodsVideo() {
        // Without an adapter, no child pages have been created yet.
        if (pagerAdapter == null) {
            return;
        }

        FragmentManager childFragmentManager = getChildFragmentManager();
        List<Fragment> fragmentList = childFragmentManager.getFragments();
        if (fragmentList == null || fragmentList.size() == 0) {
            return;
        }
        for (Fragment fragment : fragmentList) {
            // Only GoodsFragment children are touched; other child fragments are skipped.
            if (fragment instanceof GoodsFragment) {
                GoodsFragment goodsFragment = (GoodsFragment)fragment;
                goodsFragment.stopVideoPlayback();
            }
        }
    }

    // Checkout selected goods
    public void checkoutSelected(List<CartGoods> selectedItems, String remark) {
        // The shopping tab is shown before any check, so even an empty selection switches to this
        // screen.
        NewMainActivity.getInstance().showShoppingTab();

        if (selectedItems == null || selectedItems.size() == 0) {
            return;
        }
        if (pagerAdapter == null) {
            return;
        }

        FragmentManager childFragmentManager = getChildFragmentManager();
        List<Fragment> fragmentList = new ArrayList<>(childFragmentManager.getFragments());
        List<CartGoods> checkoutList = new ArrayList<>();
        // Each selected entry is searched for in every goods page, so a goods listed in several
        // pages matches, and is added, once per matching entry.
        for (int i = 0; i < selectedItems.size(); i++) {
            CartGoods curItem = selectedItems.get(i);

            for (Fragment fragment : fragmentList) {
                if (fragment instanceof GoodsFragment) {
                    GoodsFragment goodsFragment = (GoodsFragment)fragment;
                    List<CartGoods> goodsList = goodsFragment.goodsList;
                    if (goodsList == null || goodsList.size() <= 0) {
                        continue;
                    }

                    for (int j = 0; j < goodsList.size(); j++) {
                        CartGoods goods = goodsList.get(j);
                        String specValue = goods.findSpecValue(curItem.getSpecId());

                        // An entry matches when its goods id equals the selected one and
                        // findSpecValue gives null for the selected spec id; the matched goods
                        // then takes that spec and the selected count.
                        if (curItem.getGoodsId().equals(goods.getGoodsId()) && specValue == null) {
                            goods.markSpecSelected(curItem.getSpecId());
                            goods.setCount(curItem.getCount());
                            checkoutList.add(goods);
                        }
                    }
                }
            }
        }

        // No match means none of the selected goods appears in any page, so a message is shown and
        // nothing is opened.
        if (checkoutList.size() == 0) {
            ((BaseActivity)getActivity()).showToast(getString(R.string.goods_down_msg));
            return;
        }

        // The matched goods are passed on through the application object; only the remark goes in
        // the intent, and only when it is not empty.
        XApplication.getInstance().setCheckoutList(checkoutList);
        cartView.refresh();
        Intent intent = new Intent(getContext(), ConfirmOrderActivity.class);
        if (remark != null && remark.length() > 0) {
            intent.putExtra("remark", remark);
        }
        startActivity(intent);
    }

    // Reads the video path list from the remote text file, then updates the pages on the UI thread
    public void loadVideoPathList() {
        // Runs on a background thread from loadGoodsTypes; videoPaths, which the UI thread reads,
        // takes the paths on the UI thread.
        List<String> paths = new ArrayList<>();

        URL url= null;
        HttpURLConnection con = null;
        InputStream is = null;
        BufferedReader reader = null;
        try {
            // Each line is trimmed and appended to mediaHost, so a blank line still adds the bare
            // prefix.
            url = new URL(mediaHost + "ad_category_video.txt");
                con =(HttpURLConnection)url.openConnection();

                is = con.getInputStream();
                // Any exception, including one from opening the stream, leaves the list empty, and
                // so does a status other than 200.
                if(con.getResponseCode()==200){
                    reader=new BufferedReader(new InputStreamReader(is));
                    String readLine; // 一次读入一行，直到读入null为文件结束
                    while ((readLine = reader.readLine()) != null) {
                        paths.add(mediaHost + readLine.trim());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                DebugLog.logDebug("readVideoPath failed1");
            } finally {
                if (con != null){
                    //关闭连接
                    con.disconnect();
                }
                // Closing the reader also closes the stream beneath it.
                if(reader!=null){
                    try {
                        reader.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        // An empty result is still posted below, so a failed download clears the paths loaded
        // before.
        if (paths.size() == 0) {
            DebugLog.logDebug("readVideoPath failed3");
        }

        // The fragment may have left its activity by the time the download ends.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The lists change only on the UI thread, where updatePages and the tab mediator read
        // them.
        activity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                DebugLog.logDebug("readVideoPath update");
                videoPaths.clear();
                videoPaths.addAll(paths);
                updatePages();
            }
        });
    }

    /**
     * Removes the tabs and pages before reloading; if a category request is already pending, the
     * reload is dropped and that request's response fills the pages again.
     */
    public void reloadAll() {
        tabLayout.removeAllTabs();
        pageItems.clear();
        pagerAdapter.notifyDataSetChanged();
        loadGoodsTypes();

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // It is set on every creation, so getInstance returns the most recent fragment.
        instance = this;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.shopping_fragment, container, false);

        viewPager = view.findViewById(R.id.viewPager);
        tabLayout = view.findViewById(R.id.tabLayout);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                stopChildGoodsVideo();
            }
        });

        videoPaths = new ArrayList<>();
        pageItems = new ArrayList<>();
        // The pager starts with an empty adapter, which updatePages replaces once categories
        // arrive.
        pagerAdapter = new ShoppingPagerAdapter(this, pageItems);
        viewPager.setOffscreenPageLimit(5);// 保留页面个数
        viewPager.setAdapter(pagerAdapter);

        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(TabLayout.Tab tab, int position) {
                // Tab titles come from the category names in pageItems, matched by position.
                tab.setText(pageItems.get(position).getName());
            }
        });
        tabLayoutMediator.attach();

        cartView = view.findViewById(R.id.shoppingCartView);
        // The cart view refreshes when the dialog closes, so counts changed in the dialog show up.
        cartView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CartDialog dialog = new CartDialog(getActivity());
                dialog.setDismissListener(new CartDialog.DismissListener() {
                    @Override
                    public void onDismiss() {
                        cartView.refresh();
                    }
                });
                dialog.show();
            }
        });
        loadGoodsTypes();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        cartView.refresh();
        // An empty category list on resume, for example after a failed first request, triggers
        // another load.
        if (pageItems.size() == 0) {
            loadGoodsTypes();
        }
    }

    /**
     * The cart view exists only after onCreateView, hence the null check.
     */
    public void refreshCart() {
        if (cartView != null) {
            cartView.refresh();
        }
    }

    // Load goods category
    public void loadGoodsTypes() {
        // The check comes before the thread starts, so no second path download begins while a
        // request is pending.
        if (loading) {
            return;
        }

        // The path download runs off the UI thread, alongside the category request.
        Thread loadThread = new Thread(){
            public void run(){
                loadVideoPathList();
            }
        };
        loadThread.start();

        // loading is set only after the thread starts, and each of the three callbacks clears it.
        loading = true;
        Map<String, String> params = new HashMap<>();
        params.put("goodsClass", "1");

        ServerApi.getInstance().sendRequest(ApiPaths.goodsTypesPath, params, 0, new ServerApi.ResponseListener() {
            @Override
            public void onError() {
                loading = false;
                DebugLog.logDebug("error");
            }

            @Override
            public void onNetworkProblem(String errorInfo) {
                loading = false;
            }

            @Override
            public void onEvent(JSONObject response) throws JSONException {
                DebugLog.logDebugFormat("response:%s", response.toString());
                loading = false;
                if (response.optInt("code") != ServerApi.SUCCESS_CODE) {
                    return;
                }

                JSONArray jsonArray = response.optJSONArray("data");
                // An empty array keeps the current categories and tabs.
                if (jsonArray.length() == 0) {
                    return;
                }
                // The old categories are replaced, and one tab is added for each new category.
                pageItems.clear();

                for (int i = 0; i < jsonArray.length(); i++) {
                    GoodsCategory goodsCategory = GoodsCategory.fromJson(jsonArray.getJSONObject(i));
                    pageItems.add(goodsCategory);
                    tabLayout.addTab(tabLayout.newTab().setText(goodsCategory.getName()));
                }
                DebugLog.logDebug("requestGoodsType update");
                updatePages();
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only hiding stops the child videos; showing the fragment does not restart them here.
        if (!isVisibleToUser) {
            stopChildGoodsVideo();
        }
    }
}
