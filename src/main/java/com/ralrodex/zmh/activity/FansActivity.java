/*
 * A two-tab page for fans (index 0) and follows (index 1) backed by a ViewPager. Tab taps set
 * selectedTab, highlight the tab at once and move the pager. Swipes update selectedTab and the
 * highlight only once the pager settles. highlightTab is the only place that changes tab
 * appearance, by alpha.
 */
package com.ralrodex.zmh.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ralrodex.zmh.R;

import n4.FansPagerAdapter;

// 粉丝页面
public class FansActivity extends BaseActivity
{
    private ViewPager viewPager;
    /**
     * Mirrors the pager position: set by tab taps and resynced from getCurrentItem after each
     * swipe settles.
     */
    private int selectedTab;

    private View.OnClickListener tabClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // An id that matches neither tab leaves selectedTab unchanged and just reapplies the
            // current page.
            if (v.getId() == R.id.fansTypeText)
            {
                selectedTab = 0;
                highlightTab(selectedTab);
            } else if (v.getId() == R.id.followTypeText)
            {
                selectedTab = 1;
                highlightTab(selectedTab);
            }
            // The one-argument setCurrentItem animates the switch, unlike the initial set in
            // onCreate.
            viewPager.setCurrentItem(selectedTab);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fans);

        findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        viewPager = (ViewPager) findViewById(R.id.mainViewPager);
        findViewById(R.id.fansTypeText).setOnClickListener(tabClickListener);
        findViewById(R.id.followTypeText).setOnClickListener(tabClickListener);

        // Starts on the fans tab; setCurrentItem with false below jumps there without animation.
        selectedTab = 0;
        highlightTab(0);

        viewPager.setAdapter(new FansPagerAdapter(getSupportFragmentManager(), this));
        viewPager.setCurrentItem(selectedTab, false);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {

            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
                // The tab highlight follows swipes only once the page has settled.
                if (state == ViewPager.SCROLL_STATE_IDLE)
                {
                    // 滚动停止后同步当前页签
                    selectedTab = viewPager.getCurrentItem();
                    highlightTab(selectedTab);
                }
            }

            @Override
            public void onPageSelected(int position)
            {

            }
        });
    }

    /**
     * The selected tab is fully opaque and the other is dimmed to 0.6; any position other than 0
     * or 1 dims both.
     */
    private void highlightTab(int position)
    {
        TextView fansTypeText = (TextView) findViewById(R.id.fansTypeText);
        TextView followTypeText = (TextView) findViewById(R.id.followTypeText);
        fansTypeText.setAlpha(position == 0 ? 1.0f : 0.6f);
        followTypeText.setAlpha(position == 1 ? 1.0f : 0.6f);
    }
}
