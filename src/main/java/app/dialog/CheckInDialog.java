/*
 * Non-cancellable dialog that confirms a check-in. showCheckIn fills in the shop name, address and
 * current time, then shows the dialog, and only the close image dismisses it.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ralrodex.zmh.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CheckInDialog extends Dialog {
    public CheckInDialog(Context context) {
        super(context, R.style.loading_dialog_bg_style);
        setContentView(R.layout.check_in_layout);
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        findViewById(R.id.closeImg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckInDialog.this.dismiss();
            }
        });
    }

    public void showCheckIn(String shopName, String shopAddress) {
        ((TextView)findViewById(R.id.checkInNameText)).setText(shopName);
        ((TextView)findViewById(R.id.checkInAddressText)).setText(shopAddress);
        // Local date and time to the second, taken when showCheckIn is called.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());
        ((TextView)findViewById(R.id.checkInTimeText)).setText(formatter.format(curDate));
        // Calling it again on a dialog already shown only refreshes the text.
        if (!this.isShowing()) {
            this.show();
        }
    }
}
