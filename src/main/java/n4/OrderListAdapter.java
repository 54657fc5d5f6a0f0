/*
 * Binds orders one per row. Status 4 shows wait_send, 5 shows already_send and any other value
 * shows unpaid. The order's goods are joined into one multi-line text, and the remark view hides
 * when the remark is empty.
 */
package n4;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ralrodex.zmh.R;

import java.util.List;

import v4.CartGoods;
import v4.OrderItem;

/**
 * Goods orders (the buyer's, or a merchant's): number, time, status, each goods with its count,
 * and the remark.
 */
public class OrderListAdapter extends PagedAdapter {

    private final List<OrderItem> items;

    public OrderListAdapter(Context context, List<OrderItem> items) {
        super(context);
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    protected int getLayout(int viewType) {
        return R.layout.order_list_item;
    }

    @Override
    protected void bind(View row, int position) {
        OrderItem order = items.get(position);
        ((TextView) row.findViewById(R.id.orderNoText)).setText(order.getOrderNo());
        ((TextView) row.findViewById(R.id.timeText)).setText(order.getOrderTime());
        ((TextView) row.findViewById(R.id.statusText)).setText(order.getStatus() == 4 ? R.string.wait_send
                : order.getStatus() == 5 ? R.string.already_send : R.string.unpaid);
        // Builds "name ×count" lines joined by newlines with none at the end: goods Tea ×2 and
        // Cake ×1 give "Tea ×2\nCake ×1"; an order without goods gives empty text.
        StringBuilder goods = new StringBuilder();
        for (CartGoods item : order.getGoodsList()) {
            goods.append(goods.length() > 0 ? "\n" : "").append(item.getName()).append(" ×").append(item.getCount());
        }
        ((TextView) row.findViewById(R.id.goodsText)).setText(goods);
        TextView note = row.findViewById(R.id.noteText);
        // The text is set before the check, and an empty remark then hides the view with GONE so
        // it takes no space.
        note.setText(order.getOrderNote());
        note.setVisibility(order.getOrderNote().length() > 0 ? View.VISIBLE : View.GONE);
    }
}
