/*
 * Hosts a tab strip and a ViewPager2 of ShopFragment pages, one per merchant category fetched from
 * the server. tabList is shared by ShopPagerAdapter, the TabLayoutMediator that titles the tabs,
 * and loadTabs, which refills it and notifies the adapter. After a location result, each
 * ShopFragment the child fragment manager holds is reloaded. Reselecting a tab or hiding this
 * fragment stops video playback in those pages. The static instance set in onCreate is what the
 * location callback uses to reach this fragment.
 */
package com.ralrodex.zmh.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.ralrodex.zmh.R;
import com.ralrodex.zmh.activity.NewMainActivity;
import com.ralrodex.zmh.server.ServerApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import n4.ShopPagerAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.content.ContextCompat;

import v4.GoodsCategory;

import com.ralrodex.zmh.server.ApiPaths;

import app.util.AppUtils;
import app.util.DebugLog;

public class NewMainFragment extends Fragment {
    private static NewMainFragment instance;

    public static NewMainFragment getInstance() {
        return instance;
    }

    public static NewMainFragment newInstance() {
        NewMainFragment fragment = new NewMainFragment();
        return fragment;
    }

    private View rootView;
    private ViewPager2 viewPager;
    private TabLayout tabLayout;

    private List<GoodsCategory> tabList;
    private ShopPagerAdapter pagerAdapter;

    /**
     * Returns early until onCreateView has made the adapter; iterates a snapshot copy of the child
     * fragments, so only ShopFragment pages already created are reloaded.
     */
    public void refreshShopFragments() {
        if (pagerAdapter == null) {
            return;
        }
        FragmentManager fm = getChildFragmentManager();
        List<Fragment> children = new ArrayList<>(fm.getFragments());
        for (Fragment fragment : children) {
            if (fragment instanceof ShopFragment) {
                ShopFragment shopFragment = (ShopFragment) fragment;
                shopFragment.reload();
            }
        }
    }

    /**
     * Guards loadTabs against overlapping requests; each response path clears it.
     */
    private boolean loadingTabs;

    /**
     * Loads the category tabs at most once at a time. loadingTabs is cleared however the request
     * ends.
     */
    public void loadTabs() {
        if (loadingTabs) {
            return;
        }
        loadingTabs = true;
        Map<String, String> params = new HashMap<>();
        params.put("pageNum", "1");
        params.put("pageSize", String.valueOf(1));
        ServerApi.getInstance().sendRequest(ApiPaths.merchantTypesPath, params, 1, new ServerApi.ResponseListener() {
            @Override
            public void onError() {
                DebugLog.logDebug("error");
                loadingTabs = false;
            }

            @Override
            public void onNetworkProblem(String errMsg) {
                DebugLog.logDebugFormat("onNetworkProblem:%s", errMsg);
                loadingTabs = false;
            }

            @Override
            public void onEvent(JSONObject json) throws JSONException {
                DebugLog.logDebugFormat("response:%s", json.toString());
                loadingTabs = false;
                int code = json.optInt("code");
                if (code == ServerApi.SUCCESS_CODE) {
                    // The category data is a bare array under data, not a paged object; an empty
                    // array returns before tabList is cleared, so the existing tabs stay.
                    JSONArray array = json.optJSONArray("data");
                    if (array.length() == 0) {
                        return;
                    }
                    // tabList is rebuilt in place because the pager adapter and the mediator hold
                    // this same list.
                    tabList.clear();
                    for (int i = 0; i < array.length(); i++) {
                        GoodsCategory category = GoodsCategory.fromJson(array.getJSONObject(i));
                        tabList.add(category);
                        tabLayout.addTab(tabLayout.newTab().setText(category.getName()));
                    }
                    pagerAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Pauses the list of every attached ShopFragment through AppUtils.stopVideoPlayback. It is called
     * from the tab listener and when this fragment becomes hidden.
     */
    public void pauseShopFragments() {
        // Does nothing before the adapter exists; like refreshShopFragments, it works only on
        // ShopFragment pages the child manager currently holds.
        if (pagerAdapter == null) {
            return;
        }
        FragmentManager fm = getChildFragmentManager();
        List<Fragment> children = new ArrayList<>(fm.getFragments());
        for (Fragment fragment : children) {
            if (fragment instanceof ShopFragment) {
                ShopFragment shopFragment = (ShopFragment) fragment;
                AppUtils.stopVideoPlayback(shopFragment.getRecyclerView());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set unconditionally, so the most recently created NewMainFragment is the one getInstance
        // returns.
        instance = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.new_main_fragment, container, false);

        viewPager = rootView.findViewById(R.id.viewPager);
        tabLayout = rootView.findViewById(R.id.tabLayout);
        // Only reselecting the current tab has an effect: it pauses video in the shop pages.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                pauseShopFragments();
            }
        });
        // Created here, before the adapter and mediator, which both read it by position.
        tabList = new ArrayList<>();
        // The adapter shares tabList, so changes made in loadTabs take effect on
        // notifyDataSetChanged.
        pagerAdapter = new ShopPagerAdapter(this, tabList);
        viewPager.setAdapter(pagerAdapter);

        // Each tab's title is taken from tabList at the page's position; attach needs the
        // ViewPager2 adapter set first, which is why it follows setAdapter.
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(TabLayout.Tab tab, int position) {
                tab.setText(tabList.get(position).getName());
            }
        });
        tabLayoutMediator.attach();

        NewMainActivity.getInstance().addLocationCallback(new NewMainActivity.LocationCallback() {
            @Override
            public void onLocationResult(boolean success) {
                // Goes through the static instance rather than this fragment, and reloads the
                // pages whether or not the location lookup succeeded.
                NewMainFragment.getInstance().refreshShopFragments();
            }
        });

        String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION};
        if (ContextCompat.checkSelfPermission(getContext(), permissions[0]) == PackageManager.PERMISSION_GRANTED) {
            // The location request is posted 200 ms later and only when coarse location permission
            // is granted; without permission no request is made here, but the tabs still load.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    NewMainActivity.getInstance().requestLocation(false);
                }
            }, 200);
        }
        // Tabs load regardless of permission; pages appear once the response fills tabList.
        loadTabs();
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only hiding has an effect here; becoming visible does not resume playback.
        if (!isVisibleToUser) {
            pauseShopFragments();
        }
    }
}
