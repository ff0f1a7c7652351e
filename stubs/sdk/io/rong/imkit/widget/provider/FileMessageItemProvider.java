// Part of the RongCloud IMKit/IMLib replacement: draws files by name and size; a tap opens the file.
package io.rong.imkit.widget.provider;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.message.FileMessage;

@ProviderTag(messageContent = FileMessage.class)
public class FileMessageItemProvider extends IContainerItemProvider.MessageProvider<FileMessage> {

    @Override
    public View newView(Context context, ViewGroup group) {
        return Bubbles.text(context);
    }

    @Override
    public void bindView(View view, int position, FileMessage content, UIMessage message) {
        Bubbles.place(view, message);
        ((TextView) view).setText("[文件] " + content.getName() + "\n" + Formatter.formatFileSize(view.getContext(), content.getSize()));
    }

    @Override
    public Spannable getContentSummary(FileMessage content) {
        return new SpannableString("[文件] " + content.getName());
    }

    @Override
    public void onItemClick(View view, int position, FileMessage content, UIMessage message) {
        // This stub passes the remote url, or else the local path, straight to ACTION_VIEW with no
        // MIME type. IMKit instead opens its own file preview screen, which downloads the file
        // first when needed.
        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                content.getMediaUrl() != null ? content.getMediaUrl() : content.getLocalPath()));
    }
}
