/*
 * Builds one ShopFragment per category for a ViewPager2, passing the category's id; the page count
 * follows the size of the category list.
 */
package n4;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.ralrodex.zmh.fragment.ShopFragment;

import java.util.List;

import v4.GoodsCategory;

/**
 * The home tab's pages: the shops of each merchant category.
 */
public class ShopPagerAdapter extends FragmentStateAdapter {

    private final List<GoodsCategory> categories;

    public ShopPagerAdapter(Fragment fragment, List<GoodsCategory> categories) {
        super(fragment);
        this.categories = categories;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Reads the caller's list at call time, since the adapter holds that list itself rather
        // than a copy.
        return ShopFragment.newInstanceForType(categories.get(position).getId());
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }
}
