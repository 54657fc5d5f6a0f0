/*
 * Reuses one layout for both forms. showConfirm wires OK and cancel to the listener and shows the
 * cancel button; showMessage hides it and makes OK only dismiss. Each call rewires the buttons, so
 * the same dialog can switch between forms.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ralrodex.zmh.R;

/**
 * A message to confirm or cancel, or just to read.
 */
public class ConfirmDialog extends Dialog {

    public ConfirmDialog(Context context) {
        super(context, R.style.loading_dialog_bg_style);
        setContentView(R.layout.confirm_dialog);
    }

    /** The message with OK (okText, or the default) and cancel; cancelable: Back closes it. */
    public void showConfirm(String msg, String okText, boolean cancelable, final ConfirmListener listener) {
        ((TextView) findViewById(R.id.confirmMsgText)).setText(msg);
        TextView ok = findViewById(R.id.confirmOkBtn);
        // A null okText leaves whatever text the button had, which after an earlier call is that
        // call's text.
        if (okText != null) {
            ok.setText(okText);
        }
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The listener is called without a null check, so it must be given. Both buttons
                // dismiss before reporting.
                listener.onResult(true);
            }
        });
        View cancel = findViewById(R.id.confirmCancelBtn);
        // Made visible again, since showMessage may have hidden it on this same dialog.
        cancel.setVisibility(View.VISIBLE);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onResult(false);
            }
        });
        // Closing by Back calls no listener.
        setCancelable(cancelable);
        show();
    }

    public void showConfirm(String msg, String okText, ConfirmListener listener) {
        showConfirm(msg, okText, true, listener);
    }

    /** The message with OK alone. */
    public void showMessage(String msg) {
        ((TextView) findViewById(R.id.confirmMsgText)).setText(msg);
        // The OK text stays as last set by showConfirm, if that ran.
        findViewById(R.id.confirmCancelBtn).setVisibility(View.GONE);
        findViewById(R.id.confirmOkBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        show();
    }

    public interface ConfirmListener {
        void onResult(boolean confirmed);
    }
}
