/*
 * RecyclerView that appends a load-more footer row to whatever adapter it is given. It asks a
 * listener for more data when the list comes to rest with the footer in view. setAdapter wraps the
 * caller's adapter in FooterAdapter, which passes through every real row and adds one footer when
 * load-more is enabled and a footer layout is set. The scroll listener checks on each idle state.
 * loading then stays true, blocking further requests, until notifyData is called.
 */
package com.fenvitro.beework.views;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * 带"加载更多"底栏的RecyclerView：滑到底部停下时回调 OnLoadMoreListener
 */
public class RefreshRecyclerView extends RecyclerView {
    /**
     * View type of the footer row. An inner adapter returning this same value would have its rows
     * treated as the footer.
     */
    private static final int TYPE_FOOTER = Integer.MIN_VALUE + 1;

    public interface OnLoadMoreListener {
        void loadMoreListener();
    }

    // 列表是否正在滑动
    public boolean isScrolling;

    private FooterAdapter footerAdapter;
    private OnLoadMoreListener loadMoreListener;
    private int footerResource;
    private boolean loadMoreEnable;
    private boolean loading;

    public RefreshRecyclerView(Context context) {
        this(context, null);
    }

    public RefreshRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RefreshRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Any non-idle state, dragging or settling, counts as scrolling.
                isScrolling = newState != SCROLL_STATE_IDLE;
                if (!isScrolling) {
                    checkLoadMore();
                }
            }
        });
    }

    @Override
    public void setAdapter(Adapter adapter) {
        footerAdapter = new FooterAdapter(adapter);
        super.setAdapter(footerAdapter);
    }

    public void setFooterResource(int layoutId) {
        // Nothing is refreshed here, so the footer appears only at the next adapter refresh.
        footerResource = layoutId;
    }

    public void setLoadMoreEnable(boolean enable) {
        if (loadMoreEnable != enable) {
            loadMoreEnable = enable;
            if (footerAdapter != null) {
                footerAdapter.notifyDataSetChanged();
            }
        }
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    // 数据加载完成后刷新列表，可再次触发加载更多
    public void notifyData() {
        loading = false;
        if (footerAdapter != null) {
            footerAdapter.notifyDataSetChanged();
        }
    }

    public void notifyItemChanged(int position) {
        if (footerAdapter != null) {
            footerAdapter.notifyItemChanged(position);
        }
    }

    // 关闭条目刷新时的闪烁动画
    public void closeDefaultAnimator() {
        // Turns off the change cross-fade, so notifyItemChanged rebinds rows in place.
        if (getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) getItemAnimator()).setSupportsChangeAnimations(false);
        }
    }

    private boolean showFooter() {
        return loadMoreEnable && footerResource != 0;
    }

    private void checkLoadMore() {
        // Skips when the footer is hidden, a request is already pending, there is no listener or
        // adapter, the real list is empty, or the layout manager is not linear.
        if (!showFooter() || loading || loadMoreListener == null || footerAdapter == null
                || footerAdapter.inner.getItemCount() == 0 || !(getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }
        int last = ((LinearLayoutManager) getLayoutManager()).findLastVisibleItemPosition();
        // Triggers only when the footer itself is visible, e.g. 20 real rows put the footer at
        // position 20 and make the count 21.
        if (last == footerAdapter.getItemCount() - 1) {
            loading = true;
            loadMoreListener.loadMoreListener();
        }
    }

    @SuppressWarnings("unchecked")
    private class FooterAdapter extends Adapter<ViewHolder> {
        private final Adapter inner;

        FooterAdapter(Adapter inner) {
            this.inner = inner;
            // 原adapter的刷新同步到外层
            inner.registerAdapterDataObserver(new AdapterDataObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount) {
                    // Positions pass through unchanged because the footer sits after every real
                    // row.
                    notifyItemRangeChanged(positionStart, itemCount);
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    notifyItemRangeInserted(positionStart, itemCount);
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    notifyItemRangeRemoved(positionStart, itemCount);
                }

                @Override
                public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                    // A move is forwarded as a full refresh.
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            // The footer adds one row only while showFooter() holds, so toggling it changes the
            // count.
            return inner.getItemCount() + (showFooter() ? 1 : 0);
        }

        @Override
        public int getItemViewType(int position) {
            // The footer's position equals the real item count. When the footer is hidden, that
            // position never occurs.
            if (position == inner.getItemCount()) {
                return TYPE_FOOTER;
            }
            return inner.getItemViewType(position);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_FOOTER) {
                View footer = LayoutInflater.from(parent.getContext()).inflate(footerResource, parent, false);
                // ViewHolder is abstract, hence the empty anonymous subclass.
                return new ViewHolder(footer) {
                };
            }
            return inner.onCreateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The footer has nothing to bind; real rows bind at the same position in the inner
            // adapter.
            if (getItemViewType(position) != TYPE_FOOTER) {
                inner.onBindViewHolder(holder, position);
            }
        }
    }
}
