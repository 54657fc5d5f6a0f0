package com.ralrodex.zmh.activity;

import androidx.fragment.app.FragmentActivity;

import app.dialog.LoadingDialog;

public class BaseActivity extends FragmentActivity {
	private LoadingDialog loadingDialog;

	/**
	 * Dropping the reference means the next showLoading builds a fresh dialog.
	 */
	public void dismissLoading() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	public void showLoading(String tips) {
		// No dialog is built for an activity that is already finishing.
		if (!isFinishing()) {
			if (loadingDialog == null) {
				loadingDialog = new LoadingDialog(this);
			}
			loadingDialog.setMessage(tips);
		}
	}
}
