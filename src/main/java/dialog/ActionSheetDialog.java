/*
 * Builds one row per option into the layout's list each time setItems is called. A tapped row
 * first dismisses the dialog, then reports its index and text to the listener held at tap time;
 * the cancel row only dismisses.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrodex.zmh.R;

import java.util.List;

/**
 * Options listed from the bottom of the screen, with a cancel row.
 */
public class ActionSheetDialog extends Dialog {

    private OnItemClickListener listener;

    public ActionSheetDialog(Context context) {
        super(context, R.style.loading_dialog_bg_style);
        setContentView(R.layout.action_sheet_dialog);
        // Pins the window to the bottom of the screen.
        getWindow().setGravity(Gravity.BOTTOM);
    }

    /** The options, then cancelText; selected is the index shown as chosen, -1 for none. */
    public void setItems(String cancelText, int selected, final List<String> items) {
        LinearLayout list = findViewById(R.id.actionSheetItems);
        // Clears earlier rows, so a second call replaces rather than appends.
        list.removeAllViews();
        for (int i = 0; i < items.size(); i++) {
            // Inflated with the list as parent but not attached, so the row's layout attributes
            // resolve; addView attaches it below.
            TextView row = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.action_sheet_item, list, false);
            row.setText(items.get(i));
            // With selected at -1, or past the end, no row is marked.
            row.setSelected(i == selected);
            // Copied to a final local so each row's listener keeps its own index.
            final int index = i;
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    // Read at click time, so a listener set after setItems still applies; with
                    // none, the tap just dismisses.
                    if (listener != null) {
                        listener.onItemClick(index, items.get(index));
                    }
                }
            });
            list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        TextView cancel = findViewById(R.id.actionSheetCancel);
        cancel.setText(cancelText);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(int index, String item);
    }
}
