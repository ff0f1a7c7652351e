/*
 * Fetches the user's system messages once in onCreate and lists them, showing an empty-state text
 * when there are none. The list state lives in messages, which the inner adapter reads directly;
 * loadMessages replaces its contents on the UI thread and then notifies the adapter. Tapping a row
 * opens the message's link in WebviewActivity, adding the user's token and id when the link has
 * the same host as the message list endpoint.
 */
package com.fenvitro.beework.mine;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.fenvitro.beework.R;
import com.fenvitro.beework.info.UserInfo2;
import com.fenvitro.beework.main.BaseActivity;
import com.fenvitro.beework.net.HttpClient;
import com.fenvitro.beework.webview.WebviewActivity;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

/**
 * 系统消息
 */
public class SystemMessageActivity extends BaseActivity {

    /**
     * Endpoint for the message list; its host is also the reference host for isApiHost.
     */
    private static final String MESSAGE_LIST_URL = "http://api.example/index.php?g=user&m=message&a=index";

    private final String title = "系统消息";
    private ListView listView;
    private MessageAdapter adapter;
    /**
     * Backing list shared with MessageAdapter; created in initViews before the adapter is set, so
     * getCount never sees null.
     */
    private ArrayList<SystemMessage> messages;
    private TextView emptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_message);
        setTitle(title);
        isShowBack(true);
        httpClient = new HttpClient(this);
        initViews();
        loadMessages();
    }

    private void initViews() {
        listView = findViewById(R.id.activity_system_message_listview);
        emptyText = findViewById(R.id.activity_system_message_nomessage);
        messages = new ArrayList<>();
        adapter = new MessageAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(SystemMessageActivity.this, WebviewActivity.class);
                // The position indexes messages directly, which holds because the adapter maps
                // positions one to one onto this list.
                String link = messages.get(position).getMes_link();
                String url = link;
                if (isApiHost(link)) {
                    // Parameters are appended with "&", so a matching link is expected to carry a
                    // query already, e.g. "…?a=b" becomes "…?a=b&utoken=T&user_id=U"; links to
                    // other hosts open unchanged.
                    url = link + "&utoken=" + UserInfo2.getInstance().getUtoken()
                            + "&user_id=" + UserInfo2.getInstance().getUesr_id();
                }
                intent.putExtra("url", url);
                startActivity(intent);
            }
        });
    }

    /**
     * Compares host names case-insensitively; a null link, or one with no host such as a relative
     * path, returns false.
     */
    private boolean isApiHost(String link) {
        if (link == null) {
            return false;
        }
        String host = Uri.parse(link).getHost();
        return host != null && host.equalsIgnoreCase(Uri.parse(MESSAGE_LIST_URL).getHost());
    }

    private void loadMessages() {
        FormBody.Builder requestBody = new FormBody.Builder();
        requestBody.add("user_id", UserInfo2.getInstance().getUesr_id());
        httpClient.HttpAsynPostRequest(MESSAGE_LIST_URL, requestBody, true, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(com.alibaba.fastjson.JSONObject result) {
                JSONArray array = result.getJSONArray("result");
                // Reserializes the "result" array and parses it into SystemMessage objects,
                // matched through their underscore accessors.
                final List<SystemMessage> loaded = JSONArray.parseArray(array.toJSONString(), SystemMessage.class);
                SystemMessageActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clear then addAll replaces rather than appends, so a reload does not
                        // duplicate rows.
                        messages.clear();
                        messages.addAll(loaded);
                        // Switches between list and empty text by count; on failure neither runs
                        // and the layout's initial visibility stays.
                        if (messages.size() > 0) {
                            emptyText.setVisibility(View.GONE);
                            listView.setVisibility(View.VISIBLE);
                        } else {
                            emptyText.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.GONE);
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onFailure(int code) {

            }
        });
    }

    class MessageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is just the position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled with a ViewHolder kept as the view's tag, but the three TextViews
            // are looked up again on every call before being filled from the message at this
            // position.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(SystemMessageActivity.this).inflate(R.layout.item_listview_activity_systemmessage, null);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.titleView = convertView.findViewById(R.id.item_listview_activity_systemmessage_text1);
            holder.extraView = convertView.findViewById(R.id.item_listview_activity_systemmessage_text2);
            holder.dateView = convertView.findViewById(R.id.item_listview_activity_systemmessage_text3);

            SystemMessage message = messages.get(position);
            holder.titleView.setText(message.getMes_title());
            holder.extraView.setText(message.getMes_extra());
            holder.dateView.setText(message.getMes_date());
            return convertView;
        }

        class ViewHolder {
            TextView titleView;
            TextView extraView;
            TextView dateView;
        }
    }
}
