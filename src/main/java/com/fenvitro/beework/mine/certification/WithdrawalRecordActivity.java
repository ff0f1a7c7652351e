/*
 * Shows a paged list of withdrawal records grouped under month headers. initView sets up the
 * RefreshRecyclerView and asks for the first page with lastid "0". Each load-more call asks for
 * the page after the id of the last loaded record. Every HTTP success is posted to the handler,
 * which appends the page to withdrawals and calls refreshList. refreshList rebuilds the flat items
 * list of header and data rows that RecordAdapter reads. Once the server reports no further pages,
 * noMoreData switches load-more off for the rest of the activity's life.
 */
package com.fenvitro.beework.mine.certification;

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
import com.fenvitro.beework.info.UserInfo2;
import com.fenvitro.beework.main.BaseActivity;
import com.fenvitro.beework.net.HttpClient;
import com.fenvitro.beework.views.RefreshRecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WithdrawalRecordActivity extends BaseActivity {

    private static final String TITLE = "提现记录";

    /**
     * Tells month header rows (ITEM_TYPE_TIME) apart from record rows (ITEM_TYPE_DATA) in items,
     * and RecordAdapter maps each to its own view type.
     */
    public enum ITEM_TYPE {
        ITEM_TYPE_DATA,
        ITEM_TYPE_TIME
    }

    /**
     * This value only has to match between requestRecords and handleMessage.
     */
    private static final int MSG_LOAD_RECORDS = 981;

    private RefreshRecyclerView recordList;

    /**
     * Flattened rows shown by RecordAdapter, rebuilt from scratch by refreshList.
     */
    private List<WithdrawalRecordItem> items;
    /**
     * Every record loaded so far, in arrival order; the id of its last element is the paging
     * cursor.
     */
    private List<WithdrawalRecord> withdrawals;
    /**
     * Month labels already given a header during the current refreshList pass.
     */
    private List<String> dateHeaders;
    private boolean noMoreData;

    /**
     * Built during activity construction, so it runs handleMessage on the main thread, where the
     * lists and views are changed.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_LOAD_RECORDS:
                    JSONObject result = (JSONObject)msg.obj;
                    // "continue" == "0" means the server has no further pages
                    if (result.getString("continue").equals("0")) {
                        noMoreData = true;
                    }
                    // A page with no "result" array leaves the list and the load-more state as
                    // they are.
                    if (result.getJSONArray("result") != null) {
                        // fastjson maps each array element onto WithdrawalRecord by field name,
                        // and the new page is appended after the pages already loaded.
                        withdrawals.addAll(JSONObject.parseArray(result.getJSONArray("result").toJSONString(), WithdrawalRecord.class));
                        refreshList();
                    }

                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wzwithdrawal_record);
        setTitle(TITLE);

        initView();
    }

    private void initView() {
        recordList = (RefreshRecyclerView)findViewById(R.id.activity_wzwithdral_record_list);

        items = new ArrayList<>();
        withdrawals = new ArrayList<>();
        dateHeaders = new ArrayList<>();

        recordList.setLayoutManager(new LinearLayoutManager(context));
        // Load-more starts enabled; refreshList disables it once noMoreData is set.
        recordList.setLoadMoreEnable(true);
        recordList.setFooterResource(R.layout.view_footer_list);
        // The adapter reads the activity's items field directly, so refreshList only needs to
        // notify it after rebuilding.
        recordList.setAdapter(new RecordAdapter());
        recordList.setItemAnimator(new DefaultItemAnimator());

        recordList.setOnLoadMoreListener(new RefreshRecyclerView.OnLoadMoreListener() {
            @Override
            public void loadMoreListener() {
                // Requires at least one loaded record: with withdrawals empty, get(-1) throws
                // IndexOutOfBoundsException.
                requestRecords(withdrawals.get(withdrawals.size() - 1).getId());
            }
        });
        // The first page uses "0" as its cursor.
        requestRecords("0");
    }

    private void refreshList() {
        // Both formats use the device's default locale and time zone; the first yields a
        // year-and-month label for headers, the second a month, day and hour:minute label for
        // rows.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月");
        SimpleDateFormat timeFormat = new SimpleDateFormat("MM月dd日 HH:mm");

        // the list is rebuilt from all loaded records on every page
        items.clear();
        // Headers are cleared too, so each month gets its header again in the rebuilt list.
        dateHeaders.clear();

        String date;
        for (WithdrawalRecord record: withdrawals) {
            // record time is given in seconds
            date = dateFormat.format(new Date(Long.parseLong(record.getTime()) * 1000));

            // A header is added only before the first record of each month. A later record from a
            // month already seen gets no header of its own and sits under whichever header
            // precedes it, so grouping holds only when records arrive month by month.
            if (!dateHeaders.contains(date)) {
                dateHeaders.add(date);
                WithdrawalRecordItem dateItem = new WithdrawalRecordItem();
                dateItem.setType(ITEM_TYPE.ITEM_TYPE_TIME);
                dateItem.setTime(date);
                items.add(dateItem);
            }
            WithdrawalRecordItem item = new WithdrawalRecordItem();
            item.setTime(timeFormat.format(new Date(Long.parseLong(record.getTime()) * 1000)));
            item.setType(ITEM_TYPE.ITEM_TYPE_DATA);
            item.setAccount(record.getAlipay());
            // An amount of "12.50" is shown as "¥ 12.50".
            item.setMoney("¥ " + record.getMoney());
            item.setColor(record.getColor());
            item.setStatus(record.getStatus());

            items.add(item);
        }

        recordList.notifyData();

        // Nothing in this class turns load-more back on, so a finished list stays finished.
        if (noMoreData) {
            recordList.setLoadMoreEnable(false);
        }
    }

    /**
     * Posts the cursor and the current user's id as form fields. Failures are ignored, so the list
     * simply stays as it was. Successful responses go through the handler, so state changes happen
     * on its thread.
     */
    private void requestRecords(String lastId) {
        okhttp3.FormBody.Builder params = new okhttp3.FormBody.Builder();
        params.add("lastid", lastId);
        params.add("user_id", UserInfo2.getInstance().getUesr_id());

        httpClient.HttpAsynPostRequest("http://api.example/index.php?g=onesend&m=tackcash&a=tackcash_lists", params, false, new HttpClient.HttpCallback() {
            @Override
            public void onFailure(int code) {}

            @Override
            public void onSuccess(JSONObject response) {
                Message message = new Message();
                message.obj = response;
                message.what = MSG_LOAD_RECORDS;
                handler.sendMessage(message);
            }
        });
    }

    /**
     * One display row: a header uses only type and time, the latter holding the month label, while
     * a data row fills every field.
     */
    class WithdrawalRecordItem {
        private ITEM_TYPE type;
        private String account;
        private String money;
        private String time;
        private String status;
        private String color;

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

    private class RecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * getItemViewType returns only these two values, and onCreateViewHolder switches on them,
         * so they must stay distinct.
         */
        private static final int TYPE_DATA = 1;
        private static final int TYPE_TIME = 0;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            View view;

            // getItemViewType yields only TYPE_DATA or TYPE_TIME, so one of the two cases always
            // applies.
            switch (viewType) {
                case TYPE_DATA:
                    view = LayoutInflater.from(context).inflate(R.layout.item_listview_activity_wzwithdrawal_record, parent, false);
                    holder = new DataViewHolder(view);
                    break;
                case TYPE_TIME:
                    view = LayoutInflater.from(context).inflate(R.layout.item_listview_activity_wzwithdrawal_record_date, parent, false);
                    holder = new DateViewHolder(view);
                    break;
                default:
                    break;
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            WithdrawalRecordActivity.WithdrawalRecordItem item = items.get(position);

            // Color.parseColor throws IllegalArgumentException unless the record's color is a form
            // it accepts, such as "#RRGGBB" or a known color name.
            if (holder instanceof DataViewHolder) {
                ((DataViewHolder)holder).accountText.setText(item.getAccount());
                ((DataViewHolder)holder).moneyText.setText(item.getMoney());
                ((DataViewHolder)holder).timeText.setText(item.getTime());
                ((DataViewHolder)holder).statusText.setText(item.getStatus());
                ((DataViewHolder)holder).statusText.setTextColor(Color.parseColor(item.getColor()));
            } else if (holder instanceof DateViewHolder) {
                ((DateViewHolder)holder).dateText.setText(items.get(position).getTime());
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            int type = 0;

            // Every item built by refreshList has its type set; a null type would make this switch
            // throw NullPointerException.
            switch (items.get(position).getType()) {
                case ITEM_TYPE_DATA:
                    type = TYPE_DATA;
                    break;
                case ITEM_TYPE_TIME:
                    type = TYPE_TIME;
                    break;
                default:
                    break;
            }

            return type;
        }

        /**
         * Looks up the four row TextViews once, when the holder is created, and keeps them for
         * every later bind.
         */
        class DataViewHolder extends RecyclerView.ViewHolder {
            TextView timeText;
            TextView accountText;
            TextView statusText;
            TextView moneyText;
            public DataViewHolder(View itemView) {
                super(itemView);
                accountText = (TextView)itemView.findViewById(R.id.item_listview_activity_wzwithdrawal_record_account);
                moneyText = (TextView)itemView.findViewById(R.id.item_listview_activity_wzwithdrawal_record_money);
                timeText = (TextView)itemView.findViewById(R.id.item_listview_activity_wzwithdrawal_record_time);
                statusText = (TextView)itemView.findViewById(R.id.item_listview_activity_wzwithdrawal_record_status);
            }
        }

        class DateViewHolder extends RecyclerView.ViewHolder {
            TextView dateText;
            public DateViewHolder(View itemView) {
                super(itemView);
                dateText = (TextView)itemView.findViewById(R.id.item_listview_activity_wzwithdrawal_record_date);
            }
        }
    }
}
