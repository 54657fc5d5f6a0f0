/*
 * Forwards each PayDialog selection of option, price and pay way unchanged to
 * MainActivity.createOrder.
 */
package com.ralrodex.zmh.activity;

import app.dialog.PayDialog;

class ValueChangeListener implements PayDialog.PayCallback {
    final MainActivity activity;

    ValueChangeListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPaySelected(int option, int price, int payWay) {
        this.activity.createOrder(option, price, payWay);
    }
}
