/*
 * Shows the action row of a posted moment: a like icon and view, comment and like counters.
 * bindData fills the row from one DynamicInfo. The getters expose the like image and the comment
 * counter's container so that callers can attach handlers.
 */
package com.ralrodex.zmh.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrodex.zmh.R;

import v4.DynamicInfo;

public class DynamicOptView extends LinearLayout {

	private ImageView likeStatusImg;
	private TextView lookCountText;
	private TextView commentCountText;
	private TextView likeCountText;
	private boolean liked;

	public DynamicOptView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	private void initViews(final Context context) {
		LayoutInflater.from(context).inflate(R.layout.dynamic_opt_layout, this);
		likeStatusImg = (ImageView) findViewById(R.id.likeStatusImg);
		lookCountText = (TextView) findViewById(R.id.lookCountText);
		commentCountText = (TextView) findViewById(R.id.commentCountText);
		likeCountText = (TextView) findViewById(R.id.likeCountText);
	}

	/**
	 * Hides both the divider line and the whole action row.
	 */
	public void hideOptViews() {
		findViewById(R.id.optViewTopLineImg).setVisibility(View.GONE);
		findViewById(R.id.optParentLayout).setVisibility(View.GONE);
	}

	public void bindData(final DynamicInfo moment) {
		liked = moment.isLiked();
		likeStatusImg.setImageResource(liked ? R.drawable.icon_like_s : R.drawable.icon_like_n);
		lookCountText.setText(String.valueOf(moment.getViewCount() > 0 ? moment.getViewCount() : 1));// 浏览数至少为1
		// A comment or like count of 0 or less shows blank text rather than "0"; for example, 3
		// shows "3".
		commentCountText.setText(moment.getCommentCount() > 0 ? String.valueOf(moment.getCommentCount()) : "");
		likeCountText.setText(moment.getLikeCount() > 0 ? String.valueOf(moment.getLikeCount()) : "");
	}

	/**
	 * Returns the view that contains the comment counter, as laid out in dynamic_opt_layout.
	 */
	public View getCommentParentView() {
		return (View) commentCountText.getParent();
	}

	public ImageView getLikeStatusImg() {
		return likeStatusImg;
	}
}
