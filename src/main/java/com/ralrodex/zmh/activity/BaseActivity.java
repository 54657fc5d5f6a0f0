package com.ralrodex.zmh.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.ralrodex.zmh.application.XApplication;

import app.dialog.LoadingDialog;
import app.util.AppUtils;
import t4.LoadMoreListener;

public class BaseActivity extends FragmentActivity implements LoadMoreListener {
	private LoadingDialog loadingDialog;
	private PermissionCallback permissionCallback;
	/**
	 * Paging of the screen's list: the page to load next, whether one is loading and whether the
	 * server has more.
	 */
	protected int pageNum = 1;
	protected boolean loading;
	protected boolean hasNextPage = true;
	/** A single request (not a page) is under way. */
	protected boolean isRequesting;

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

	public void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	public void hideKeyboard() {
		View focus = getCurrentFocus();
		if (focus != null) {
			InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	@Override
	public boolean hasMore() {
		return hasNextPage;
	}

	@Override
	public boolean isLoading() {
		return loading;
	}

	/**
	 * Advances to the next page; screens call this first, then load that page.
	 */
	@Override
	public void onLazyLoad() {
		pageNum++;
	}

	/**
	 * Loads the screen's content; screens that have a list override it.
	 */
	protected void loadData() {
	}

	/**
	 * Opens the link left pending (XApplication.pendingScheme) once the screen it waited for is
	 * done, and forgets it.
	 */
	protected void handleResult(Intent data) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(XApplication.pendingScheme)));
		XApplication.pendingScheme = null;
	}

	public void setPermissionCallback(PermissionCallback callback) {
		permissionCallback = callback;
	}

	/**
	 * Tells the callback once the device's pictures may be read, asking for it first if need be.
	 */
	public void checkPermissions() {
		if (AppUtils.hasPermission(this)) {
			permissionCallback.onGranted();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == AppUtils.READ_MEDIA_REQUEST && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
				&& permissionCallback != null) {
			permissionCallback.onGranted();
		}
	}

	public interface PermissionCallback {
		void onGranted();
	}
}
