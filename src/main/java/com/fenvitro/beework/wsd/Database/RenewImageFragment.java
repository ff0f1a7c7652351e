/*
 * Shows the list for type "2" through the list, adapter and loader inherited from
 * DatabaseFragment. This class only builds the view: the first page is requested with lastid "0",
 * load-more passes the id of the last item, and pull-to-refresh clears the items and starts over.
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

public class RenewImageFragment extends DatabaseFragment {
    /**
     * Every request from this fragment passes this type, so its first page, later pages and
     * refreshes all target the same list.
     */
    private static final String RENEW_TYPE = "2";
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_feedback_image, container, false);

        recyclerView = (RefreshRecyclerView) rootView.findViewById(R.id.refreshRecyclerview);

        recyclerView.setFooterResource(R.layout.view_footer_list);
        recyclerView.setLoadMoreEnable(true);
        recyclerView.setLayoutManager(new MyLinearLayoutManager(getContext()));

        recyclerView.setOnLoadMoreListener(new RefreshRecyclerView.OnLoadMoreListener() {
            @Override
            public void loadMoreListener() {
                loadData(RENEW_TYPE, items.get(items.size() - 1).getId());
            }
        });

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.layout_swipeRefresh);

        recyclerView.setAdapter(adapter);

        loadData(RENEW_TYPE, "0");

        recyclerView.closeDefaultAnimator();

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                items.clear();
                recyclerView.notifyData();

                // Load-more is re-enabled before reloading so that paging works again after the
                // list was cleared.
                recyclerView.setLoadMoreEnable(true);

                loadData(RENEW_TYPE, "0");
            }
        });

        return rootView;
    }
}
