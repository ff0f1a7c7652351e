// Part of the RongCloud IMKit/IMLib replacement: a command (name and data) that the backend sends to
// a client; delivered only, never shown or stored.
package io.rong.message;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import org.json.JSONObject;

@MessageTag(value = "RC:CmdMsg", flag = MessageTag.NONE)
public class CommandMessage extends MessageContent {
    private final String name;
    private final String data;

    public CommandMessage(byte[] bytes) {
        JSONObject json = Contents.read(this, bytes);
        name = json.optString("name");
        data = json.optString("data");
    }

    public String getName() {
        return name;
    }

    public String getData() {
        return data;
    }

    @Override
    public byte[] encode() {
        return Contents.write(this, "name", name, "data", data);
    }
}
