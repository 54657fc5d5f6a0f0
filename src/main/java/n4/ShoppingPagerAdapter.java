/*
 * Builds one GoodsFragment per goods category for a ViewPager2, passing the category's id, its
 * page position and its title; the page count follows the size of the category list.
 */
package n4;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.ralrodex.zmh.fragment.GoodsFragment;

import java.util.List;

import v4.GoodsCategory;

/**
 * The shopping tab's pages: the goods of each category, under the category's video.
 */
public class ShoppingPagerAdapter extends FragmentStateAdapter {

    private final List<GoodsCategory> categories;

    public ShoppingPagerAdapter(Fragment fragment, List<GoodsCategory> categories) {
        super(fragment);
        this.categories = categories;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // The page position goes to the factory together with the id and the title.
        GoodsCategory category = categories.get(position);
        return GoodsFragment.newInstance(category.getId(), position, category.getTitle());
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }
}
