/*
 * Blocking progress dialog with an optional message. setMessage both updates the text and shows
 * the dialog, and the caller must dismiss it when done.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ralrodex.zmh.R;

public class LoadingDialog extends Dialog {
    private TextView messageText;

    public LoadingDialog(Context context) {
        super(context, R.style.loading_dialog_bg_style);
        View view = LayoutInflater.from(context).inflate(R.layout.loading_layout, null);
        messageText = (TextView) view.findViewById(R.id.msg_txt);
        setContentView(view);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    public void setMessage(String text) {
        // A null or empty message hides the text view, leaving the rest of the layout.
        if (text != null && text.length() > 0) {
            messageText.setVisibility(View.VISIBLE);
            messageText.setText(text);
        } else {
            messageText.setVisibility(View.GONE);
        }

        // Repeat calls only change the message while the dialog stays up.
        if (!isShowing()) {
            show();
        }
    }
}
