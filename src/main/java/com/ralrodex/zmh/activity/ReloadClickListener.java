/*
 * A click collapses MainActivity's member card; it is the counterpart of CheckLoginClickListener's
 * toggleMemberCard(true).
 */
package com.ralrodex.zmh.activity;

import android.view.View;

class ReloadClickListener implements View.OnClickListener {
    final MainActivity activity;

    ReloadClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        this.activity.toggleMemberCard(false);
    }
}
