/*
 * Waits 1200 ms after the animation it listens to ends, then starts the slide-out. It passes
 * itself to SlideOutRunnable so the runnable can reach the layout, height and container.
 */
package com.ralrodex.zmh.activity;

import android.os.Handler;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

class SlideOutDelayListener implements Animation.AnimationListener {
    final MainActivity activity;
    final LinearLayout layout;
    final int height;
    final RelativeLayout container;

    SlideOutDelayListener(MainActivity activity, LinearLayout layout, int height, RelativeLayout container) {
        this.activity = activity;
        this.layout = layout;
        this.height = height;
        this.container = container;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // new Handler() binds to the calling thread's looper, and animation callbacks arrive on
        // the UI thread, so the runnable runs there too.
        Handler handler = new Handler();
        handler.postDelayed(new SlideOutRunnable(this), 1200);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
