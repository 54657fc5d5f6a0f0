/*
 * Lists one level of areas for an area picker; the area the user picks is reported through the
 * listener passed to the adapter. The top level, levelIndex 0, is fetched by level, and each
 * deeper level is fetched by its parent's id. loadAreas can be called again with a new parent to
 * reuse the same fragment. parentId and levelIndex are kept in the fragment's arguments, while
 * newInstance sets the listener directly on the instance.
 */
package com.ralrodex.zmh.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrodex.zmh.R;
import com.ralrodex.zmh.activity.BaseActivity;
import com.ralrodex.zmh.server.ServerApi;
import com.ralrodex.zmh.server.SimpleResponseListener;
import com.ralrodex.zmh.view.AreaChooseView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import v4.AreaItem;

import com.ralrodex.zmh.server.ApiPaths;

import app.util.DebugLog;

import n4.AreaAdapter;

public class AreaFragment extends BaseFragment {

    private RecyclerView recyclerView;
    private AreaAdapter adapter;
    private List<AreaItem> areas;
    /**
     * Read from the arguments in onCreate and replaced by each loadAreas call.
     */
    private String parentId;
    /**
     * 0 for the top level; it also decides which request parameter loadAreas sends.
     */
    private int levelIndex;
    private AreaChooseView.AreaLevelSelectListener chooseListener;

    public static AreaFragment newInstance(String parentId, AreaChooseView.AreaLevelSelectListener chooseListener, int levelIndex) {

        AreaFragment fragment = new AreaFragment();
        Bundle args = new Bundle();
        args.putString("parentId", parentId);
        args.putInt("levelIndex", levelIndex);
        fragment.setArguments(args);
        fragment.setChooseListener(chooseListener);
        return fragment;
    }

    public int getLevelIndex() {
        return levelIndex;
    }

    /**
     * Can only run after onCreateView, because it uses areas and adapter.
     */
    public void loadAreas(String parentId) {
        // The old level's areas are cleared before the request, so the list is blank while it
        // loads and stays blank if the reply is empty or fails.
        areas.clear();
        adapter.notifyDataSetChanged();
        this.parentId = parentId;
        Map<String, String> map = new HashMap<>();
        // Asks for page 1 with a page size of 100; no further pages are ever requested.
        map.put("pn", String.valueOf(1));
        map.put("pageSize", "100");
        // the top level is requested by level, lower levels by their parent
        if (levelIndex > 0) {
            map.put("parnetId", parentId);
        } else {
            map.put("level", "1");
        }
        ServerApi.getInstance().sendRequest(ApiPaths.areaListPath, map, 0, new SimpleResponseListener() {
            @Override
            public void onEvent(JSONObject json) {
                DebugLog.logDebugFormat("response:%s", json.toString());
                try {
                    if (json.optInt("code") != ServerApi.SUCCESS_CODE) {
                        return;
                    }
                    JSONArray dataArray = json.optJSONArray("data");
                    if (dataArray.length() == 0) {
                        return;
                    }
                    List<AreaItem> pageAreas = new ArrayList<>();
                    for (int i = 0; i < dataArray.length(); i++) {
                        pageAreas.add(AreaItem.fromJson(dataArray.getJSONObject(i)));
                    }
                    // The reply replaces the list rather than appending to it, since each call
                    // shows a single level.
                    areas.clear();
                    areas.addAll(pageAreas);
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void setChooseListener(AreaChooseView.AreaLevelSelectListener chooseListener) {
        this.chooseListener = chooseListener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the arguments lack these values, the defaults give the top level with an empty
        // parent id.
        parentId = getArguments().getString("parentId", "");
        levelIndex = getArguments().getInt("levelIndex", 0);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.area_fragment, container, false);
        recyclerView = root.findViewById(R.id.recyclerView);
        areas = new ArrayList<>();
        // The adapter gets the parent id and level as they were when the view was created.
        adapter = new AreaAdapter((BaseActivity) getActivity(), areas, parentId, levelIndex);
        adapter.setChooseListener(chooseListener);
        recyclerView.setAdapter(adapter);

        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(llm);
        recyclerView.setHasFixedSize(true);

        loadAreas(parentId);
        return root;
    }
}
