/*
 * A title bar inflated from common_header_view, with a back button on the left, a title, and a
 * right slot showing either a text action or an image action. The shared HeaderClickListener reads
 * backEnabled and listener directly from this view. Construction always inflates the layout and
 * enables the back button; the setters only change child views found by id.
 */
package com.ralrodex.zmh.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrodex.zmh.R;

public class HeaderView extends RelativeLayout{
	
	/**
	 * Created in a field initializer, which runs before the constructor body calls init, so
	 * setupBackButton can already attach it.
	 */
	private View.OnClickListener clickListener = new HeaderClickListener(this);
	
	/**
	 * Set true by setupBackButton and never cleared in this class. While it is true, a back click
	 * also triggers the activity's back press.
	 */
	boolean backEnabled;
	HeaderListener listener;
	
	public HeaderView(Context context) {
		this(context, null);
	}

	public HeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init(context);
		this.setClickable(true);
	}
	
	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.common_header_view, this);
		setupBackButton();
	}
	
	public void setupBackButton() {
		backEnabled=true;
		ImageButton backBtn = (ImageButton) findViewById(R.id.imageBack);
		backBtn.setOnClickListener(this.clickListener);
		backBtn.setImageResource(R.drawable.icon_back);
	}
	
	/**
	 * Showing the text hides the image button, so only one right action is visible at a time. id
	 * must be a string resource.
	 */
	public void setRightText(int id) {
		TextView lblSubmit = (TextView) findViewById(R.id.header_right_txt);
		lblSubmit.setOnClickListener(clickListener);
		lblSubmit.setVisibility(View.VISIBLE);
		lblSubmit.setText(getResources().getString(id));
		findViewById(R.id.header_right_btn).setVisibility(View.GONE);
		setRightViewVisisble(true);
	}
	
	/**
	 * Shows the image action, hides the text one, and makes the right container visible.
	 */
	public void setRightImage(int drawableId) {
		ImageButton rightBtn = (ImageButton) findViewById(R.id.header_right_btn);
		rightBtn.setOnClickListener(clickListener);
		rightBtn.setImageResource(drawableId);
		rightBtn.setVisibility(View.VISIBLE);
		findViewById(R.id.header_right_txt).setVisibility(View.GONE);
		setRightViewVisisble(true);
	}

	public void hideDivider() {
		findViewById(R.id.header_divider).setVisibility(View.GONE);
	}

	public void setHeaderListener(HeaderListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Only hides or shows the button; backEnabled keeps its value.
	 */
	public void setLeftViewVisisble(boolean visible){
		findViewById(R.id.imageBack).setVisibility(visible?VISIBLE:GONE);
	}
	
	public void setRightViewVisisble(boolean visible){
		findViewById(R.id.header_right_layout).setVisibility(visible?VISIBLE:GONE);
	}

	public void setTitle(int stringId) {
		setTitle(getResources().getString(stringId));
	}

	public void setTitle(String text) {
		((TextView) findViewById(R.id.header_title_txt)).setText(text);
	}
	
	public static interface HeaderListener {
		public void onHeaderClick(boolean isLeftBtn);
	}
	
}
