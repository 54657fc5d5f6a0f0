/*
 * A plus and minus stepper for one cart item's quantity, capped at 500. Pressing either button
 * records the direction and start time and starts a Timer. After 500 ms the Timer steps every 100
 * ms, posting each step to the UI thread. On release the Timer stops, and a release before 500 ms
 * applies a single step instead. At a count of 1, the minus button leaves the model unchanged and
 * reports 0 to the listener. setCountModel must be called before any touch.
 */
package com.ralrodex.zmh.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrodex.zmh.R;

import java.util.Timer;
import java.util.TimerTask;

import v4.CartGoods;

public class GoodsCountControllView extends LinearLayout {

	private CartGoods countModel;
	private TextView countText;
	private long pressStartTime;
	/**
	 * Direction for the shared timer, set by whichever button was pressed last.
	 */
	private boolean increasing;
	private Timer repeatTimer;
	private CountChangeListener changeListener;

	public GoodsCountControllView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.goods_count_controll_view, this);
		countText = (TextView) findViewById(R.id.editCountText);
		findViewById(R.id.addCountBtn).setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					increasing = true;
					pressStartTime = System.currentTimeMillis();
					startRepeat();
				} else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					// Quick taps end before the first timer tick, so their single step is applied
					// here. Example: a press held about 850 ms gets timer steps at about 500, 600,
					// 700 and 800 ms and none on release.
					if (System.currentTimeMillis() - pressStartTime < 500) {
						increaseCount();
					}
					stopRepeat();
				}
				return true;
			}
		});

		findViewById(R.id.cutCountBtn).setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					increasing = false;
					pressStartTime = System.currentTimeMillis();
					startRepeat();
				} else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					if (System.currentTimeMillis() - pressStartTime < 500) {
						decreaseCount();
					}
					stopRepeat();
				}
				return true;
			}
		});
	}

	private void increaseCount() {
		// At 500 the count stays put and any repeat stops.
		if (countModel.getCount() < 500) {
			countModel.setCount(countModel.getCount() + 1);
			countText.setText(String.valueOf(countModel.getCount()));
		}
		else{
			stopRepeat();
		}
	}

	private void decreaseCount() {
		// The model is not lowered below 1; the listener gets count 0 and the goods id instead.
		if (countModel.getCount() == 1) {
			stopRepeat();
			if (changeListener != null) {
				changeListener.onCountChanged(countModel.getCount() - 1, countModel.getGoodsId());
			}
		} else {
			countModel.setCount(countModel.getCount() - 1);
			countText.setText(String.valueOf(countModel.getCount()));
		}
	}

	private void stopRepeat() {
		if (repeatTimer != null) {
			repeatTimer.cancel();
			repeatTimer = null;
		}
	}

	/**
	 * Only the upper bound is applied. Example: 498 plus 5 gives 500.
	 */
	public void addCount(final int count) {
		int result = countModel.getCount() + count;
		if (result > 500) {
			result = 500;
		}
		countModel.setCount(result);
		countText.setText(String.valueOf(result));
	}

	public void startRepeat() {
		// Only one timer runs at a time; a press while one exists keeps it and just changes the
		// direction.
		if (repeatTimer == null) {
			repeatTimer = new Timer();
			repeatTimer.scheduleAtFixedRate(new TimerTask() {

				@Override
				public void run() {
					// TimerTask runs on the timer's own thread, so the step is posted to the view
					// to run on the UI thread.
					countText.post(new Runnable() {

						@Override
						public void run() {
							if (increasing) {
								increaseCount();
							} else {
								// Repeating stops at 1 without calling decreaseCount, so only a
								// quick tap reports 0 to the listener.
								if (countModel.getCount() == 1) {
									stopRepeat();
								} else {
									decreaseCount();
								}
							}
						}
					});
				}
			}, 500, 100);
		}
	}

	public void setCountModel(final CartGoods countModel) {
		this.countModel = countModel;
		countText.setText(String.valueOf(countModel.getCount()));
	}

	public void setOnGoodsCountChangeListener(final CountChangeListener changeListener) {
		this.changeListener = changeListener;
	}

	public interface CountChangeListener {
		public void onCountChanged(int count, final String goodsId);
	}
}
