/*
 * Extends ViewPager with two optional behaviours: an elastic overscroll at the ends, and a gesture
 * filter that stops moves that switch axis mid-gesture. On the first page dragged right, the last
 * page dragged left, or a single page dragged either way, the pager itself shifts by half the
 * finger movement and springs back on release. originalRect holds the bounds from before the first
 * shift, and reset tells whether the pager is shifted right now. onInterceptTouchEvent records
 * lastX and downItem on ACTION_DOWN, and onTouchEvent reads them. With paging disabled, no touch
 * is intercepted or handled.
 */
package com.ralrodex.zmh.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.TranslateAnimation;

import androidx.viewpager.widget.ViewPager;

import app.util.DebugLog;

public class CustomViewPager extends ViewPager {

	/**
	 * Empty whenever the pager sits at its normal place.
	 */
	private Rect originalRect = new Rect();
	private int downItem = 0;
	private float lastX = 0;
	private boolean reset = true;
	private float downX;
	private float downY;
	private boolean interceptConflict;
	/**
	 * 0 means not yet known, 1 horizontal, 2 vertical; fixed by the first move after a down event.
	 */
	private int gestureAxis = 0;
	private boolean pagingEnabled = true;

	public CustomViewPager(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	// 当手指放开的时候，恢复到原始位置
	private void restoreOriginalPosition() {
		if (!originalRect.isEmpty()) {
			animateBack();
		}
	}

	/**
	 * The layout is restored to the saved bounds at once, while the animation draws the way back
	 * over 300 ms.
	 */
	private void animateBack() {
		final TranslateAnimation ta = new TranslateAnimation(this.getLeft(), originalRect.left, 0, 0);
		ta.setDuration(300);
		startAnimation(ta);
		layout(originalRect.left, originalRect.top, originalRect.right, originalRect.bottom);
		originalRect.setEmpty();
		reset = true;
	}

	/**
	 * Example: a 40 px finger move shifts the pager 20 px. Only the first shift saves the bounds,
	 * so the spring-back always returns to where the drag started.
	 */
	private void applyDragOffset(final float horizontalOffset) {
		if (originalRect.isEmpty()) {
			originalRect.set(this.getLeft(), this.getTop(), this.getRight(), this.getBottom());
		}
		reset = false;
		layout(this.getLeft() + (int) (horizontalOffset * 0.5f), this.getTop(), this.getRight()
				+ (int) (horizontalOffset * 0.5f), this.getBottom());
	}

	@Override
	public boolean dispatchTouchEvent(final MotionEvent ev) {
		// With the filter off, every event goes to ViewPager unchanged.
		if (!interceptConflict) {
			return super.dispatchTouchEvent(ev);
		}
		final float x = ev.getX();
		final float y = ev.getY();
		final int action = ev.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			downX = x;
			downY = y;
			gestureAxis = 0;
			return super.dispatchTouchEvent(ev);
		case MotionEvent.ACTION_MOVE:
			final float xOffset = Math.abs(x - downX);
			final float yOffset = Math.abs(y - downY);
			if (gestureAxis == 0) {
				if (xOffset > yOffset) {
					gestureAxis = 1;
				} else {
					gestureAxis = 2;
				}
				return super.dispatchTouchEvent(ev);
			}
			// Example: down at (0,0) and a first move to (30,5) sets axis 1; a later move to
			// (32,60) is mostly vertical and is not delivered.
			if ((xOffset > yOffset && gestureAxis == 2) || (xOffset < yOffset && gestureAxis == 1)) {
				DebugLog.logDebug("--> intercept parent");
				return false;
			} else {
				return super.dispatchTouchEvent(ev);
			}
		default:
			return super.dispatchTouchEvent(ev);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(final MotionEvent event) {
		try {
			if (pagingEnabled) {
				final int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN) {
					lastX = event.getX();
					downItem = this.getCurrentItem();
				}
				return super.onInterceptTouchEvent(event);
			}
		} catch (final IllegalArgumentException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {// 根据返回值确定该子控件是否相应此时的onTouch事件
		if (pagingEnabled) {
			final int action = event.getAction();
			switch (action) {
			case MotionEvent.ACTION_MOVE:
				// An adapter must be set before touches arrive.
				final int itemCount = getAdapter().getCount();
				if (itemCount == 1) {
					final float curX = event.getX();
					final float offsetX = curX - lastX;
					lastX = curX;
					// Moves over 10 px per event start or extend the shift; smaller moves only
					// continue an existing shift.
					if (offsetX > 10 || offsetX < -10) {
						applyDragOffset(offsetX);
					} else {
						if (!reset) {
							if (this.getLeft() + (int) (offsetX * 0.5f) != originalRect.left) {
								this.layout(this.getLeft() + (int) (offsetX * 0.5f), this.getTop(), this.getRight()
										+ (int) (offsetX * 0.5f), this.getBottom());
							}
						}
					}
				} else if (downItem == 0 || downItem == getAdapter().getCount() - 1) {
					final float curX = event.getX();
					final float offsetX = curX - lastX;
					lastX = curX;
					if (downItem == 0) {
						if (offsetX > 10) {
							applyDragOffset(offsetX);
						} else {
							if (!reset) {
								// On the first page, small moves may pull the pager back but never
								// left of its original left edge. Example: offset -6 moves it 3 px
								// only if that stays at or right of originalRect.left.
								if (this.getLeft() + (int) (offsetX * 0.5f) >= originalRect.left) {
									this.layout(this.getLeft() + (int) (offsetX * 0.5f), this.getTop(), this.getRight()
											+ (int) (offsetX * 0.5f), this.getBottom());
								}
							}
						}
					} else {
						if (offsetX < -10) {
							applyDragOffset(offsetX);
						} else {
							if (!reset) {
								if (this.getRight() + (int) (offsetX * 0.5f) <= originalRect.right) {
									this.layout(this.getLeft() + (int) (offsetX * 0.5f), this.getTop(), this.getRight()
											+ (int) (offsetX * 0.5f), this.getBottom());
								}
							}
						}
					}
				} else {
					// Middle pages page normally with no elastic effect.
					reset = true;
				}
				if (!reset) {
					// While shifted, the event is consumed so ViewPager does not page at the same
					// time.
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				restoreOriginalPosition();
				break;
			}
			return super.onTouchEvent(event);
		}
		return false;
	}

	public void setInterceptConflictGesture(final boolean interceptConflictGesture) {
		this.interceptConflict = interceptConflictGesture;
	}

	public void setPagingEnabled(final boolean pagingEnabled) {
		this.pagingEnabled = pagingEnabled;
	}

}
