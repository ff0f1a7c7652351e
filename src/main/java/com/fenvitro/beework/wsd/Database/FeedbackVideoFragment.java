/*
 * Shows one tab of the material list; every request it makes sends type "3" through the base
 * class's loadData. The view sets up a load-more footer that pages on from the id of the last row
 * held, and a pull-to-refresh that empties the list and asks again with "0". The first page is
 * requested once the view is built.
 */
package com.fenvitro.beework.wsd.Database;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenvitro.beework.R;
import com.fenvitro.beework.views.MyLinearLayoutManager;
import com.fenvitro.beework.views.RefreshRecyclerView;

/**
 * 反馈视频列表
 */
public class FeedbackVideoFragment extends DatabaseFragment{

    private static final String TYPE = "3";
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_feedback_image,container,false);
        recyclerView = (RefreshRecyclerView)rootView.findViewById(R.id.refreshRecyclerview);
        recyclerView.setFooterResource(R.layout.view_footer_list);
        recyclerView.setLayoutManager(new MyLinearLayoutManager(getContext()));
        recyclerView.setLoadMoreEnable(true);
        recyclerView.setOnLoadMoreListener(new RefreshRecyclerView.OnLoadMoreListener() {
            @Override
            public void loadMoreListener() {
                // The last row's id serves as the paging cursor, so this needs at least one row
                // already loaded when load-more fires.
                loadData(TYPE,items.get(items.size()-1).getId());
            }
        });
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.layout_swipeRefresh);
        recyclerView.setAdapter(adapter);
        recyclerView.closeDefaultAnimator();
        loadData(TYPE, "0");
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing before the reload, and turning load-more back on, lets a list that
                // reached its end page again.
                items.clear();
                recyclerView.notifyData();
                recyclerView.setLoadMoreEnable(true);
                loadData(TYPE, "0");
            }
        });
        return rootView;
    }
}
