/*
 * Gives merchants a menu. Orders and withdrawal need a logged-in user with an opened shop. Opening
 * memberships for others needs a nonzero VIP quota. When a requirement is not met, a dialog
 * explains it. onResume shows the balance from the cached user and asks the application to reload
 * user info.
 */
package com.ralrodex.zmh.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralrodex.zmh.R;
import com.ralrodex.zmh.application.XApplication;
import com.ralrodex.zmh.view.HeaderView;

import dialog.ConfirmDialog;
import app.util.AppUtils;

public class MerchantCenterActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_merchant_center);

		HeaderView headerView = (HeaderView) findViewById(R.id.headerView);
		headerView.setTitle(R.string.merchant_center);

		findViewById(R.id.ordersBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A false result stops navigation; checkShopEnabled shows the dialog itself when
				// the shop is not open.
				if (!checkShopEnabled()) {
					return;
				}
				Intent intent = new Intent(MerchantCenterActivity.this, MerchantOrdersActivity.class);
				startActivity(intent);
			}
		});

		findViewById(R.id.withdrawBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!checkShopEnabled()) {
					return;
				}
				Intent intent = new Intent(MerchantCenterActivity.this, DrawCashActivity.class);
				startActivity(intent);
			}
		});

		findViewById(R.id.opeVipBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!AppUtils.checkLogin(MerchantCenterActivity.this)) {
					return;
				}
				// Only a quota of exactly 0 shows the contact dialog; any other value, negatives
				// included, opens the member-opening screen.
				if (XApplication.getInstance().getUser().getVipQuota() == 0) {
					new ConfirmDialog(MerchantCenterActivity.this).showMessage("还未获得为其他用户开通会员资格\n请联系微信：wx_example");
				}
				else {
					Intent intent = new Intent(MerchantCenterActivity.this, OpenMemberActivity.class);
					startActivity(intent);
				}
			}
		});
	}

	private boolean checkShopEnabled() {
		if (!AppUtils.checkLogin(this)) {
			return false;
		}
		// Both the opened flag and a nonzero shop id are required; a user flagged as opened but
		// with shop id 0 still gets the dialog.
		if (XApplication.getInstance().getUser().isShopOpened() && XApplication.getInstance().getUser().getShopId() != 0) {
			return true;
		} else {
			new ConfirmDialog(MerchantCenterActivity.this).showMessage("还未开通线下店铺合作\n请联系微信：wx_example");
			return false;
		}
	}

	protected void onResume() {
		super.onResume();
		final TextView balanceText = (TextView) findViewById(R.id.balanceText);
		// The shown balance comes from the cached user through centsToYuan, and only then is
		// loadUserInfo requested, so it reflects values cached before this reload; a shop id of 0
		// or below shows 0.
		if (XApplication.getInstance().isLoggedIn() && XApplication.getInstance().getUser().getShopId() > 0) {
			balanceText.setText(AppUtils.formatMoney(AppUtils.centsToYuan(XApplication.getInstance().getUser().getBalance())));
			XApplication.getInstance().loadUserInfo();
		}
		else {
			balanceText.setText(AppUtils.formatMoney(0));
		}
	}

}
