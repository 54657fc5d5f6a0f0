/*
 * Shows a ranked list fetched from the server in a pull-to-refresh RecyclerView, and plays video
 * in the visible rows. onCreate reads lat, lng and distance from the arguments. onCreateView
 * builds the list and adapter, then requests data unless the list is already loaded. loadRankData
 * sends one request for up to 500 entries and, on success, swaps the new entries into the list the
 * adapter holds. The loading flag stops requests from overlapping and is cleared in every
 * callback. The loaded flag marks that the list holds fetched data and is cleared when the view is
 * destroyed.
 */
package com.ralrodex.zmh.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralrodex.zmh.R;
import com.ralrodex.zmh.activity.BaseActivity;
import com.ralrodex.zmh.activity.NewMainActivity;
import com.ralrodex.zmh.server.ServerApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import n4.ItemListAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

import v4.RankItem;

import com.ralrodex.zmh.server.ApiPaths;

import app.util.AppUtils;
import app.util.DebugLog;

public class WeekRankFragment extends BaseFragment {

	/**
	 * Radius sent as distanceNum. Zero or less sends no location; exactly zero also lets
	 * setUserVisibleHint start playback before any data arrive.
	 */
	private int distance;
	private double lat;
	private double lng;

	protected RecyclerView recyclerView;
	protected SwipeRefreshLayout refreshLayout;
	protected List<RankItem> items;
	protected ItemListAdapter adapter;
	protected boolean loaded;

	private static WeekRankFragment instance;

	/**
	 * The values travel in the Bundle so the framework can recreate the fragment with them.
	 * onCreate reads them back under the same keys.
	 */
	public static WeekRankFragment newInstance(final double lat, final double lng, final int distance) {
		final WeekRankFragment fragment = new WeekRankFragment();
		final Bundle args = new Bundle();
		args.putDouble("lat", lat);
		args.putDouble("lng", lng);
		args.putInt("distance", distance);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Always asks for page 1 with a page size of 500, so a single request fetches the whole
	 * ranking. Example: distance 5000 adds lng, lat and distanceNum "5000"; distance 0 sends only
	 * the three fixed fields.
	 */
	private void loadRankData() {
		if (loading) {
			return;
		}
		loading = true;
		final Map<String, String> param = new HashMap<String, String>();
		param.put("pageNum", "1");
		param.put("dataType", "3");
		param.put("pageSize", "500");
		if (distance > 0) {
			param.put("lng", String.valueOf(lng));
			param.put("lat", String.valueOf(lat));
			param.put("distanceNum", String.valueOf(distance));
		}

		ServerApi.getInstance().sendRequest(ApiPaths.weekRankPath,
				param, 0, new ServerApi.ResponseListener() {

					@Override
					public void onError() {
						// Clears both the spinner and the loading flag so a later pull can request
						// again; the list stays as it was.
						refreshLayout.setRefreshing(false);
						loading = false;
						DebugLog.logDebug("error");
					}

					@Override
					public void onNetworkProblem(String msg) {
						refreshLayout.setRefreshing(false);
						loading = false;
						DebugLog.logDebugFormat("onNetworkProblem:%s", msg);
					}

					@Override
					public void onEvent(final JSONObject result) {
						DebugLog.logDebugFormat("response:%s", result.toString());
						refreshLayout.setRefreshing(false);
						loading = false;
						try {
							final int code = result.optInt("code");
							// Any code other than the success code leaves the current items on
							// screen.
							if (code != ServerApi.SUCCESS_CODE) {
								return;
							}
							final JSONArray array = result.optJSONArray("data");
							// An empty array keeps the old entries and leaves loaded unchanged.
							if (array.length() == 0) {
								return;
							}
							// Entries are parsed into a separate list first, so an exception from
							// fromJson reaches the catch below with the shown list untouched.
							final List<RankItem> newItems = new ArrayList<RankItem>();
							for (int i = 0; i < array.length(); i++) {
								newItems.add(RankItem.fromJson(array.getJSONObject(i)));
							}
							// The same list object is refilled rather than replaced because the
							// adapter holds a reference to items.
							items.clear();
							items.addAll(newItems);
							adapter.notifyDataSetChanged();
							loaded = true;
						} catch (final Exception e) {
							e.printStackTrace();
						}

					}
				});
	}


	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments all three fields stay 0, so the fragment behaves as the no-distance
		// variant.
		if (getArguments() != null) {
			distance = getArguments().getInt("distance");
			lat = getArguments().getDouble("lat");
			lng = getArguments().getDouble("lng");
		}
		if (distance == 0) {
			// The static field keeps whichever distance-0 fragment was created last.
			instance = this;
		}

		loaded = false;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {

		final View fragmentView = inflater.inflate(R.layout.common_list_layout, container, false);
		recyclerView = (RecyclerView) fragmentView.findViewById(R.id.recyclerView);

		refreshLayout = (SwipeRefreshLayout) fragmentView.findViewById(R.id.refreshLayout);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// A pull while a request is running is ignored by loadRankData; that request's
				// callback then stops the spinner.
				pageNum = 1;
				loadRankData();
			}
		});

		// Each new view starts from an empty list, so onDestroyView clears loaded to match it.
		items = new ArrayList<RankItem>();
		adapter = new ItemListAdapter((BaseActivity) getActivity(), items);
		adapter.setLoadMoreListener(this);
		recyclerView.setAdapter(adapter);
		final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setHasFixedSize(true);
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

			@Override
			public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
				super.onScrolled(recyclerView, dx, dy);

			}

			@Override
			public void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				// Playback is checked only once scrolling settles, not on every scroll step.
				if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					AppUtils.playVisibleVideo(recyclerView, NewMainActivity.mainReady);
				}
			}
		});

		if (!loaded) {
			loadRankData();
		}

		return fragmentView;
	}

	@Override
	public void setUserVisibleHint(final boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Example: distance 0 and not yet loaded gives firstLoad true, so a visible page plays.
		// Distance 5000 and not loaded stops playback until data arrive.
		final boolean firstLoad = !loaded && (distance == 0);
		if (isVisibleToUser && (loaded || firstLoad)) {
			AppUtils.playVisibleVideo(recyclerView, NewMainActivity.mainReady);
		} else {
			AppUtils.stopVideoPlayback(recyclerView);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pausing always stops playback, whatever the visibility hint says.
		AppUtils.stopVideoPlayback(recyclerView);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// a new view starts with an empty list, which loads again
		loaded = false;
	}
}
