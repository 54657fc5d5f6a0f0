/*
 * Shows the given address list itself, not a copy, followed by one extra row; the view type tells
 * them apart and picks the layout. A tap on the extra row starts AddAddressActivity for a result.
 * A tap on an address goes to the choose listener if one is set, otherwise to the click listener,
 * and only in manage mode.
 */
package n4;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ralrodex.zmh.R;
import com.ralrodex.zmh.activity.AddAddressActivity;

import java.util.List;

import model.AddressItem;

/**
 * The user's addresses (contact, phone, full address) and, last, the entry that adds one. A tap
 * on an address chooses it, or in manage mode deletes it.
 */
public class AddressListAdapter extends PagedAdapter {

    /**
     * View type of the trailing add row; addresses use 0.
     */
    private static final int ADD_ENTRY = 1;

    private final List<AddressItem> items;
    private boolean manageMode;
    private AddressChooseListener chooseListener;
    private AddressClickListener clickListener;

    public AddressListAdapter(Context context, List<AddressItem> items, String cacheKey) {
        super(context);
        this.items = items;
    }

    public void setManageMode(boolean manageMode) {
        // Only rows bound after this call show or hide the delete text, since it does not redraw.
        this.manageMode = manageMode;
    }

    public void setChooseListener(AddressChooseListener listener) {
        chooseListener = listener;
    }

    public void setClickListener(AddressClickListener listener) {
        clickListener = listener;
    }

    @Override
    public int getItemCount() {
        // One extra for the add row: three addresses give positions 0-2 with the add row at 3, and
        // an empty list shows just the add row.
        return items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == items.size() ? ADD_ENTRY : 0;
    }

    @Override
    protected int getLayout(int viewType) {
        return viewType == ADD_ENTRY ? R.layout.address_add_item : R.layout.address_list_item;
    }

    @Override
    protected void bind(View row, final int position) {
        if (position == items.size()) {
            // The context must be an Activity to receive the result; the request code is 1.
            row.setOnClickListener(v -> ((Activity) context).startActivityForResult(new Intent(context, AddAddressActivity.class), 1));
            return;
        }
        final AddressItem item = items.get(position);
        ((TextView) row.findViewById(R.id.nameText)).setText(item.getContacts());
        ((TextView) row.findViewById(R.id.phoneText)).setText(item.getPhone());
        ((TextView) row.findViewById(R.id.addressText)).setText(item.getFullAddress());
        row.findViewById(R.id.deleteText).setVisibility(manageMode ? View.VISIBLE : View.GONE);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A choose listener wins even in manage mode, so a screen that chooses never
                // deletes through this tap.
                if (chooseListener != null) {
                    // position is the one captured at bind time.
                    chooseListener.onChoose(item, position);
                } else if (manageMode && clickListener != null) {
                    clickListener.onClick(item, position);
                }
            }
        });
    }

    public interface AddressChooseListener {
        void onChoose(AddressItem item, int position);
    }

    public interface AddressClickListener {
        void onClick(AddressItem item, int position);
    }
}
