/*
 * Dismisses its PayDialog with the exit animation when the dialog's background is tapped.
 */
package app.dialog;

import android.view.View;

class BackgroundClickListener implements View.OnClickListener {
    final PayDialog dialog;

    BackgroundClickListener(PayDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        this.dialog.dismissAnimated();
    }
}
