/*
 * Header with two tabs, near and score rank, over a ViewPager of nested pages from
 * MainPagerAdapter. Tab clicks and the pager settling both set currentTab and call updateTabs, so
 * the header follows either way of changing pages. The header's right controls first check login,
 * then open the week-rank range screen on tab 1 when the user may view it, or the discount list
 * with the stored coordinates on tab 0. When the fragment is shown with autoPlay set it plays
 * visible videos in the follow or near page, and when it is hidden it stops the near page's
 * videos.
 */
package com.ralrodex.zmh.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.ralrodex.zmh.R;
import com.ralrodex.zmh.activity.BaseActivity;
import com.ralrodex.zmh.activity.DiscountListActivity;
import com.ralrodex.zmh.activity.RangeChooseActivity;
import com.ralrodex.zmh.application.XApplication;

import n4.MainPagerAdapter;

import app.model.UserInfo;

import app.util.AppUtils;

public class MainFragment extends Fragment {
    private View rootView;
    private ViewPager viewPager;
    private int currentTab;
    /**
     * Global switch read only when this fragment becomes visible; while it is false, showing the
     * fragment starts no video.
     */
    public static boolean autoPlay;

    /**
     * Maps the near text to tab 0 and the score-rank text to tab 1, then updates the header and
     * moves the pager; any other id keeps the current tab.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.nearTypeText) {
                currentTab = 0;
            } else if (v.getId() == R.id.scoreRankTypeText) {
                currentTab = 1;
            }
            updateTabs(currentTab);
            viewPager.setCurrentItem(currentTab);
        }
    };

    /**
     * For tab 1 the near text drops to alpha 0.4, score rank is at 1.0, the right button is shown
     * and the right text is gone; tab 0 gives the reverse, and any other value dims both tabs and
     * hides both controls.
     */
    private void updateTabs(int tab) {
        TextView nearText = (TextView) rootView.findViewById(R.id.nearTypeText);
        TextView scoreRankText = (TextView) rootView.findViewById(R.id.scoreRankTypeText);
        nearText.setAlpha(tab == 0 ? 1.f : 0.4f);
        scoreRankText.setAlpha(tab == 1 ? 1.f : 0.4f);
        rootView.findViewById(R.id.header_right_btn).setVisibility(tab == 1 ? View.VISIBLE : View.GONE);
        TextView rightTxt = (TextView) rootView.findViewById(R.id.header_right_txt);
        rightTxt.setVisibility(tab == 0 ? View.VISIBLE : View.GONE);
        rightTxt.setText(R.string.one_yuan);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.main_fragment, container, false);
        rootView.findViewById(R.id.nearTypeText).setOnClickListener(tabClickListener);
        rootView.findViewById(R.id.scoreRankTypeText).setOnClickListener(tabClickListener);
        viewPager = (ViewPager) rootView.findViewById(R.id.mainViewPager);
        currentTab = 0;
        updateTabs(currentTab);

        // Keeps up to two pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(new MainPagerAdapter(getChildFragmentManager(), getActivity()));
        viewPager.setCurrentItem(currentTab, false);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // sync the header tabs once the pager has settled
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    // Reading the settled page keeps the header in step with swipes, which never
                    // pass through tabClickListener.
                    currentTab = viewPager.getCurrentItem();
                    updateTabs(currentTab);
                }
            }
        });

        rootView.findViewById(R.id.header_right_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // checkLogin gates both header actions; when it returns false nothing else happens
                // here.
                if (!AppUtils.checkLogin(getActivity())) {
                    return;
                }
                if (currentTab == 1) {
                    UserInfo userInfo = XApplication.getInstance().getUser();
                    // A missing user, or one whose canViewWeekRank is false, gets the limit toast
                    // instead of the range screen.
                    if (userInfo != null && userInfo.canViewWeekRank()) {
                        Intent intent = new Intent(getActivity(), RangeChooseActivity.class);
                        startActivity(intent);
                    } else {
                        ((BaseActivity) getActivity()).showToast(getString(R.string.find_week_rank_limit));
                    }
                }
            }
        });

        rootView.findViewById(R.id.header_right_txt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.checkLogin(getActivity())) {
                    return;
                }
                if (currentTab == 0) {
                    Intent intent = new Intent(getActivity(), DiscountListActivity.class);
                    // Passes the coordinates stored in the application as the lat and lng extras.
                    intent.putExtra("lat", XApplication.getInstance().getLatitude());
                    intent.putExtra("lng", XApplication.getInstance().getLongitude());
                    startActivity(intent);
                }
            }
        });

        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // On show with autoPlay set, plays the visible video of whichever of the follow and near
        // pages currently has the visible hint; on hide, only the near page's playback is stopped.
        if (isVisibleToUser) {
            if (autoPlay) {
                boolean followSelected = (FollowFragment.getFollowInstance() != null &&
                        FollowFragment.getFollowInstance().getUserVisibleHint());
                if (followSelected) {
                    AppUtils.playVisibleVideo(FollowFragment.getFollowInstance().getRecyclerView(), autoPlay);
                }
                boolean nearSelected = (NearFragment.getInstance() != null &&
                        NearFragment.getInstance().getUserVisibleHint());
                if (nearSelected) {
                    AppUtils.playVisibleVideo(NearFragment.getInstance().getRecyclerView(), autoPlay);
                }
            }
        } else {
            if (NearFragment.getInstance() != null) {
                AppUtils.stopVideoPlayback(NearFragment.getInstance().getRecyclerView());
            }
        }
    }
}
