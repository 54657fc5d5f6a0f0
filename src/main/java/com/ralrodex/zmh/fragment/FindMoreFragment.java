/*
 * Hosts a ViewPager of nested pages supplied by FindMorePagerAdapter, opened on page 0 without
 * animation. When the fragment stops being visible to the user, setUserVisibleHint stops video
 * playback in the lists of the current FollowFragment and DynamicFragment instances, which it
 * reaches through their static getters.
 */
package com.ralrodex.zmh.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.ralrodex.zmh.R;

import n4.FindMorePagerAdapter;

import app.util.AppUtils;

/**
 * 发现
 */
public class FindMoreFragment extends Fragment {
    private View rootView;
    private ViewPager viewPager;
    private int currentPosition;

    public static FindMoreFragment newInstance() {
        FindMoreFragment fragment = new FindMoreFragment();
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.find_more_fragment, container, false);
        viewPager = rootView.findViewById(R.id.findMoreViewPager);
        currentPosition = 0;
        // Keeps up to three pages on each side of the current one alive, so their lists and
        // players are not rebuilt while swiping between pages.
        viewPager.setOffscreenPageLimit(3);
        // Uses the child fragment manager, so the pages are nested in this fragment.
        viewPager.setAdapter(new FindMorePagerAdapter(getChildFragmentManager(), getActivity()));
        viewPager.setCurrentItem(currentPosition, false);
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only hiding acts; becoming visible starts nothing here. Each getter is null-checked
        // because it can return null, as FollowFragment's does before any follow page has been
        // created.
        if (!isVisibleToUser) {
            if (FollowFragment.getFollowInstance() != null) {
                AppUtils.stopVideoPlayback(FollowFragment.getFollowInstance().getRecyclerView());
            }
            if (DynamicFragment.getInstance() != null) {
                AppUtils.stopVideoPlayback(DynamicFragment.getInstance().getRecyclerView());
            }
        }
    }

}
