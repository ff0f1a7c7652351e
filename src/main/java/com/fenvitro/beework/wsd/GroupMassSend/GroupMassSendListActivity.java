/*
 * Lists saved mass-send records and lets the user start a new one or resume an old one. The
 * records come from the "MassSendList" JSON in the "GroupMassSend" preferences that
 * GroupMassSendActivity writes. They are reloaded when the views are set up and again on each
 * onResume, and an inner BaseAdapter renders them. The "new" button opens
 * GroupMassSendSelectActivity, and each row's continue button reopens GroupMassSendActivity for
 * that record.
 */
package com.fenvitro.beework.wsd.GroupMassSend;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.fenvitro.beework.R;
import com.fenvitro.beework.main.AppManager;
import com.fenvitro.beework.main.BaseActivity;
import com.fenvitro.beework.wsd.MassSend.MassSendMessage;

import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

public class GroupMassSendListActivity extends BaseActivity {
    private static final String TITLE_MASS_SEND = "群发";
    private GroupMassSendAdapter adapter;
    private List<MassSendMessage> massSendList;
    private ListView listView;
    private TextView newButton;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_mass_send_list);
        setTitle(TITLE_MASS_SEND);
        initViews();
    }

    protected void initViews(){
        newButton = (TextView) findViewById(R.id.activity_group_mass_send_list_new);
        listView = (ListView) findViewById(R.id.activity_group_mass_send_list);
        // Starts empty, so the adapter shows no rows when nothing has been saved yet.
        massSendList = new ArrayList<MassSendMessage>();
        adapter = new GroupMassSendAdapter();
        listView.setAdapter(adapter);
        newButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, GroupMassSendSelectActivity.class);
                startActivity(intent);
            }
        });
        loadMassSendList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadMassSendList();
    }

    private void loadMassSendList(){
        SharedPreferences sharedPreferences = getSharedPreferences("GroupMassSend", Context.MODE_PRIVATE);
        // An empty stored string means no records, and the current list is kept as it is.
        if (!TextUtils.isEmpty(sharedPreferences.getString("MassSendList", ""))){
            // Replaces the list reference; the adapter reads this field on every call, so
            // notifyDataSetChanged picks up the new list.
            massSendList = JSONArray.parseArray(sharedPreferences.getString("MassSendList", ""), MassSendMessage.class);
        }
        adapter.notifyDataSetChanged();
        // Scrolls to the last row, which holds the newest record because saves append to the end.
        listView.setSelection(adapter.getCount() - 1);
    }

    private class GroupMassSendAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return massSendList.size();
        }

        @Override
        public Object getItem(int i) {
            return massSendList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the row id.
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            // Rows are inflated once and then reused, with the ViewHolder in the tag so the child
            // views are not looked up again.
            if (convertView == null){
                convertView = LayoutInflater.from(GroupMassSendListActivity.this).inflate(R.layout.item_listview_fragment_mass_send_list,null);
                holder = new ViewHolder();
                holder.timeText = (TextView) convertView.findViewById(R.id.item_listview_fragment_mass_send_list_text1);
                holder.countText = (TextView) convertView.findViewById(R.id.item_listview_fragment_mass_send_list_text2);
                holder.contentText = (TextView) convertView.findViewById(R.id.item_listview_fragment_mass_send_list_text3);
                holder.continueButton = (TextView) convertView.findViewById(R.id.item_listview_fragment_mass_send_list_text4);
                holder.titleText = (TextView) convertView.findViewById(R.id.content_title);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.titleText.setText("群名称：");
            holder.timeText.setText(massSendList.get(position).getTime());
            // The count is the number of stored group ids, e.g. four ids show "群发：4 个".
            holder.countText.setText("群发：" + massSendList.get(position).getmTargerIds().size() + " 个");
            holder.contentText.setText(massSendList.get(position).getContent());
            holder.continueButton.setText("继续讲课");
            holder.continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, GroupMassSendActivity.class);
                    // Builds the Uri shape GroupMassSendActivity parses: type none, the record's
                    // id as targetId, and a fixed title.
                    Uri.Builder builder = Uri.parse("rong://" + context.getPackageName()).buildUpon();
                    builder.appendPath("conversation").appendPath(Conversation.ConversationType.NONE.getName().toLowerCase())
                            .appendQueryParameter("targetId", massSendList.get(position).getId())
                            .appendQueryParameter("title", "群聊群发");
                    intent.setData(builder.build());
                    // Only the group ids are passed, not the group names.
                    intent.putStringArrayListExtra("targetIds", (ArrayList<String>) massSendList.get(position).getmTargerIds());
                    startActivity(intent);
                    AppManager.getInstance().closeOtherActivity();
                }
            });
            return convertView;
        }

        /**
         * Caches the five text views of one row layout.
         */
        private class ViewHolder{
            TextView timeText;
            TextView countText;
            TextView contentText;
            TextView continueButton;
            TextView titleText;
        }
    }
}
