/*
 * Shows a paged list of links fetched from the server, each with a name, a date, the link text and
 * a button that copies the link to the clipboard. onCreateView wires up the list and
 * swipe-to-refresh, then asks loadLinks for the first page. loadLinks posts the request and
 * forwards the response or the failure to the handler. The handler is the only code that appends
 * to linkList and stops the spinner. linkList is shared by the handler, the listeners and the
 * adapter, so each change to it is followed by notifyData.
 */
package com.fenvitro.beework.wsd.Database;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fenvitro.beework.R;
import com.fenvitro.beework.net.HttpClient;
import com.fenvitro.beework.util.ToastUtils;
import com.fenvitro.beework.views.MyLinearLayoutManager;
import com.fenvitro.beework.views.RefreshRecyclerView;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

public class LinkFragment extends Fragment {
    private View rootView;
    private RefreshRecyclerView recyclerView;
    protected SwipeRefreshLayout refreshLayout;
    private LinkAdapter adapter;
    private List<LinkItem> linkList;
    private HttpClient httpHelper;

    /**
     * Message codes the handler tells apart: one carries a parsed response, the other only redraws
     * the list.
     */
    private static final int MSG_NOTIFY_DATA = 442;
    private static final int MSG_LOAD_LINKS = 975;

    /**
     * Handler() binds to the Looper of the thread that creates the fragment, so the network
     * callbacks reach the views and linkList through it rather than from their own thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_LINKS:
                    JSONObject result = (JSONObject) msg.obj;

                    // A response without a result key is treated as the end of the list: nothing
                    // is added and load-more is turned off.
                    if (result.containsKey("result")) {
                        JSONArray array = result.getJSONArray("result");

                        for (int i = 0; i < array.size(); i++) {
                            // A key missing from an object leaves the matching field null, so that
                            // part of the row shows nothing.
                            LinkItem item = new LinkItem();
                            JSONObject object = array.getJSONObject(i);

                            if (object.containsKey("id")) item.setId(object.getString("id"));
                            if (object.containsKey("link")) item.setLink(object.getString("link"));
                            if (object.containsKey("name")) item.setName(object.getString("name"));
                            if (object.containsKey("date")) item.setDate(object.getString("date"));

                            linkList.add(item);
                        }

                        // An empty page means there are no more links, so paging stops until a
                        // pull-to-refresh turns it back on. For example, a first page of 3 links
                        // adds 3 rows, the next load sends the third link's id, and an empty reply
                        // ends paging.
                        if (array.size() < 1) recyclerView.setLoadMoreEnable(false);
                    } else {
                        recyclerView.setLoadMoreEnable(false);
                    }

                    // The spinner stops whether or not any rows were added.
                    refreshLayout.setRefreshing(false);
                    recyclerView.notifyData();
                    break;

                case MSG_NOTIFY_DATA:
                    // Also ends a failed load: the spinner stops and load-more may ask again.
                    refreshLayout.setRefreshing(false);
                    recyclerView.notifyData();
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_feedback_image, container, false);

        // The list is rebuilt each time the view is created, so a recreated view starts empty and
        // loads from the first page again.
        linkList = new ArrayList<>();
        httpHelper = new HttpClient(getContext());

        adapter = new LinkAdapter();

        recyclerView = (RefreshRecyclerView) rootView.findViewById(R.id.refreshRecyclerview);

        recyclerView.setFooterResource(R.layout.view_footer_list);
        recyclerView.setLoadMoreEnable(true);
        recyclerView.setLayoutManager(new MyLinearLayoutManager(getContext()));

        // Load-more asks for the page after the last row by passing that row's id as lastid.
        recyclerView.setOnLoadMoreListener(new RefreshRecyclerView.OnLoadMoreListener() {
            @Override
            public void loadMoreListener() {
                LinkItem item = linkList.get(linkList.size() - 1);

                loadLinks(item.getId());
            }
        });

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.layout_swipeRefresh);

        recyclerView.setAdapter(adapter);

        // The first page is requested as soon as the view is built; its rows arrive later through
        // the handler.
        loadLinks("0");

        recyclerView.closeDefaultAnimator();

        // Pull-to-refresh empties the list and shows it empty at once. It turns load-more back on,
        // because an earlier empty page may have switched it off, then reloads from the first
        // page.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                linkList.clear();
                recyclerView.notifyData();

                recyclerView.setLoadMoreEnable(true);

                loadLinks("0");
            }
        });

        return rootView;
    }

    // Pages by the id of the last loaded link; "0" loads the first page.
    private void loadLinks(String lastId) {
        FormBody.Builder builder = new FormBody.Builder();

        builder.add("lastid", lastId);

        httpHelper.HttpAsynPostRequest("http://app-server.example/index.php?g=material&m=material&a=link_lists", builder, false, new HttpClient.HttpCallback() {
            @Override
            public void onFailure(int errCode) {
                handler.sendEmptyMessage(MSG_NOTIFY_DATA);
            }

            @Override
            public void onSuccess(JSONObject jsonResponse) {
                // The parsed response travels in message.obj to the handler, which casts it back
                // to JSONObject.
                Message message = new Message();

                message.obj = jsonResponse;
                message.what = MSG_LOAD_LINKS;
                handler.sendMessage(message);
            }
        });
    }

    /**
     * One link row, holding strings taken straight from the response; any field may stay null.
     */
    private class LinkItem {
        private String id;
        private String link;
        private String name;
        private String date;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getLink() {
            return link;
        }

        public void setLink(String link) {
            this.link = link;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }
    }

    /**
     * Binds rows from linkList by position, and its count is the list's current size, so every
     * change to the list must be followed by notifyData before the view reads it.
     */
    private class LinkAdapter extends RecyclerView.Adapter<LinkAdapter.LinkViewHolder> {

        @Override
        public LinkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.item_recyclerview_fragment_link, parent, false);

            return new LinkViewHolder(view);
        }

        @Override
        public void onBindViewHolder(LinkViewHolder holder, int position) {
            // item is final and captured, so the copy button copies the link of the row it was
            // last bound to. The listener is replaced on each bind, so a reused holder never
            // copies an older row's link.
            final LinkItem item = linkList.get(position);

            holder.titleView.setText(item.getName());
            holder.timeView.setText(item.getDate());
            holder.linkView.setText(item.getLink());

            holder.copyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    copy(item.getLink(), getContext());
                    ToastUtils.showToast(getContext(), "链接已复制");
                }
            });
        }

        @Override
        public int getItemCount() {
            return linkList.size();
        }

        class LinkViewHolder extends RecyclerView.ViewHolder {
            private TextView titleView;
            private TextView linkView;
            private TextView copyView;
            private TextView timeView;

            public LinkViewHolder(View itemView) {
                super(itemView);

                titleView = (TextView) itemView.findViewById(R.id.text_title);
                linkView = (TextView) itemView.findViewById(R.id.text_link);
                copyView = (TextView) itemView.findViewById(R.id.text_copy);
                timeView = (TextView) itemView.findViewById(R.id.text_time);
            }
        }
    }

    /**
     * Leading and trailing whitespace is trimmed before the link goes to the clipboard as plain
     * text. A row without a link copies an empty text, as it shows one.
     */
    public void copy(String content, Context activity) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

        ClipData clip = ClipData.newPlainText("simple text", content == null ? "" : content.trim());
        clipboard.setPrimaryClip(clip);
    }
}
