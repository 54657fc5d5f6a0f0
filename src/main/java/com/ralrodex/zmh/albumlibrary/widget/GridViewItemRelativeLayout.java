package com.ralrodex.zmh.albumlibrary.widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrodex.zmh.R;
import com.ralrodex.zmh.albumlibrary.collection.SelectionManager;
import com.ralrodex.zmh.albumlibrary.model.Picture;

/**
 * Grid cell for one picture. Call bind once with child views before setItem; setItem needs
 * selection and the child views set.
 */
public class GridViewItemRelativeLayout extends RelativeLayout {

    // thumbnail image, a bitmap or an image icon
    private ImageView thumbnail;
    // checked mask
    View checkedMask;
    // unchecked button and checked button
    private Button checkButton;
    // video attributes
    private View videoLayout;
    private TextView durationText;

    int position;
    Picture picture;
    SelectionManager selection;

    public GridViewItemRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public GridViewItemRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GridViewItemRelativeLayout(Context context) {
        this(context, null);
    }

    /**
     * Bind resources to view.
     * @param thumbnail   thumbnail image view
     * @param checkedMask   the thumbnail image's checked mask
     * @param checkbox   image checked indicator
     * @param videoLayout   layout holding the video attributes
     * @param duration   text showing the video duration
     * @param selection   the selection manager
     */
    public void bind(ImageView thumbnail, View checkedMask, Button checkbox,
                     View videoLayout, TextView duration, SelectionManager selection) {
        this.thumbnail = thumbnail;
        // Taken from the current size, so if bind runs before layout this is 0 and sets no
        // minimum.
        this.thumbnail.setMinimumWidth(this.getWidth());
        this.thumbnail.setMinimumHeight(this.getHeight());
        this.checkedMask = checkedMask;
        this.checkButton = checkbox;
        this.durationText = duration;
        this.videoLayout = videoLayout;
        this.selection = selection;
        this.thumbnail.setOnClickListener(new ImageClickListener(this));
        // When originals are allowed, one tap picks and finishes, so the check button and mask
        // stay hidden and get no listener.
        if (this.selection.isOriginalAllowed()) {
            checkbox.setVisibility(GONE);
            checkedMask.setVisibility(GONE);
        }
        else {
            checkbox.setOnClickListener(new CheckClickListener(this));
        }
    }

    /**
     * Get position of the clicking grid view
     * @return position number
     */
    public int getPosition() {
        return position;
    }

    // the height follows the width, so the item stays square
    @Override
    protected void onMeasure(int wMeasureSpec, int hMeasureSpec) {
        // Reusing the width spec as the height spec makes the cell square, e.g. a 120px-wide
        // column gives a 120px-tall cell.
        hMeasureSpec = wMeasureSpec;
        super.onMeasure(wMeasureSpec, hMeasureSpec);
    }

    /**
     * Set picture to the view
     * @param picture  the picture to show
     */
    @SuppressWarnings("deprecation")
    public void setItem(Picture picture) {
        this.picture = picture;

        // Camera and action tiles are not selectable, so they never show a check state.
        if (selection.isOriginalAllowed() || picture.isCameraItem() || picture.isActionItem()) {
            checkButton.setVisibility(GONE);
            checkedMask.setVisibility(GONE);
        }
        else {
            checkButton.setVisibility(VISIBLE);

            Uri lastSelected = picture.getUri();
            boolean checked = selection.isSelected(lastSelected);
            checkedMask.setVisibility(checked ? VISIBLE : GONE);

            String lastSelectedString = lastSelected.toString();
            if (checked) {
                checkButton.setBackgroundResource(R.drawable.btn_check_purple_onphotopicker);
                // The tag holds the URI string the button was registered under, so a recycled cell
                // can unregister it later, as here when it showed another selected picture.
                String key = (String) checkButton.getTag();
                if (key != null && !key.equals(lastSelectedString)) {
                    selection.removeButton(key);
                }
                checkButton.setTag(lastSelectedString);
                selection.putButton(lastSelectedString, checkButton);
                // The button shows the picture's number in the selection.
                int selectIndex = selection.getSelectionNumber(lastSelected);
                checkButton.setText(String.valueOf(selectIndex));
            }
            else {
                checkButton.setBackgroundResource(R.drawable.btn_check_transparent_onphotopicker);
                checkButton.setText("");
                // A recycled cell may still carry the key of a previously selected picture; drop
                // that registration so the manager does not update a button now showing another
                // picture.
                String key = (String) checkButton.getTag();
                if (key != null) {
                    checkButton.setTag(null);
                    selection.removeButton(key);
                }
            }
        }

        // Type 3 is treated as video and gets the duration overlay.
        if (picture.getType() == 3) {
            videoLayout.setVisibility(VISIBLE);
            durationText.setText(picture.getDuration());
        }
        else {
            videoLayout.setVisibility(GONE);
        }

        loadThumbnail();
    }

    /**
     * Load or reload thumbnail
     */
    private void loadThumbnail() {
        // Camera and action tiles show fixed icons; other pictures load from their URI.
        if (picture.isCameraItem()) {
            selection.getLoadEngine().loadCameraIcon(thumbnail);
        }
        else if (picture.isActionItem()) {
            selection.getLoadEngine().loadActionIcon(thumbnail);
        }
        else {
            selection.getLoadEngine().loadImage(picture.getUri().toString(), thumbnail);
        }
    }

    /**
     * Current grid position to a specified number
     * @param position   current grid position
     */
    public void setPosition(int position) {
        this.position = position;
    }

}
