/*
 * Toggles a grid picture's selection when its check button is tapped, keeping the shared
 * selection, the button's background and tag, and the cell's mask in step. The tag holds the
 * picture's URI string while it is selected, and GridViewItemRelativeLayout.setItem reads it later
 * to drop a stale button registration.
 */
package com.ralrodex.zmh.albumlibrary.widget;

import android.net.Uri;
import android.view.View;
import android.widget.Button;

import com.ralrodex.zmh.R;

class CheckClickListener implements View.OnClickListener {

    final GridViewItemRelativeLayout layout;

    CheckClickListener(final GridViewItemRelativeLayout layout) {
        this.layout = layout;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onClick(View v) {
        // The cell attaches this listener only to its check button, so the cast holds.
        Button checkbox = (Button)v;
        Uri uri = layout.picture.getUri();
        String key = uri.toString();
        if (layout.selection.isSelected(uri)) {
            layout.selection.unselect(uri);
            checkbox.setBackgroundResource(R.drawable.btn_check_transparent_onphotopicker);
            layout.checkedMask.setVisibility(View.GONE);
            checkbox.setText("");
            checkbox.setTag(null);
        }
        // a full selection takes no more pictures
        else if (!layout.selection.isFull()) {
            layout.selection.select(uri, checkbox);
            checkbox.setBackgroundResource(R.drawable.btn_check_purple_onphotopicker);
            layout.checkedMask.setVisibility(View.VISIBLE);
            checkbox.setTag(key);
        }
    }
}
