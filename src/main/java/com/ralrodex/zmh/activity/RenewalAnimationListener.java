/*
 * When the move animation of the renewal layout ends, it fixes the layout's final position in its
 * real layout params. It also shows or hides the fee layouts to match.
 */
package com.ralrodex.zmh.activity;

import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.ralrodex.zmh.R;

import app.util.AppUtils;

class RenewalAnimationListener implements Animation.AnimationListener {
    final MainActivity activity;
    final RelativeLayout layout;
    /**
     * When true, the layout ends at the given left margin and both fee layouts become visible.
     * When false, it is parked at the screen width with the fee layout hidden.
     */
    final boolean expand;
    final int margin;
    final RelativeLayout feeLayout;

    RenewalAnimationListener(MainActivity activity, RelativeLayout layout, boolean expand, int margin, RelativeLayout feeLayout) {
        this.activity = activity;
        this.layout = layout;
        this.expand = expand;
        this.margin = margin;
        this.feeLayout = feeLayout;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Clearing first drops the animation's transform, so only the new margin decides where the
        // view sits.
        this.layout.clearAnimation();

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)this.layout.getLayoutParams();
        if (this.expand) {
            layoutParams.setMargins(this.margin, layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin);
            this.feeLayout.setVisibility(View.VISIBLE);
            this.layout.setLayoutParams(layoutParams);
            this.activity.findViewById(R.id.renewalFeeLayout).setVisibility(View.VISIBLE);
        }
        else {
            // AppUtils.screenWidth is set by SplashActivity; for example, 1080 puts the left edge
            // at x 1080, fully off a 1080-pixel-wide screen.
            layoutParams.setMargins(AppUtils.screenWidth, layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin);
            this.feeLayout.setVisibility(View.GONE);
            this.layout.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
