/*
 * Lists the user's income records page by page and lets each unsubmitted record be sent to
 * UploadWechatActivity. The first request sends lastid "0"; each load-more request sends the id of
 * the last record already in the list. Responses are handed to a Handler, which appends the parsed
 * WithdrawalInfo items, turns load-more off when a page is empty or has no result key, and
 * refreshes the view. The adapter reads the same list, so the list must only change on the main
 * thread. A result code of 200 from the upload page clears the list and reloads it from the start.
 */
package com.fenvitro.beework.mine.certification;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.fenvitro.beework.R;
import com.fenvitro.beework.info.UserInfo2;
import com.fenvitro.beework.main.BaseActivity;
import com.fenvitro.beework.net.HttpClient;
import com.fenvitro.beework.util.ToastUtils;
import com.fenvitro.beework.views.RefreshRecyclerView;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

/**
 * 收益明细页
 */

public class IncomeDetailActivity extends BaseActivity {

    /**
     * Message code that marks an income response in incomeHandler.
     */
    private static final int MSG_LOAD_INCOME = 0x85;
    /**
     * Request code for UploadWechatActivity; onActivityResult reloads only when this code comes
     * back.
     */
    private static final int REQUEST_UPLOAD = 0x30b;
    private static final String TITLE = "收益明细";
    private RefreshRecyclerView recyclerView;
    private IncomeDetailAdapter adapter;
    private List<WithdrawalInfo> incomeList;

    /**
     * Built while the activity is constructed on the main thread, so handleMessage runs there and
     * may safely touch incomeList and the view.
     */
    private Handler incomeHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case MSG_LOAD_INCOME:
                    JSONObject data = (JSONObject) message.obj;
                    // A response without "result" counts as the end of the data.
                    if (data.containsKey("result")) {
                        JSONArray incomeArray = data.getJSONArray("result");
                        // The array is turned back into a JSON string so fastjson can map each
                        // entry to WithdrawalInfo, and the items are appended, not replaced, so
                        // pages add up.
                        incomeList.addAll(JSONArray.parseArray(incomeArray.toJSONString(), WithdrawalInfo.class));
                        //没有更多数据时关闭加载更多
                        if (incomeArray.size() < 1) {
                            recyclerView.setLoadMoreEnable(false);
                        }
                    }
                    else {
                        recyclerView.setLoadMoreEnable(false);
                    }
                    recyclerView.notifyData();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_income_detail);
        initView();
    }

    //绑定View
    private void initView() {
        setTitle(TITLE);
        recyclerView = (RefreshRecyclerView) findViewById(R.id.refreshRecyclerview);
        incomeList = new ArrayList<>();
        // A fresh HttpClient is built for this page before any request is made.
        httpClient = new HttpClient(context);
        adapter = new IncomeDetailAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setLoadMoreEnable(true);
        recyclerView.setFooterResource(R.layout.view_footer_list);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        //加载更多回调
        recyclerView.setOnLoadMoreListener(new RefreshRecyclerView.OnLoadMoreListener() {
            @Override
            public void loadMoreListener() {
                // Pages by the last record's id: if the last loaded record has id "57", the next
                // request sends lastid "57".
                loadIncome(incomeList.get(incomeList.size() - 1).getId());
            }
        });
        // "0" asks for the first page.
        loadIncome("0");
    }

    /**
     * 加载所有的收益明细
     *
     * @param lastId 从哪个Id开始加载
     */
    private void loadIncome(String lastId) {
        FormBody.Builder formBody = new FormBody.Builder();
        formBody.add("user_id", UserInfo2.getInstance().getUesr_id());
        formBody.add("lastid", lastId);
        httpClient.HttpAsynPostRequest("http://api.example/index.php?g=Onesend&m=user&a=income_info", formBody, false, new HttpClient.HttpCallback() {

            @Override
            public void onFailure(int status) {
            }

            @Override
            public void onSuccess(JSONObject result) {
                // The callback only packs the result into a message; all list and view work
                // happens in incomeHandler.
                Message message = new Message();
                message.what = MSG_LOAD_INCOME;
                message.obj = result;
                incomeHandler.sendMessage(message);
            }
        });
    }

    /**
     * 接收来自UploadWechatActivity的结果，结果码为200时刷新列表
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Old rows are dropped before reloading so records are not shown twice, and load-more is
        // switched back on because an earlier empty page may have turned it off.
        if (requestCode == REQUEST_UPLOAD && resultCode == 200) {
            incomeList.clear();
            loadIncome("0");
            recyclerView.setLoadMoreEnable(true);
        }
    }

    private class IncomeDetailAdapter extends RecyclerView.Adapter<IncomeDetailAdapter.IncomeDetailViewHolder> {

        @Override
        public IncomeDetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_activity_incomedetail, parent, false);
            return new IncomeDetailViewHolder(view);
        }

        @Override
        public void onBindViewHolder(IncomeDetailViewHolder holder, final int position) {
            // The record is captured as final so the click listener below sees the row it was
            // bound with.
            final WithdrawalInfo info = incomeList.get(position);
            Glide.with(context).load(info.getAvatar()).into(holder.avatarView);
            holder.incomeText.setText("收益：" + info.getIncome());
            holder.timeText.setText("转发时间：" + info.getDatetime());
            // Status "0" means not uploaded, "1" paid, "2" invalid and "3" under review; each sets
            // its own label, colour and button style.
            if (info.getStatus().equals("0")) {
                holder.statusText.setText(Html.fromHtml("状态：<font color='#49a2f9'>未上传认证</font>"));
                holder.actionText.setText("上传认证");
                holder.actionText.setTextColor(ContextCompat.getColor(context, R.color.white));
                holder.actionText.setBackgroundResource(R.drawable.bg_shape_blue);
            } else if (info.getStatus().equals("1")) {
                holder.statusText.setText(Html.fromHtml("状态：<font color='#13ddb3'>已发放</font>"));
                holder.actionText.setText("审核成功");
                holder.actionText.setTextColor(ContextCompat.getColor(context, R.color.text_title));
                holder.actionText.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            } else if (info.getStatus().equals("2")) {
                holder.statusText.setText(Html.fromHtml("状态：<font color='#f5a518'>无效收益</font>"));
                holder.actionText.setText("审核失败");
                holder.actionText.setTextColor(ContextCompat.getColor(context, R.color.text_title));
                holder.actionText.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            } else if (info.getStatus().equals("3")) {
                holder.statusText.setText(Html.fromHtml("状态：<font color='#fc634e'>审核中</font>"));
                holder.actionText.setText("认证中");
                holder.actionText.setTextColor(ContextCompat.getColor(context, R.color.white));
                holder.actionText.setBackgroundResource(R.drawable.bg_shape_red);
            }
            holder.actionText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only status "0" opens the upload page and only "3" shows a toast; taps on
                    // the other states do nothing.
                    if (info.getStatus().equals("0")) {
                        Intent intent = new Intent(context, UploadWechatActivity.class);
                        //tid
                        intent.putExtra("tid", incomeList.get(position).getTid());
                        //id
                        intent.putExtra("id", incomeList.get(position).getId());
                        // Started for a result so a successful upload (result code 200) makes
                        // onActivityResult reload the list.
                        startActivityForResult(intent, REQUEST_UPLOAD);
                    } else if (info.getStatus().equals("3")) {
                        ToastUtils.showToast(context, "不要着急，审核进行中，请留意系统通知");
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // The adapter reads incomeList directly, so notifyData must follow every change to it.
            return incomeList.size();
        }

        class IncomeDetailViewHolder extends RecyclerView.ViewHolder {
            ImageView avatarView;
            TextView incomeText;
            TextView timeText;
            TextView statusText;
            TextView actionText;

            public IncomeDetailViewHolder(View itemView) {
                super(itemView);
                avatarView = (ImageView) itemView.findViewById(R.id.image_header);
                statusText = (TextView) itemView.findViewById(R.id.text_status);
                timeText = (TextView) itemView.findViewById(R.id.text_time);
                incomeText = (TextView) itemView.findViewById(R.id.text_income);
                actionText = (TextView) itemView.findViewById(R.id.text_status_1);
            }
        }
    }
}
