/*
 * A withdrawal screen where the user types a whole-yuan amount that is converted to cents, checked
 * against the cached user balance and sent to the withdraw endpoint. The loading flag blocks
 * repeat submissions while a request is pending, and each of the three response callbacks clears
 * it again. On success the user info is reloaded and a dialog is shown whose result always closes
 * the screen; on failure the server's message is shown and the user stays. onResume rereads the
 * balance each time the screen appears, so the available amount stays current.
 */
package com.ralrodex.zmh.activity;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrodex.zmh.R;
import com.ralrodex.zmh.application.XApplication;
import com.ralrodex.zmh.server.ServerApi;
import com.ralrodex.zmh.view.HeaderView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.util.DebugLog;
import dialog.ConfirmDialog;
import com.ralrodex.zmh.server.ApiPaths;
import app.util.AppUtils;

// 提现页面
public class DrawCashActivity extends BaseActivity
{
    /**
     * Looked up in onCreate after the click listener is set; the listener reads it only when
     * tapped, so it is already assigned by then.
     */
    private EditText moneyEdit;

    /**
     * Sends a withdrawal for an amount in cents. While a request is pending, loading makes
     * repeat taps return at once.
     */
    private void submitWithdraw(long totalMoney)
    {
        // A second tap while a request is in flight is dropped here rather than sending a
        // duplicate withdrawal.
        if (loading)
        {
            return;
        }
        loading = true;
        Map<String, String> param = new HashMap<>();
        // The server receives the amount in cents as a decimal string, for example 2500 for 25
        // yuan.
        param.put("totalMoney", String.valueOf(totalMoney));
        showLoading(null);
        ServerApi.getInstance().sendRequest(ApiPaths.withdrawPath, param, 1, new ServerApi.ResponseListener()
        {
            @Override
            public void onError()
            {
                // Both failure paths only log; they clear loading so the user can tap again, but
                // show no message.
                dismissLoading();
                loading = false;
                DebugLog.logDebug("error");
            }

            @Override
            public void onNetworkProblem(String msg)
            {
                dismissLoading();
                loading = false;
                DebugLog.logDebugFormat("onNetworkProblem:%s", msg);
            }

            @Override
            public void onEvent(JSONObject response)
            {
                // Cleared before the code is checked, so a rejected request can be retried without
                // leaving the screen.
                loading = false;
                dismissLoading();
                if (response.optInt("code") == ServerApi.SUCCESS_CODE)
                {
                    // 申请成功
                    XApplication.getInstance().loadUserInfo();
                    // The dialog result is ignored and both answers finish the activity.
                    ConfirmDialog dialog = new ConfirmDialog(DrawCashActivity.this);
                    dialog.showConfirm(getString(R.string.withdraw_msg), null, new ConfirmDialog.ConfirmListener()
                    {
                        @Override
                        public void onResult(boolean confirmed)
                        {
                            finish();
                        }
                    });
                } else
                {
                    // 申请失败
                    String message = response.optString("msg");
                    // optString yields an empty string when the response has no msg field, so the
                    // dialog may show no text.
                    ConfirmDialog dialog = new ConfirmDialog(DrawCashActivity.this);
                    dialog.showMessage(message);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawcash);

        HeaderView headerView = (HeaderView) findViewById(R.id.headerView);
        headerView.setTitle(R.string.withdraw);

        TextView unitText = (TextView) findViewById(R.id.moneyUnitText);
        // Shows the ¥ sign before the amount field.
        unitText.setText(String.valueOf('\u00a5'));

        findViewById(R.id.rechargeBtn).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                hideKeyboard();
                String moneyStr = moneyEdit.getText().toString();
                // An empty field does nothing: no toast, no request.
                if (moneyStr.length() > 0)
                {
                    // The input is read as whole yuan and scaled to cents, so "25" becomes 2500.
                    long money = Long.parseLong(moneyStr);
                    money *= 100;
                    // getBalance is in cents, the same unit onResume converts for display; with a
                    // balance of 2000 and input 25, 2500 > 2000 shows the toast and nothing is
                    // sent.
                    if (money > XApplication.getInstance().getUser().getBalance())
                    {
                        Toast toast = Toast.makeText(DrawCashActivity.this, "输入金额超过余额", Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                    submitWithdraw(money);
                }
            }
        });

        moneyEdit = (EditText) findViewById(R.id.moneyEdit);
        // The Done action and single-line mode keep Enter from inserting a newline.
        moneyEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        moneyEdit.setSingleLine();

        // Posting with a 100 ms delay runs focus and SHOW_FORCED after onCreate has returned
        // rather than during it.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                moneyEdit.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(moneyEdit, InputMethodManager.SHOW_FORCED);
            }
        }, 100);
        // Long-press and selection are turned off, and onCreateActionMode returning false cancels
        // any selection action mode, so no copy/paste menu appears.
        moneyEdit.setLongClickable(false);
        moneyEdit.setTextIsSelectable(false);
        moneyEdit.setCustomSelectionActionModeCallback(new ActionMode.Callback()
        {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu)
            {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu)
            {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item)
            {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode)
            {

            }
        });
        moneyEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                String text = s.toString();
                // Drops one leading zero; setText fires afterTextChanged again, so "005" becomes
                // "05" and then "5", and a lone "0" becomes empty.
                if (text.startsWith("0"))
                {
                    text = text.substring(1);
                    moneyEdit.setText(text);
                }
            }
        });

        // %% prints a literal percent sign, giving the service label, a colon and the rate
        // followed by %.
        String text = String.format("%s: %s%%", getString(R.string.service_money), String.valueOf(XApplication.getInstance().getUser().getServiceRate()));
        TextView serviceText = (TextView) findViewById(R.id.serviceText);
        serviceText.setText(text);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Hides the keyboard that onCreate forced open when the screen leaves the foreground.
        hideKeyboard();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Recomputed on every resume from the balance in cents, via centsToYuan and formatMoney,
        // so a reloaded balance shows when the user comes back.
        TextView amountText = (TextView) findViewById(R.id.totalAmountText);
        int money = XApplication.getInstance().getUser().getBalance();
        float left = AppUtils.centsToYuan(money);
        amountText.setText(getString(R.string.can_withdraw_amount) + " " + AppUtils.formatMoney(left));
    }
}
