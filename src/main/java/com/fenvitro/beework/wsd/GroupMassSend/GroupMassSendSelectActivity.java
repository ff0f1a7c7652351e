/*
 * Lets the user pick one or more chat groups and passes their ids and names to the group mass-send
 * screen. The list is first filled from the per-user JSON cache in App preferences, then refreshed
 * from the server, whose reply becomes the new cache. Both paths reach the UI through the handler,
 * which rebuilds the list and reapplies the current selection. Row clicks and checkbox clicks both
 * toggle a group and keep selectedIds and selectedNames in step, and each change asks the handler
 * to redraw the rows and the count on the done menu item.
 */
package com.fenvitro.beework.wsd.GroupMassSend;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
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
import com.fenvitro.beework.R;
import com.fenvitro.beework.IM.GroupInfo;
import com.fenvitro.beework.info.UserInfo2;
import com.fenvitro.beework.main.App;
import com.fenvitro.beework.main.AppManager;
import com.fenvitro.beework.main.BaseActivity;
import com.fenvitro.beework.net.HttpClient;

import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

/**
 * 选择群列表
 */

public class GroupMassSendSelectActivity extends BaseActivity {

    private static final String TITLE_SELECT_GROUP = "选择群聊";


    // 已选中的群id和群名，传给群发页面
    private ArrayList<String> selectedIds;
    private ArrayList<String> selectedNames;




    private ListView listView;
    private TextView emptyView;

    /**
     * Replaced rather than changed in place whenever cache or server data is parsed; the adapter
     * always reads this field, so each replacement must be followed by notifyDataSetChanged.
     */
    private List<GroupInfo> groups;
    private GroupListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_list);
        setTitle(TITLE_SELECT_GROUP);
        initViews();
    }

    /**
     * The lists and the adapter are created before loadGroupList runs, because the cached-data
     * path posts a refresh that uses the adapter and reads selectedIds.
     */
    private void initViews() {

        // 初始化网络请求模块
        httpClient = new HttpClient(this);

        // 初始化视图
        listView = (ListView) findViewById(R.id.activity_group_list_listview);
        emptyView = (TextView) findViewById(R.id.aactivity_group_list_nodata);

        // 初始化列表数据
        groups = new ArrayList<>();
        selectedIds = new ArrayList<>();
        selectedNames = new ArrayList<>();
        adapter = new GroupListAdapter();
        listView.setAdapter(adapter);

        loadGroupList();

        // 设置点击事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Flips the row's state, then adds on select or removes by value on deselect, so
                // toggling twice leaves the lists as they were.
                groups.get(i).setSelect(!groups.get(i).isSelect());
                if(groups.get(i).isSelect()){
                    selectedIds.add(groups.get(i).getGid());
                    selectedNames.add(groups.get(i).getGname());
                }
                else{
                    selectedIds.remove(groups.get(i).getGid());
                    selectedNames.remove(groups.get(i).getGname());
                }
                // Redraw and title update go through the handler, the same path the checkbox
                // listener uses.
                handler.sendEmptyMessage(MSG_REFRESH_TITLE);
            }
        });


    }

    private static final String TEXT_DONE = "完成";
    private MenuItem doneMenuItem;
    /**
     * Message code for the handler's selection-refresh branch; it differs from the 167 code used
     * for list data, so the two branches never collide.
     */
    private static final int MSG_REFRESH_TITLE = 0x314;

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The item is created each time the menu is built, with the count shown in full-width
        // brackets: three selected groups give 完成（3）.
        doneMenuItem = menu.add(TEXT_DONE);

        if (selectedIds != null && selectedIds.size() > 0) {
            doneMenuItem.setTitle(TEXT_DONE + "（" + selectedIds.size() + "）");
        } else {
            doneMenuItem.setTitle(TEXT_DONE);
        }

        doneMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        doneMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (selectedIds.size() > 0) {
                    Intent mIntent = new Intent(context, GroupMassSendActivity.class);

                    Uri uri;
                    Uri.Builder builder = Uri.parse("rong://" + context.getPackageName()).buildUpon();

                    builder.appendPath("conversation").appendPath(Conversation.ConversationType.NONE.getName().toLowerCase())
                            .appendQueryParameter("targetId", System.currentTimeMillis() + "")
                            .appendQueryParameter("title","群聊群发");

                    uri = builder.build();

                    mIntent.setData(uri);
                    mIntent.putStringArrayListExtra("targetIds", selectedIds);
                    mIntent.putStringArrayListExtra("targetNames", selectedNames);

                    startActivity(mIntent);
                    AppManager.getInstance().closeOtherActivity();
                } else {
                    Toast.makeText(context, "至少选择一个成员", Toast.LENGTH_SHORT).show();
                }
                // Returning false leaves the click unconsumed for normal menu handling.
                return false;
            }
        });

        return true;
    }

    /**
     * Posts the current user id. On success the reply goes to the handler as message 167 carrying
     * the JSONObject and is also stored as the new cache; failures are ignored, so whatever the
     * cache showed stays on screen.
     */
    private void requestGroupList() {
        FormBody.Builder requestBody = new FormBody.Builder();
        requestBody.add("user_id", UserInfo2.getInstance().getUesr_id());
        httpClient.HttpAsynPostRequest("http://app.example/index.php?g=group&m=group&a=group_lists", requestBody, false, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                Message message=new Message();
                message.obj=result;
                message.what=167;
                handler.sendMessage(message);
                saveGroupList(result.toJSONString());
            }

            @Override
            public void onFailure(int resultCode) {
            }
        });
    }

    /**
     * The key is the user id followed by -grouplist, so each account keeps its own cache; commit
     * writes synchronously.
     */
    private void saveGroupList(String data) {
        App.prefsEditor.putString(UserInfo2.getInstance().getUesr_id() + "-grouplist", data);
        App.prefsEditor.commit();
    }

    /**
     * Cache first, network second: when a cached reply exists, its result array replaces groups
     * and a 167 message with no payload only redraws the list and the empty view. The server
     * request is sent in every case, so the list is refreshed again when the server answers.
     */
    private void loadGroupList() {
        String strData = App.infoPrefs.getString(UserInfo2.getInstance().getUesr_id() + "-grouplist", "");
        if (!strData.isEmpty()) {
            JSONObject result = JSONObject.parseObject(App.infoPrefs.getString(UserInfo2.getInstance().getUesr_id() + "-grouplist", ""));
            if (result.getJSONArray("result") != null) {
                groups = JSONArray.parseArray(result.getJSONArray("result").toJSONString(), GroupInfo.class);
            }
            handler.sendEmptyMessage(167);
        }
        requestGroupList();
    }

    private class GroupListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return groups.size();
        }

        @Override
        public Object getItem(int i) {
            return groups.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // Child views are looked up only when a row is inflated and then kept in the tag; the
            // checkbox is made visible once per inflated row.
            if (convertView == null) {
                convertView = LayoutInflater.from(GroupMassSendSelectActivity.this).inflate(R.layout.item_listview_activity_team_2, null);
                viewHolder = new ViewHolder();
                viewHolder.avatar = (CustomImageView) convertView.findViewById(R.id.item_listview_activity_team_2_img);
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.item_listview_activity_team_2_text);
                viewHolder.checkBox = (AppCompatCheckBox) convertView.findViewById(R.id.item_listview_activity_team_2_check);
                viewHolder.checkBox.setVisibility(View.VISIBLE);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final GroupInfo groupInfo = groups.get(i);
            // A new listener is set on every bind because recycled rows move to other groups. It
            // captures this position's GroupInfo, reads the box's new checked state and updates
            // the selection lists the same way a row click does.
            viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    groupInfo.setSelect(((AppCompatCheckBox)view).isChecked());

                    if(groupInfo.isSelect()){
                        selectedIds.add(groupInfo.getGid());
                        selectedNames.add(groupInfo.getGname());
                    }
                    else{
                        selectedIds.remove(groupInfo.getGid());
                        selectedNames.remove(groupInfo.getGname());
                    }
                    handler.sendEmptyMessage(MSG_REFRESH_TITLE);

                }

            });

            Glide.with(GroupMassSendSelectActivity.this)
                    .load(groupInfo.getGavatar())
                    .placeholder(R.drawable.rc_default_group_portrait)
                    .centerCrop()
                    .into(viewHolder.avatar);
            viewHolder.nameView.setText(groupInfo.getGname());
            // setChecked does not fire OnClickListener, so binding a row never changes the
            // selection lists.
            viewHolder.checkBox.setChecked(groupInfo.isSelect());
            return convertView;
        }

        private class ViewHolder {
            CustomImageView avatar;
            TextView nameView;
            AppCompatCheckBox checkBox;
        }

    }

    /**
     * Bound to the looper of the thread that constructs the activity, the main thread, so the
     * network callback can post results to it and all list and title updates happen there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Without a payload (cache path) this only redraws. With a payload it replaces
                // groups and re-marks each group whose gid is in selectedIds, so a server refresh
                // keeps the user's choices: with gid 12 selected, a new list holding 12 and 15
                // comes back with 12 checked and 15 unchecked.
                case 167:
                    if (msg.obj != null) {
                        JSONObject result = (JSONObject) msg.obj;
                        if (result.getJSONArray("result") != null) {
                            groups = JSONArray.parseArray(result.getJSONArray("result").toJSONString(), GroupInfo.class);
                            // 刷新后的列表保留已选中的群
                            for (GroupInfo group : groups) {
                                group.setSelect(selectedIds.contains(group.getGid()));
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();
                    // The no-data label shows only when the list ends up with zero rows.
                    if (adapter.getCount() > 0) {
                        emptyView.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    break;
                case MSG_REFRESH_TITLE:

                    adapter.notifyDataSetChanged();
                    if (selectedIds.size() > 0) {
                        doneMenuItem.setTitle(TEXT_DONE + "（" + selectedIds.size() + "）");
                    } else {
                        doneMenuItem.setTitle(TEXT_DONE);
                    }
                    break;

            }
        }
    };


}
