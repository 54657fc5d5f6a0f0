/*
 * Hides the renewal fee panel that RenewalAnimationListener shows on expand, then opens
 * MainActivity's payment dialog.
 */
package com.ralrodex.zmh.activity;

import android.view.View;

import com.ralrodex.zmh.R;

class HideRenewalClickListener implements View.OnClickListener {
    final MainActivity activity;

    HideRenewalClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        this.activity.findViewById(R.id.renewalFeeLayout).setVisibility(View.GONE);
        this.activity.showPayDialog();
    }
}
