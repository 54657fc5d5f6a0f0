package n4;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.ralrodex.zmh.fragment.FindMoreFragment;
import com.ralrodex.zmh.fragment.MainFragment;
import com.ralrodex.zmh.fragment.NewMainFragment;
import com.ralrodex.zmh.fragment.PersonFragment;
import com.ralrodex.zmh.fragment.ShoppingFragment;

/**
 * The five tabs of the main screen, in the order of its tab bar: home, find, ranks, shopping,
 * person. Pages are told when they are shown (setUserVisibleHint).
 */
public class MainTabPagerAdapter extends FragmentPagerAdapter {

    public MainTabPagerAdapter(FragmentManager fm, Context context) {
        // Pages learn they are shown through setUserVisibleHint; all tabs stay resumed, not only
        // the one in view.
        super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
    }

    @Override
    public Fragment getItem(int position) {
        // The cases must follow the tab bar order; the ranks tab (2) is MainFragment.
        switch (position) {
            case 0:
                return NewMainFragment.newInstance();
            case 1:
                return FindMoreFragment.newInstance();
            case 2:
                return new MainFragment();
            case 3:
                return ShoppingFragment.newInstance();
            // Position 4 and anything past it give the person tab, so getCount must stay 5.
            default:
                return PersonFragment.newInstance();
        }
    }

    @Override
    public int getCount() {
        return 5;
    }
}
