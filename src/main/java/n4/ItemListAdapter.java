/*
 * Binds shops into rows whose shape depends on a ListLayoutMode. GRID packs two shops per row
 * through bindCell, each cell showing a cover frame. Every other mode shows one shop per row,
 * playing its video. Every mode opens NewShopDetailActivity through openDetail. The mode is read
 * afresh on each getItemCount, getLayout and bind call and is never cached, so a new mode only
 * shows in rows that are counted and bound after setLayoutMode.
 */
package n4;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrodex.zmh.R;
import com.ralrodex.zmh.activity.BaseActivity;
import com.ralrodex.zmh.activity.NewShopDetailActivity;
import com.ralrodex.zmh.server.ServerApi;

import java.util.List;
import java.util.Locale;

import t4.ListLayoutMode;
import v4.RankItem;

/**
 * Shop rows: with their rank (and score, or distance) in the rank modes, with their distance in
 * the list and shop modes, two shops a row in the grid mode. A shop opens its detail page.
 */
public class ItemListAdapter extends PagedAdapter {

    private final List<RankItem> items;
    /**
     * Used until setLayoutMode is called: one shop per row, with its rank and score.
     */
    private ListLayoutMode layoutMode = ListLayoutMode.RANK;

    public ItemListAdapter(BaseActivity activity, List<RankItem> items) {
        super(activity);
        this.items = items;
    }

    public void setLayoutMode(ListLayoutMode mode) {
        layoutMode = mode;
    }

    /**
     * Empties the caller's own list in place, since the adapter keeps that list rather than a
     * copy, then redraws.
     */
    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Grid rows hold two shops, so the count rounds up: 5 shops give (5 + 1) / 2 = 3 rows, the
        // last with one cell.
        return layoutMode == ListLayoutMode.GRID ? (items.size() + 1) / 2 : items.size();
    }

    @Override
    protected int getLayout(int viewType) {
        return layoutMode == ListLayoutMode.GRID ? R.layout.item_grid_row : R.layout.item_list_row;
    }

    @Override
    protected void bind(View row, int position) {
        if (layoutMode == ListLayoutMode.GRID) {
            // Row n shows shops 2n and 2n + 1; row 2, for example, shows indices 4 and 5.
            bindCell(row.findViewById(R.id.leftCell), position * 2);
            bindCell(row.findViewById(R.id.rightCell), position * 2 + 1);
            return;
        }
        final RankItem item = items.get(position);
        // Rank numbers show only in RANK and DISTANCE_RANK; LIST and SHOP use GONE, so the number
        // takes no space.
        boolean ranked = layoutMode == ListLayoutMode.RANK || layoutMode == ListLayoutMode.DISTANCE_RANK;
        TextView rankText = row.findViewById(R.id.rankText);
        rankText.setVisibility(ranked ? View.VISIBLE : View.GONE);
        // Set even when hidden; the rank is the 1-based position, so row 0 reads "1".
        rankText.setText(String.valueOf(position + 1));
        ((TextView) row.findViewById(R.id.nameText)).setText(item.getShopName());
        ((TextView) row.findViewById(R.id.addressText)).setText(item.getAddress().length() > 0 ? item.getAddress() : item.getLocationInfo());
        ((TextView) row.findViewById(R.id.distanceText)).setText(layoutMode == ListLayoutMode.RANK
                ? item.getScore() + "分" : distanceText(item.getDistance()));
        // Non-grid rows play the shop's video through PagedAdapter.bindVideo, which first stops
        // whatever this recycled row was playing.
        bindVideo(row, item.getVideoPath());
        row.setOnClickListener(v -> openDetail(item));
    }

    private void bindCell(View cell, int index) {
        // With an odd number of shops, the last row's right cell has no shop; INVISIBLE keeps the
        // cell's space in the row, where GONE would give it up.
        if (index >= items.size()) {
            cell.setVisibility(View.INVISIBLE);
            return;
        }
        final RankItem item = items.get(index);
        cell.setVisibility(View.VISIBLE);
        ((TextView) cell.findViewById(R.id.nameText)).setText(item.getShopName());
        ((TextView) cell.findViewById(R.id.distanceText)).setText(distanceText(item.getDistance()));
        ImageView cover = cell.findViewById(R.id.coverImg);
        cover.setImageDrawable(null);
        // The cover is loaded from the video path with a frame-grab query appended, so grid cells
        // show a still image instead of playing.
        ServerApi.getInstance().loadImage(item.getVideoPath() + "?vframe/jpg/offset/1", cover);
        cell.setOnClickListener(v -> openDetail(item));
    }

    /** As the shop list shows it: "850m", "1.53km". */
    private static String distanceText(int metres) {
        // Only values strictly above 1000 switch to km with two decimals: 1530 gives "1.53km",
        // while 1000 gives "1000m". Locale.US keeps the decimal point a dot.
        return metres > 1000 ? String.format(Locale.US, "%.2fkm", metres / 1000f) : metres + "m";
    }

    /**
     * Copies the shop's fields into extras under fixed string keys, so the keys must match the
     * ones NewShopDetailActivity reads.
     */
    private void openDetail(RankItem item) {
        Intent intent = new Intent(context, NewShopDetailActivity.class);
        intent.putExtra("shopName", item.getShopName());
        intent.putExtra("shopId", item.getShopId());
        intent.putExtra("locationInfo", item.getLocationInfo());
        intent.putExtra("signInfo", item.getSignInfo());
        intent.putExtra("distance", item.getDistance());
        intent.putExtra("address", item.getAddress());
        intent.putExtra("score", item.getScore());
        intent.putExtra("city", item.getCity());
        intent.putExtra("price", item.getPrice());
        intent.putExtra("workTime", item.getWorkTime());
        intent.putExtra("isTodaySign", item.isTodaySign());
        intent.putExtra("videoPath", item.getVideoPath());
        intent.putExtra("lat", item.getLat());
        intent.putExtra("lon", item.getLon());
        intent.putExtra("branchName", item.getBranchName());
        intent.putExtra("categories", item.getCategories());
        intent.putExtra("canUpload", item.isCanUpload());
        context.startActivity(intent);
    }
}
