// Part of the RongCloud IMKit/IMLib replacement: message providers, which draw one content type in
// the message list (the type is named by the provider's @ProviderTag).
package io.rong.imkit.widget.provider;

import android.content.Context;
import android.text.Spannable;
import android.view.View;
import android.view.ViewGroup;

import io.rong.imkit.R;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imkit.utilities.OptionsPopupDialog;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;

public interface IContainerItemProvider {

    abstract class MessageProvider<T extends MessageContent> {

        public abstract View newView(Context context, ViewGroup group);

        public abstract void bindView(View view, int position, T content, UIMessage message);

        /** The one-line summary of a content (for conversation lists). */
        public abstract Spannable getContentSummary(T content);

        public abstract void onItemClick(View view, int position, T content, UIMessage message);

        /** Offers to delete the message, and to recall it while it is the user's own and recent enough. */
        public void onItemLongClick(View view, int position, T content, UIMessage message) {
            final Context context = view.getContext();
            final Message m = message.getMessage();
            long age = System.currentTimeMillis() - RongIM.getInstance().getDeltaTime() - m.getSentTime();
            boolean recall = m.getMessageDirection() == Message.MessageDirection.SEND && m.getSentStatus() == Message.SentStatus.SENT
                    && context.getResources().getBoolean(R.bool.rc_enable_message_recall)
                    && age <= context.getResources().getInteger(R.integer.rc_message_recall_interval) * 1000L;
            String delete = context.getString(R.string.rc_dialog_item_message_delete);
            String[] items = recall ? new String[]{delete, context.getString(R.string.rc_dialog_item_message_recall)} : new String[]{delete};
            OptionsPopupDialog.newInstance(context, items).setOptionsPopupDialogListener(new OptionsPopupDialog.OnOptionsItemClickedListener() {
                @Override
                public void onOptionsItemClicked(int which) {
                    if (which == 0) {
                        RongIM.getInstance().deleteMessages(new int[]{m.getMessageId()}, null);
                    } else {
                        UserInfo me = RongUserInfoManager.getInstance().getUserInfo(m.getSenderUserId());
                        RongIM.getInstance().recallMessage(m, context.getString(R.string.rc_user_recalled_message, me == null ? "" : me.getName()));
                    }
                }
            }).show();
        }
    }
}
