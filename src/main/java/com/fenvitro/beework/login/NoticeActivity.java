/*
 * Lists company invitations for the current user and lets them accept or refuse each one.
 * `loadNotices` posts the user id and turns each element of the "result" array into an
 * `Invitation`. Once the list has at least one entry, it is shown in place of the empty-state
 * text. Row buttons call `respondInvite` with the row's cid and position. Accepting moves to
 * `WaitAllocateActivity` and closes the activity stack, while refusing marks that row's status "2"
 * so the adapter redraws it without buttons. The `notices` list is shared by the request callbacks
 * and the adapter.
 */
package com.fenvitro.beework.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fenvitro.beework.R;
import com.fenvitro.beework.info.UserInfo2;
import com.fenvitro.beework.main.AppManager;
import com.fenvitro.beework.main.BaseActivity;
import com.fenvitro.beework.net.HttpClient;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

public class NoticeActivity extends BaseActivity {

    private ListView            listView;
    private TextView            emptyText;

    /**
     * Backing list for the adapter. It is filled by `loadNotices` and changed in place by a
     * refusal.
     */
    private List<Invitation>    notices;
    private InvitationAdapter   adapter;

    /**
     * Set in `initViews`, it is used to inflate rows and to build the Intent for an accepted
     * invitation.
     */
    private Context context;
    private static final String noticeTitle = "消息";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);
        setTitle(noticeTitle);
        initViews();
        loadNotices();
    }

    /**
     * Must run before `loadNotices`, because it creates the `httpClient`, `notices` and `adapter`
     * that the request callback uses.
     */
    private void initViews(){
        context         =       this;
        httpClient      =       new HttpClient(this);

        listView        =       (ListView)findViewById(R.id.activity_notice_list);
        emptyText       =       (TextView)findViewById(R.id.activity_notice_noreciever);

        // The empty text starts out visible and stays that way if the request fails or returns no
        // items.
        listView.setVisibility(View.GONE);
        emptyText.setVisibility(View.VISIBLE);

        notices         =       new ArrayList<Invitation>();
        adapter         =       new InvitationAdapter();
        listView.setAdapter(adapter);
    }

    private void loadNotices(){
        FormBody.Builder params = new FormBody.Builder();
        params.add("user_id", UserInfo2.getInstance().getUesr_id());
        httpClient.HttpAsynPostRequest("http://api.example/index.php?g=Company&m=company&a=invite_lists",params,true,new HttpClient.HttpCallback() {
            @Override
            public void onFailure(int code) {

            }

            @Override
            public void onSuccess(JSONObject param) {
                // Each element's cid, name and status are copied as strings and appended to
                // `notices`, which `initViews` created empty.
                JSONArray jsonArray = param.getJSONArray("result");
                for(int i = 0;i<jsonArray.size();i++){
                    JSONObject object = jsonArray.getJSONObject(i);
                    Invitation invitation = new Invitation();
                    invitation.setCid(object.getString("cid"));
                    invitation.setName(object.getString("name"));
                    invitation.setStatus(object.getString("status"));
                    notices.add(invitation);
                }

                // The adapter refresh and visibility switch are posted through `runOnUiThread`.
                // With zero items nothing changes, so the empty text remains.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(notices.size()>0){
                            adapter.notifyDataSetChanged();
                            emptyText.setVisibility(View.GONE);
                            listView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends "accept" or "refuse" for the invitation `cid`. `position` is used only to update that
     * row after a refusal.
     */
    private void respondInvite(String cid, final String action, final int position){
        FormBody.Builder params = new FormBody.Builder();
        params.add("user_id",UserInfo2.getInstance().getUesr_id());
        params.add("cid",cid);
        params.add("act",action);
        httpClient.HttpAsynPostRequest("http://api.example/index.php?g=Company&m=company&a=invite_act",params,true,new HttpClient.HttpCallback() {
            @Override
            public void onFailure(int code) {

            }

            @Override
            public void onSuccess(JSONObject param) {
                // On "accept", `WaitAllocateActivity` starts, every activity tracked by
                // `AppManager` is closed, and this one finishes. Any action other than "accept" or
                // "refuse" does nothing after success.
                if(action.equals("accept")){
                    //跳转等待分配页面
                   Intent intent = new Intent(context,WaitAllocateActivity.class);
                    startActivity(intent);
                    AppManager.getInstance().closeAllActivity();
                    finish();
                }else if(action.equals("refuse")){
                    // Status "2" is the value `getView` checks to hide both buttons and show
                    // `text1` instead.
                    notices.get(position).setStatus("2");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }

            }
        });
    }

    /**
     * Reads `notices` directly, so it shows whatever the list holds at the last
     * `notifyDataSetChanged`. Each item id is its position.
     */
    private class InvitationAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return notices.size();
        }

        @Override
        public Object getItem(int position) {
            return notices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so a view is inflated only when `convertView` is null. Because a
            // recycled view may carry another row's visibility, both branches set all three views.
            // Listeners are bound only in the else branch, where the buttons are visible.
            if(convertView==null){
                convertView  = LayoutInflater.from(context).inflate(R.layout.item_listview_activity_notice,null);
            }

            TextView    text    =    (TextView)convertView.findViewById(R.id.item_listview_activity_notice_text);
            TextView    text1   =    (TextView)convertView.findViewById(R.id.item_listview_activity_notice_text1);
            Button      button1 =    (Button)convertView.findViewById(R.id.item_listview_activity_notice_btn1);
            Button      button2 =    (Button)convertView.findViewById(R.id.item_listview_activity_notice_btn2);

            // The company name from the invitation is followed by a fixed invitation phrase.
            text.setText(notices.get(position).getName() + " 企业邀请你加入");

            if(notices.get(position).getStatus().equals("2")){  //2已拒绝
                button1.setVisibility(View.GONE);
                button2.setVisibility(View.GONE);
                text1.setVisibility(View.VISIBLE);
            }else{
                text1.setVisibility(View.GONE);
                button1.setVisibility(View.VISIBLE);
                button2.setVisibility(View.VISIBLE);
                // `button1` refuses and `button2` accepts. Each listener captures the row position
                // and reads the cid from `notices` at click time.
                button1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        respondInvite(notices.get(position).getCid(),"refuse",position);
                    }
                });

                button2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        respondInvite(notices.get(position).getCid(),"accept",position);
                    }
                });
            }


            return convertView;
        }
    }

    /**
     * Plain holder for the three strings copied from the server JSON. `status` is compared as a
     * string, not as a number.
     */
    private class Invitation{
        private String cid;
        private String name;
        private String status;

        public String getCid() {
            return cid;
        }

        public void setCid(String cid) {
            this.cid = cid;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getStatus() { return status; }

        public void setStatus(String status){ this.status = status; }
    }
}
