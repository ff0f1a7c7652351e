/*
 * Lets the user pick mass-send recipients one level of a group tree at a time. Each level asks the
 * server for its groups ("frame") and users under parentId. A MSG_LOAD_PERSONS message carries the
 * response back to the handler, which parses it, marks users already in the PersonSelection
 * singleton, and refreshes the list, the horizontal strip of selected avatars, the empty view and
 * the done title. Tapping a group opens another instance of this activity for that group. Its
 * finish always reports RESULT_SELECTED, so the parent re-syncs its flags from the shared
 * selectPersons list, the state that ties the levels together. The done item opens
 * MassSendActivity once at least one person is selected.
 */
package com.fenvitro.beework.wsd.MassSend;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.genius.tools.CustomImageView;
import com.genius.tools.DensityUtil;
import com.fenvitro.beework.R;
import com.fenvitro.beework.main.AppManager;
import com.fenvitro.beework.main.BaseActivity;
import com.fenvitro.beework.info.UserInfo2;
import com.fenvitro.beework.net.HttpClient;
import com.fenvitro.beework.wsd.PersonSelection;
import com.fenvitro.beework.wsd.SearchPersonActivity;
import com.fenvitro.beework.wsd.TeamGroup;
import com.fenvitro.beework.wsd.TeamPerson;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

public class MassSendSelectPersonActivity extends BaseActivity
{
	private final static String TITLE_MASS_SEND = "选择收信人";

	private final static int MSG_LOAD_PERSONS = 669;
	private static final String DONE_TEXT = "完成";

	private static final int REQUEST_SEARCH = 862;
	private static final int RESULT_SELECTED = 200;

	private ListView listView;
	private List<TeamGroup> frameList;
	private List<TeamPerson> userList;
	private PersonListAdapter adapter;
	private String parentId;
	private TextView emptyView;
	private TextView searchButton;
	private RecyclerView recyclerView;
	private PersonAdapter selectedAdapter;
	private MenuItem doneMenuItem;
	private Context context;
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{

			// A MSG_LOAD_PERSONS message without obj skips parsing and only refreshes the views;
			// most callers in this class send that form after changing the selection.
			switch (msg.what)
			{
			case MSG_LOAD_PERSONS:
				if (msg.obj != null)
				{
					JSONObject object = (JSONObject) msg.obj;
					if (object.getJSONArray("frame") != null)
						frameList = JSONArray.parseArray(object.getJSONArray("frame").toJSONString(), TeamGroup.class);
					if (object.getJSONArray("users") != null)
						userList = JSONArray.parseArray(object.getJSONArray("users").toJSONString(), TeamPerson.class);
					// If the response has no "users" array, the previous userList is kept and
					// re-marked.
					for (int i = 0; i < userList.size(); i++)
					{
						for (int j = 0; j < PersonSelection.getInstance().getSelectPersons().size(); j++)
						{
							if (userList.get(i).getUser_id().equals(PersonSelection.getInstance().getSelectPersons().get(j).getUser_id()))
							{
								userList.get(i).setSelect(true);
								break;
							}
						}
						// For each old person the user is first set to status "1", and a match
						// sets "0" and stops. With oldPersons [A, B], user B becomes "1" at A,
						// then "0" and selected at B. With no old persons the server's status is
						// left alone.
						for (int j = 0; j < PersonSelection.getInstance().getOldPersons().size(); j++)
						{
							userList.get(i).setUser_status("1");
							if (PersonSelection.getInstance().getOldPersons().get(j).getUser_id().equals(userList.get(i).getUser_id()))
							{
								userList.get(i).setUser_status("0");
								userList.get(i).setSelect(true);
								break;
							}
						}
					}
				}
				adapter.notifyDataSetChanged();
				selectedAdapter.notifyDataSetChanged();
				if (adapter.getCount() > 0)
				{
					emptyView.setVisibility(View.GONE);
				} else
				{
					emptyView.setVisibility(View.VISIBLE);
				}
				if (doneMenuItem == null)
					break; // the list can arrive before the menu is made; onCreateOptionsMenu sets the title then
				if (PersonSelection.getInstance().getSelectPersons().size() > 0)
				{
					doneMenuItem.setTitle(DONE_TEXT + "（" + PersonSelection.getInstance().getSelectPersons().size() + "）");
				} else
				{
					doneMenuItem.setTitle(DONE_TEXT);
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_creat_group);
		setTitle(TITLE_MASS_SEND);
		initViews();
		requestPersonList();
	}

	private void initViews()
	{

		context = this;
		httpClient = new HttpClient(this);
		// Without a "parentId" extra, the top level "0" is requested.
		if (getIntent().getExtras() != null && getIntent().getExtras().getString("parentId") != null)
		{
			parentId = getIntent().getExtras().getString("parentId");
		} else
		{
			parentId = "0";
		}
		listView = (ListView) findViewById(R.id.activity_creat_group_listview);
		emptyView = (TextView) findViewById(R.id.activity_creat_group_nodata);
		searchButton = (TextView) findViewById(R.id.activity_select_group_btn_search);
		recyclerView = (RecyclerView) findViewById(R.id.activity_creat_group_recyclerview);
		LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
		mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		recyclerView.setLayoutManager(mLayoutManager);
		selectedAdapter = new PersonAdapter();
		recyclerView.setAdapter(selectedAdapter);
		selectedAdapter.setOnItemClickListener(new OnItemClickListener()
		{

			@Override
			public void onItemClick(View view, int position)
			{

				// Strip positions equal indexes in selectPersons because PersonAdapter binds
				// straight from that list.
				TeamPerson delPerson = PersonSelection.getInstance().getSelectPersons().get(position);
				for (int i = 0; i < userList.size(); i++)
				{
					if (userList.get(i).getUser_id().equals(delPerson.getUser_id()))
					{
						userList.get(i).setSelect(false);
						break;
					}
				}
				PersonSelection.getInstance().getSelectPersons().remove(position);
				handler.sendEmptyMessage(MSG_LOAD_PERSONS);
			}
		});

		frameList = new ArrayList<TeamGroup>();
		userList = new ArrayList<TeamPerson>();
		searchButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				Intent intent = new Intent(MassSendSelectPersonActivity.this, SearchPersonActivity.class);
				startActivityForResult(intent, REQUEST_SEARCH);
			}
		});

		adapter = new PersonListAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{

				// Rows are the groups, then one divider, then users. With 3 groups, row 3 is the
				// divider, and row 5 maps to user 5 - 3 - 1 = 1.
				if (position < frameList.size())
				{
					Intent intent = new Intent(MassSendSelectPersonActivity.this, MassSendSelectPersonActivity.class);
					intent.putExtra("parentId", frameList.get(position).getId());

					// The child reuses REQUEST_SEARCH so its return goes through the same re-sync
					// branch in onActivityResult.
					startActivityForResult(intent, REQUEST_SEARCH);
				} else if (position != frameList.size())
				{
					TeamPerson person = userList.get(position - frameList.size() - 1);
					// Users with status "0" are locked as already-present recipients and cannot be
					// toggled.
					if (!person.getUser_status().equals("0"))
					{
						person.setSelect(!person.isSelect());

						toggleSelection(person);
						handler.sendEmptyMessage(MSG_LOAD_PERSONS);
					}
				}
			}
		});
		searchButton.setVisibility(View.GONE);
		// The avatar strip is given a fixed height of 40dp converted to pixels.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(context, 40f));
		recyclerView.setLayoutParams(params);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		switch (requestCode)
		{
		case REQUEST_SEARCH:
			if (resultCode == RESULT_SELECTED)
			{
				// Every flag is cleared and then set again, so people deselected in a child level
				// also lose their check here.
				for (int i = 0; i < userList.size(); i++)
				{
					userList.get(i).setSelect(false);
					for (int j = 0; j < PersonSelection.getInstance().getSelectPersons().size(); j++)
					{
						if (userList.get(i).getUser_id().equals(PersonSelection.getInstance().getSelectPersons().get(j).getUser_id()))
						{
							userList.get(i).setSelect(true);
							break;
						}
					}
				}
				handler.sendEmptyMessage(MSG_LOAD_PERSONS);
			}
			break;
		}
	}

	@Override
	public void finish()
	{

		// Setting the result on every finish, including back, makes the parent level always
		// re-sync its selection.
		setResult(RESULT_SELECTED);

		super.finish();
	}

	/**
	 * Brings selectPersons in line with person.isSelect(), matching on user_id rather than object
	 * identity. A present but unselected person is removed; an absent, selected person is added.
	 * When the person is present and selected, the method returns without sending a refresh; every
	 * other path sends one.
	 */
	private void toggleSelection(TeamPerson person)
	{

		for (int i = 0; i < PersonSelection.getInstance().getSelectPersons().size(); i++)
		{
			if (PersonSelection.getInstance().getSelectPersons().get(i).getUser_id().equals(person.getUser_id()))
			{
				if (!person.isSelect())
				{
					PersonSelection.getInstance().getSelectPersons().remove(i);
					handler.sendEmptyMessage(MSG_LOAD_PERSONS);
				}
				return;
			}
		}
		if (person.isSelect())
		{
			PersonSelection.getInstance().getSelectPersons().add(person);
		}
		handler.sendEmptyMessage(MSG_LOAD_PERSONS);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{

		// The title shows the selection count, for example "完成（3）" for three people. The handler
		// updates it later once the menu exists.
		doneMenuItem = menu.add(DONE_TEXT);
		if (PersonSelection.getInstance().getSelectPersons().size() > 0)
		{
			doneMenuItem.setTitle(DONE_TEXT + "（" + PersonSelection.getInstance().getSelectPersons().size() + "）");
		} else
		{
			doneMenuItem.setTitle(DONE_TEXT);
		}
		doneMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		doneMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{

				// With nothing selected, a toast is shown and the screen stays open.
				if (PersonSelection.getInstance().getSelectPersons().size() > 0)
				{
					Intent intent = new Intent(context, MassSendActivity.class);
					startActivity(intent);
					// Other activities are closed through AppManager before this one finishes,
					// once MassSendActivity has been started.
					AppManager.getInstance().closeOtherActivity();
					finish();
				} else
				{
					Toast.makeText(MassSendSelectPersonActivity.this, "至少选择一个成员", Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		});
		return true;
	}

	private void requestPersonList()
	{

		// Posts the form fields user_id and parentid. The reply is sent to the handler as a
		// message so the views are updated on the thread that owns the handler.
		final String url = "http://beework.example/index.php?g=relation&m=comm&a=send_lists";
		FormBody.Builder body = new FormBody.Builder();
		body.add("user_id", UserInfo2.getInstance().getUesr_id());
		body.add("parentid", parentId);
		httpClient.HttpAsynPostRequest(url, body, false, new HttpClient.HttpCallback()
		{
			@Override
			public void onSuccess(JSONObject response)
			{

				Message msg = new Message();
				msg.obj = response;
				msg.what = MSG_LOAD_PERSONS;
				handler.sendMessage(msg);
			}

			@Override
			public void onFailure(int failureType)
			{

			}
		});
	}

	private class PersonListAdapter extends BaseAdapter
	{
		private static final int TYPE_FRAME = 0;
		private static final int TYPE_DIVIDER = 1;
		private static final int TYPE_USER = 2;

		@Override
		public int getCount()
		{

			// Groups, one divider row, then users; nothing at all when both lists are empty
			int count = frameList.size() + 1 + userList.size();
			return count == 1 ? 0 : count;
		}

		@Override
		public Object getItem(int position)
		{

			// Callers work from positions and the backing lists, so no item object is returned.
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

			return 3;
		}

		@Override
		public int getItemViewType(int position)
		{

			// The same groups, divider, users layout as the click handler: position ==
			// frameList.size() is the divider.
			return position < frameList.size() ? TYPE_FRAME : (position == frameList.size() ? TYPE_DIVIDER : TYPE_USER);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{

			switch (getItemViewType(position))
			{
			case TYPE_FRAME:
				FrameViewHolder frameViewHolder;
				if (convertView == null)
				{
					frameViewHolder = new FrameViewHolder();
					convertView = LayoutInflater.from(MassSendSelectPersonActivity.this).inflate(R.layout.item_listview_activity_team_1, null);
					convertView.setTag(frameViewHolder);
					frameViewHolder.nameText = (TextView) convertView.findViewById(R.id.item_listview_activity_team_1_text1);
				} else
				{
					frameViewHolder = (FrameViewHolder) convertView.getTag();
				}
				frameViewHolder.nameText.setText(frameList.get(position).getName());
				// A group with frame_status "0" is drawn in grey; its row can still be opened.
				if (frameList.get(position).getFrame_status().equals("0"))
				{
					frameViewHolder.nameText.setTextColor(getResources().getColor(R.color.text_grey));
				} else
				{
					frameViewHolder.nameText.setTextColor(getResources().getColor(R.color.black));
				}
				break;
			case TYPE_DIVIDER:
				if (convertView == null)
				{
					convertView = LayoutInflater.from(MassSendSelectPersonActivity.this).inflate(R.layout.item_listview_activity_team_3, null);
				}
				final AppCompatCheckBox checkBox = (AppCompatCheckBox) convertView.findViewById(R.id.item_listview_activity_team_3_check);
				// The select-all box is hidden while this level has no users.
				if (userList.size() > 0)
				{
					checkBox.setVisibility(View.VISIBLE);
				} else
				{
					checkBox.setVisibility(View.INVISIBLE);
				}
				checkBox.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{

						// Checking selects only users with status "1". Unchecking deselects and
						// removes every user of this level, whatever its status.
						if (checkBox.isChecked())
						{
							for (int i = 0; i < userList.size(); i++)
							{
								if (userList.get(i).getUser_status().equals("1"))
								{
									userList.get(i).setSelect(true);
									toggleSelection(userList.get(i));
								}
							}
						} else
						{
							for (int i = 0; i < userList.size(); i++)
							{
								userList.get(i).setSelect(false);
								toggleSelection(userList.get(i));
							}
						}
						handler.sendEmptyMessage(MSG_LOAD_PERSONS);
					}
				});
				break;
			case TYPE_USER:
				UserViewHolder viewHolder;
				if (convertView == null)
				{
					convertView = LayoutInflater.from(MassSendSelectPersonActivity.this).inflate(R.layout.item_listview_activity_team_2, null);
					viewHolder = new UserViewHolder();
					viewHolder.avatarView = (CustomImageView) convertView.findViewById(R.id.item_listview_activity_team_2_img);
					viewHolder.nameText = (TextView) convertView.findViewById(R.id.item_listview_activity_team_2_text);
					viewHolder.checkBox = (AppCompatCheckBox) convertView.findViewById(R.id.item_listview_activity_team_2_check);
					viewHolder.checkBox.setVisibility(View.VISIBLE);
					convertView.setTag(viewHolder);
				} else
				{
					viewHolder = (UserViewHolder) convertView.getTag();
				}
				// The user index skips all group rows and the one divider row.
				final TeamPerson person = userList.get(position - frameList.size() - 1);
				viewHolder.checkBox.setOnClickListener(new View.OnClickListener()
				{
					@Override

					public void onClick(View v)
					{

						// The user is looked up again at click time from the position captured in
						// this bind.
						TeamPerson mPerson = userList.get(position - frameList.size() - 1);
						mPerson.setSelect(((AppCompatCheckBox) v).isChecked());
						toggleSelection(mPerson);
						handler.sendEmptyMessage(MSG_LOAD_PERSONS);

					}
				});
				// setChecked does not fire the click listener, so binding a row never changes the
				// selection.
				viewHolder.checkBox.setChecked(person.isSelect());
				// Only status "1" users can be checked; others are shown disabled and in grey.
				if (person.getUser_status().equals("1"))
				{
					viewHolder.checkBox.setEnabled(true);
					viewHolder.nameText.setTextColor(getResources().getColor(R.color.black));
				} else
				{
					viewHolder.checkBox.setEnabled(false);
					viewHolder.nameText.setTextColor(getResources().getColor(R.color.text_grey));
				}
				Glide.with(MassSendSelectPersonActivity.this).load(person.getAvatar()).centerCrop().into(viewHolder.avatarView);
				// The nickname is shown when it is set; otherwise user_nicename is used.
				if (person.getNickname() == null || person.getNickname().isEmpty())
				{
					viewHolder.nameText.setText(person.getUser_nicename());
				} else
				{
					viewHolder.nameText.setText(person.getNickname());
				}
				break;
			}
			return convertView;
		}

		private class UserViewHolder
		{
			CustomImageView avatarView;
			TextView nameText;
			AppCompatCheckBox checkBox;
		}

		private class FrameViewHolder
		{
			TextView nameText;
		}
	}

	private interface OnItemClickListener
	{
		void onItemClick(View view, int position);
	}

	/**
	 * Drives the horizontal strip of selected avatars; its item count is read live from
	 * selectPersons, so the strip tracks every change after a refresh.
	 */
	private class PersonAdapter extends RecyclerView.Adapter<PersonAdapter.PersonViewHolder>
	{

		public OnItemClickListener listener;

		@Override
		public PersonViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{

			View v = LayoutInflater.from(context).inflate(R.layout.item_recyclerview_creatgroup_activity, null);
			return new PersonViewHolder(v);
		}

		@Override
		public void onBindViewHolder(PersonViewHolder holder, int position)
		{

			Glide.with(MassSendSelectPersonActivity.this).load(PersonSelection.getInstance().getSelectPersons().get(position).getAvatar()).placeholder(R.mipmap.icon).centerCrop().into(holder.avatarView);
		}

		@Override
		public int getItemCount()
		{

			return PersonSelection.getInstance().getSelectPersons().size();
		}

		private void setOnItemClickListener(OnItemClickListener listener)
		{

			this.listener = listener;
		}

		public class PersonViewHolder extends RecyclerView.ViewHolder
		{
			public ImageView avatarView;

			public PersonViewHolder(View itemView)
			{

				super(itemView);
				avatarView = (ImageView) itemView.findViewById(R.id.item_recyclerview_creatgroup_activity_image);
				itemView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{

						if (listener != null)
						{
							// getLayoutPosition gives the row's current index, which the listener
							// uses to index into selectPersons.
							listener.onItemClick(v, getLayoutPosition());
						}
					}
				});
			}
		}
	}

}
