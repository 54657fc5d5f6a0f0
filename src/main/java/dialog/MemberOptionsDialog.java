package dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.ralrodex.zmh.R;

import app.dialog.PayDialog;
import app.util.AppUtils;

/**
 * The member card to buy (month or year, at the user's discount) and the pay way: 1 WeChat,
 * 2 Alipay, 3 balance. After setup() it asks the pay way only (for a goods order). The listener
 * gets the card type, the price in fen and the pay way.
 */
public class MemberOptionsDialog extends Dialog {

    /** Full prices in fen, as PayDialog's 69 and 365 yuan. */
    private static final int MONTH_PRICE = 6900;
    /**
     * In fen; e.g. 36500 fen is 365 yuan.
     */
    private static final int YEAR_PRICE = 36500;

    /**
     * 1 is month, 2 is year; the year is chosen at start.
     */
    private int selectedType = 2;
    /**
     * 1 is full price.
     */
    private float discount = 1;
    private PayDialog.PayCallback listener;

    public MemberOptionsDialog(Context context) {
        super(context, R.style.loading_dialog_bg_style);
        setContentView(R.layout.buy_layout);
        getWindow().setGravity(Gravity.BOTTOM);
        // A tap on the dimmed backdrop closes the dialog, as cancel does.
        findViewById(R.id.bgLayout).setOnClickListener(v -> dismiss());
        findViewById(R.id.cancelLayout).setOnClickListener(v -> dismiss());
        findViewById(R.id.monthItemLayout).setOnClickListener(v -> select(1));
        findViewById(R.id.yearItemLayout).setOnClickListener(v -> select(2));
        findViewById(R.id.wechatPayLayout).setOnClickListener(v -> pay(1));
        findViewById(R.id.aliPayLayout).setOnClickListener(v -> pay(2));
        View balance = findViewById(R.id.balancePayLayout);
        balance.setVisibility(View.VISIBLE);
        balance.setOnClickListener(v -> pay(3));
        showPrices();
        select(2);
    }

    /** e.g. 0.8 for 20% off. */
    public void setDiscount(float discount) {
        this.discount = discount;
        // Only the shown prices change; the chosen card stays.
        showPrices();
    }

    /** Asks the pay way only. */
    public void setup() {
        // The hidden rows leave selectedType at 2, so the listener still gets type 2 and the
        // discounted year price.
        findViewById(R.id.monthItemLayout).setVisibility(View.GONE);
        findViewById(R.id.yearItemLayout).setVisibility(View.GONE);
    }

    public void setPayTypeListener(PayDialog.PayCallback listener) {
        this.listener = listener;
    }

    private int price(int type) {
        // This rounds to the nearest fen. E.g. a year at 0.8 is 29200 fen, and a month at 0.85 is
        // 5865 fen.
        return Math.round((type == 1 ? MONTH_PRICE : YEAR_PRICE) * discount);
    }

    private void showPrices() {
        ((TextView) findViewById(R.id.monthPriceText)).setText(getContext().getString(R.string.month) + "/" + AppUtils.formatMoney(AppUtils.centsToYuan(price(1))));
        ((TextView) findViewById(R.id.yearPriceText)).setText(getContext().getString(R.string.year) + "/" + AppUtils.formatMoney(AppUtils.centsToYuan(price(2))));
    }

    private void select(int type) {
        selectedType = type;
        findViewById(R.id.monthRightImg).setVisibility(type == 1 ? View.VISIBLE : View.GONE);
        findViewById(R.id.yearRightImg).setVisibility(type == 2 ? View.VISIBLE : View.GONE);
    }

    private void pay(int payWay) {
        // The dialog closes even with no listener set.
        dismiss();
        if (listener != null) {
            listener.onPaySelected(selectedType, price(selectedType), payWay);
        }
    }
}
