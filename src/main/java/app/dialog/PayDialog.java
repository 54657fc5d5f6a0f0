/*
 * Bottom sheet for buying a membership: the user picks a monthly or yearly plan and a payment
 * method, and the choice goes to a PayCallback. The constructor fades in the background, slides up
 * the content, marks the yearly plan and wires each row. selectedType holds the plan (1 month, 2
 * year), and updateSelection mirrors it in the check marks. Every exit, whether a payment row, the
 * cancel row or a background tap through BackgroundClickListener, goes through dismissAnimated,
 * which plays the reverse animations before dismissing. setPayCallback must be called before a
 * payment row is tapped.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrodex.zmh.R;

public class PayDialog extends Dialog {
    private View bgLayout;
    private LinearLayout contentLayout;
    int selectedType;
    /**
     * Shown in the labels as plan name, slash and number, such as the month text followed by
     * "/69", and passed to the callback as the price.
     */
    int monthPrice = 69;
    int yearPrice = 365;
    PayCallback payCallback;
    /**
     * shortDuration also times the delayed dismiss, so the slide set by longDuration finishes only
     * while longDuration is no longer than it.
     */
    private int shortDuration = 250;
    private int longDuration = 250;
    private View.OnClickListener bgClickListener = new BackgroundClickListener(this);

    public PayDialog(Context context) {
        super(context, R.style.loading_dialog_bg_style);
        setContentView(R.layout.buy_layout);
        Window window = getWindow();
        // Anchors the sheet to the bottom of the screen, where the slide animations start and end.
        window.setGravity(Gravity.BOTTOM);
        setCanceledOnTouchOutside(true);

        bgLayout = findViewById(R.id.bgLayout);
        bgLayout.setOnClickListener(bgClickListener);
        contentLayout = (LinearLayout)findViewById(R.id.buyContentLayout);

        bgLayout.startAnimation(createFadeInAnimation());
        contentLayout.startAnimation(createSlideUpAnimation());

        String monthString = context.getResources().getString(R.string.month) + "/" + monthPrice;
        ((TextView)findViewById(R.id.monthPriceText)).setText(monthString);
        String yearString = context.getResources().getString(R.string.year) + "/" + yearPrice;
        ((TextView)findViewById(R.id.yearPriceText)).setText(yearString);

        // The yearly plan is selected when the dialog opens.
        selectedType = 2;
        updateSelection();

        findViewById(R.id.monthItemLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedType = 1;
                updateSelection();
            }
        });
        findViewById(R.id.yearItemLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedType = 2;
                updateSelection();
            }
        });
        findViewById(R.id.wechatPayLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The price follows the plan selected at tap time. This row passes payment code 1
                // to the callback.
                int price = selectedType == 1 ? monthPrice : yearPrice;
                payCallback.onPaySelected(selectedType, price, 1);
                dismissAnimated();
            }
        });
        findViewById(R.id.aliPayLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int price = selectedType == 1 ? monthPrice : yearPrice;
                // 1 wechat, 2 alipay
                payCallback.onPaySelected(selectedType, price, 2);
                dismissAnimated();
            }
        });
        findViewById(R.id.cancelLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAnimated();
            }
        });
    }

    private Animation createFadeInAnimation() {
        Animation animation = new AlphaAnimation(0, 1);
        animation.setDuration(shortDuration);

        return animation;
    }

    private Animation createFadeOutAnimation() {
        Animation animation = new AlphaAnimation(1, 0);
        animation.setDuration(shortDuration);
        animation.setFillAfter(true);

        return animation;
    }

    /**
     * Starts one full content height below its place and slides up into it.
     */
    private Animation createSlideUpAnimation() {
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1,
                Animation.RELATIVE_TO_SELF, 0);
        animation.setDuration(longDuration);

        return animation;
    }

    /**
     * fillAfter keeps the content off screen after the slide ends, so it does not jump back while
     * the dismiss is pending.
     */
    private Animation createSlideDownAnimation() {
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1);
        animation.setDuration(longDuration);
        animation.setFillAfter(true);

        return animation;
    }

    /**
     * Must run on a thread with a Looper, normally the main one, because new Handler() binds to
     * the calling thread. The dismiss is posted after shortDuration so the exit animations can
     * play first.
     */
    final void dismissAnimated() {
        contentLayout.startAnimation(createSlideDownAnimation());
        bgLayout.startAnimation(createFadeOutAnimation());

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                PayDialog.this.dismiss();
            }
        }, shortDuration);
    }

    /**
     * Any value other than 1 or 2 leaves both check marks as they are.
     */
    final void updateSelection() {
        if (selectedType == 1) {
            findViewById(R.id.monthRightImg).setVisibility(View.VISIBLE);
            findViewById(R.id.yearRightImg).setVisibility(View.GONE);
        } else if (selectedType == 2) {
            findViewById(R.id.monthRightImg).setVisibility(View.GONE);
            findViewById(R.id.yearRightImg).setVisibility(View.VISIBLE);
        }
    }

    public void setPayCallback(PayCallback payCallback) {
        this.payCallback = payCallback;
    }

    public interface PayCallback {
        void onPaySelected(int type, int price, int payType);
    }
}
