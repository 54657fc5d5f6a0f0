/*
 * Starts the slide-out after the delay. It moves the layout vertically over 200 ms and keeps the
 * end state until SlideOutAnimationListener removes the view.
 */
package com.ralrodex.zmh.activity;

import android.view.animation.TranslateAnimation;

class SlideOutRunnable implements Runnable {
    final SlideOutDelayListener holder;

    SlideOutRunnable(SlideOutDelayListener holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        this.holder.layout.clearAnimation();

        // For example, with height 100 the layout moves from y -100 to y +100 relative to its
        // layout position.
        TranslateAnimation animation = new TranslateAnimation(0, 0, -this.holder.height, this.holder.height);
        animation.setDuration(200);
        animation.setFillAfter(true);
        animation.setFillEnabled(true);
        animation.setAnimationListener(new SlideOutAnimationListener(this));
        this.holder.layout.startAnimation(animation);
    }
}
