// Part of the RongCloud IMKit/IMLib replacement: a voice clip. Its audio travels inside the message
// (base64, as RongCloud's voice messages do) and is written to a local file where it is received.
package io.rong.message;

import android.net.Uri;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import io.rong.common.RLog;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import org.json.JSONObject;

@MessageTag(value = "RC:VcMsg", flag = MessageTag.ISCOUNTED)
public class VoiceMessage extends MessageContent {
    private Uri uri;
    private int duration;

    private VoiceMessage() {
    }

    public VoiceMessage(byte[] data) {
        JSONObject json = Contents.read(this, data);
        duration = json.optInt("duration");
        try {
            File file = File.createTempFile("voice", ".amr");
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(Base64.decode(json.optString("content"), Base64.NO_WRAP));
            }
            uri = Uri.fromFile(file);
        } catch (IOException e) {
            RLog.e("VoiceMessage", "IOException " + e.getMessage());
        }
    }

    /** A recorded file (a file:// uri) and its length in seconds. */
    public static VoiceMessage obtain(Uri uri, int duration) {
        VoiceMessage message = new VoiceMessage();
        message.uri = uri;
        message.duration = duration;
        return message;
    }

    public Uri getUri() {
        return uri;
    }

    public int getDuration() {
        return duration;
    }

    @Override
    public byte[] encode() {
        String audio = "";
        try {
            audio = Base64.encodeToString(Files.readAllBytes(new File(uri.getPath()).toPath()), Base64.NO_WRAP);
        } catch (IOException e) {
            RLog.e("VoiceMessage", "IOException " + e.getMessage());
        }
        return Contents.write(this, "content", audio, "duration", duration);
    }
}
