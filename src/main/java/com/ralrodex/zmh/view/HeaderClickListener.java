/*
 * Handles clicks on a HeaderView's back button and on its right-hand text or image. It tells the
 * owner's HeaderListener true for the back button and false for either right action.
 */
package com.ralrodex.zmh.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import com.ralrodex.zmh.R;

class HeaderClickListener implements View.OnClickListener {

  private final HeaderView owner;

  HeaderClickListener(HeaderView view) {
    owner = view;
  }

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.imageBack) {
			if (owner.backEnabled) {
				Context ctx = owner.getContext();
				// Unwrap the context until the hosting activity is found
				while (!(ctx instanceof Activity) && ctx instanceof ContextWrapper) {
					ctx = ((ContextWrapper)ctx).getBaseContext();
				}
				if (ctx instanceof Activity) {
					((Activity)ctx).onBackPressed();
				}
		  }
	      if (owner.listener == null) return;
		  owner.listener.onHeaderClick(true);
		}else if(v.getId() == R.id.header_right_btn || v.getId() == R.id.header_right_txt) {
			if (owner.listener == null) return;
		  owner.listener.onHeaderClick(false);
		}
	}
	
}
