/*
 * Ends the slide-out chain begun by SlideOutDelayListener. When the 200 ms slide finishes, it
 * removes the moved layout from its container, reaching both through the runnable and then its
 * listener.
 */
package com.ralrodex.zmh.activity;

import android.view.animation.Animation;

class SlideOutAnimationListener implements Animation.AnimationListener {
    final SlideOutRunnable holder;

    SlideOutAnimationListener(SlideOutRunnable holder) {
        this.holder = holder;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        this.holder.holder.layout.clearAnimation();
        this.holder.holder.container.removeView(this.holder.holder.layout);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
