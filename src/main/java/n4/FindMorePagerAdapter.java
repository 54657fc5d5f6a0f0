/*
 * Maps the find tab's four positions to new fragments. FragmentPagerAdapter calls getItem only
 * when it holds no fragment for a position yet, so each page is built once and then reused.
 */
package n4;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.ralrodex.zmh.fragment.DynamicFragment;
import com.ralrodex.zmh.fragment.FollowFragment;
import com.ralrodex.zmh.fragment.NewsFragment;
import com.ralrodex.zmh.fragment.RecruitmentFragment;

/**
 * The find tab's pages: posts, posts of followed users, news, recruitment.
 */
public class FindMorePagerAdapter extends FragmentPagerAdapter {

    public FindMorePagerAdapter(FragmentManager fm, Context context) {
        // With this behavior, the pager calls setUserVisibleHint on its fragments as the current
        // page changes.
        super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new DynamicFragment();
            case 1:
                return new FollowFragment();
            case 2:
                return NewsFragment.newInstance();
            // Serves position 3, the last of the four that getCount allows; any larger index would
            // also land here.
            default:
                return new RecruitmentFragment();
        }
    }

    @Override
    public int getCount() {
        return 4;
    }
}
