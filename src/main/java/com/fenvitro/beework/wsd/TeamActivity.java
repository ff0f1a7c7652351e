/*
 * Shows one level of an organisation tree: sub-groups first, then one divider row, then the people
 * at that level. onCreate first shows any response cached for this user and level, then asks the
 * server for fresh data. Both paths end in the handler, which refreshes the list. A server
 * response is also written to preferences and, on a background thread, copied row by row into the
 * team_person table and the RongIM user cache. Tapping an enabled group opens another TeamActivity
 * one level down. Tapping an enabled person opens their detail screen.
 */
package com.fenvitro.beework.wsd;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.genius.tools.CustomImageView;
import com.fenvitro.beework.IM.PersonDetailActivity;
import com.fenvitro.beework.R;
import com.fenvitro.beework.info.UserInfo2;
import com.fenvitro.beework.main.App;
import com.fenvitro.beework.main.BaseActivity;
import com.fenvitro.beework.net.HttpClient;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

/**
 * 组织
 */

public class TeamActivity extends BaseActivity {
    private static final String TITLE = "组织";
    private static final int MSG_LOAD_DATA = 669;

    private ListView listView;
    private TextView emptyView;

    /**
     * Adapter positions are computed from both lists' sizes, so both must be non-null from
     * initViews onward. Parsing replaces each list whole rather than adding to it.
     */
    private List<TeamGroup> groups;
    private List<TeamPerson> persons;
    private TeamAdapter adapter;

    /**
     * Id of the level whose children are listed. It is sent as parentid in the request and forms
     * half of the preferences cache key.
     */
    private String parentId;

    /**
     * Written by onPause and onResume on the main thread. The sync thread reads it before each row
     * and stops early once it is true.
     */
    private boolean paused;

    /**
     * Created with the activity, so messages are handled on the main thread, where adapter and
     * view updates must happen.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MSG_LOAD_DATA:
                    // A null obj comes from loadCachedData, which has already filled the lists
                    // itself, so only the refresh below runs and nothing is synced to the
                    // database.
                    if (msg.obj != null){
                        JSONObject json = (JSONObject)msg.obj;
                        // A missing "frame" or "users" array leaves the matching list as it was,
                        // so a response without users keeps the people already shown.
                        if (json.getJSONArray("frame") != null){
                            groups = JSONArray.parseArray(json.getJSONArray("frame").toJSONString(), TeamGroup.class);
                        }
                        if (json.getJSONArray("users") != null){
                            persons = JSONArray.parseArray(json.getJSONArray("users").toJSONString(), TeamPerson.class);
                        }
                        syncPersonsToDb();
                    }
                    adapter.notifyDataSetChanged();
                    // getCount returns 0 when both lists are empty, which is what brings the
                    // empty-state text back.
                    if (adapter.getCount() > 0){
                        emptyView.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team);
        setTitle(TITLE);
        initViews();
        // Runs after initViews, because the cache key and the request both need parentId.
        loadCachedData();
    }

    private void initViews(){
        httpClient = new HttpClient(this);
        // With no parentId extra the screen shows the top level, using the id "0".
        if (getIntent().getExtras() != null && getIntent().getExtras().getString("parentId") != null){
            parentId = getIntent().getExtras().getString("parentId");
        } else {
            parentId = "0";
        }
        if (getIntent().getExtras() != null && getIntent().getExtras().getString("title") != null){
            setTitle(getIntent().getExtras().getString("title"));
        }
        listView = (ListView)findViewById(R.id.activity_team_listview);
        emptyView = (TextView)findViewById(R.id.activity_team_nodata);
        groups = new ArrayList<>();
        persons = new ArrayList<>();
        adapter = new TeamAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks use the same position layout as the adapter. With 2 groups, positions 0
                // and 1 are groups, 2 is the divider, and 3 onward are people.
                if (position < groups.size()){
                    // Only status "1" opens the next level, passing the group's id as the new
                    // parentId and its name as the title. Any other status shows a short toast.
                    if (groups.get(position).getFrame_status().equals("1")){
                        Intent intent = new Intent(TeamActivity.this, TeamActivity.class);
                        intent.putExtra("parentId", groups.get(position).getId());
                        intent.putExtra("title", groups.get(position).getName());
                        startActivity(intent);
                    } else {
                        Toast.makeText(TeamActivity.this, "暂无权限", Toast.LENGTH_SHORT).show();
                    }
                } else if (position == groups.size()) {

                } else {
                    // Subtracts the groups and the single divider row. With 2 groups, position 3
                    // maps to persons index 0.
                    TeamPerson teamPerson = persons.get(position - groups.size() - 1);
                    // Only user_status "1" opens PersonDetailActivity with the user id. Other
                    // values show the same toast as for groups.
                    if (teamPerson.getUser_status().equals("1")){
                        Intent intent = new Intent(TeamActivity.this, PersonDetailActivity.class);
                        intent.putExtra("id", teamPerson.getUser_id());
                        startActivity(intent);
                    } else {
                        Toast.makeText(TeamActivity.this, "暂无权限", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Posts the current user's id and the level id. A failure does nothing, so whatever the cache
     * loaded stays on screen.
     */
    private void requestTeamData(){
        FormBody.Builder params = new FormBody.Builder();
        params.add("user_id", UserInfo2.getInstance().getUesr_id());
        params.add("parentid", parentId);
        httpClient.HttpAsynPostRequest("http://api.example/index.php?g=relation&m=comm&a=lists", params, false, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                Message msg = new Message();
                msg.what = MSG_LOAD_DATA;
                msg.obj = response;
                // The UI update is queued before the raw response is cached, so the cache holds
                // the last successful response for this user and level.
                handler.sendMessage(msg);
                cacheResponse(response.toJSONString());
            }

            @Override
            public void onFailure(int statusCode) {

            }
        });
    }

    @Override
    protected void onPause() {
        paused = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A sync that starts after coming back writes its rows again.
        paused = false;
    }

    @Override
    protected void onDestroy() {
        // Closes the shared database helper kept on App when this screen is destroyed.
        App.dataManager.close();
        super.onDestroy();
    }

    /**
     * Copies the current persons list into the team_person table and the RongIM user-info cache on
     * a new thread, so the database writes stay off the main thread.
     */
    private void syncPersonsToDb(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase dbW = App.dataManager.getWritableDatabase();
                if (dbW != null){
                    for (int i = 0; i < persons.size(); i ++){
                        // Checked before each row, so leaving the screen stops the loop after the
                        // row in progress and later rows are not written.
                        if (paused){
                            break;
                        }
                        ContentValues values = new ContentValues();
                        values.put("uid",persons.get(i).getUser_id());
                        values.put("avatar",persons.get(i).getAvatar());
                        values.put("user_nicename",persons.get(i).getUser_nicename());
                        // A non-empty nickname is stored as gname and used as the chat display
                        // name. Otherwise user_nicename is the display name and gname is left out
                        // of the row.
                        if (persons.get(i).getNickname() != null && !persons.get(i).getNickname().isEmpty()){
                            values.put("gname", persons.get(i).getNickname());
                            UserInfo userInfo = new UserInfo(persons.get(i).getUser_id(), persons.get(i).getNickname(), Uri.parse(persons.get(i).getAvatar()));
                            RongIM.getInstance().refreshUserInfoCache(userInfo);
                        } else {
                            UserInfo userInfo = new UserInfo(persons.get(i).getUser_id(), persons.get(i).getUser_nicename(), Uri.parse(persons.get(i).getAvatar()));
                            RongIM.getInstance().refreshUserInfoCache(userInfo);
                        }
                        // Works as an upsert keyed on uid: the update changes any existing row for
                        // that user, and an insert happens only when no row matched.
                        int ret = dbW.update("team_person",values,"uid=?",new String[]{persons.get(i).getUser_id()});
                        if (ret == 0){
                            dbW.insert("team_person",null, values);
                        }
                    }
                }
            }
        }).start();
    }

    private void cacheResponse(String json){
        // The key is the user id, a dash and the level id, so user "42" at the top level uses
        // "42-0". Each user and level gets its own entry.
        App.prefsEditor.putString(UserInfo2.getInstance().getUesr_id() + "-" + parentId, json);
        // commit writes synchronously and blocks the calling thread until the preferences are
        // stored.
        App.prefsEditor.commit();
    }

    private void loadCachedData(){
        // An empty string, the default for a missing key, means nothing is cached for this level.
        if (!App.infoPrefs.getString(UserInfo2.getInstance().getUesr_id() + "-" + parentId, "").isEmpty()){
            JSONObject json = JSONObject.parseObject(App.infoPrefs.getString(UserInfo2.getInstance().getUesr_id() + "-" + parentId, ""));
            if (json.getJSONArray("frame") != null){
                groups = JSONArray.parseArray(json.getJSONArray("frame").toJSONString(), TeamGroup.class);
            }
            if (json.getJSONArray("users") != null){
                persons = JSONArray.parseArray(json.getJSONArray("users").toJSONString(), TeamPerson.class);
            }
            // Sends no payload, so the handler only refreshes the adapter and skips the database
            // sync.
            handler.sendEmptyMessage(MSG_LOAD_DATA);
        }
        // Runs whether or not cached data was found, so a cached list is replaced by the server's
        // answer when it arrives.
        requestTeamData();
    }

    /**
     * Lays rows out as groups, then one divider, then people, and uses three view types so that
     * ListView only hands back a recycled view of the same kind.
     */
    private class TeamAdapter extends BaseAdapter {

        private static final int TYPE_GROUP = 0;
        private static final int TYPE_DIVIDER = 1;
        private static final int TYPE_PERSON = 2;

        @Override
        public int getCount() {
            // groups, one divider row, then persons; an empty list shows no divider
            int count = groups.size() + 1 + persons.size();
            // With 3 groups and 2 people the count is 6. With no groups and 2 people it is 3, and
            // the divider sits at position 0.
            return count == 1 ? 0 : count;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            return position < groups.size() ? TYPE_GROUP :
                    position == groups.size() ?  TYPE_DIVIDER : TYPE_PERSON;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GroupViewHolder gvh = null;
            PersonViewHolder pvh = null;
            switch (getItemViewType(position)){
                case TYPE_GROUP:
                    // A recycled view already carries the holder created when it was first
                    // inflated. Because the view type matches, the cast to GroupViewHolder holds.
                    if (convertView == null){
                        gvh = new GroupViewHolder();
                        convertView = LayoutInflater.from(TeamActivity.this).inflate(R.layout.item_listview_activity_team_1, null);
                        convertView.setTag(gvh);
                        gvh.name = (TextView)convertView.findViewById(R.id.item_listview_activity_team_1_text1);
                    } else {
                        gvh = (GroupViewHolder)convertView.getTag();
                    }
                    gvh.name.setText(groups.get(position).getName());
                    // Only status "0" greys the name. Every other value, including ones the click
                    // handler rejects, is drawn black.
                    if (groups.get(position).getFrame_status().equals("0")){
                        gvh.name.setTextColor(getResources().getColor(R.color.text_grey));
                    } else {
                        gvh.name.setTextColor(getResources().getColor(R.color.black));
                    }
                    break;
                case TYPE_DIVIDER:
                    if (convertView == null){
                        convertView = LayoutInflater.from(TeamActivity.this).inflate(R.layout.item_listview_activity_team_3, null);
                    }
                    // The divider layout contains a checkbox that is hidden here. INVISIBLE,
                    // unlike GONE, keeps its space, so the row keeps a fixed height.
                    AppCompatCheckBox checkBox = (AppCompatCheckBox)convertView.findViewById(R.id.item_listview_activity_team_3_check);
                    checkBox.setHeight(20);
                    checkBox.setVisibility(View.INVISIBLE);
                    break;
                case TYPE_PERSON:
                    if (convertView == null){
                        convertView = LayoutInflater.from(TeamActivity.this).inflate(R.layout.item_listview_activity_team_2, null);
                        pvh = new PersonViewHolder();
                        pvh.avatar = (CustomImageView)convertView.findViewById(R.id.item_listview_activity_team_2_img);
                        pvh.name = (TextView)convertView.findViewById(R.id.item_listview_activity_team_2_text);
                        convertView.setTag(pvh);
                    } else {
                        pvh = (PersonViewHolder)convertView.getTag();
                    }
                    // Uses the same offset as the click handler: position minus the group count
                    // minus one divider row.
                    TeamPerson teamPerson = persons.get(position - groups.size() - 1);
                    if (teamPerson.getUser_status().equals("1")){
                        pvh.name.setTextColor(getResources().getColor(R.color.black));
                    } else {
                        pvh.name.setTextColor(getResources().getColor(R.color.text_grey));
                    }
                    // Glide loads the avatar string into the image view with a center crop.
                    Glide.with(TeamActivity.this)
                            .load(teamPerson.getAvatar())
                            .centerCrop()
                            .into(pvh.avatar);
                    // Uses the same name rule as the database sync: the nickname when it is
                    // non-empty, otherwise user_nicename.
                    if (teamPerson.getNickname() == null || teamPerson.getNickname().isEmpty()){
                        pvh.name.setText(teamPerson.getUser_nicename());
                    } else {
                        pvh.name.setText(teamPerson.getNickname());
                    }
                    break;
            }
            return convertView;
        }

        private class GroupViewHolder{
            TextView name;
        }

        private class PersonViewHolder{
            CustomImageView avatar;
            TextView name;
        }
    }
}
