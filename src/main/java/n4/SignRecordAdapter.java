/*
 * Binds check-in records one per row, showing the shop's name and location when the record has a
 * shop, and the record's time.
 */
package n4;

import android.view.View;
import android.widget.TextView;

import com.ralrodex.zmh.R;
import com.ralrodex.zmh.activity.BaseActivity;

import java.util.List;

import v4.DynamicInfo;
import v4.RankItem;

/**
 * Check-ins: the shop, its address and when.
 */
public class SignRecordAdapter extends PagedAdapter {

    private final List<DynamicInfo> items;

    public SignRecordAdapter(BaseActivity activity, List<DynamicInfo> items) {
        super(activity);
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    protected int getLayout(int viewType) {
        return R.layout.sign_record_item;
    }

    @Override
    protected void bind(View row, int position) {
        DynamicInfo record = items.get(position);
        // A record may have no shop; then the name is blank and the record's own content stands in
        // for the address.
        RankItem shop = record.getShop();
        ((TextView) row.findViewById(R.id.nameText)).setText(shop == null ? "" : shop.getShopName());
        ((TextView) row.findViewById(R.id.addressText)).setText(shop == null ? record.getContent() : shop.getLocationInfo());
        ((TextView) row.findViewById(R.id.timeText)).setText(record.getCreateTime());
    }
}
