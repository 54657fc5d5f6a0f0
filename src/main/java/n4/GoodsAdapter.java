/*
 * Lists one category's goods through PagedAdapter's inflate-then-bind flow, with an extra header
 * row at position 0 that plays the category's video. Because of that header, a goods row's list
 * index is its adapter position minus one. Binding row 0 stores its view, which the hosting screen
 * reads back through getCurrentItemView. A goods row's click copies that goods' fields into an
 * Intent for GoodsDetailActivity.
 */
package n4;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrodex.zmh.R;
import com.ralrodex.zmh.activity.BaseActivity;
import com.ralrodex.zmh.activity.GoodsDetailActivity;
import com.ralrodex.zmh.server.ServerApi;

import java.util.List;

import app.util.AppUtils;
import v4.CartGoods;

/**
 * A category's goods under its header video (row 0): cover, name and price, member price; a goods
 * opens its detail page.
 */
public class GoodsAdapter extends PagedAdapter {

    /**
     * View type of row 0; goods rows keep type 0, so getLayout can pick the layout from the type
     * alone.
     */
    private static final int HEADER = 1;

    private final List<CartGoods> items;
    private final String videoPath;
    private View headerView;

    public GoodsAdapter(BaseActivity activity, List<CartGoods> items, int pagePosition, String videoPath) {
        super(activity);
        this.items = items;
        this.videoPath = videoPath;
    }

    /** The header row, which holds the video (null until it is shown). */
    public View getCurrentItemView() {
        return headerView;
    }

    @Override
    public int getItemCount() {
        // One row more than there are goods, for the header; an empty list still yields the header
        // row alone.
        return items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? HEADER : 0;
    }

    @Override
    protected int getLayout(int viewType) {
        return viewType == HEADER ? R.layout.video_frame : R.layout.goods_list_item;
    }

    @Override
    protected void bind(View row, int position) {
        if (position == 0) {
            // Overwritten on every bind of row 0, so a re-bound or recycled header replaces the
            // earlier view.
            headerView = row;
            bindVideo(row, videoPath);
            return;
        }
        // Skips the header: position 1 reads items.get(0), and the last position reads the last
        // goods.
        final CartGoods goods = items.get(position - 1);
        ((TextView) row.findViewById(R.id.nameText)).setText(goods.getName());
        TextView priceText = row.findViewById(R.id.priceText);
        // Passes both prices together with the text view's size in pixels, cast to int.
        priceText.setText(AppUtils.formatPrice(context, goods.getPrice(), goods.getVipPrice(), (int) priceText.getTextSize()));
        ImageView cover = row.findViewById(R.id.coverImg);
        // Cleared first, so a recycled row doesn't keep the previous goods' cover.
        cover.setImageDrawable(null);
        ServerApi.getInstance().loadImage(goods.getCover(), cover);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, GoodsDetailActivity.class);
                intent.putExtra("price", goods.getPrice());
                intent.putExtra("vipPrice", goods.getVipPrice());
                intent.putExtra("name", goods.getName());
                intent.putExtra("cover", goods.getCover());
                intent.putExtra("goodsId", goods.getGoodsId());
                intent.putExtra("limitLevel", goods.getLimitLevel());
                intent.putExtra("limitCount", goods.getLimitCount());
                intent.putExtra("storage", goods.getStorage());
                context.startActivity(intent);
            }
        });
    }
}
