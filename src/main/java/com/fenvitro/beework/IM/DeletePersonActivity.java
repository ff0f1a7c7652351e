/*
 * Lets the user pick members of the group given by the "gid" extra and remove them from it. The
 * member list is fetched once into allMembers. searchResults is the filtered view the adapter
 * shows, and selectedMembers holds the picks, matched by uid. Row taps, checkbox taps and the
 * search box all work on these three lists. The menu item shows the pick count; when at least one
 * member is picked, it posts the removal, then returns result code 200 and closes the screen.
 */
package com.fenvitro.beework.IM;

import android.content.Context;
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
import android.widget.ListView;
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
 * 类描述：群组删除成员页面
 */

public class DeletePersonActivity extends BaseActivity {

	private Context context;

	/**
	 * This result code goes back to the caller after a successful removal.
	 */
	private final int resultCode = 200;
	private final String TITLE = "聊天成员";

	private EditText searchInput;
	private ListView listView;
	private List<Bean_Person> searchResults, allMembers, selectedMembers;
	private PersonAdapter adapter;
	private MenuItem deleteMenuItem;
	private String groupId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_person);

		this.context = this;

		initViews();
	}

	private void initViews() {
		httpClient = new HttpClient(context);
		searchResults = new ArrayList<Bean_Person>();
		allMembers = new ArrayList<Bean_Person>();
		selectedMembers = new ArrayList<Bean_Person>();
		// The group id is read before loading because loadMembers and the later delete request
		// both need it.
		groupId = getIntent().getExtras().getString("gid");

		loadMembers(groupId);

		searchInput = (EditText) findViewById(R.id.activity_select_person_edit);
		listView = (ListView) findViewById(R.id.activity_select_person_listview);

		adapter = new PersonAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Toggles by uid: a member already picked is removed, otherwise the row's member
				// is added. The title then shows the new count, for example "删除（2）" after a second
				// pick.
				for (int i = 0; i < selectedMembers.size(); i++) {
					if (selectedMembers.get(i).getUid().equals(searchResults.get(position).getUid())) {
						selectedMembers.remove(i);
						deleteMenuItem.setTitle("删除（" + selectedMembers.size()+"）");
						adapter.notifyDataSetChanged();
						return;
					}
				}
				selectedMembers.add(searchResults.get(position));
				deleteMenuItem.setTitle("删除（" + selectedMembers.size() +"）");
				adapter.notifyDataSetChanged();
			}
		});

		searchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Filtering always restarts from allMembers, and empty text restores the full
				// list. The match is a plain substring test, so with members 张三 and 李四, typing 张
				// keeps only 张三.
				searchResults.clear();
				if (TextUtils.isEmpty(s.toString())) {
					searchResults.addAll(allMembers);
				} else {
					for(int i= 0;i<allMembers.size();i++) {
						if(allMembers.get(i).getUser_nicename().contains(s)) {
							searchResults.add(allMembers.get(i));
						}
					}
				}
				adapter.notifyDataSetChanged();
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	private void loadMembers(String gid) {
		FormBody.Builder params = new FormBody.Builder();
		params.add("user_id", UserInfo2.getInstance().getUesr_id());
		params.add("gid", gid);
		httpClient.HttpAsynPostRequest("http://api.example/index.php?g=group&m=group&a=communication_info_all", params, false, new HttpClient.HttpCallback() {

			@Override
			public void onFailure(int errorCode) {
			}

			@Override
			public void onSuccess(final JSONObject result) {
				// The response is applied on the UI thread because it changes the lists the
				// adapter reads and updates the title and the list view.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (result != null && result.getJSONArray("result") != null) {
							// searchResults is replaced by the parsed list and allMembers copies
							// it, so both start with the same members; the title then reads, for
							// example, 聊天成员(5) for five members.
							searchResults = JSONArray.parseArray(result.getJSONArray("result").toJSONString(), Bean_Person.class);
							allMembers.addAll(searchResults);
							setTitle(TITLE + "(" + searchResults.size() + ")");
							adapter.notifyDataSetChanged();
						}
					}
				});
			}
		});
	}

	private void deleteSelectedMembers() {
		FormBody.Builder params = new FormBody.Builder();
		params.add("user_id", UserInfo2.getInstance().getUesr_id());
		params.add("group_id", groupId);
		params.add("act", "delete");
		// The picked uids are sent as one JSON array string in the "uid" field, for example
		// ["12","15"].
		JSONArray array = new JSONArray();
		for(int i = 0;i<selectedMembers.size();i++) {
			array.add(selectedMembers.get(i).getUid());
		}
		params.add("uid", array.toJSONString());
		httpClient.HttpAsynPostRequest("http://api.example/index.php?g=group&m=group&a=user_group", params, true, new HttpClient.HttpCallback() {
			@Override
			public void onFailure(int errorCode) {

			}
			@Override
			public void onSuccess(JSONObject object) {
				// On success the caller receives code 200 and this screen closes; failures are
				// ignored and the screen stays open.
				DeletePersonActivity.this.setResult(resultCode);
				finish();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		deleteMenuItem = menu.add("删除");
		// The menu may be built after picks already exist, so the title is set from the current
		// count.
		if(selectedMembers.size() > 0) {
			deleteMenuItem.setTitle("删除（"+selectedMembers.size()+"）");
		} else {
			deleteMenuItem.setTitle("删除");
		}
		deleteMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		deleteMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// With nothing picked, the click does nothing; returning false leaves the event to
				// the default menu handling.
				if (selectedMembers.size() > 0)
					deleteSelectedMembers();
				return false;
			}
		});
		return true;
	}

	private class PersonAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The list always shows searchResults, never allMembers directly.
			return searchResults.size();
		}

		@Override
		public Object getItem(int position) {
			return searchResults.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.item_listview_activity_select_person, null);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();
			holder.avatarView = (ImageView) convertView.findViewById(R.id.item_listview_activity_select_person_img);
			holder.nameView = (TextView) convertView.findViewById(R.id.item_listview_activity_select_person_text);
			holder.checkBox = (AppCompatCheckBox) convertView.findViewById(R.id.item_listview_activity_select_person_check);
			Glide.with(context).load(searchResults.get(position).getAvatar()).into(holder.avatarView);
			String name = searchResults.get(position).getUser_nicename();
			// Each occurrence of the search text in the name is wrapped in a red font tag and
			// rendered through Html.fromHtml, the name and the search text escaped first.
			if (name.contains(searchInput.getText())) {
				String newName = "<font color='#FF0000'>" + TextUtils.htmlEncode(searchInput.getText().toString()) + "</font>";
				holder.nameView.setText(Html.fromHtml(TextUtils.htmlEncode(name).replace(TextUtils.htmlEncode(searchInput.getText().toString()), newName)));
			} else {
				holder.nameView.setText(name);
			}

			// Rows are reused, so the box is cleared first and then checked again only when this
			// member's uid is among the picks.
			holder.checkBox.setChecked(false);
			for (int i = 0; i < selectedMembers.size(); i++) {
				if (selectedMembers.get(i).getUid().equals(searchResults.get(position).getUid())) {
					holder.checkBox.setChecked(true);
					break;
				}
			}

			// This is the same toggle as a row tap, but without notifyDataSetChanged, since the
			// checkbox already shows its new state.
			holder.checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					for (int i = 0; i < selectedMembers.size(); i++) {
						if (selectedMembers.get(i).getUid().equals(searchResults.get(position).getUid())) {
							selectedMembers.remove(i);
							deleteMenuItem.setTitle("删除（" + selectedMembers.size()+"）");
							return;
						}
					}
					selectedMembers.add(searchResults.get(position));
					deleteMenuItem.setTitle("删除（" + selectedMembers.size()+"）");
				}
			});

			return convertView;
		}

		class ViewHolder {
			ImageView avatarView;
			TextView nameView;
			AppCompatCheckBox checkBox;
		}
	}
}
