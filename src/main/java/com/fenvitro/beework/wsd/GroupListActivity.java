/*
 * Shows the signed-in user's group chats in a list and opens a group conversation when a row is
 * tapped. Any group list JSON cached in preferences for this user is shown first, then a POST
 * request asks the server for the current list. Each server response is cached again and passed to
 * the main-thread handler, which replaces the list, refreshes the view and starts a background
 * save. That save upserts each group into the local team_group table and refreshes the chat
 * library's group cache. The save thread and onPause share App.dataManager as a lock and
 * coordinate through the paused flag.
 */
package com.fenvitro.beework.wsd;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.genius.tools.CustomImageView;
import com.fenvitro.beework.R;
import com.fenvitro.beework.IM.GroupInfo;
import com.fenvitro.beework.info.UserInfo2;
import com.fenvitro.beework.main.App;
import com.fenvitro.beework.main.BaseActivity;
import com.fenvitro.beework.net.HttpClient;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Group;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

public class GroupListActivity extends BaseActivity {

    private static final String GROUP_TITLE = "群聊";
    private static final int MSG_GROUP_LIST = 0x314;

    private ListView listView;
    private TextView emptyView;

    private List<GroupInfo> groups;

    private GroupAdapter adapter;

    private SQLiteDatabase database;

    private boolean paused;

    /**
     * Created while the activity is constructed, so it binds to the main looper and every list
     * update below runs on the UI thread.
     */
    private Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {

            switch(msg.what){
                case MSG_GROUP_LIST:

                    // A message sent from loadCachedGroups has no payload, so only the view is
                    // refreshed; only server responses replace the list and trigger a save.
                    if(msg.obj != null) {
                        JSONObject response = (JSONObject)msg.obj;
                        // When the response has no result array, groups keeps its previous
                        // contents, and that list is what gets saved.
                        if(response.getJSONArray("result") != null){
                            groups = JSONArray.parseArray(response.getJSONArray("result").toJSONString(), GroupInfo.class);
                        }

                        saveGroupsToDatabase();

                    }

                    adapter.notifyDataSetChanged();
                    // The empty-state text is shown only when the adapter has zero rows, for
                    // example when neither the cache nor the server supplied any groups.
                    if(adapter.getCount() > 0){
                        emptyView.setVisibility(View.GONE);
                    }else{
                        emptyView.setVisibility(View.VISIBLE);
                    }

                    break;
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_list);
        setTitle(GROUP_TITLE);

        initView();

    }

    private void initView(){

        // This must be set before loadCachedGroups, because that method ends by calling
        // requestGroupList.
        httpClient = new HttpClient(this);

        listView = (ListView)findViewById(R.id.activity_group_list_listview);
        emptyView = (TextView)findViewById(R.id.aactivity_group_list_nodata);

        // getCount reads groups directly, so it must be non-null before the adapter is attached.
        groups = new ArrayList<GroupInfo>();

        adapter = new GroupAdapter();
        listView.setAdapter(adapter);

        // This runs after the adapter is set, because the handler message it may send calls
        // adapter.notifyDataSetChanged.
        loadCachedGroups();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The row position indexes groups directly, which matches getItemId returning the
                // position.
                RongIM.getInstance().startGroupChat(GroupListActivity.this, groups.get(position).getGid(), groups.get(position).getGname());

            }
        });

    }

    @Override
    protected void onPause() {

        // The save thread checks this flag before each row, so rows not yet written when the
        // activity pauses are skipped. It writes each row holding App.dataManager, so the
        // database is closed between two rows, never under a write.
        paused = true;

        synchronized (App.dataManager) {
            App.dataManager.close();
        }

        super.onPause();
    }

    private void requestGroupList(){

        FormBody.Builder paramsBuilder = new FormBody.Builder();
        paramsBuilder.add("user_id", UserInfo2.getInstance().getUesr_id());

        // The response goes through the handler so the list swap and the view refresh happen on
        // the main thread.
        httpClient.HttpAsynPostRequest("http://api.example/index.php?g=group&m=group&a=group_lists", paramsBuilder, false, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(JSONObject response) {

                Message msg = new Message();
                msg.obj = response;
                msg.what = MSG_GROUP_LIST;
                handler.sendMessage(msg);

                // The whole response is stored, so loadCachedGroups can read it back through the
                // same result array path.
                cacheGroupList(response.toJSONString());

            }

            @Override
            public void onFailure(int errorCode) {

            }
        });

    }

    //写入本地群组表（无则插入），并刷新融云群组缓存
    private void saveGroupsToDatabase(){

        new Thread(new Runnable() {
            @Override
            public void run() {

                database = App.dataManager.getReadableDatabase();

                if (database != null) {

                    for (int i = 0; i < groups.size(); i++) {

                        // The lock is taken once per row, so onPause can close the database
                        // between two rows.
                        synchronized (App.dataManager) {
                            if(!paused) {

                                ContentValues values = new ContentValues();
                                values.put("gid", groups.get(i).getGid());
                                values.put("gavatar", groups.get(i).getGavatar());
                                values.put("gname", groups.get(i).getGname());
                                values.put("level", groups.get(i).getLevel());
                                values.put("owner_id", groups.get(i).getOwner_id());
                                // update returns the number of rows changed; 0 means no row has
                                // this gid yet, so it is inserted instead.
                                if (database.update("team_group", values, "gid=?", new String[]{groups.get(i).getGid()}) == 0) {
                                    database.insert("team_group", null, values);
                                }

                                // A null avatar string becomes a null Uri rather than being
                                // parsed.
                                Group group = new Group(groups.get(i).getGid(), groups.get(i).getGname(),
                                        groups.get(i).getGavatar() == null ? null : Uri.parse(groups.get(i).getGavatar()));
                                RongIM.getInstance().refreshGroupInfoCache(group);

                            }
                        }

                    }

                }

            }
        }).start();

    }

    private void cacheGroupList(String value){
        // The key is scoped per user; for user id 42 it is "42-grouplist". commit writes
        // synchronously before returning.
        App.prefsEditor.putString(UserInfo2.getInstance().getUesr_id() + "-grouplist", value);
        App.prefsEditor.commit();
    }

    //先显示缓存的群组，再向服务器请求
    private void loadCachedGroups(){
        // The empty-string default stands for "nothing cached".
        if(!App.infoPrefs.getString(UserInfo2.getInstance().getUesr_id() + "-grouplist","").isEmpty()) {

            JSONObject cachedGroups = JSONObject.parseObject(App.infoPrefs.getString(UserInfo2.getInstance().getUesr_id() + "-grouplist", ""));
            if(cachedGroups.getJSONArray("result") != null){
                groups = JSONArray.parseArray(cachedGroups.getJSONArray("result").toJSONString(), GroupInfo.class);
            }
            // This sends no payload, so the handler only redraws the list from the cached groups.
            handler.sendEmptyMessage(MSG_GROUP_LIST);

        }

        // The server is always queried, even when a cached list was just shown.
        requestGroupList();
    }

    private class GroupAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            // The adapter reads the field each time, so assigning a new list and then calling
            // notifyDataSetChanged shows it.
            return groups.size();
        }

        @Override
        public Object getItem(int position) {
            return groups.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            GroupViewHolder viewHolder;

            // A row view is inflated only when none is recycled; its child views are kept in the
            // tag so they are not looked up again.
            if(convertView == null){

                convertView = LayoutInflater.from(GroupListActivity.this).inflate(R.layout.item_listview_activity_team_2, null);
                viewHolder = new GroupViewHolder();
                viewHolder.groupAvatar = (CustomImageView)convertView.findViewById(R.id.item_listview_activity_team_2_img);
                viewHolder.groupName = (TextView)convertView.findViewById(R.id.item_listview_activity_team_2_text);

                convertView.setTag(viewHolder);

            }else{
                viewHolder = (GroupViewHolder)convertView.getTag();
            }

            GroupInfo info = groups.get(position);

            // The default group portrait is shown while the avatar loads or when it is missing.
            Glide.with(GroupListActivity.this).load(info.getGavatar()).placeholder(R.drawable.rc_default_group_portrait).centerCrop().into(viewHolder.groupAvatar);
            viewHolder.groupName.setText(info.getGname());

            return convertView;
        }

        private class GroupViewHolder{

            CustomImageView groupAvatar;
            TextView groupName;

        }

    }

}
