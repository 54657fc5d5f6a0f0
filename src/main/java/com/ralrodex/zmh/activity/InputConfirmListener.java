/*
 * Header listener for InputActivity. When the confirm side of the header is pressed, it returns
 * the typed text to the caller under the InputResult extra.
 */
package com.ralrodex.zmh.activity;

import android.app.Activity;
import android.content.Intent;

import com.ralrodex.zmh.view.HeaderView;

class InputConfirmListener implements HeaderView.HeaderListener {
    final InputActivity activity;

    InputConfirmListener(InputActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onHeaderClick(boolean back) {
        if (!back) {
            String inputText = this.activity.inputEdit.getText().toString();
            // Text longer than maxLength is ignored silently and the screen stays open. A back
            // press (back true) does nothing in this listener.
            if (inputText.length() <= this.activity.maxLength) {
                Intent intent = this.activity.getIntent();
                intent.putExtra("InputResult", inputText);
                this.activity.setResult(Activity.RESULT_OK, intent);
                this.activity.finish();
            }
        }
    }
}
