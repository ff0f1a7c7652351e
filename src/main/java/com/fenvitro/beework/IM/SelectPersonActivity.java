/*
 * Lets the user pick members of the group named by the "gid" extra and returns the picks to the
 * caller. The member list comes from a preference cache keyed by the group id, or from a server
 * post that then fills that cache. A search box filters allPersons into displayedPersons, which
 * the adapter shows. Taps on rows or check boxes toggle entries in selectedPersons, while entries
 * in oldPersons stay locked, and each change rebuilds the avatar strip and the confirm title. The
 * confirm menu item puts selectedPersons in the result intent and finishes.
 */
package com.fenvitro.beework.IM;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatCheckBox;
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

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.genius.tools.DensityUtil;
import com.fenvitro.beework.R;
import com.fenvitro.beework.info.UserInfo2;
import com.fenvitro.beework.main.App;
import com.fenvitro.beework.main.BaseActivity;
import com.fenvitro.beework.net.HttpClient;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

@Deprecated
public class SelectPersonActivity extends BaseActivity {
    private EditText searchEdit;
    /**
     * Filtered subset of allPersons that the list shows; row positions index into it.
     */
    private List<Bean_Person> displayedPersons;
    /**
     * Full member list, either from the cache or from the server minus the current user.
     */
    private List<Bean_Person> allPersons;
    private List<Bean_Person> selectedPersons;
    /**
     * Members passed in as "oldPersons"; their rows show checked and cannot be toggled.
     */
    private List<Bean_Person> oldPersons;
    /**
     * Result code passed to setResult when the selection is confirmed.
     */
    private final int resultCode = 200;
	private Context context;
	private ListView listView;
	private SelectPersonActivity.PersonAdapter adapter;
    private LinearLayout selectedContainer;
    private String groupId;
    /**
     * Created in onCreateOptionsMenu, so it is null until the menu exists.
     */
    private MenuItem confirmMenuItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_person);
        setTitle(getIntent().getExtras().getString("title"));
		context = this;
        initView();
        // initView must run first because it sets groupId and creates the lists used here. A
        // cached non-empty JSON array for this group skips the network; otherwise
        // loadPersonsFromServer fills the lists asynchronously.
        if(TextUtils.isEmpty(App.infoPrefs.getString(groupId.toString(),""))) {
        loadPersonsFromServer();
        }else {
        allPersons.addAll(JSONArray.parseArray(App.infoPrefs.getString(groupId.toString(),""), Bean_Person.class));
        displayedPersons.addAll(allPersons);
        adapter.notifyDataSetChanged();
        // Draws avatars for the picks the caller passed in.
        updateSelectedViews();
        }
    }
    private void initView(){
		httpClient = new HttpClient(context);
        displayedPersons = new ArrayList<>();
        allPersons = new ArrayList<>();
        selectedPersons = new ArrayList<>();
        groupId = getIntent().getExtras().getString("gid");
        // Replaces the list created above with the caller's selection from the intent.
        selectedPersons =(List<Bean_Person>)getIntent().getSerializableExtra("selectPersons");
        oldPersons = (List<Bean_Person>)getIntent().getSerializableExtra("oldPersons");
        searchEdit = (EditText)findViewById(R.id.activity_select_person_edit);
        listView = (ListView)findViewById(R.id.activity_select_person_listview);
        adapter = new SelectPersonActivity.PersonAdapter();
        listView.setAdapter(adapter);
        selectedContainer = (LinearLayout)findViewById(R.id.activity_select_person_linear);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // Members already in oldPersons are locked, so a tap on them does nothing.
                for(int s=0;s<oldPersons.size();s++){
                    if(oldPersons.get(s).getUid().equals(displayedPersons.get(i).getUid())){
                     return;
                    }
                }

                // A tap on a picked member removes it by uid match; otherwise the member is
                // appended. For example, with two picks, tapping a third sets the title to
                // "确定（3）".
                for(int j=0;j<selectedPersons.size();j++){
                    if(selectedPersons.get(j).getUid().equals(displayedPersons.get(i).getUid())){
                        selectedPersons.remove(j);
                        updateSelectedViews();
                        confirmMenuItem.setTitle(selectedPersons.size() > 0 ? "确定（"+selectedPersons.size()+"）" : "确定");
                        adapter.notifyDataSetChanged();
                        return;
                    }
                }
                selectedPersons.add(displayedPersons.get(i));
                updateSelectedViews();
                confirmMenuItem.setTitle("确定（"+selectedPersons.size()+"）");
                adapter.notifyDataSetChanged();

            }
        });
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence s, int i, int i1, int i2) {
				// Rebuilds the visible list from allPersons on each text change; matching is a
				// case-sensitive substring test on the nickname, and an empty query shows
				// everyone.
				displayedPersons.clear();
				if(TextUtils.isEmpty(s.toString())){
					displayedPersons.addAll(allPersons);
				}else{
					for(int j=0;j<allPersons.size();j++){
						if(allPersons.get(j).getUser_nicename().contains(s)){
							displayedPersons.add(allPersons.get(j));
						}
					}
				}
				adapter.notifyDataSetChanged();
			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});
	}

    /**
     * Clears and rebuilds the avatar strip from selectedPersons, one 40dp square image per pick
     * with that person as its tag, then syncs the confirm title.
     */
    private void updateSelectedViews(){
        selectedContainer.removeAllViews();
        for(int i=0;i<selectedPersons.size();i++){
            ImageView imageView = new ImageView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DensityUtil.dip2px(context,40.0F),DensityUtil.dip2px(context,40.0F));
            // These margins are raw pixels, unlike the dp-converted size.
            params.setMargins(5,5,5,5);
            imageView.setLayoutParams(params);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Glide.with(this).load(selectedPersons.get(i).getAvatar()).placeholder(R.mipmap.icon).into(imageView);
            imageView.setTag(selectedPersons.get(i));
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removes the person stored in the tag, drops only this avatar instead of
                    // rebuilding the strip, and refreshes the rows so its check box clears.
                    selectedPersons.remove(view.getTag());
                    selectedContainer.removeView(view);
                    adapter.notifyDataSetChanged();
                    if(selectedPersons.size()>0){
                        confirmMenuItem.setTitle("确定（"+selectedPersons.size()+"）");
                    }else{
                        confirmMenuItem.setTitle("确定");
                    }
                }
            });
            selectedContainer.addView(imageView);
        }
        // onCreate can call this before the options menu exists, so the title is set only once the
        // item is there.
        if(confirmMenuItem!=null) {
            if (selectedPersons.size() > 0) {
                confirmMenuItem.setTitle("确定（" + selectedPersons.size() + "）");
            } else {
                confirmMenuItem.setTitle("确定");
            }
        }
    }

    /**
     * Posts the user id and group id; the callback acts only on success and ignores failures.
     */
    private void loadPersonsFromServer(){
		FormBody.Builder builder = new FormBody.Builder();
		builder.add("user_id", UserInfo2.getInstance().getUesr_id());
        builder.add("gid",groupId);
		httpClient.HttpAsynPostRequest("https://beework.weishidai888.com/index.php?g=group&m=group&a=communication_info",builder,true, new HttpClient.HttpCallback() {
			@Override
			public void onSuccess(final JSONObject jsonObject) {
                // The lists back the adapter, so they change on the UI thread only.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
				// onCreate calls this only when nothing was cached, so the lists start empty and
				// the result is appended to them.
				displayedPersons.addAll(JSONObject.parseArray(jsonObject.getJSONArray("result").toJSONString(),Bean_Person.class));
                // Drops the first entry whose uid matches the current user's id.
                for(int i=0;i<displayedPersons.size();i++){
                    if(displayedPersons.get(i).getUid().equals(UserInfo2.getInstance().getUesr_id())){
                        displayedPersons.remove(i);
                        break;
                    }
                }
				allPersons.addAll(displayedPersons);
                // Caches the member list as JSON under the group id, which the next onCreate reads
                // instead of posting again; commit writes synchronously.
                JSONArray jsonArray = new JSONArray();
                jsonArray.addAll(displayedPersons);
                App.prefsEditor.putString(groupId.toString(),jsonArray.toJSONString());
                App.prefsEditor.commit();
                        // Swaps each caller-supplied pick for the server object with the same uid
                        // at the same index: picks [A, B] with a server entry A' sharing A's uid
                        // become [A', B]. Picks missing from the server list stay as they were.
                        for(int j=0;j<selectedPersons.size();j++){
                            for(int i=0;i<displayedPersons.size();i++){
                                if(displayedPersons.get(i).getUid().equals(selectedPersons.get(j).getUid())){
                                    selectedPersons.remove(selectedPersons.get(j));
                                    selectedPersons.add(j,displayedPersons.get(i));
                                    break;
                                }
                            }
                        }
                        adapter.notifyDataSetChanged();
                        updateSelectedViews();
                    }
                });

            }
			@Override
			public void onFailure(int code) {

			}
		});
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The title shows the pick count in full-width parentheses, e.g. three picks give "确定（3）",
        // and the bare title when nothing is picked.
        confirmMenuItem = menu.add("确定");
        if(selectedPersons.size()>0){
            confirmMenuItem.setTitle("确定（"+selectedPersons.size()+"）");
        }else{
            confirmMenuItem.setTitle("确定");
        }
        confirmMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        confirmMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Hands back the selection list itself under "selectPersons" with result code 200.
                Intent intent = new Intent();
                intent.putExtra("selectPersons",(Serializable)selectedPersons);
                setResult(resultCode,intent);
                finish();
                return false;
            }
        });
        return true;
    }

    /**
     * Serves displayedPersons to the list; a row's position is both its index and its id.
     */
    private class PersonAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return displayedPersons.size();
        }

        @Override
        public Object getItem(int i) {
            return displayedPersons.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // Reuses the holder of a recycled row, though the child views are looked up again each
            // time.
            if(view==null){
                holder = new ViewHolder();
                view = LayoutInflater.from(context).inflate(R.layout.item_listview_activity_select_person,null);
                view.setTag(holder);
            }else{
                holder = (ViewHolder)view.getTag();
            }
            holder.avatar = (ImageView)view.findViewById(R.id.item_listview_activity_select_person_img);
            holder.nameText = (TextView)view.findViewById(R.id.item_listview_activity_select_person_text);
            holder.checkBox = (AppCompatCheckBox) view.findViewById(R.id.item_listview_activity_select_person_check);
            Glide.with(context).load(displayedPersons.get(i).getAvatar()).into(holder.avatar);

            // When the name contains the search text, both are HTML-escaped and the escaped query
            // inside the escaped name is wrapped in a red font tag, so markup in names shows as
            // literal text.
            String name = displayedPersons.get(i).getUser_nicename();
            if(name.contains(searchEdit.getText())){
                String s = "<font color='#FF0000'>"+TextUtils.htmlEncode(searchEdit.getText().toString())+"</font>" ;
                holder.nameText.setText(Html.fromHtml(TextUtils.htmlEncode(name).replace(TextUtils.htmlEncode(searchEdit.getText().toString()),s)));
            }else{
                holder.nameText.setText(name);
            }

            // Toggles the pick by uid like a row tap but leaves the rows unrefreshed, since the
            // box has already changed its own checked state.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    for(int j=0;j<selectedPersons.size();j++){
                        if(selectedPersons.get(j).getUid().equals(displayedPersons.get(i).getUid())){
                            selectedPersons.remove(j);
                            updateSelectedViews();
                            confirmMenuItem.setTitle(selectedPersons.size() > 0 ? "确定（"+selectedPersons.size()+"）" : "确定");
                            return;
                        }
                    }
                    selectedPersons.add(displayedPersons.get(i));
                    updateSelectedViews();
                    confirmMenuItem.setTitle("确定（"+selectedPersons.size()+"）");
                }
            });

            // Recycled rows may carry a box disabled for a locked member, so it is re-enabled
            // before the state is set.
            holder.checkBox.setEnabled(true);
            // A current pick shows checked and enabled; because this check comes before
            // oldPersons, a member in both lists stays toggleable.
            for(int j=0;j<selectedPersons.size();j++){
                if(selectedPersons.get(j).getUid().equals(displayedPersons.get(i).getUid())) {
                    holder.checkBox.setChecked(true);
                    return view;
                }
            }
           holder.checkBox.setChecked(false);

            // Members in oldPersons show checked and disabled.
            for(int j=0;j<oldPersons.size();j++) {
                if (oldPersons.get(j).getUid().equals(displayedPersons.get(i).getUid())) {
                    holder.checkBox.setChecked(true);
                    holder.checkBox.setEnabled(false);
                    return view;
                }
            }

            return view;
        }

        /**
         * Holds a row's avatar, name and check box views.
         */
        class ViewHolder{
            ImageView avatar;
            TextView nameText;
            AppCompatCheckBox checkBox;
        }
    }
}
