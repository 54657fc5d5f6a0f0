/*
 * Shows a two-column goods grid for one type id, page position and video path, all passed in the
 * arguments bundle. loadData posts pageNum, a page size of 50 and typeId to the goods list path.
 * It then takes the server's pageNum and hasNextPage, replaces the list when page 1 comes back and
 * appends otherwise. The inherited loading flag blocks overlapping requests, and every callback
 * clears it along with the refresh spinner. Loads start at view creation, on lazy load and on
 * pull-to-refresh. Video in the adapter's current item is stopped when scrolling settles past the
 * first position, or through stopVideoPlayback.
 */
package com.ralrodex.zmh.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralrodex.zmh.R;
import com.ralrodex.zmh.activity.BaseActivity;
import com.ralrodex.zmh.server.ServerApi;
import com.ralrodex.zmh.view.PreVideoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import n4.GoodsAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

import v4.CartGoods;

import com.ralrodex.zmh.server.ApiPaths;

import app.util.DebugLog;

/**
 * 精选
 */
public class GoodsFragment extends BaseFragment {
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;

    private GoodsAdapter adapter;
    /**
     * The same list instance is handed to GoodsAdapter, so loadData edits it in place and calls
     * notifyDataSetChanged instead of giving the adapter a new list; a fresh list is made in each
     * onCreateView.
     */
    public List<CartGoods> goodsList;
    private String typeId;
    private int pagePosition;
    private String videoPath;

    public GoodsFragment() {
    }

    /**
     * onCreate reads these three keys back, so it expects the arguments set here.
     */
    public static GoodsFragment newInstance(String typeId, int position, String videoPath) {
        GoodsFragment fragment = new GoodsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("typeId", typeId);
        bundle.putInt("pagePosition", position);
        bundle.putString("videoPath", videoPath);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Does nothing while a request is in flight; each of the three callbacks clears the inherited
     * loading flag, so a failed or malformed response does not block later loads.
     */
    private void loadData() {
        if (loading) {
            return;
        }

        loading = true;
        Map<String, String> args = new HashMap<String, String>();
        args.put("pageNum", String.valueOf(pageNum));
        args.put("pageSize", String.valueOf(50));
        if (typeId != null) {
            args.put("typeId", typeId);
        }
        ServerApi.getInstance().sendRequest(ApiPaths.goodsListPath, args, 0, new ServerApi.ResponseListener() {
            @Override
            public void onError() {
                loading = false;
                refreshLayout.setRefreshing(false);
                DebugLog.logDebug("error");
            }

            @Override
            public void onNetworkProblem(String error) {
                loading = false;
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onEvent(JSONObject response) {
                DebugLog.logDebugFormat("response:%s", response.toString());
                loading = false;
                refreshLayout.setRefreshing(false);

                try {
                    // The server's page number replaces the local one: pull-to-refresh sends 1, a
                    // response reporting page 1 clears the old items, and any other page number
                    // appends.
                    pageNum = response.optInt("pageNum");
                    hasMore = response.optBoolean("hasNextPage");
                    JSONArray array = response.optJSONArray("list");
                    // All items are parsed before the list is touched, so a bad element throws
                    // into the catch and leaves the shown items unchanged; a missing list array
                    // makes optJSONArray return null and fails the same way.
                    List<CartGoods> newGoodsList = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        newGoodsList.add(CartGoods.fromJson(array.getJSONObject(i)));
                    }

                    if (pageNum == 1) {
                        goodsList.clear();
                    }
                    goodsList.addAll(newGoodsList);
                    adapter.notifyDataSetChanged();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onLazyLoad() {
        super.onLazyLoad();
        loadData();
    }

    /**
     * Returns early when no adapter exists because the view has not been created; otherwise stops
     * the video in the adapter's current item and shows its play icon again.
     */
    public void stopVideoPlayback() {
        if (adapter == null) {
            return;
        }
        View playView = adapter.getCurrentItemView();
        if (playView != null) {
            ImageView playImg = (ImageView) playView.findViewById(R.id.playImg);
            PreVideoView videoView = (PreVideoView) playView.findViewById(R.id.videoView);
            videoView.forceStop();
            playImg.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Absent keys fall back to the defaults given here; getArguments itself must be non-null,
        // which newInstance ensures.
        typeId = getArguments().getString("typeId", "");
        videoPath = getArguments().getString("videoPath", "");
        pagePosition = getArguments().getInt("pagePosition", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.common_list_layout, null);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                pageNum = 1;
                hasMore = true;
                loadData();
            }
        });
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        goodsList = new ArrayList<>();
        adapter = new GoodsAdapter((BaseActivity) getActivity(), goodsList, pagePosition, videoPath);
        // The adapter reports load-more requests to this fragment, which is passed in as its
        // listener.
        adapter.setLoadMoreListener(this);
        recyclerView.setAdapter(adapter);
        GridLayoutManager mgr = new GridLayoutManager(getContext(), 2);
        mgr.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Position 0 spans both columns as a full-width row and every later item takes one
                // column, so positions 1 and 2 share the second row and 3 and 4 the third.
                return position == 0 ? 2 : 1;
            }
        });
        recyclerView.setLayoutManager(mgr);
        recyclerView.setHasFixedSize(true);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Once scrolling stops, the current item's video is stopped only if the first
                // visible position is above 0, meaning the full-width top item has scrolled fully
                // out of view; while position 0 is still at least partly visible it keeps playing.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    View playView = adapter.getCurrentItemView();
                    if (playView != null) {
                        ImageView playImg = (ImageView) playView.findViewById(R.id.playImg);
                        PreVideoView videoView = (PreVideoView) playView.findViewById(R.id.videoView);
                        int pos = ((GridLayoutManager) (recyclerView.getLayoutManager())).findFirstVisibleItemPosition();
                        if (pos > 0) {
                            videoView.forceStop();
                            playImg.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });
        // Starts the first load right away; onLazyLoad also calls loadData, and the loading flag
        // drops that call only if this request is still in flight.
        loadData();
        return rootView;
    }
}
