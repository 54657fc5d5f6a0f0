/*
 * Shows a full-screen overlay for picking an area in three levels, one ViewPager page per level,
 * with three tabs that name the choices. show() attaches the overlay to the given RelativeLayout
 * and sizes it from that parent's height. It copies the starting areas into selectedAreas, or
 * seeds that list with one blank entry, and then slides the content up. A choice on level 0 or 1
 * appends to selectedAreas, reloads the next level's fragment and moves the pager on; a choice on
 * level 2 reports the result and closes. Closing removes the overlay from its parent, nulls its
 * state and removes every fragment from the manager. show() does not restore the children or tabs
 * removed on close.
 */
package com.ralrodex.zmh.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.ralrodex.zmh.R;
import com.ralrodex.zmh.fragment.AreaFragment;

import java.util.ArrayList;
import java.util.List;

import n4.AreaPagerAdapter;

import v4.AreaItem;

public class AreaChooseView extends LinearLayout {

	/**
	 * Entry 0 is the starting area whose code the first page lists; entry i+1 is the area chosen
	 * on level i. The list never holds more than three entries here.
	 */
	private List<AreaItem> selectedAreas;
	private AreaPagerAdapter pagerAdapter;
	/**
	 * Distance the content slides, equal to the parent's height minus the top strip.
	 */
	private int contentOffset;
	private LinearLayout contentLayout;
	private ViewPager viewPager;
	private FragmentManager fragmentManager;
	private RelativeLayout parentLayout;
	private List<TextView> tabViews;

	private View.OnClickListener tabClickListener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			final TextView tab = (TextView) v;
			final String text = tab.getText().toString();
			// Blank tabs, meaning levels not reached yet, ignore taps.
			if (text.length() == 0) {
				return;
			}

			final int index = (Integer) v.getTag();
			// Tapping the last tab changes nothing.
			final int count = selectedAreas.size() - 1 - index;
			// Example: with three entries, tapping tab 1 gives count 1, drops entry 2 and shows
			// page 1 again.
			if (count > 0) {
				dropLevelsAfter(index);
				pagerAdapter.notifyDataSetChanged();
				viewPager.setCurrentItem(selectedAreas.size() - 1, false);
			}

		}
	};

	/**
	 * Drops the levels chosen after index and blanks their tabs. With three entries and index 0
	 * this removes entries 2 and 1. Entry 0 is never removed.
	 */
	private void dropLevelsAfter(final int index) {
		final int count = selectedAreas.size() - 1 - index;
		for (int i = 0; i < count; i++) {
			final int pos = selectedAreas.size() - 1;
			if (pos > 0) {
				selectedAreas.remove(pos);
				final TextView tab = tabViews.get(pos);
				tab.setText("");
			}
		}
	}

	public AreaChooseView(final Context context) {
		this(context, null);
	}

	public AreaChooseView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
		setClickable(true);
	}

	/**
	 * The tab tags 0 to 2 are the indices the click listener reads back.
	 */
	private void initViews(final Context context) {
		LayoutInflater.from(context).inflate(R.layout.area_choose_layout, this);
		findViewById(R.id.closeBtn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				animateContent(false);
			}
		});
		findViewById(R.id.topCloseLayout).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				animateContent(false);
			}
		});

		tabViews = new ArrayList<TextView>();
		tabViews.add((TextView) findViewById(R.id.area1Text));
		tabViews.add((TextView) findViewById(R.id.area2Text));
		tabViews.add((TextView) findViewById(R.id.area3Text));

		for (int i = 0; i < tabViews.size(); i++) {
			final TextView tabView = tabViews.get(i);
			tabView.setTag(i);
			tabView.setOnClickListener(tabClickListener);
		}

	}

	/**
	 * Showing first pushes the content down by contentOffset and animates it up by the same
	 * amount; hiding animates it down. Each end handler then sets the margin the animation
	 * finished at.
	 */
	private void animateContent(final boolean show) {
		TranslateAnimation ta = new TranslateAnimation(0, 0, 0, contentOffset);
		if (show) {
			final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) contentLayout
					.getLayoutParams();
			lp.setMargins(lp.leftMargin, contentOffset, lp.rightMargin, lp.bottomMargin);
			contentLayout.setLayoutParams(lp);

			ta = new TranslateAnimation(0, 0, 0, contentOffset * -1);
		}
		ta.setDuration(200);
		ta.setFillAfter(true);
		ta.setFillEnabled(true);
		ta.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(final Animation animation) {

			}

			@Override
			public void onAnimationRepeat(final Animation animation) {

			}

			@Override
			public void onAnimationEnd(final Animation animation) {
				// The animation is cleared and the margin set so that the real layout matches the
				// place the fill-after animation drew.
				contentLayout.clearAnimation();
				final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) contentLayout
						.getLayoutParams();
				if (show) {
					lp.setMargins(lp.leftMargin, 0, lp.rightMargin, lp.bottomMargin);
					contentLayout.setLayoutParams(lp);

				} else {
					lp.setMargins(lp.leftMargin, contentOffset, lp.rightMargin, lp.bottomMargin);
					contentLayout.setLayoutParams(lp);

					selectedAreas.clear();
					pagerAdapter.notifyDataSetChanged();

					removeAllViews();
					// Removes the parent's last child, which is this overlay while nothing was
					// added to the parent after show().
					parentLayout.removeViewAt(parentLayout.getChildCount() - 1);

					pagerAdapter = null;
					viewPager = null;
					selectedAreas = null;
					tabViews.clear();
					tabViews = null;

					// Every fragment in the manager is removed, not only area pages, so the
					// manager passed to show() should hold only this chooser's pages.
					if (fragmentManager.getFragments().size() > 0) {
						final FragmentTransaction transaction = fragmentManager.beginTransaction();
						for (final Fragment fragment : fragmentManager.getFragments()) {
							transaction.remove(fragment);
						}
						transaction.commit();
						fragmentManager.getFragments().clear();
					}
					System.gc();
				}
			}
		});
		contentLayout.startAnimation(ta);
	}

	public void show(final FragmentManager fm, final List<AreaItem> areas,
			final RelativeLayout parentView) {
		fragmentManager = fm;
		selectedAreas = new ArrayList<AreaItem>();
		if (areas != null) {
			selectedAreas.addAll(areas);
		}
		if (selectedAreas.size() == 0) {
			final AreaItem initialArea = new AreaItem();
			initialArea.setName("");
			initialArea.setCode("");
			selectedAreas.add(initialArea);
		}

		this.parentLayout = parentView;
		// The parent must already be laid out. Example: a height of 2000 px gives a 200 px top
		// strip and a 1800 px content area and slide; a height of 0 leaves nothing to slide.
		final int topHeight = (int) (parentView.getHeight() * 0.1f);
		final LinearLayout topCloseLayout = (LinearLayout) findViewById(R.id.topCloseLayout);
		final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) topCloseLayout
				.getLayoutParams();
		lp.height = topHeight;
		topCloseLayout.setLayoutParams(lp);

		final RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		setLayoutParams(rp);
		parentView.addView(this);
		contentOffset = parentView.getHeight() - topHeight;

		contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
		final LinearLayout.LayoutParams clp = (LinearLayout.LayoutParams) contentLayout
				.getLayoutParams();
		clp.height = contentOffset;
		contentLayout.setLayoutParams(clp);

		viewPager = (ViewPager) findViewById(R.id.areaViewPager);
		// A limit of 3 keeps created pages alive, so refreshFragment can reach the page for the
		// next level.
		viewPager.setOffscreenPageLimit(3);
		pagerAdapter = new AreaPagerAdapter(fm, selectedAreas);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(0, false);
		pagerAdapter.setOnLevelSelectListener(new AreaLevelSelectListener() {

			@Override
			public void onLevelSelected(final AreaItem area, final int selectedIndex) {
				// Levels 0 and 1 open the next level. Later levels chosen before (the pager may
				// have been swiped back) go, and the area is appended before refreshFragment, which
				// reads the code from selectedAreas.
				if (selectedIndex < 2) {
					dropLevelsAfter(selectedIndex);
					selectedAreas.add(area);
					refreshFragment(selectedIndex + 1);
					pagerAdapter.notifyDataSetChanged();
					viewPager.setCurrentItem(selectedIndex + 1, false);

					final TextView chosenTab = tabViews.get(selectedIndex);
					chosenTab.setText(area.getName());

					final TextView nextTab = tabViews.get(selectedIndex + 1);
					nextTab.setText(R.string.please_choose);
				} else if (selectedIndex == 2) {
					// A done listener must be set before a third-level choice. Entries 1 and 2 are
					// the areas chosen on levels 0 and 1.
					doneListener.onAreaChosen(selectedAreas.get(1), selectedAreas.get(2), area);
					animateContent(false);
				}
			}
		});

		animateContent(true);
	}

	/**
	 * Finds each attached AreaFragment whose level index matches and has it load the areas under
	 * the code of selectedAreas entry index. It returns false if no such page has been created
	 * yet.
	 */
	public boolean refreshFragment(final int index) {
		final FragmentTransaction transaction = fragmentManager.beginTransaction();
		boolean result = false;
		for (final Fragment fragment : fragmentManager.getFragments()) {
			if (fragment instanceof AreaFragment) {
				final AreaFragment areaFragment = (AreaFragment) fragment;
				if (areaFragment.getLevelIndex() == index) {
					areaFragment.loadAreas(selectedAreas.get(index).getCode());
					result = true;
				}
			}
		}
		transaction.commit();
		return result;
	}

	private AreaChooseDoneListener doneListener;

	public void setAreaChooseDoneListener(final AreaChooseDoneListener listener) {
		doneListener = listener;
	}

	public interface AreaLevelSelectListener {
		public void onLevelSelected(AreaItem level, int selectedIndex);
	}

	/**
	 * province, city and district are the areas chosen on levels 0, 1 and 2.
	 */
	public interface AreaChooseDoneListener {
		public void onAreaChosen(AreaItem province, AreaItem city, AreaItem district);
	}
}
