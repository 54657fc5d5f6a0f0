/*
 * Shows a single post taken from the app-wide current dynamic, followed by its comments fetched
 * page by page. The comments list holds the post itself at index 0 and comment objects after it; a
 * page-1 response rebuilds the list, and later pages append. Liking and sending a comment update
 * the shared post object and its counters on screen at once, then notify the app-wide change
 * listener so other screens can follow. pageNum, hasNextPage and loading drive paging and block
 * overlapping loads. finish() clears the current dynamic, so the next opening needs a new one set.
 */
package com.ralrodex.zmh.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralrodex.zmh.R;
import com.ralrodex.zmh.application.XApplication;
import com.ralrodex.zmh.server.SimpleResponseListener;
import com.ralrodex.zmh.server.ServerApi;
import com.ralrodex.zmh.view.HeaderView;
import com.ralrodex.zmh.view.SendCommentView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import n4.CommentAdapter;
import v4.DynamicInfo;
import v4.DynamicParser;
import com.ralrodex.zmh.server.ApiPaths;
import app.util.AppUtils;
import app.util.DebugLog;

// 说说 - 评论
public class DynamicDetailActivity extends BaseActivity
{
    private ImageView likeStatusImg;// 点赞按钮
    private TextView lookCountText;// 浏览量
    private TextView commentCountText;// 评论数
    private TextView likeCountText;// 点赞数

    private RecyclerView recyclerView;
    /**
     * A raw list that mixes types: the DynamicInfo header at index 0, then whatever DynamicParser
     * returns for each comment.
     */
    private List comments;
    /**
     * The same object held by XApplication, so toggleLike and new comments change it for every
     * screen that holds it.
     */
    private DynamicInfo dynamic;
    private CommentAdapter adapter;
    private SwipeRefreshLayout refreshLayout;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dynamic_detail_layout);

        HeaderView headerView = (HeaderView) findViewById(R.id.headerView);
        headerView.setTitle("评论");
        likeStatusImg = (ImageView) findViewById(R.id.likeStatusImg);
        lookCountText = (TextView) findViewById(R.id.lookCountText);
        commentCountText = (TextView) findViewById(R.id.commentCountText);
        likeCountText = (TextView) findViewById(R.id.likeCountText);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        comments = new ArrayList();
        dynamic = XApplication.getInstance().getCurrentDynamic();
        // With no current post the screen closes at once; the overridden finish then clears the
        // already-null dynamic.
        if (dynamic == null)
        {
            finish();
            return;
        }
        // 列表第一项为说说本身
        comments.add(dynamic);
        // Also the anchor for SendCommentView below, so it is final for use in the listener.
        final RelativeLayout rootView = (RelativeLayout) findViewById(R.id.rootView);
        adapter = new CommentAdapter(DynamicDetailActivity.this, comments, rootView);
        // The activity is its own load-more listener; the adapter's request arrives through
        // onLazyLoad.
        adapter.setLoadMoreListener(this);
        recyclerView.setAdapter(adapter);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);

            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                super.onScrollStateChanged(recyclerView, newState);
                switch (newState)
                {
                    // When scrolling stops, the visible video is started via playVisibleVideo with
                    // false as its flag.
                    case RecyclerView.SCROLL_STATE_IDLE:
                        AppUtils.playVisibleVideo(recyclerView, false);
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        break;
                }
            }
        });

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // Resets paging so the next response comes back as page 1 and rebuilds the list;
                // if a load is already running, loadComments returns and that request's callback
                // stops the spinner.
                pageNum = 1;
                hasNextPage = true;
                loadComments();
            }
        });

        loadComments();
        likeStatusImg.setImageResource(dynamic.isLiked() ? R.drawable.icon_like_s : R.drawable.icon_like_n);
        // A count of 0 is shown as 1, while zero comments or likes below show an empty label
        // instead of 0.
        lookCountText.setText(String.valueOf(dynamic.getViewCount() > 0 ? dynamic.getViewCount() : 1));
        commentCountText.setText(dynamic.getCommentCount() > 0 ? String.valueOf(dynamic.getCommentCount()) : "");
        likeCountText.setText(dynamic.getLikeCount() > 0 ? String.valueOf(dynamic.getLikeCount()) : "");
        likeStatusImg.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (!AppUtils.checkLogin(DynamicDetailActivity.this))
                {
                    return;
                }
                // The like is toggled locally before the request; the server reply is only logged,
                // so the screen shows the new state at once.
                dynamic.toggleLike();
                likeCountText.setText(dynamic.getLikeCount() > 0 ? String.valueOf(dynamic.getLikeCount()) : "");
                likeStatusImg.setImageResource(dynamic.isLiked() ? R.drawable.icon_like_s : R.drawable.icon_like_n);
                // Lets other screens holding this post update their like display.
                if (XApplication.getInstance().getDynamicChangeListener() != null)
                {
                    XApplication.getInstance().getDynamicChangeListener().onLikeChanged(dynamic);
                }

                Map<String, String> params = new HashMap<>();
                // fkId and tableType identify which post the like targets; loadComments sends the
                // same pair.
                params.put("fkId", dynamic.getId());
                params.put("tableType", String.valueOf(dynamic.getTableType()));
                ServerApi.getInstance().sendRequest(ApiPaths.likeSwitchPath, params, 1, new SimpleResponseListener()
                {
                    @Override
                    public void onEvent(JSONObject response)
                    {
                        if (response != null)
                        {
                            DebugLog.logDebugFormat("switchLikeStatus:%s", response.toString());
                        }
                    }
                });
            }
        });
        findViewById(R.id.sendCommnetText).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (!AppUtils.checkLogin(DynamicDetailActivity.this))
                {
                    return;
                }
                SendCommentView sendCommentView = new SendCommentView(DynamicDetailActivity.this);
                sendCommentView.show(rootView, dynamic, new SendCommentView.CommentSentListener()
                {
                    @Override
                    public void onCommentSent()
                    {
                        // Puts the newest comment at index 1, just under the post header, taking
                        // entry 0 of the post's own comment list.
                        comments.add(1, dynamic.getComments().get(0));
                        adapter.notifyDataSetChanged();
                        commentCountText.setText(dynamic.getCommentCount() > 0 ? String.valueOf(dynamic.getCommentCount()) : "");
                        if (XApplication.getInstance().getDynamicChangeListener() != null)
                        {
                            XApplication.getInstance().getDynamicChangeListener().onCommentAdded(dynamic);
                        }
                    }
                });
            }
        });
    }

    protected void onPause()
    {
        super.onPause();
        // Stops any video in the list when the screen leaves the foreground.
        AppUtils.stopVideoPlayback(recyclerView);
    }

    public void loadComments()
    {
        // Drops calls while a page is loading, which covers refresh and load-more overlapping.
        if (loading)
        {
            return;
        }
        loading = true;
        Map<String, String> params = new HashMap<>();
        params.put("pageNum", String.valueOf(pageNum));
        // Pages are fixed at 50 comments.
        params.put("pageSize", String.valueOf(50));
        params.put("fkId", dynamic.getId());
        params.put("tableType", String.valueOf(dynamic.getTableType()));
        ServerApi.getInstance().sendRequest(ApiPaths.commentListPath, params, 0, new ServerApi.ResponseListener()
        {
            @Override
            public void onError()
            {
                // Failures only stop the spinner and clear loading; the list is left as it was.
                refreshLayout.setRefreshing(false);
                DebugLog.logDebug("error");
                loading = false;
            }

            @Override
            public void onNetworkProblem(String msg)
            {
                refreshLayout.setRefreshing(false);
                loading = false;
                DebugLog.logDebugFormat("onNetworkProblem:%s", msg);
            }

            @Override
            public void onEvent(JSONObject response)
            {
                DebugLog.logDebugFormat("response:%s", response.toString());
                // Done before parsing, so every return below leaves the screen idle and ready for
                // the next load.
                refreshLayout.setRefreshing(false);
                loading = false;
                try
                {
                    int code = response.optInt("code");
                    // The success code and 0 both count as success; any other code leaves the list
                    // unchanged.
                    if (code != ServerApi.SUCCESS_CODE && code != 0)
                    {
                        return;
                    }
                    // The server's paging values replace the local ones; a missing pageNum reads
                    // as 0 and is treated as an appended page.
                    pageNum = response.optInt("pageNum");
                    hasNextPage = response.optBoolean("hasNextPage");
                    JSONArray infoArray = response.optJSONArray("list");
                    // An empty page returns before the clear below, so a refresh that yields no
                    // comments keeps the old ones shown.
                    if (infoArray == null || infoArray.length() == 0)
                    {
                        return;
                    }
                    List list = new ArrayList<>();
                    for (int i = 0; i < infoArray.length(); i++)
                    {
                        JSONObject infoJson = infoArray.getJSONObject(i);
                        Object info = DynamicParser.parse(infoJson);
                        list.add(info);
                    }
                    // For page 1, the list is cleared and the post re-added at index 0 before the
                    // new comments; for page 2 or later, they are appended after the existing
                    // entries.
                    if (pageNum == 1)
                    {
                        // 刷新
                        comments.clear();
                        comments.add(dynamic);
                    }
                    comments.addAll(list);
                    adapter.notifyDataSetChanged();
                } catch (Exception e)
                {
                    // A parse failure before addAll leaves the list unchanged.
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onLazyLoad()
    {
        // Runs the base step first, then fetches with the current pageNum.
        super.onLazyLoad();
        loadComments();
    }

    @Override
    public void finish()
    {
        super.finish();
        // Cleared after super.finish, covering both the normal exit and the early exit in
        // onCreate.
        XApplication.getInstance().setCurrentDynamic(null);
    }
}
