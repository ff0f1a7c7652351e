/*
 * Shows the user's withdrawal history as a paged list grouped under month headers. loadRecords
 * posts a cursor id, and handler appends the returned records to records. buildItems then rebuilds
 * items into a flat list of header and record rows, which RecordAdapter renders by row type. The
 * first request uses "0" as the cursor; each load-more uses the id of the last record held. When
 * the server reports no further pages, noMoreData is set and load-more is turned off on the next
 * rebuild.
 */
package com.fenvitro.beework.wsd.wz;

import android.graphics.Color;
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
import com.fenvitro.beework.net.HttpClient;
import com.fenvitro.beework.info.UserInfo2;
import com.fenvitro.beework.main.BaseActivity;
import com.fenvitro.beework.views.RefreshRecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WZWithdrawalRecordActivity extends BaseActivity {
    /**
     * Message code handleMessage matches for a page of records.
     */
    private static final int MSG_RECORDS = 981;

    /**
     * Flattened rows the adapter reads: month header rows interleaved with record rows. It is
     * rebuilt from records on every page.
     */
    private List<RecordItem> items;
    /**
     * Every record loaded so far, in server order. The last one's id is the cursor for the next
     * page.
     */
    private List<WithdrawalRecord> records;
    /**
     * Month labels that already have a header in the current rebuild, so each header is inserted
     * once.
     */
    private List<String> months;

    private RefreshRecyclerView recyclerView;
    /**
     * Set once the server reports no further pages. buildItems then turns off load-more.
     */
    private boolean noMoreData;
    private static final String TITLE_RECORD = "提现记录";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wzwithdrawal_record);
        setTitle(TITLE_RECORD);
        initViews();
    }

    private void initViews() {
        recyclerView = (RefreshRecyclerView) findViewById(R.id.activity_wzwithdral_record_list);
        items = new ArrayList<>();
        records = new ArrayList<>();
        months = new ArrayList<>();

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setLoadMoreEnable(true);
        recyclerView.setFooterResource(R.layout.view_footer_list);
        recyclerView.setAdapter(new RecordAdapter());
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setOnLoadMoreListener(new RefreshRecyclerView.OnLoadMoreListener() {
            @Override
            public void loadMoreListener() {
                // Uses the id of the last loaded record as the cursor, so at least one record must
                // be loaded before this fires.
                loadRecords(records.get(records.size() - 1).getId());
            }
        });

        // "0" requests the first page.
        loadRecords("0");
    }

    /**
     * Walks records in order. It emits a header row whenever a month label is not yet in months,
     * then one row per record. Example: records in months A, A, B give header A, row, row, header
     * B, row. Headers are added only on first sight, so records are expected to arrive grouped by
     * month.
     */
    private void buildItems() {
        SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy年MM月");
        SimpleDateFormat timeFormat = new SimpleDateFormat("MM月dd日 HH:mm");

        // rebuilt from all loaded records on every page
        items.clear();
        months.clear();

        for (WithdrawalRecord record : records) {
            // time is in seconds, and multiplying by 1000 gives the milliseconds Date expects.
            // Both formats use the device's default time zone.
            String month = monthFormat.format(new Date(record.getTime() * 1000));
            if (!months.contains(month)) {
                months.add(month);
                RecordItem item = new RecordItem();
                item.setType(ITEM_TYPE.ITEM_TYPE_TIME);
                item.setTime(month);
                items.add(item);
            }

            RecordItem item = new RecordItem();
            item.setTime(timeFormat.format(new Date(record.getTime() * 1000)));
            item.setType(ITEM_TYPE.ITEM_TYPE_DATA);
            item.setAccount(record.getPhone());
            // Money, color and status are copied as received, with a currency sign added to the
            // money. The color must later parse with Color.parseColor.
            item.setMoney("¥ " + record.getPaymoney());
            item.setColor(record.getColor());
            item.setStatus(record.getStat());
            items.add(item);
        }

        // Refreshes the list through the custom view. Load-more is disabled only after the final
        // page has been rendered.
        recyclerView.notifyData();
        if (noMoreData) {
            recyclerView.setLoadMoreEnable(false);
        }
    }

    /**
     * Posts the cursor as "lastid" along with the user ids. The response is routed through handler
     * rather than applied in the callback.
     */
    private void loadRecords(String id) {
        okhttp3.FormBody.Builder builder = new okhttp3.FormBody.Builder();
        builder.add("vid", UserInfo2.getInstance().getVid());
        builder.add("lastid", id);
        builder.add("user_id", UserInfo2.getInstance().getUesr_id());

        httpClient.HttpAsynPostRequest("https://api.example/index.php?g=Vsd&m=Tackcash&a=tackcash_lists", builder, false, new HttpClient.HttpCallback() {
            @Override
            public void onFailure(int error) {

            }

            @Override
            public void onSuccess(JSONObject response) {

                Message message = new Message();
                message.obj = response;
                message.what = MSG_RECORDS;
                handler.sendMessage(message);
            }
        });
    }

    /**
     * Built with the no-argument constructor, so it delivers on the thread that constructs the
     * activity, letting buildItems update the list.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case MSG_RECORDS:
                    JSONObject obj = (JSONObject) message.obj;
                    // The "continue" key must be present, and the value "0" marks the last page.
                    if (obj.getString("continue").equals("0")) {
                        noMoreData = true;
                    }
                    // Records are appended, never replacing earlier pages, and the whole item list
                    // is then rebuilt. Each JSON entry is bound by name to WithdrawalRecord's
                    // properties.
                    if (obj.getJSONArray("result") != null) {
                        records.addAll(JSONObject.parseArray(obj.getJSONArray("result").toJSONString(), WithdrawalRecord.class));
                        buildItems();
                    }
                    break;
            }
        }
    };

    /**
     * Separates month header rows (TIME) from record rows (DATA). The adapter maps these to its
     * own view type ints.
     */
    public enum ITEM_TYPE {
        ITEM_TYPE_DATA, ITEM_TYPE_TIME
    }

    /**
     * One row of the flattened list. Header rows set only type and time, where time holds the
     * month label; record rows fill every field.
     */
    class RecordItem {
        ITEM_TYPE type;

        String account;
        String money;
        String time;
        String status;
        /**
         * Passed to Color.parseColor when the row is bound, so it must be a color string that
         * method accepts.
         */
        String color;

        public String getColor() {
            return color;
        }

        public void setColor(String color) {
            this.color = color;
        }

        public ITEM_TYPE getType() {
            return type;
        }

        public void setType(ITEM_TYPE type) {
            this.type = type;
        }

        public String getAccount() {
            return account;
        }

        public void setAccount(String account) {
            this.account = account;
        }

        public String getMoney() {
            return money;
        }

        public void setMoney(String money) {
            this.money = money;
        }

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

    }


    /**
     * 记录适配器
     */

    private class RecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * View type ints that getItemViewType returns and onCreateViewHolder switches on.
         */
        private static final int TYPE_DATE = 0;
        private static final int TYPE_ITEM = 1;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // getItemViewType yields only these two values, so the null fallback is not reached
            // for this list.
            if (viewType == TYPE_ITEM) {
                View view = LayoutInflater.from(context).inflate(R.layout.item_listview_activity_wzwithdrawal_record, viewGroup, false);
                return new ItemViewHolder(view);
            } else if (viewType == TYPE_DATE) {
                View view = LayoutInflater.from(context).inflate(R.layout.item_listview_activity_wzwithdrawal_record_date, viewGroup, false);
                return new DateViewHolder(view);
            }
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // position indexes items, the same list that getItemCount sizes.
            RecordItem item = items.get(position);
            if (holder instanceof ItemViewHolder) {

                ((ItemViewHolder) holder).accountView.setText(item.getAccount());
                ((ItemViewHolder) holder).moneyView.setText(item.getMoney());
                ((ItemViewHolder) holder).timeView.setText(item.getTime());
                ((ItemViewHolder) holder).statusView.setText(item.getStatus());
                ((ItemViewHolder) holder).statusView.setTextColor(Color.parseColor(item.getColor()));
            } else if (holder instanceof DateViewHolder) {
                ((DateViewHolder) holder).dateView.setText(items.get(position).getTime());
            }

        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Starts as TYPE_DATE. Both enum constants are matched, so the result follows each
            // row's type.
            int flag = 0;
            switch (items.get(position).getType()) {
                case ITEM_TYPE_TIME:
                    flag = TYPE_DATE;
                    break;
                case ITEM_TYPE_DATA:
                    flag = TYPE_ITEM;
                    break;
            }

            return flag;
        }

        /**
         * Holds the single text view for a month header row.
         */
        class DateViewHolder extends RecyclerView.ViewHolder {

            TextView dateView;

            public DateViewHolder(View itemView) {
                super(itemView);
                dateView = (TextView) itemView.findViewById(R.id.item_listview_activity_wzwithdrawal_record_date);
            }
        }

        /**
         * Holds the four text views of a record row, filled from the matching RecordItem fields.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {

            TextView accountView;
            TextView moneyView;
            TextView timeView;
            TextView statusView;

            public ItemViewHolder(View itemView) {
                super(itemView);
                accountView = (TextView) itemView.findViewById(R.id.item_listview_activity_wzwithdrawal_record_account);
                moneyView = (TextView) itemView.findViewById(R.id.item_listview_activity_wzwithdrawal_record_money);
                timeView = (TextView) itemView.findViewById(R.id.item_listview_activity_wzwithdrawal_record_time);
                statusView = (TextView) itemView.findViewById(R.id.item_listview_activity_wzwithdrawal_record_status);
            }
        }
    }
}
