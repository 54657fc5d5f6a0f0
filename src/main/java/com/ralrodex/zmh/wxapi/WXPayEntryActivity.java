/*
 * Hands each incoming intent to the WeChat API, which reports back through onReq/onResp. The
 * activity has no layout and finishes right after handling. Only a successful payment response
 * reaches the listener registered on XApplication.
 */
package com.ralrodex.zmh.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralrodex.zmh.application.XApplication;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * What WeChat opens when a payment ends: a payment made tells the screen that paid
 * (XApplication's PayResultListener), which then asks the server about the order.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        api.handleIntent(getIntent(), this);
        // Finished at once, as it has no screen of its own.
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so getIntent() returns the latest one.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Cancelled or failed payments, other response types, and the case with no listener
        // registered just close the activity.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX && resp.errCode == BaseResp.ErrCode.ERR_OK
                && XApplication.getInstance().getPayResultListener() != null) {
            XApplication.getInstance().getPayResultListener().onPayResult();
        }
        finish();
    }
}
