/*
 * Shows a swipeable full-screen preview of the images and videos in the application's shared
 * media-preview state, starting at that state's position. onCreate reads the list and the edit
 * flag, then builds the pager twice: once right away and once after the first layout, so video
 * pages can be sized to the pager's measured height. Pages are built by createItemView.
 * pauseVideoView and resumeVideoView switch a video page between playing and stopped, and
 * playingView tracks the one playing page. In edit mode the header's right button deletes the
 * current item and reports it through onRemove.
 */
package com.ralrodex.zmh.activity;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.Picasso;
import com.ralrodex.zmh.R;
import com.ralrodex.zmh.application.XApplication;
import com.ralrodex.zmh.view.HeaderView;
import com.ralrodex.zmh.view.PreVideoView;
import com.ralrodex.zmh.view.touchimage.TouchImageView;

import java.util.List;

import androidx.core.content.ContextCompat;

import v4.MediaItem;

import app.util.DebugLog;
import app.util.AppUtils;

public class MediaPreViewActivity extends BaseActivity {

	/**
	 * When true, the header can delete items, and video pages load from the source uri and get a
	 * duration label.
	 */
	private boolean editMode;
	private ViewPager viewPager;
	private int currentPosition;
	/**
	 * The video page layout that is playing, or null when none is; page changes and finish() pause
	 * it.
	 */
	private View playingView;
	/**
	 * Pager height captured on the first layout; it is 0 before that, so video pages built earlier
	 * are sized against a zero height.
	 */
	private int viewHeight;
	/**
	 * Every page's play button gets this id, so the duration label can be placed BELOW it inside
	 * the same page layout.
	 */
	private int playButtonId = 99999;
	private List<MediaItem> mediaList;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_media_preview);

		// Without shared preview state there is nothing to show, so the activity closes before
		// reading any fields.
		if (XApplication.getInstance().getMediaPreview() == null) {
			finish();
			return;
		}
		editMode = XApplication.getInstance().getMediaPreview().isEditable();
		mediaList = XApplication.getInstance().getMediaPreview().getMediaList();
		if (mediaList == null || mediaList.size() == 0) {
			finish();
		}
		currentPosition = XApplication.getInstance().getMediaPreview().getPosition();
		if (editMode) {
			HeaderView headerView = (HeaderView) findViewById(R.id.headerView);
			headerView.setRightImage(R.drawable.bk_delete);
			headerView.setHeaderListener(new HeaderView.HeaderListener() {
				public void onHeaderClick(boolean isLeft) {
					if (!isLeft) {
						// onRemove gets the index before it is adjusted.
						mediaList.remove(currentPosition);
						XApplication.getInstance().getMediaPreview().onRemove(currentPosition);
						if (mediaList.size() == 0) {
							finish();
						}
						else {
							// Deleting the last page leaves currentPosition one past the end:
							// three items at index 2 leave size 2, so the position moves back to
							// 1.
							if (currentPosition == mediaList.size()) {
								currentPosition--;
							}
							viewPager.getAdapter().notifyDataSetChanged();
						}
					}
				}
			});
		}

		viewPager = (ViewPager) findViewById(R.id.photo_preview_view);
		viewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				// Removing the listener right away means this runs only for the first layout.
				viewPager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				viewHeight = viewPager.getHeight();
				// A new adapter resets the pager to page 0 and rebuilds the pages with the
				// measured height, so the start position is applied again; position 0 needs no
				// move.
				setupViewPager();
				if (currentPosition > 0) {
					viewPager.setCurrentItem(currentPosition, false);
				}
			}
		});
		setupViewPager();
	}

	private void setupViewPager() {

		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageSelected(int position) {
				currentPosition = position;
				// Leaving a page stops the video that was playing.
				pauseVideoView(playingView);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
		});

		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return mediaList == null ? 0 : mediaList.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public int getItemPosition(Object object) {
                // POSITION_NONE makes notifyDataSetChanged destroy and recreate every page, which
                // keeps the pages in step with the list after a deletion.
                return POSITION_NONE;
            }

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				MediaItem entity = mediaList.get(position);
				Uri videoUri = entity.getUri();
				// Items with no uri fall back to one parsed from their file path.
				if (videoUri == null) {
					videoUri = Uri.parse(entity.getPath());
				}
				View view = createItemView(entity, videoUri);
				container.addView(view);
				return view;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// After a deletion the pager may destroy a position past the new size; that view
				// is logged, and removed as any other.
				if (position >= mediaList.size()) {
					DebugLog.logDebug("try remove not exits item");
				}
				container.removeView((View) object);
			}
		});
	}

	private View createItemView(MediaItem entity, Uri path) {
		if (entity.isVideo()) {
			// 视频处理
			RelativeLayout itemLayout = new RelativeLayout(this);
			itemLayout.setLayoutParams(new ViewPager.LayoutParams());

			// 视频，需要用到PreVideoView，还有一个覆盖在上面专门触发播放的按钮，编辑模式下另有时长文字
			PreVideoView videoView = new PreVideoView(this);
			// Fits the item's width and height inside the screen width and viewHeight; the two
			// returned values become the video view's width and height.
			int[] size = AppUtils.fitSize(entity.getWidth(), entity.getHeight(), AppUtils.screenWidth, viewHeight);
			RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(size[0], size[1]);
			videoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			videoView.setLayoutParams(videoParams);
			if (!editMode) {
				videoView.setVideoPath(entity.getPath());
			}
			String timeLength = null;
			if (editMode) {
				timeLength = AppUtils.formatDuration(entity.getDuration());
				videoView.setSourceUri(path);
			}
			videoView.setOnTop(true);
			videoView.setAutoReplay(true);
			// Order matters: pauseVideoView and resumeVideoView read the video at child 0, the
			// play button at 1 and the optional duration label at 2.
			itemLayout.addView(videoView);
			videoView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Tapping a playing video pauses it; its parent is the page layout.
					pauseVideoView((RelativeLayout) v.getParent());
				}
			});

			ImageView button = new ImageView(this);
			button.setId(playButtonId);
			RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			buttonParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			button.setLayoutParams(buttonParams);
			button.setImageResource(R.drawable.btn_videoplay);
			itemLayout.addView(button);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					resumeVideoView((RelativeLayout) v.getParent());
				}
			});

			// timeLength is only set in edit mode, so only edit-mode video pages get a third
			// child.
			if (timeLength != null) {
				TextView textView = new TextView(this);
				RelativeLayout.LayoutParams durationParams = new RelativeLayout.LayoutParams(AppUtils.dpToPx(80, this), ViewGroup.LayoutParams.WRAP_CONTENT);
				durationParams.setMargins(0, AppUtils.dpToPx(10, this), 0, 0);
				durationParams.addRule(RelativeLayout.BELOW, playButtonId);
				durationParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				textView.setTextColor(Color.WHITE);
				textView.setTextSize(14);
				textView.setBackgroundColor(ContextCompat.getColor(this, R.color.gray_color));
				textView.setLayoutParams(durationParams);
				textView.setText(timeLength);
				textView.setGravity(Gravity.CENTER);
				itemLayout.addView(textView);
			}
			return itemLayout;
		}
		else {
			TouchImageView view = new TouchImageView(this);
			view.setLayoutParams(new ViewPager.LayoutParams());
			// Images are scaled to fit inside the view without cropping; tapping one closes the
			// preview.
			Picasso.with(this).load(path).fit().centerInside().into(view);
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
			return view;
		}
	}

	// 停止播放视频并显示播放按钮及时长文字
	private void pauseVideoView(View view) {
		if (view == null) {
			return;
		}
		RelativeLayout itemLayout = (RelativeLayout) view;
		PreVideoView videoView = (PreVideoView) itemLayout.getChildAt(0);
		videoView.pausePlayback();
		// A paused video is disabled, so only the play button restarts it.
		videoView.setEnabled(false);

		View button = itemLayout.getChildAt(1);
		button.setVisibility(View.VISIBLE);

		if (itemLayout.getChildCount() > 2) { // 编辑模式下有时长文字
			View durationText = itemLayout.getChildAt(2);
			durationText.setVisibility(View.VISIBLE);
		}
		playingView = null;
	}

	// 开始播放视频, 并隐藏播放按钮和时长文字
	private void resumeVideoView(final View view) {
		// Recorded first so a later page change or finish can pause this page.
		playingView = view;
		RelativeLayout itemLayout = (RelativeLayout) view;
		PreVideoView videoView = (PreVideoView) itemLayout.getChildAt(0);
		videoView.startPlayback();
		videoView.setEnabled(true);

		View button = itemLayout.getChildAt(1);
		button.setVisibility(View.GONE);
		if (itemLayout.getChildCount() > 2) { // 编辑模式下有时长文字
			View durationText = itemLayout.getChildAt(2);
			durationText.setVisibility(View.GONE);
		}
	}

	public void finish() {
		super.finish();
		// Clearing the shared preview means this activity, opened again without new state,
		// finishes at once.
		pauseVideoView(playingView);
		XApplication.getInstance().setMediaPreview(null);
	}

}
