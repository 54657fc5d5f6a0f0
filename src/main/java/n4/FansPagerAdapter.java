/*
 * Hands a ViewPager the two pages of the fans screen, both FansFragment instances that differ only
 * in the flag given to newInstance.
 */
package n4;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.ralrodex.zmh.fragment.FansFragment;

/**
 * The fans screen's pages: my fans, the users I follow.
 */
public class FansPagerAdapter extends FragmentPagerAdapter {

    public FansPagerAdapter(FragmentManager fm, Context context) {
        super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
    }

    @Override
    public Fragment getItem(int position) {
        // Position 0 passes true and position 1 passes false; getCount keeps positions to those
        // two.
        return FansFragment.newInstance(position == 0);
    }

    @Override
    public int getCount() {
        return 2;
    }
}
