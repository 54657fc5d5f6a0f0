/*
 * Holds paging state for list fragments and answers the load-more listener from it. hasMore starts
 * true, pageNum starts at 1 in onCreate, and each lazy load adds one to pageNum before a subclass
 * sends its request.
 */
package com.ralrodex.zmh.fragment;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import t4.LoadMoreListener;

public class BaseFragment extends Fragment implements LoadMoreListener {

    protected int pageNum;
    protected boolean loading;
    protected boolean hasMore;

    public BaseFragment() {
        this.hasMore = true;
    }

    @Override
    public boolean hasMore() {
        return hasMore;
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void onLazyLoad() {
        pageNum++;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageNum = 1;
    }
}
