package n4;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.ralrodex.zmh.fragment.AreaFragment;
import com.ralrodex.zmh.view.AreaChooseView;

import java.util.List;

import v4.AreaItem;

/**
 * One page per level opened in the area chooser: page i lists the areas within the area chosen
 * at level i (the first page, the provinces). Pages of levels dropped go.
 */
public class AreaPagerAdapter extends FragmentPagerAdapter {

    private final List<AreaItem> selectedAreas;
    private AreaChooseView.AreaLevelSelectListener listener;

    public AreaPagerAdapter(FragmentManager fm, List<AreaItem> selectedAreas) {
        super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
        this.selectedAreas = selectedAreas;
    }

    public void setOnLevelSelectListener(AreaChooseView.AreaLevelSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public Fragment getItem(int position) {
        return AreaFragment.newInstance(selectedAreas.get(position).getCode(), listener, position);
    }

    @Override
    public int getCount() {
        return selectedAreas.size();
    }

    @Override
    public int getItemPosition(Object object) {
        return ((AreaFragment) object).getLevelIndex() < getCount() ? POSITION_UNCHANGED : POSITION_NONE;
    }
}
