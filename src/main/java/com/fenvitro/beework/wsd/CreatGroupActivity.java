/*
 * Lets the user pick people from an organization tree, either to create a new group chat or, when
 * a group id is passed in, to add members to that group. onCreate reads the "gid" and "parentId"
 * extras and then calls loadGroupList, whose server reply goes to the handler as MSG_REFRESH; the
 * handler parses the sub-units ("frame") and the users ("users") and marks who is already picked
 * or is already a member. Picked people are kept in the shared PersonSelection singleton. Every
 * nested copy of this screen and the search screen therefore read and edit one list, and
 * onActivityResult re-syncs the local checkmarks from it. The menu item then sends either
 * createGroup or joinGroup.
 */
package com.fenvitro.beework.wsd;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.genius.tools.CustomImageView;
import com.fenvitro.beework.R;
import com.fenvitro.beework.info.UserInfo2;
import com.fenvitro.beework.main.AppManager;
import com.fenvitro.beework.main.BaseActivity;
import com.fenvitro.beework.net.HttpClient;

import io.rong.imkit.RongIM;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

public class CreatGroupActivity extends BaseActivity
{

    private static final String ORGANIZATION_TITLE = "组织";

    /**
     * Static, so one value is shared by all instances. initViews rewrites it each time an instance
     * starts, and both onCreateOptionsMenu and the handler build the menu title from it.
     */
    private static String      actionLabel   = "创建";
    /**
     * The one message code the handler acts on. It is sent with a JSON payload after a server
     * reply, and empty when only the selection changed and the views just need redrawing.
     */
    private static final int   MSG_REFRESH   = 0x029D;
    /**
     * Used both for the search screen and for nested copies of this activity opened on a sub-unit,
     * so onActivityResult handles both the same way.
     */
    private static final int   REQUEST_SEARCH             = 0x035E;
    /**
     * Result code that finish() always sets, telling the opener to re-sync its checkmarks from the
     * shared selection.
     */
    private static final int   RESULT_CHANGED             = 200;

    /**
     * The list shows groups first, then one header row, then persons. For a position p, rows below
     * groups.size() are groups, p == groups.size() is the header, and larger p maps to persons[p -
     * groups.size() - 1].
     */
    private List<TeamGroup>      groups;
    private List<TeamPerson>     persons;
    private ListView             listView;
    private TextView             emptyView;
    private ContactListAdapter   adapter;
    private MenuItem             menuItem;
    private TextView             searchButton;
    private RecyclerView         recyclerView;
    private SelectedAvatarAdapter selectedAdapter;
    private Context              mContext;

    /**
     * Organization node whose children are listed. It falls back to "0" when the extra is missing.
     */
    private String               parentId;
    /**
     * An empty string selects create mode in the menu click handler. Any other value selects
     * add-to-group mode.
     */
    private String               groupId;

    /**
     * Created without a Looper argument while the activity is being built, so it runs on the main
     * thread. All list and menu redraws go through it, including those triggered from network
     * callbacks.
     */
    private Handler              handler       = new Handler()
                                               {

                                                  @Override
                                                  public void handleMessage(Message msg)
                                                  {
                                                      switch(msg.what)
                                                      {
                                                      case MSG_REFRESH:
                                                          // Empty messages carry no obj, so they skip parsing
                                                          // and only redraw from the current lists.
                                                          if (msg.obj != null)
                                                          {
                                                              JSONObject obj = (JSONObject)msg.obj;
                                                              // When a key is absent the previous list stays in
                                                              // place instead of being cleared.
                                                              if (obj.getJSONArray("frame") != null)
                                                                  groups = JSONArray.parseArray(
                                                                          obj.getJSONArray("frame").toJSONString(),
                                                                          TeamGroup.class);
                                                              if (obj.getJSONArray("users") != null)
                                                                  persons = JSONArray.parseArray(
                                                                          obj.getJSONArray("users").toJSONString(),
                                                                          TeamPerson.class);
                                                              // Each person freshly parsed from the server starts
                                                              // unticked. It is ticked here if its user_id is in
                                                              // the shared selection, which keeps checkmarks
                                                              // consistent when moving between levels.
                                                              for (int i = 0; i < persons.size(); i++)
                                                              {
                                                                  for (int j = 0; j < PersonSelection.getInstance()
                                                                          .getSelectPersons().size(); j++)
                                                                      if (persons.get(i).getUser_id().equals(
                                                                              PersonSelection.getInstance()
                                                                                      .getSelectPersons().get(j)
                                                                                      .getUser_id()))
                                                                      {
                                                                          persons.get(i).setSelect(true);
                                                                          break;
                                                                      }

                                                                  // While scanning existing members, status is set to
                                                                  // "1" and switched to "0" (plus ticked) on a match.
                                                                  // With members [x], person x ends with "0" and a
                                                                  // ticked, disabled box, and anyone else ends with
                                                                  // "1". If the member list is empty this loop never
                                                                  // runs and the server's status is kept.
                                                                  for (int j = 0; j < PersonSelection.getInstance()
                                                                          .getOldPersons().size(); j++)
                                                                  {
                                                                      persons.get(i).setUser_status("1");
                                                                      if (PersonSelection.getInstance()
                                                                              .getOldPersons().get(j).getUser_id()
                                                                              .equals(persons.get(i).getUser_id()))
                                                                      {
                                                                          persons.get(i).setUser_status("0");
                                                                          persons.get(i).setSelect(true);
                                                                          break;
                                                                      }
                                                                  }
                                                              }
                                                          }
                                                          // Both adapters are notified because the avatar
                                                          // strip reads the same shared list that the
                                                          // checkmarks were just synced against.
                                                          adapter.notifyDataSetChanged();
                                                          selectedAdapter.notifyDataSetChanged();
                                                          // getCount returns 0 when both lists are empty,
                                                          // because the header row alone is suppressed, so the
                                                          // empty view appears exactly then.
                                                          if (adapter.getCount() > 0)
                                                              emptyView.setVisibility(View.GONE);
                                                          else
                                                              emptyView.setVisibility(View.VISIBLE);
                                                          if (menuItem == null) break;// 菜单尚未建好，建好时会按已选人数设标题
                                                         // The title carries the count in full-width
                                                         // brackets; with 3 people picked it reads
                                                         // actionLabel followed by "（3）".
                                                         if(PersonSelection.getInstance().getSelectPersons()
                                                                 .size()>0)
                                                             menuItem.setTitle(actionLabel + "（"
                                                                 + PersonSelection.getInstance().getSelectPersons()
                                                                 .size()
                                                                 + "）");
                                                         else
                                                             menuItem.setTitle(actionLabel);
                                                          break;
                                                      }
                                                  }
                                              };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_creat_group);
        setTitle(ORGANIZATION_TITLE);
        // Must run before loadGroupList, because it creates httpClient and sets parentId, both of
        // which the request uses.
        initViews();
        loadGroupList();
    }

    /**
     * 初始化views和监听
     */
    private void initViews()
    {
        mContext = CreatGroupActivity.this;
        // Assigned here before any request method is reached.
        httpClient = new HttpClient(this);

        if (getIntent().getExtras() != null && getIntent().getExtras().getString("gid") != null)
            groupId = getIntent().getExtras().getString("gid");
        else
            groupId = "";

        if (getIntent().getExtras() != null && getIntent().getExtras().getString("parentId") != null)
            parentId = getIntent().getExtras().getString("parentId");
        else
            parentId = "0";

        // With two or more existing members the confirm label is used; with zero or one the create
        // label is used.
        actionLabel = PersonSelection.getInstance().getOldPersons().size() > 1 ? "确定" : "创建";

        listView = (ListView)findViewById(R.id.activity_creat_group_listview);
        emptyView = (TextView)findViewById(R.id.activity_creat_group_nodata);
        searchButton = (TextView)findViewById(R.id.activity_select_group_btn_search);

        recyclerView = (RecyclerView)findViewById(R.id.activity_creat_group_recyclerview);

        // The picked people appear as a horizontal strip of avatars above the list.
        LinearLayoutManager llm = new LinearLayoutManager(mContext);
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(llm);

        selectedAdapter = new SelectedAvatarAdapter();
        recyclerView.setAdapter(selectedAdapter);

        // Tapping an avatar unpicks that person. Its row on this level is unticked first, then the
        // entry is removed from the shared list by position, and a redraw follows.
        selectedAdapter.setItemClickListener(new ItemClickListener()
        {
            @Override
            public void onItemClick(View view, int position)
            {
                // The item is read before the removal below, because its user_id is needed to find
                // the matching row.
                TeamPerson selItem = PersonSelection.getInstance().getSelectPersons().get(position);
                for (int i = 0; i < persons.size(); i++)
                {
                    if (persons.get(i).getUser_id().equals(selItem.getUser_id()))
                    {
                        persons.get(i).setSelect(false);
                        break;
                    }
                }
                PersonSelection.getInstance().getSelectPersons().remove(position);
                handler.sendEmptyMessage(MSG_REFRESH);
            }

        });

        // Starting with empty lists lets getCount and the click mapping work before the first
        // server reply arrives.
        groups = new ArrayList<>();
        persons = new ArrayList<>();

        searchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(CreatGroupActivity.this, SearchPersonActivity.class);
                startActivityForResult(intent, REQUEST_SEARCH);
            }

        });

        adapter = new ContactListAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // A sub-unit opens another copy of this screen one level down. The same gid is
                // passed on, so create or add mode carries over.
                if (position < groups.size())
                {
                    Intent intent = new Intent(CreatGroupActivity.this, CreatGroupActivity.class);
                    intent.putExtra("parentId", groups.get(position).getId());
                    intent.putExtra("gid", groupId);
                    startActivityForResult(intent, REQUEST_SEARCH);
                }
                else if (position != groups.size())
                {
                    TeamPerson person = persons.get(position - groups.size() - 1);
                    // People with status "0" are existing group members and cannot be toggled.
                    if (!person.getUser_status().equals("0"))
                    {
                        person.setSelect(!person.isSelect());
                        updatePersonSelection(person);
                        handler.sendEmptyMessage(MSG_REFRESH);
                    }

                }
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
        case REQUEST_SEARCH:
            if (resultCode == RESULT_CHANGED)
            {
                // Each row is first unticked and then ticked only if it is still in the shared
                // list. This covers people that the child screen added and also those it removed.
                for (int i = 0; i < persons.size(); i++)
                {
                    persons.get(i).setSelect(false);
                    for (int j = 0; j < PersonSelection.getInstance().getSelectPersons().size(); j++)
                    {
                        if (persons.get(i).getUser_id()
                                .equals(PersonSelection.getInstance().getSelectPersons().get(j).getUser_id()))
                        {
                            persons.get(i).setSelect(true);
                            break;
                        }
                    }
                }

                handler.sendEmptyMessage(MSG_REFRESH);
            }
            break;
        }
    }

    @Override
    public void finish()
    {
        // Set on every close, whether by back press or after a successful join, so the opener
        // always re-syncs.
        setResult(RESULT_CHANGED);
        super.finish();
    }

    /**
     * Keeps the shared list in step with person.isSelect() without creating duplicates by user_id.
     * If the person is found and now unticked, the entry is removed. If found and still ticked,
     * nothing changes and there is no redraw. If not found and ticked, the person is appended. If
     * not found and unticked, only a redraw is sent.
     */
    private void updatePersonSelection(TeamPerson person)
    {
        for (int i = 0; i < PersonSelection.getInstance().getSelectPersons().size(); i++)
        {
            if (PersonSelection.getInstance().getSelectPersons().get(i).getUser_id().equals(person.getUser_id()))
            {
                if (!person.isSelect())
                {
                    PersonSelection.getInstance().getSelectPersons().remove(i);
                    handler.sendEmptyMessage(MSG_REFRESH);
                }
                return;
            }
        }
        if (person.isSelect())
            PersonSelection.getInstance().getSelectPersons().add(person);

        handler.sendEmptyMessage(MSG_REFRESH);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The item is kept in a field so the handler can retitle it later. Before this runs the
        // handler stops at the null check.
        menuItem = menu.add(actionLabel);

        if(PersonSelection.getInstance().getSelectPersons()
                .size()>0)
            menuItem.setTitle(actionLabel + "（"
                + PersonSelection.getInstance().getSelectPersons()
                .size()
                + "）");
        else
           menuItem.setTitle(actionLabel);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // With nothing picked, a toast is shown instead of a request. Returning false lets the
        // click continue to the activity's normal menu handling.
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                if (PersonSelection.getInstance().getSelectPersons().size() > 0)
                {
                    // 点击创建群按钮
                    if (TextUtils.isEmpty(groupId))
                        createGroup();
                    else
                    {
                        // 群加人
                        joinGroup();
                    }
                }
                else
                {
                    Toast.makeText(CreatGroupActivity.this, "至少选择一个成员", Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        });
        return true;
    }

    private void createGroup()
    {
        // Both the new picks and the existing members are sent. With picks [a, b] and members [c],
        // uid is ["a","b","c"] as a JSON string.
        JSONArray uids = new JSONArray();
        for (int i = 0; i < PersonSelection.getInstance().getSelectPersons().size(); i++)
            uids.add(PersonSelection.getInstance().getSelectPersons().get(i).getUser_id());
        for (int i = 0; i < PersonSelection.getInstance().getOldPersons().size(); i++)
            uids.add(PersonSelection.getInstance().getOldPersons().get(i).getUser_id());

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("user_id", UserInfo2.getInstance().getUesr_id());
        builder.add("uid", uids.toJSONString());
        // The group level comes from the type stored in the shared selection by whoever set it up.
        builder.add("level", PersonSelection.getInstance().getGroupType());

        httpClient.HttpAsynPostRequest("http://app.example/index.php?g=group&m=group&a=create", builder, true,
                new HttpClient.HttpCallback()
        {
            @Override
            public void onSuccess(JSONObject json)
            {
                // On success the group id from the reply is used to open the group chat. Other
                // activities are then closed and this one finishes.
                String gId = json.getString("gid");
                RongIM.getInstance().startGroupChat(CreatGroupActivity.this, gId, "群聊");
                AppManager.getInstance().closeOtherActivity();
                CreatGroupActivity.this.finish();
            }

            @Override
            public void onFailure(int errorCode)
            {

            }

        });
    }

    /**
     * Unlike createGroup, only the newly picked people are sent, and act "join" marks the request
     * as adding to the existing group in groupId.
     */
    private void joinGroup()
    {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("user_id", UserInfo2.getInstance().getUesr_id());
        builder.add("group_id", groupId);
        builder.add("act", "join");

        JSONArray uids = new JSONArray();
        for (int i = 0; i < PersonSelection.getInstance().getSelectPersons().size(); i++)
            uids.add(PersonSelection.getInstance().getSelectPersons().get(i).getUser_id());

        builder.add("uid", uids.toJSONString());

        httpClient.HttpAsynPostRequest("http://app.example/index.php?g=group&m=group&a=user_group", builder, true,
                new HttpClient.HttpCallback()
                {
                    @Override
                    public void onSuccess(JSONObject json)
                    {
                        // The result is also set by finish(); both give the opener the same code.
                        CreatGroupActivity.this.setResult(RESULT_CHANGED);
                        CreatGroupActivity.this.finish();
                    }

                    @Override
                    public void onFailure(int errorCode)
                    {

                    }

                });
    }

    /**
     * 选择 组织-成员
     */
    private void loadGroupList()
    {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("user_id", UserInfo2.getInstance().getUesr_id());
        builder.add("parentid", parentId);

        httpClient.HttpAsynPostRequest("http://app.example/index.php?g=relation&m=comm&a=create_lists", builder, false,
                new HttpClient.HttpCallback()
                {
                    @Override
                    public void onSuccess(JSONObject json)
                    {
                        // The reply is passed on as a message rather than handled here, so parsing
                        // and view updates stay in the handler.
                        Message msg = new Message();
                        msg.obj = json;
                        msg.what = MSG_REFRESH;
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onFailure(int errorCode)
                    {

                    }

                });
    }

    /**
     * Draws the three row kinds of the combined list described at the groups field.
     */
    private class ContactListAdapter extends BaseAdapter
    {
        private static final int TYPE_GROUP  = 0;
        private static final int TYPE_HEADER = 1;
        private static final int TYPE_PERSON = 2;

        @Override
        public int getCount()
        {
            // With 2 groups and 3 persons this gives 6: rows 0–1 are groups, row 2 is the header,
            // rows 3–5 are persons. With both lists empty the raw count of 1 becomes 0.
            int count = groups.size() + 1 + persons.size();
            return count == 1 ? 0 : count;
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public int getViewTypeCount()
        {
            // Three types means the ListView hands back convertView only from a row of the same
            // type, which the getTag casts below rely on.
            return 3;
        }

        @Override
        public int getItemViewType(int position)
        {
            if (position < groups.size())
                return TYPE_GROUP;
            else if (position == groups.size())
                return TYPE_HEADER;
            else
                return TYPE_PERSON;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            switch(getItemViewType(position))
            {
            case TYPE_GROUP:
                TeamViewHolder teamHolder;
                if (convertView == null)
                {
                    teamHolder = new TeamViewHolder();
                    convertView = LayoutInflater.from(CreatGroupActivity.this)
                            .inflate(R.layout.item_listview_activity_team_1, null);
                    convertView.setTag(teamHolder);
                    teamHolder.nameView = (TextView)convertView.findViewById(R.id.item_listview_activity_team_1_text1);
                }
                else
                    teamHolder = (TeamViewHolder)convertView.getTag();
                teamHolder.nameView.setText(groups.get(position).getName());
                // Units with frame_status "0" are drawn in grey, and all others in black.
                if (groups.get(position).getFrame_status().equals("0"))
                    teamHolder.nameView.setTextColor(getResources().getColor(R.color.text_grey));
                else
                    teamHolder.nameView.setTextColor(getResources().getColor(R.color.black));
                break;
            case TYPE_HEADER:
                if (convertView == null)
                    convertView = LayoutInflater.from(CreatGroupActivity.this)
                            .inflate(R.layout.item_listview_activity_team_3, null);
                AppCompatCheckBox checkBox = (AppCompatCheckBox)convertView
                        .findViewById(R.id.item_listview_activity_team_3_check);
                // The select-all box is hidden but keeps its space when there are no people on
                // this level.
                if (persons.size() > 0)
                    checkBox.setVisibility(View.VISIBLE);
                else
                    checkBox.setVisibility(View.INVISIBLE);
                checkBox.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        AppCompatCheckBox checkBox = (AppCompatCheckBox)v;
                        boolean checked = checkBox.isChecked();

                        // Ticking selects only status "1" people, skipping existing members.
                        // Unticking clears every person on this level, existing members included,
                        // and removes them from the shared list through updatePersonSelection.
                        if (checked)
                        {
                            for (int i = 0; i < persons.size(); i++)
                            {
                                TeamPerson temp = persons.get(i);
                                if (temp.getUser_status().equals("1"))
                                {
                                    temp.setSelect(true);
                                    updatePersonSelection(temp);
                                }
                            }

                        }
                        else
                        {
                            for (int i = 0; i < persons.size(); i++)
                            {
                                persons.get(i).setSelect(false);
                                updatePersonSelection(persons.get(i));
                            }
                        }

                        handler.sendEmptyMessage(MSG_REFRESH);
                    }
                });
                break;
            case TYPE_PERSON:
                PersonViewHolder personHolder;
                if(convertView == null)
                {
                    convertView = LayoutInflater.from(CreatGroupActivity.this)
                            .inflate(R.layout.item_listview_activity_team_2, null);
                    personHolder = new PersonViewHolder();
                    personHolder.avatarView = (CustomImageView)convertView.findViewById(R.id.item_listview_activity_team_2_img);
                    personHolder.nameView = (TextView)convertView.findViewById(R.id.item_listview_activity_team_2_text);
                    personHolder.checkBox = (AppCompatCheckBox)convertView.findViewById(R.id.item_listview_activity_team_2_check);
                    personHolder.checkBox.setVisibility(View.VISIBLE);
                    convertView.setTag(personHolder);
                }else
                {
                   personHolder = (PersonViewHolder)convertView.getTag();
                }
                // Same index mapping as the click listener: position minus the group rows minus
                // the header.
                final TeamPerson person = persons.get(position - groups.size() - 1);
                // Set again on every bind because recycled rows get a new position. The closure
                // reads the person from the captured position at click time.
                personHolder.checkBox.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        AppCompatCheckBox checkBox = (AppCompatCheckBox)v;
                        boolean checked = checkBox.isChecked();
                        TeamPerson tPerson = persons.get(position - groups.size() - 1);

                        tPerson.setSelect(checked);
                        updatePersonSelection(tPerson);
                        handler.sendEmptyMessage(MSG_REFRESH);
                    }
                });
                // This runs after the listener is attached but does not fire it, because only a
                // click listener is set, not a checked-change listener.
                personHolder.checkBox.setChecked(person.isSelect());
                // Only status "1" people can be ticked. Existing members get a disabled box and a
                // grey name.
                if (person.getUser_status().equals("1"))
                {
                    personHolder.checkBox.setEnabled(true);
                    personHolder.nameView.setTextColor(getResources().getColor(R.color.black));
                }
                else
                {
                    personHolder.checkBox.setEnabled(false);
                    personHolder.nameView.setTextColor(getResources().getColor(R.color.text_grey));
                }

                Glide.with(CreatGroupActivity.this).load(person.getAvatar()).centerCrop()
                        .into(personHolder.avatarView);
                personHolder.nameView.setText(person.getUser_nicename());

                // A non-empty nickname replaces the user_nicename set just above; otherwise the
                // user_nicename stays.
                if (person.getNickname() == null || person.getNickname().isEmpty())
                    personHolder.nameView.setText(person.getUser_nicename());
                else
                    personHolder.nameView.setText(person.getNickname());
                break;
            }

            return convertView;
        }

        private class PersonViewHolder
        {
            CustomImageView avatarView;
            TextView nameView;
            AppCompatCheckBox checkBox;
        }

        private class TeamViewHolder
        {
            TextView nameView;
        }
    }

    /**
     * Click callback for the avatar strip, giving the tapped view and its adapter position.
     */
    private interface ItemClickListener
    {
        void onItemClick(View view, int position);
    }

    /**
     * 显示已选成员头像的adapter
     */
    private class SelectedAvatarAdapter extends RecyclerView.Adapter<SelectedAvatarAdapter.AvatarViewHolder>
    {
        /**
         * Set after the adapter is built, so it may still be null when a view holder is clicked;
         * the click handler checks for this.
         */
        public ItemClickListener itemClickListener;

        @Override
        public AvatarViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {

            View v = LayoutInflater.from(mContext).inflate(R.layout.item_recyclerview_creatgroup_activity, null);
            return new AvatarViewHolder(v);
        }

        @Override
        public void onBindViewHolder(AvatarViewHolder holder, int position)
        {
            // Each avatar is looked up in the shared list by position, with the app icon shown
            // while loading.
            Glide.with(CreatGroupActivity.this).load(PersonSelection.getInstance().getSelectPersons().get(position)
                    .getAvatar()).placeholder(R.mipmap.icon).centerCrop().into(holder.avatarView);

        }

        @Override
        public int getItemCount()
        {
            // The size follows the shared list, so any change to it must be followed by
            // notifyDataSetChanged, as the handler does.
            return PersonSelection.getInstance().getSelectPersons().size();
        }

        private void setItemClickListener(ItemClickListener itemClickListener)
        {
            this.itemClickListener = itemClickListener;
        }

        /**
         * 自定义的ViewHolder，持有每个Item的的所有界面元素
         */
        public class AvatarViewHolder extends RecyclerView.ViewHolder
        {
            public ImageView avatarView;

            public AvatarViewHolder(View v)
            {
                super(v);
                avatarView = (ImageView)v.findViewById(R.id.item_recyclerview_creatgroup_activity_image);
                // The listener is attached once per holder. getLayoutPosition gives the item's
                // index at click time, which is then used against the shared list.
                v.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (itemClickListener != null)
                            itemClickListener.onItemClick(v, getLayoutPosition());
                    }
                });
            }
        }
    }

}
