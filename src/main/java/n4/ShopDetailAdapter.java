/*
 * Shows a shop's detail page. Adapter position 0 uses the header layout and reads the shop and its
 * video from the first DynamicInfo in the list. Later positions are handed to DynamicAdapter's
 * bindDynamic. No index shift is applied, so the first list entry supplies the header and is never
 * bound as a post.
 */
package n4;

import android.view.View;
import android.widget.TextView;

import com.ralrodex.zmh.R;
import com.ralrodex.zmh.activity.NewShopDetailActivity;

import java.util.List;

import v4.DynamicInfo;
import v4.RankItem;

/**
 * A shop (row 0: its video and what is known of it; the address offers navigation) and then the
 * posts made there.
 */
public class ShopDetailAdapter extends DynamicAdapter {

    private static final int HEADER = 1;

    private final NewShopDetailActivity activity;

    public ShopDetailAdapter(NewShopDetailActivity activity, List<DynamicInfo> items) {
        super(activity, items, null);
        this.activity = activity;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? HEADER : 0;
    }

    @Override
    protected int getLayout(int viewType) {
        return viewType == HEADER ? R.layout.shop_detail_header : super.getLayout(viewType);
    }

    @Override
    protected void bind(View row, int position) {
        // No offset: row 0 reads items.get(0) for the shop and row 3 reads items.get(3), so the
        // list needs a first entry carrying the shop before the header binds.
        DynamicInfo item = (DynamicInfo) items.get(position);
        if (position > 0) {
            bindDynamic(row, item);
            return;
        }
        RankItem shop = item.getShop();
        ((TextView) row.findViewById(R.id.nameText)).setText(shop.getShopName() + " " + shop.getBranchName());
        ((TextView) row.findViewById(R.id.categoriesText)).setText(shop.getCategories());
        ((TextView) row.findViewById(R.id.scoreText)).setText(shop.getScore() + "分  ¥" + shop.getPrice() + "/人  " + shop.getCity());
        ((TextView) row.findViewById(R.id.workTimeText)).setText(shop.getWorkTime());
        ((TextView) row.findViewById(R.id.signInfoText)).setText(shop.getSignInfo());
        ((TextView) row.findViewById(R.id.addressText)).setText(shop.getAddress());
        ((TextView) row.findViewById(R.id.distanceText)).setText(shop.getDistance() + "m");
        // A tap anywhere in the address area calls the owning activity's showMapNavigation.
        row.findViewById(R.id.addressLayout).setOnClickListener(v -> activity.showMapNavigation());
        // The header plays the first entry's video path, not a field of the shop.
        bindVideo(row, item.getVideoPath());
    }
}
