/*
 * Paged list of the user's income entries. The first request sends a `lastid` of "0", and each
 * load-more sends the id of the last entry held. A successful response goes to a Handler, which
 * appends the parsed `WithdrawalInfo` records to `incomeList`, refreshes the view, and turns off
 * load-more once the server reports "continue" as "0". The adapter reads `incomeList` directly, so
 * entries are only ever appended and their order sets both the display and the next cursor.
 */
package com.fenvitro.beework.wsd.wz;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.fenvitro.beework.R;
import com.fenvitro.beework.info.UserInfo2;
import com.fenvitro.beework.main.BaseActivity;
import com.fenvitro.beework.net.HttpClient;
import com.fenvitro.beework.views.RefreshRecyclerView;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

/**
 * 收入明细
 */
public class WZIncomeDetailActivity extends BaseActivity
{

    private final static int MSG_LOAD_DETAILS = 0x3B;
    private final static String TITLE_TEXT = "收入明细";
    private RefreshRecyclerView recyclerView;
    /**
     * Shared by the Handler, which appends to it, the adapter, which reads by position, and the
     * load-more listener, which takes its last id.
     */
    private List<WithdrawalInfo> incomeList;
    IncomeAdapter adapter;
    /**
     * Once set it stays true, so load-more is never turned back on for this screen.
     */
    private boolean noMoreData;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wzincome_detail);
        setTitle(TITLE_TEXT);
        initViews();
    }

    private void initViews()
    {
        recyclerView = (RefreshRecyclerView)findViewById(R.id.activity_wzincome_detail_list);
        incomeList = new ArrayList<>();
        adapter = new IncomeAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        recyclerView.setLoadMoreEnable(true);
        recyclerView.setFooterResource(R.layout.view_footer_list);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setOnLoadMoreListener(new RefreshRecyclerView.OnLoadMoreListener()
        {
            @Override
            public void loadMoreListener()
            {
                // The last entry's id is the paging cursor, which relies on at least one entry
                // having been loaded.
                loadIncomeList(incomeList.get(incomeList.size() - 1).getId());
            }
        });

        // "0" asks for the first page.
        loadIncomeList("0");
    }

    private void loadIncomeList(String lastId)
    {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("vid", UserInfo2.getInstance().getVid());
        builder.add("lastid", lastId);
        builder.add("user_id", UserInfo2.getInstance().getUesr_id());
        httpClient.HttpAsynPostRequest("http://backend.example/index.php?g=Vsd&m=Tackcash&a=income_lists", builder, false, new HttpClient.HttpCallback()
        {
            // Failures are ignored: no message is shown and the list is left as it was.
            @Override
            public void onFailure(int errorType)
            {

            }

            @Override
            public void onSuccess(JSONObject obj)
            {
                // The raw response goes to the Handler so the list and view change on the
                // Handler's thread.
                Message message = new Message();
                message.obj = obj;
                message.what = MSG_LOAD_DETAILS;
                handler.sendMessage(message);
            }
        });
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_DETAILS:
                    JSONObject obj = (JSONObject) msg.obj;
                    // "continue" equal to "0" marks the last page.
                    if (obj.getString("continue").equals("0")) {
                        noMoreData = true;
                    }
                    // With no "result" array nothing is appended, but the view is still refreshed.
                    if (obj.getJSONArray("result") != null) {
                        // The array is turned back into JSON text and parsed as a typed list. For
                        // example, two objects in "result" add two `WithdrawalInfo` entries at the
                        // end.
                        incomeList.addAll(JSONObject.parseArray(obj.getJSONArray("result").toJSONString(), WithdrawalInfo.class));
                    }
                    recyclerView.notifyData();
                    if (noMoreData) {
                        // Load-more is turned off only after the final page's entries have been
                        // added and shown.
                        recyclerView.setLoadMoreEnable(false);
                    }
                    break;
            }
        }
    };

    private class IncomeAdapter extends RecyclerView.Adapter<IncomeAdapter.IncomeViewHolder>
    {

        @Override
        public IncomeViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(context).inflate(R.layout.item_listview_activity_income_detail, parent, false);
            return new IncomeViewHolder(view);
        }

        @Override
        public void onBindViewHolder(IncomeViewHolder holder, int position)
        {
            WithdrawalInfo info = incomeList.get(position);

            holder.typeView.setText(info.getType());
            holder.timeView.setText(info.getDatetime());
            holder.titleView.setText(info.getTitle());
            // The amount is shown as received with a prefix, so a money value of "12.50" displays
            // as "+ ¥ 12.50".
            holder.incomeView.setText("+ ¥ "+info.getMoney());
        }



        @Override
        public int getItemCount()
        {
            // The count comes straight from the shared list, so it grows as the Handler appends
            // pages.
            return incomeList.size();
        }

        /**
         * Looks up the row's four text views once per inflated row so that binding only sets their
         * text.
         */
        class IncomeViewHolder extends RecyclerView.ViewHolder
        {
            TextView typeView, timeView, titleView, incomeView;

            public IncomeViewHolder(View itemView)
            {
                super(itemView);

                typeView = (TextView)itemView.findViewById(R.id.item_listview_activity_income_detail_type);
                timeView = (TextView)itemView.findViewById(R.id.item_listview_activity_income_detail_time);
                titleView = (TextView)itemView.findViewById(R.id.item_listview_activity_income_detail_title);
                incomeView = (TextView)itemView.findViewById(R.id.item_listview_activity_income_detail_income);
            }
        }
    }
}
