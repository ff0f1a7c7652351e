// Part of the RongCloud IMKit/IMLib replacement: a file, sent by its name and size and the url it
// was uploaded to.
package io.rong.message;

import android.net.Uri;
import android.text.TextUtils;

import io.rong.imlib.MessageTag;

import org.json.JSONObject;

@MessageTag(value = "RC:FileMsg", flag = MessageTag.ISCOUNTED)
public class FileMessage extends MediaMessageContent {
    private String name;
    private long size;

    private FileMessage() {
    }

    public FileMessage(byte[] data) {
        JSONObject json = Contents.read(this, data);
        name = json.optString("name");
        size = json.optLong("size");
        String url = json.optString("fileUrl");
        setMediaUrl(TextUtils.isEmpty(url) ? null : Uri.parse(url));
    }

    /**
     * The name and size are taken as given; RongIMLib's FileMessage.obtain takes only the local
     * uri and reads them from the file.
     */
    public static FileMessage obtain(String name, long size, Uri localPath) {
        FileMessage message = new FileMessage();
        message.name = name;
        message.size = size;
        message.setLocalPath(localPath);
        return message;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    @Override
    public byte[] encode() {
        return Contents.write(this, "name", name, "size", size, "fileUrl", getMediaUrl() == null ? null : getMediaUrl().toString());
    }
}
