/*
 * Extends the Rong conversation fragment so the input extension bar can be hidden and the message
 * list uses ConversationAdapter, which can be redrawn on demand.
 */
package com.fenvitro.beework.IM;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenvitro.beework.R;

import io.rong.imkit.RongExtension;
import io.rong.imkit.fragment.ConversationFragment;
import io.rong.imkit.widget.adapter.MessageListAdapter;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

public class ConversationFragmentEx extends ConversationFragment {
	
	private RongExtension extension;
	private boolean extensionHidden;
	private ConversationAdapter adapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View ret = super.onCreateView(inflater, container, savedInstanceState);
		
		extension = (RongExtension) ret.findViewById(R.id.rc_extension);
		// The flag is read only here, so hideRongExtension takes effect only when it is called
		// before the view is created.
		if (extensionHidden)
			extension.setVisibility(View.GONE);
		return ret;
	}
	
	@Override
	public boolean onResendItemClick(Message message) {
		return false;
	}
	
	@Override
	public void onReadReceiptStateClick(Message message) {
		// Read-receipt clicks are swallowed for every conversation type; the group branch is
		// empty.
		if (message.getConversationType() == Conversation.ConversationType.GROUP) {// 群聊回执点击暂不处理
		}
	}
	
	public void hideRongExtension() {
		this.extensionHidden = true;
	}
	
	@Override
	public MessageListAdapter onResolveAdapter(Context context) {
		// The adapter is kept so refreshList can redraw it; calling refreshList before this point
		// does nothing.
		adapter = new ConversationAdapter(context);
		return adapter;
	}
	
	public void refreshList() {
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}
}
