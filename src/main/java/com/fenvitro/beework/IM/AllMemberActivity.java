/*
 * Lists the members of the group whose id comes in the "gid" extra, as an avatar grid that opens a
 * person's details on tap. onCreate attaches an empty adapter first, then loadMembers posts the
 * user id and gid. On success a UI-thread runnable replaces the members list, puts the count in
 * the title and refreshes the adapter. The members list is shared by the adapter and the click
 * handler and is only written on the UI thread.
 */
package com.fenvitro.beework.IM;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.fenvitro.beework.R;
import com.fenvitro.beework.info.UserInfo2;
import com.fenvitro.beework.main.BaseActivity;
import com.fenvitro.beework.net.HttpClient;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

/**
 * 群的全部成员，extra "gid" 为群id
 */
public class AllMemberActivity extends BaseActivity {
    private GridView gridView;
    private MemberAdapter adapter;
    private List<Bean_Person> members = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_member);
        setTitle("全部成员");
        isShowBack(true);

        gridView = (GridView) findViewById(R.id.activity_all_member_gridview);
        adapter = new MemberAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(AllMemberActivity.this, PersonDetailActivity.class);
                // Passes the tapped member's uid as "id"; the position indexes members, the same
                // list the adapter last drew.
                intent.putExtra("id", members.get(position).getUid());
                startActivity(intent);
            }
        });
        loadMembers(getIntent().getStringExtra("gid"));
    }

    private void loadMembers(String gid) {
        FormBody.Builder params = new FormBody.Builder();
        params.add("user_id", UserInfo2.getInstance().getUesr_id());
        params.add("gid", gid);
        httpClient.HttpAsynPostRequest("http://server.example/index.php?g=group&m=group&a=communication_info_new", params, true, new HttpClient.HttpCallback() {
            @Override
            public void onFailure(int errorCode) {
            }

            @Override
            public void onSuccess(final JSONObject info) {
                // List and adapter changes are posted to the UI thread so they happen on the
                // thread where the adapter reads them.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null response or a missing "result" array leaves the current members
                        // unchanged.
                        if (info != null && info.getJSONArray("result") != null) {
                            members.clear();
                            // Re-serializes the array and parses it into Bean_Person objects;
                            // clearing first means a repeated load replaces the list rather than
                            // appending duplicates.
                            members.addAll(JSONArray.parseArray(info.getJSONArray("result").toJSONString(), Bean_Person.class));
                            // e.g. 12 members gives the title 全部成员（12）.
                            setTitle("全部成员（" + members.size() + "）");
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        });
    }

    private class MemberAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return members.size();
        }

        @Override
        public Object getItem(int position) {
            return members.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(AllMemberActivity.this).inflate(R.layout.item_gridview_activity_all_member, parent, false);
            }
            ImageView avatar = (ImageView) convertView.findViewById(R.id.item_gridview_activity_all_member_img);
            TextView name = (TextView) convertView.findViewById(R.id.item_gridview_activity_all_member_text);
            Bean_Person person = members.get(position);
            // 有群昵称时显示群昵称
            name.setText(!TextUtils.isEmpty(person.getNickname()) ? person.getNickname() : person.getUser_nicename());
            Glide.with(AllMemberActivity.this).load(person.getAvatar()).placeholder(R.mipmap.icon).into(avatar);
            return convertView;
        }
    }
}
