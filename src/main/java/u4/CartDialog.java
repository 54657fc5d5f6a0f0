/*
 * Shows the app-wide cart as a dialog at the bottom of the screen, with one row per cart entry,
 * each holding a count control and a checkbox. The rows' listeners share the ticked list. A count
 * of 0 removes that goods from the cart, from ticked and from the dialog. Checkout, when anything
 * is ticked, reads the remark, dismisses the dialog and passes a copy of ticked to
 * ShoppingFragment. Every dismissal reaches the optional DismissListener.
 */
package u4;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrodex.zmh.R;
import com.ralrodex.zmh.application.XApplication;
import com.ralrodex.zmh.fragment.ShoppingFragment;
import com.ralrodex.zmh.view.GoodsCountControllView;

import java.util.ArrayList;
import java.util.List;

import app.util.AppUtils;
import v4.CartGoods;

/**
 * The cart: each goods with its count (to 0 removes it), a tick to check it out, and a remark
 * for the order. Checking out hands the ticked goods to the shop tab.
 */
public class CartDialog extends Dialog {

    private DismissListener dismissListener;
    /**
     * Kept in the order goods were ticked; removing a goods that isn't in it does nothing, so both
     * listeners can remove without checking.
     */
    private final List<CartGoods> ticked = new ArrayList<>();

    public CartDialog(Context context) {
        super(context, R.style.loading_dialog_bg_style);
        setContentView(R.layout.cart_dialog);
        getWindow().setGravity(Gravity.BOTTOM);
        final LinearLayout list = findViewById(R.id.cartGoodsList);
        // Iterates a snapshot of the cart's values taken once, so goods added to the cart later
        // don't appear in this dialog.
        for (final CartGoods goods : new ArrayList<>(XApplication.getInstance().getCart().values())) {
            final View row = LayoutInflater.from(context).inflate(R.layout.cart_goods_item, list, false);
            ((TextView) row.findViewById(R.id.cartGoodsName)).setText(goods.getName());
            ((TextView) row.findViewById(R.id.cartGoodsPrice)).setText(AppUtils.formatMoney(goods.getPrice()));
            GoodsCountControllView count = row.findViewById(R.id.cartGoodsCount);
            count.setCountModel(goods);
            count.setOnGoodsCountChangeListener(new GoodsCountControllView.CountChangeListener() {
                @Override
                public void onCountChanged(int newCount, String goodsId) {
                    if (newCount == 0) {
                        // Removes the entry by the id the control reports, then drops the goods
                        // from ticked and its row from the list, so a removed goods can't be
                        // checked out.
                        XApplication.getInstance().getCart().remove(goodsId);
                        ticked.remove(goods);
                        list.removeView(row);
                    }
                }
            });
            ((CheckBox) row.findViewById(R.id.cartGoodsCheck)).setOnCheckedChangeListener((button, checked) -> {
                if (checked) {
                    ticked.add(goods);
                } else {
                    ticked.remove(goods);
                }
            });
            list.addView(row);
        }
        findViewById(R.id.cartCheckoutBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing ticked, the button does nothing and the dialog stays open.
                if (ticked.isEmpty()) {
                    return;
                }
                // Read before dismiss and trimmed, so a remark of only spaces is sent as empty.
                String remark = ((EditText) findViewById(R.id.cartRemarkEdit)).getText().toString().trim();
                dismiss();
                // Hands over a copy, so later changes to ticked don't reach the order.
                ShoppingFragment.getInstance().checkoutSelected(new ArrayList<>(ticked), remark);
            }
        });
        setOnDismissListener(dialog -> {
            if (dismissListener != null) {
                dismissListener.onDismiss();
            }
        });
    }

    public void setDismissListener(DismissListener listener) {
        dismissListener = listener;
    }

    public interface DismissListener {
        void onDismiss();
    }
}
