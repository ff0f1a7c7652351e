/*
 * Lets the user pick contacts, group by group, either to create a new group chat or to invite them
 * into an existing one, chosen by whether a "gid" extra is present. Group rows are read from the
 * local team_group table, filtered by level, and shown in a searchable list. Tapping a group opens
 * SelectPersonActivity for a result, which sends back the whole selection; the selection is then
 * shown as an avatar strip. The menu item submits the selection through createGroup or joinGroup.
 * All of these paths share selectedPersons and the menu item's count label.
 */
package com.fenvitro.beework.IM;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.genius.tools.DensityUtil;
import com.fenvitro.beework.R;
import com.fenvitro.beework.info.MessageConfig;
import com.fenvitro.beework.info.UserInfo2;
import com.fenvitro.beework.main.App;
import com.fenvitro.beework.main.BaseActivity;
import com.fenvitro.beework.net.HttpClient;

import io.rong.imkit.RongIM;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

@Deprecated
public class SelectGroupActivity extends BaseActivity {
    private Context context;
    private GroupListAdapter adapter;
    /**
     * groupList is what the adapter shows and is rebuilt by each search; allGroups keeps the full
     * filtered set so a search can be undone.
     */
    private List<GroupInfo> groupList,allGroups;
    /**
     * selectedPersons is the current pick; oldPersons comes from the launching intent, is
     * forwarded to SelectPersonActivity, and is added to the create request.
     */
    private List<Bean_Person> selectedPersons,oldPersons;
    private ListView listView;
    private EditText searchEdit;
    private String actionLabel;
    private LinearLayout selectedContainer;
    /**
     * Assigned in onCreateOptionsMenu; refreshSelectedView and the avatar click handlers write its
     * title.
     */
    private MenuItem optionsMenuItem;
    /**
     * Expected from SelectPersonActivity as the "selection made" result, and also set as this
     * activity's own result after a successful join.
     */
    private final int selectResultCode = 200;
    private String title = "创建群聊",groupId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_group);
        // getExtras() is dereferenced, so the activity must be started with extras; a missing or
        // empty gid means create mode, anything else means invite mode.
        groupId = getIntent().getExtras().getString("gid");
        if(TextUtils.isEmpty(groupId)){
            actionLabel = "创建";
            title = "创建群聊";
        }else{
            actionLabel = "邀请";
            title = "邀请加入";
            
        }
        setTitle(title);
        oldPersons = (List<Bean_Person>) getIntent().getSerializableExtra("oldPersons");
        context = this;
        initData();
    }
    private void initData(){
        
        httpClient = new HttpClient(this);
        groupList = new ArrayList<>();
        allGroups = new ArrayList<>();
        selectedPersons = new ArrayList<>();
        
        listView = (ListView)findViewById(R.id.activity_select_group_listview);
        
        adapter = new GroupListAdapter();
        listView.setAdapter(adapter);
        
        selectedContainer = (LinearLayout)findViewById(R.id.activity_select_group_linear);
        searchEdit = (EditText)findViewById(R.id.activity_select_group_edit);
        
        List<GroupInfo> groupInfos = new ArrayList<>();
        // Loads every team_group row into GroupInfo objects; the cursor and database are closed
        // before the list is filtered.
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(App.dataManager.dbPath,null);
        Cursor c = database.rawQuery("SELECT * FROM team_group",null);
        while (c.moveToNext()){
            GroupInfo info = new GroupInfo();
            info.setGid(c.getString(c.getColumnIndex("gid")));
                info.setGname(c.getString(c.getColumnIndex("gname")));//获得群组的名称
                  info.setGavatar(c.getString(c.getColumnIndex("gavatar")));//获得群组的头像
                  info.setOwner_id(c.getString(c.getColumnIndex("owner_id")));//获得群主的id
                info.setLevel(c.getString(c.getColumnIndex("level")));
               groupInfos.add(info);
             
        }
        c.close();
        database.close();
        
          // Groups whose level equals MessageConfig.STATUS_201 are left out of the list entirely,
          // so the search can never find them either.
          for(int i=0;i<groupInfos.size();i++){
                if(!groupInfos.get(i).getLevel().equals(MessageConfig.STATUS_201)){
                   groupList.add(groupInfos.get(i));
                }
            }
        

        // Takes the snapshot that the search filter rebuilds from.
        allGroups.addAll(groupList);
        adapter.notifyDataSetChanged();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the filtered groupList, so it matches the tapped row even while
                // a search is active.
                Intent intent = new Intent(context,SelectPersonActivity.class);
                intent.putExtra("gid",groupList.get(position).getGid());
                // The current selection is sent along so the person screen starts from it; the
                // request code 0 is never checked in onActivityResult.
                intent.putExtra("selectPersons", (Serializable) selectedPersons);
                intent.putExtra("oldPersons",(Serializable) oldPersons);
                intent.putExtra("title",title);
                startActivityForResult(intent,0);
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke rebuilds groupList from allGroups with a case-sensitive substring
                // match; empty text restores every group.
                groupList.clear();
                if(TextUtils.isEmpty(s.toString())){
                    groupList.addAll(allGroups);
                }else {
                    for (int i = 0; i < allGroups.size(); i++) {
                        if (allGroups.get(i).getGname().contains(s)) {
                            groupList.add(allGroups.get(i));
                        }
                    }
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Runs after allGroups is filled, so it covers every listed group.
        clearGroupCache();
    }
    //清除以群组id为键的本地缓存
    private void clearGroupCache(){
        // Removes one preference key per group id, and commit() is called after each removal
        // rather than once at the end.
        for(int j=0;j<allGroups.size();j++){
            App.prefsEditor.remove(allGroups.get(j).getGid().toString());
            App.prefsEditor.commit();
        }
    }
    private void refreshSelectedView(){
        // The strip is rebuilt from scratch on every call, so it always mirrors selectedPersons.
        selectedContainer.removeAllViews();
        for (int i=0;i<selectedPersons.size();i++){
            ImageView imageView = new ImageView(this);
            // Each avatar is 40dp square; setMargins takes pixels, so the 5 is not scaled by
            // density.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(DensityUtil.dip2px(context, 40.0F
            ),DensityUtil.dip2px(context,40.0F));
            layoutParams.setMargins(5,5,5,5);
            imageView.setLayoutParams(layoutParams);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Glide.with(this).load(selectedPersons.get(i).getAvatar()).placeholder(R.mipmap.icon).into(imageView);
            // The tag holds the person object, so a tap removes that entry through
            // List.remove(Object), which matches by equals.
            imageView.setTag(selectedPersons.get(i));
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap removes only this person and its view, then updates the label directly
                    // instead of rebuilding the whole strip.
                    selectedPersons.remove(v.getTag());
                    selectedContainer.removeView(v);
                    if(selectedPersons.size()>0) {
                        optionsMenuItem.setTitle(actionLabel + "（" + selectedPersons.size() + "）");
                    }else{
                        optionsMenuItem.setTitle(actionLabel);
                    }
                }
            });
            selectedContainer.addView(imageView);
        }
        if(selectedPersons.size()>0) {
            // The label shows the count in full-width brackets, for example "邀请（3）" when three
            // people are selected.
            optionsMenuItem.setTitle(actionLabel + "（" + selectedPersons.size() + "）");
        }else{
            optionsMenuItem.setTitle(actionLabel);
        }
    }
    private void createGroup(){
        // The uid list holds the selected people first, then every old person, with no duplicate
        // removal, and is sent as one JSON array string.
        JSONArray uids = new JSONArray();
        for(int i=0;i<selectedPersons.size();i++){
            uids.add(selectedPersons.get(i).getUid());
        }
        for(int j=0;j<oldPersons.size();j++){
            uids.add(oldPersons.get(j).getUid());
        }
        FormBody.Builder params = new FormBody.Builder();
        params.add("user_id", UserInfo2.getInstance().getUesr_id());
        params.add("uid",uids.toJSONString());
        // On success the returned gid opens the group chat, a broadcast asks listeners to refresh
        // their groups, and the screen closes. On failure nothing happens and the selection is
        // kept.
        httpClient.HttpAsynPostRequest("http://app.example/index.php?g=group&m=group&a=create", params, true, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                String gid = jsonObject.getString("gid");
                RongIM.getInstance().startGroupChat(context, gid, "群聊");
                Intent intent = new Intent();
                intent.setAction(MessageConfig.getInstance().UPDATE_GROUP_ACTION);
                sendBroadcast(intent);
                finish();
            }
            @Override
            public void onFailure(int code) {
            }
        });
    }
    /**
     * Invites only the newly selected people into groupId; oldPersons is not sent here.
     */
    private void joinGroup(){
        FormBody.Builder params = new FormBody.Builder();
        params.add("user_id", UserInfo2.getInstance().getUesr_id());
        params.add("group_id",groupId);
        params.add("act","join");
        JSONArray uids = new JSONArray();
        for(int i=0;i<selectedPersons.size();i++){
            uids.add(selectedPersons.get(i).getUid());
        }
        params.add("uid",uids.toJSONString());
        httpClient.HttpAsynPostRequest("http://app.example/index.php?g=message&m=group&a=user_group", params, true, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                // Lets the caller tell that the invitation went through.
                setResult(selectResultCode);
                finish();
            }
            @Override
            public void onFailure(int code) {
            }
        });
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only a 200 result with data is accepted; the field is then pointed at the returned list,
        // which carries the full selection.
        if(resultCode == selectResultCode && intent!=null){
            selectedPersons.clear();
            selectedPersons = (ArrayList<Bean_Person>)intent.getSerializableExtra("selectPersons");
            refreshSelectedView();
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is built from actionLabel, so its text depends on the mode chosen in onCreate.
        optionsMenuItem = menu.add(actionLabel);
        if (selectedPersons.size() > 0) {
            optionsMenuItem.setTitle(actionLabel + "（" + selectedPersons.size() + "）");
        } else {
            optionsMenuItem.setTitle(actionLabel);
        }
        optionsMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        optionsMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // At least one person must be selected; an empty groupId means create, otherwise
                // join.
                if(selectedPersons.size()>0){
                    //创建群聊
                    if(TextUtils.isEmpty(groupId)){
                        createGroup();
                        //加入群聊
                    }else{
                        joinGroup();
                    }
                }else{
                    Toast.makeText(context,"至少选择一个成员",Toast.LENGTH_SHORT).show();
                }
                // Returning false leaves the click unconsumed, so it still reaches
                // onOptionsItemSelected, where it falls through to super.
                return false;
            }
        });
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isReturn = true;
        int id = item.getItemId();
        // The home/up button just closes the screen without sending a result.
        if (id == android.R.id.home) {
            finish();
        } else {
            isReturn = super.onOptionsItemSelected(item);
        }
        return isReturn;
    }
    private class GroupListAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return groupList.size();
        }

        @Override
        public Object getItem(int position) {
            return groupList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are list positions, so they change whenever a search filters the list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if(convertView == null){
                holder = new ViewHolder();
                // Inflated without a parent; the holder is attached before its fields are filled
                // below.
                convertView = LayoutInflater.from(context).inflate(R.layout.item_listview_activity_select_group,null);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }
            // The child views are looked up on every bind, including recycled rows, and then
            // stored in the holder.
            holder.avatarView = (ImageView)convertView.findViewById(R.id.item_listview_activity_select_group_img);
            holder.nameView = (TextView)convertView.findViewById(R.id.item_listview_activity_select_group_text);
            Glide.with(context).load(groupList.get(position).getGavatar()).into(holder.avatarView);
            String name = groupList.get(position).getGname();
            // Each occurrence of the query in the name is wrapped in a red font tag and rendered
            // as HTML. An empty query also passes contains, but the tags it inserts are empty, so
            // the name shows unchanged.
            if(name.contains(searchEdit.getText())){
                String color = "<font color='#FF0000'>"+searchEdit.getText().toString()+"</font>";
                holder.nameView.setText(Html.fromHtml(name.replace(searchEdit.getText().toString(),color)));
            }else{
                holder.nameView.setText(name);
            }
            return convertView;
        }
        class ViewHolder{
            ImageView avatarView;
            TextView nameView;
        }
    }
}
