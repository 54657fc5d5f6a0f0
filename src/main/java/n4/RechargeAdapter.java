/*
 * Binds balance records one per row: title, creation time and amount. The amount is stored in
 * cents and goes through AppUtils.centsToYuan before AppUtils.formatMoney, so a raw value of 1250
 * is converted to yuan before it is formatted.
 */
package n4;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ralrodex.zmh.R;

import java.util.List;

import app.util.AppUtils;
import v4.RechargeRecord;

/**
 * Balance records: what, when, and the amount in yuan (a payment out is negative).
 */
public class RechargeAdapter extends PagedAdapter {

    private final List<RechargeRecord> items;

    public RechargeAdapter(Context context, List<RechargeRecord> items) {
        super(context);
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    protected int getLayout(int viewType) {
        return R.layout.recharge_list_item;
    }

    @Override
    protected void bind(View row, int position) {
        // Position indexes the list directly, since this adapter has no header row.
        RechargeRecord record = items.get(position);
        ((TextView) row.findViewById(R.id.titleText)).setText(record.getTitle());
        ((TextView) row.findViewById(R.id.timeText)).setText(record.getCreateTime());
        ((TextView) row.findViewById(R.id.amountText)).setText(AppUtils.formatMoney(AppUtils.centsToYuan(record.getAmount())));
    }
}
