/*
 * Handles a tap on a grid cell's thumbnail, sending the host ImageSelectActivity to the camera, to
 * a finishing result or to the preview at the cell's position; the cell's context must be that
 * activity.
 */
package com.ralrodex.zmh.albumlibrary.widget;

import android.view.View;

import com.ralrodex.zmh.albumlibrary.ImageSelectActivity;

class ImageClickListener implements View.OnClickListener {

    final GridViewItemRelativeLayout layout;

    ImageClickListener(final GridViewItemRelativeLayout layout) {
        this.layout = layout;
    }

    @Override
    public void onClick(View v) {
        // Once the selection is full, a tap does nothing unless the picture is already selected,
        // and this check runs before the camera and action cases too.
        if (layout.selection.isFull() && !layout.selection.isSelected(layout.picture.getUri())) {
            return;
        }
        if (layout.picture.isCameraItem()) {
            ((ImageSelectActivity)layout.getContext()).openCamera();
            return;
        }
        else if (layout.picture.isActionItem()) {
            ((ImageSelectActivity)layout.getContext()).finishWithResult(3);
            return;
        }
        if (layout.selection.isOriginalAllowed()) {
            layout.selection.select(layout.picture.getUri(), null);
            ((ImageSelectActivity)layout.getContext()).finishWithResult(1);
            return;
        }
        ((ImageSelectActivity)layout.getContext()).openPreview(layout.position);
    }
}
