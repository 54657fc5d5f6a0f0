/*
 * Opens the soft keyboard for InputActivity's input field when run, so the caller decides when,
 * for example after posting it with a delay.
 */
package com.ralrodex.zmh.activity;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

class ShowInputRunnable implements Runnable {
    final InputActivity activity;

    ShowInputRunnable(InputActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        InputMethodManager manager = (InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(this.activity.inputEdit, 0);
    }
}
