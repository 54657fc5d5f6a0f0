package n4;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import com.ralrodex.zmh.fragment.AreaFragment;
import com.ralrodex.zmh.view.AreaChooseView;

import java.util.ArrayList;
import java.util.List;

import v4.AreaItem;

/**
 * One page per level opened in the area chooser: page i lists the areas within the area chosen
 * at level i (the first page, the provinces). Pages of levels dropped go from the manager, so a
 * level shown again gets a new page for the area chosen now.
 */
public class AreaPagerAdapter extends FragmentPagerAdapter {

    private final FragmentManager fm;
    /**
     * Read live: its size is the page count, and entry i is the area whose children page i lists.
     */
    private final List<AreaItem> selectedAreas;
    private final List<Fragment> dropped = new ArrayList<>();
    private AreaChooseView.AreaLevelSelectListener listener;

    public AreaPagerAdapter(FragmentManager fm, List<AreaItem> selectedAreas) {
        super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
        this.fm = fm;
        this.selectedAreas = selectedAreas;
    }

    public void setOnLevelSelectListener(AreaChooseView.AreaLevelSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public Fragment getItem(int position) {
        // Always a new fragment. The pager calls this only for a position with no fragment in the
        // manager.
        return AreaFragment.newInstance(selectedAreas.get(position).getCode(), listener, position);
    }

    @Override
    public int getCount() {
        return selectedAreas.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // A page whose level is still within the list stays, even if the area at that level has
        // changed. Only shrinking the list drops a page.
        return ((AreaFragment) object).getLevelIndex() < getCount() ? POSITION_UNCHANGED : POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // destroyItem only detaches, leaving the fragment in the manager under its position's tag.
        // That fragment would be reattached instead of calling getItem.
        dropped.add((Fragment) object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        super.finishUpdate(container);
        if (!dropped.isEmpty()) {
            FragmentTransaction transaction = fm.beginTransaction();
            for (Fragment fragment : dropped) {
                transaction.remove(fragment);
            }
            dropped.clear();
            // Removed at once, before the pager looks for a fragment at that position again.
            // Allowing state loss lets this run after state is saved.
            transaction.commitNowAllowingStateLoss();
        }
    }
}
