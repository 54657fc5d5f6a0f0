/*
 * Gives the ranks tab's ViewPager two pages: a NearFragment from its factory at position 0 and a
 * new ScoreRankFragment otherwise.
 */
package n4;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.ralrodex.zmh.fragment.NearFragment;
import com.ralrodex.zmh.fragment.ScoreRankFragment;

/**
 * The ranks tab's two pages: merchants near, the score ranking.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {

    public MainPagerAdapter(FragmentManager fm, Context context) {
        super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
    }

    @Override
    public Fragment getItem(int position) {
        // getCount limits positions to 0 and 1, so the else branch only serves position 1.
        return position == 0 ? NearFragment.newInstance() : new ScoreRankFragment();
    }

    @Override
    public int getCount() {
        return 2;
    }
}
