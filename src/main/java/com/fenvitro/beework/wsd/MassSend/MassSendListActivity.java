/*
 * Lists saved mass-send messages and starts new ones. The messages are read as a JSON array from
 * the "MassSend" shared preferences and reloaded on every resume, so messages stored while another
 * screen was open appear on return. The new button resets the shared PersonSelection lists before
 * opening the recipient picker. Each row's detail button opens MassSendActivity with that
 * message's target ids.
 */
package com.fenvitro.beework.wsd.MassSend;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.fenvitro.beework.R;
import com.fenvitro.beework.main.BaseActivity;
import com.fenvitro.beework.wsd.PersonSelection;

import java.util.ArrayList;
import java.util.List;

public class MassSendListActivity extends BaseActivity
{
	private static final String TITLE = "群发";

	private TextView newButton;
	private ListView listView;
	/**
	 * Replaced wholesale by each successful load; the adapter reads this field on every call, so
	 * it always sees the newest list.
	 */
	private List<MassSendMessage> sendList;
	private MassListAdapter adapter;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_mass_send_list);
		setTitle(TITLE);
		initViews();
	}

	protected void initViews()
	{

		newButton = (TextView) findViewById(R.id.fragment_mass_send_list_new);
		listView = (ListView) findViewById(R.id.fragment_mass_send_list_listview);
		sendList = new ArrayList<MassSendMessage>();
		adapter = new MassListAdapter();
		listView.setAdapter(adapter);

		newButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(MassSendListActivity.this, MassSendSelectPersonActivity.class);
				// Both shared lists are cleared so the picker starts with no one selected and no
				// one shown as an existing recipient.
				PersonSelection.getInstance().getSelectPersons().clear();
				PersonSelection.getInstance().getOldPersons().clear();
				startActivity(intent);

			}
		});
		// onResume follows onCreate, so on first start the list is loaded twice.
		loadMassSendList();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		loadMassSendList();
	}

	private void loadMassSendList()
	{

		SharedPreferences preferences = this.getSharedPreferences("MassSend", MODE_PRIVATE);
		// A missing or empty stored value leaves sendList as it was, which on first load is the
		// empty list built in initViews.
		if (!TextUtils.isEmpty(preferences.getString("MassSendList", "")))
		{
			sendList = JSONArray.parseArray(preferences.getString("MassSendList", ""), MassSendMessage.class);
		}
		adapter.notifyDataSetChanged();
		// Scrolls to the last row, where the newest appended message sits.
		listView.setSelection(adapter.getCount() - 1);
	}

	private class MassListAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{

			return sendList.size();
		}

		@Override
		public Object getItem(int position)
		{

			return sendList.get(position);
		}

		@Override
		public long getItemId(int position)
		{

			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{

			ViewHolder viewHolder;
			if (convertView == null)
			{
				convertView = LayoutInflater.from(MassSendListActivity.this).inflate(R.layout.item_listview_fragment_mass_send_list, null);
				viewHolder = new ViewHolder();

				viewHolder.timeText = (TextView) convertView.findViewById(R.id.item_listview_fragment_mass_send_list_text1);
				viewHolder.targetText = (TextView) convertView.findViewById(R.id.item_listview_fragment_mass_send_list_text2);
				viewHolder.contentText = (TextView) convertView.findViewById(R.id.item_listview_fragment_mass_send_list_text3);
				viewHolder.detailButton = (TextView) convertView.findViewById(R.id.item_listview_fragment_mass_send_list_text4);
				convertView.setTag(viewHolder);
			} else
			{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.timeText.setText(sendList.get(position).getTime());
			// The label shows only how many target ids the message has, not who they are.
			viewHolder.targetText.setText("收信人：" + sendList.get(position).getmTargerIds().size() + " 名联系人");
			viewHolder.contentText.setText(sendList.get(position).getContent());
			// The listener is reattached on every bind because recycled row views would otherwise
			// keep the position of the row they last showed.
			viewHolder.detailButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{

					Intent intent = new Intent(MassSendListActivity.this, MassSendActivity.class);
					ArrayList<String> list = new ArrayList<String>();
					// The ids are copied into an ArrayList because putStringArrayListExtra only
					// accepts that type.
					list.addAll(sendList.get(position).getmTargerIds());
					intent.putStringArrayListExtra("mTargetIds", list);
					startActivity(intent);
				}
			});
			return convertView;
		}

		private class ViewHolder
		{

			TextView timeText;
			TextView targetText;
			TextView contentText;
			TextView detailButton;
		}
	}
}
