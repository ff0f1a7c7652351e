/*
 * Lets the user search people by keyword, tick results, and return the ticked people to the
 * calling screen. A search posts the keyword, and the handler parses the "users" array into
 * persons. It then re-ticks anyone already in selectedPersons by user_id and refreshes the list,
 * the empty view and the count in the menu title. Tapping a row or its checkbox toggles the
 * person's flag and its membership in selectedPersons, then re-sends the handler message without a
 * payload to redraw. The menu item merges selectedPersons into the shared PersonSelection list,
 * sets a result code and finishes. The handler writes to selectedMenuItem, so the options menu
 * must exist before any message arrives.
 */
package com.fenvitro.beework.wsd;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.genius.tools.CustomImageView;
import com.fenvitro.beework.R;
import com.fenvitro.beework.info.UserInfo2;
import com.fenvitro.beework.main.BaseActivity;
import com.fenvitro.beework.net.HttpClient;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

public class SearchPersonActivity extends BaseActivity {

    /**
     * The result code the calling activity receives when the user confirms the selection.
     */
    private static final int RESULT_SELECTED = 200;

    private static final int MSG_SEARCH_RESULT = 0x29d;

    private static final String searchTitle = "搜索";

    private static final String selectedTitle = "已选";

    private EditText searchEdit;
    private TextView searchButton;
    private ListView listView;
    private TextView emptyView;

    private MenuItem selectedMenuItem;

    private List<TeamPerson> persons;

    private PersonAdapter adapter;

    private List<TeamPerson> selectedPersons;

    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case MSG_SEARCH_RESULT:

                    if(msg.obj != null){


                        JSONObject response = (JSONObject)msg.obj;

                        // Each search builds new person objects, so ticks from earlier searches
                        // survive only in selectedPersons. They are re-applied by matching
                        // user_id: if user "7" was picked before and appears again, that row shows
                        // as checked.
                        persons = JSONArray.parseArray(response.getJSONArray("users").toJSONString(), TeamPerson.class);

                        //更新已选界面
                        for (int j = 0; j < selectedPersons.size(); j++) {

                            for (int i = 0; i < persons.size(); i++) {
                                if (selectedPersons.get(j).getUser_id().equals(persons.get(i).getUser_id())) {
                                    persons.get(i).setSelect(true);
                                }
                            }

                        }

                    }

                    // A message without a payload skips parsing and only redraws the list, the
                    // empty view and the menu title.
                    adapter.notifyDataSetChanged();
                    if(adapter.getCount() > 0){
                        emptyView.setVisibility(View.GONE);
                    }else{
                        emptyView.setVisibility(View.VISIBLE);
                    }

                    // With three people selected, the title becomes "已选（3）"; with none selected,
                    // the plain title is shown.
                    if(selectedPersons.size() > 0){
                        selectedMenuItem.setTitle(selectedTitle + "（" + selectedPersons.size() + "）");
                    }else{
                        selectedMenuItem.setTitle(selectedTitle);
                    }

                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_person);

        initView();

    }

    private void initView(){

        setTitle(searchTitle);

        httpClient = new HttpClient(this);

        searchEdit = (EditText)findViewById(R.id.activity_search_person_edit);
        searchButton = (TextView)findViewById(R.id.activity_search_person_btn);
        listView = (ListView)findViewById(R.id.activity_search_person_listview);
        emptyView = (TextView)findViewById(R.id.activity_search_person_nodata);

        persons = new ArrayList<TeamPerson>();

        //已选的成员
        selectedPersons = new ArrayList<TeamPerson>();

        adapter = new PersonAdapter();

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The flag on the list entry and membership in selectedPersons are changed
                // together, so the handler's re-marking and the menu merge agree with what the
                // checkboxes show.
                if(persons.get(position).isSelect()){
                    persons.get(position).setSelect(false);
                    selectedPersons.remove(persons.get(position));
                }else{
                    persons.get(position).setSelect(true);
                    selectedPersons.add(persons.get(position));
                }

                handler.sendEmptyMessage(MSG_SEARCH_RESULT);

            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty keyword only shows a toast, and no request is sent.
                if(TextUtils.isEmpty(searchEdit.getText().toString())){
                    Toast.makeText(SearchPersonActivity.this, "请输入关键字", Toast.LENGTH_SHORT).show();
                }else{
                    searchPersons(searchEdit.getText().toString());
                }
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        selectedMenuItem = menu.add(selectedTitle);
        selectedMenuItem.setTitle(selectedTitle);
        // SHOW_AS_ACTION_ALWAYS keeps the selection button in the action bar, where its count
        // stays visible.
        selectedMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        selectedMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                //更新获取选择人员列表
                for(int i=0;i<selectedPersons.size();i++){

                    // The first shared entry with the same user_id is removed and the loop stops,
                    // so the index shift after removal never matters. The new object is then
                    // appended. For example, shared [A(1), B(2)] plus selected B'(2) gives [A(1),
                    // B'(2)].
                    for (int j = 0; j < PersonSelection.getInstance().getSelectPersons().size(); j++) {

                        if (PersonSelection.getInstance().getSelectPersons().get(j).getUser_id().equals(selectedPersons.get(i).getUser_id())) {
                            PersonSelection.getInstance().getSelectPersons().remove(j);
                            break;
                        }

                    }

                    PersonSelection.getInstance().getSelectPersons().add(selectedPersons.get(i));

                }

                // The result is set before finish, so the caller receives RESULT_SELECTED.
                setResult(RESULT_SELECTED);
                finish();

                return false;
            }
        });

        return true;
    }

    private void searchPersons(String word){

        FormBody.Builder paramsBuilder = new FormBody.Builder();
        paramsBuilder.add("user_id", UserInfo2.getInstance().getUesr_id());
        paramsBuilder.add("word", word);

        httpClient.HttpAsynPostRequest("http://api.example/index.php?g=relation&m=comm&a=search_lists", paramsBuilder, true, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(JSONObject response) {

                Message msg = new Message();
                msg.obj = response;
                msg.what = MSG_SEARCH_RESULT;
                handler.sendMessage(msg);

            }

            @Override
            public void onFailure(int errorCode) {

            }
        });

    }

    private class PersonAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return persons.size();
        }

        @Override
        public Object getItem(int position) {
            return persons.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            PersonViewHolder viewHolder;

            if(convertView == null){
                viewHolder = new PersonViewHolder();
                convertView = LayoutInflater.from(SearchPersonActivity.this).inflate(R.layout.item_listview_activity_team_2, null);
                viewHolder.avatarView = (CustomImageView)convertView.findViewById(R.id.item_listview_activity_team_2_img);
                viewHolder.nameText = (TextView)convertView.findViewById(R.id.item_listview_activity_team_2_text);
                viewHolder.checkBox = (AppCompatCheckBox)convertView.findViewById(R.id.item_listview_activity_team_2_check);
                viewHolder.checkBox.setVisibility(View.VISIBLE);

                convertView.setTag(viewHolder);
            }else{
                viewHolder = (PersonViewHolder)convertView.getTag();
            }

            Glide.with(SearchPersonActivity.this).load(persons.get(position).getAvatar()).into(viewHolder.avatarView);

            // The nickname is used when it is non-empty; otherwise the display name falls back to
            // user_nicename.
            String nickname = "";
            if(persons.get(position).getNickname() != null && !persons.get(position).getNickname().isEmpty()) {
                nickname = persons.get(position).getNickname();
            }else{
                nickname = persons.get(position).getUser_nicename();
            }

            // Both the keyword and the nickname are encoded before the replace, so they match in
            // escaped form. For keyword "an" and nickname "Dan", the text becomes "D<font
            // color='#FF0000'>an</font>", which shows "an" in red.
            if(nickname.contains(searchEdit.getText())){

                //转义后再高亮关键字，避免昵称中的HTML被解析
                String keyword = TextUtils.htmlEncode(searchEdit.getText().toString());
                String replacement = "<font color='#FF0000'>" + keyword + "</font>";
                viewHolder.nameText.setText(Html.fromHtml(TextUtils.htmlEncode(nickname).replace(keyword, replacement)));

            }else{
                viewHolder.nameText.setText(nickname);
            }

            // Row views are recycled, so the checkbox is always reset from the model flag instead
            // of keeping an old state.
            viewHolder.checkBox.setChecked(persons.get(position).isSelect());

            // A new listener is set on every bind, so a recycled checkbox acts on the person at
            // its current position.
            viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The person is read from persons when the click happens, so it comes from the
                    // list as it is at that moment.
                    TeamPerson person = SearchPersonActivity.this.persons.get(position);

                    if(person.isSelect()){
                        person.setSelect(false);
                        selectedPersons.remove(person);
                    }else{
                        person.setSelect(true);
                        selectedPersons.add(person);
                    }

                    handler.sendEmptyMessage(MSG_SEARCH_RESULT);

                }
            });

            return convertView;
        }

        private class PersonViewHolder{

            CustomImageView avatarView;
            TextView nameText;
            AppCompatCheckBox checkBox;

        }

    }

}
