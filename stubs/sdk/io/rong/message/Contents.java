// Part of the RongCloud IMKit/IMLib replacement: the JSON form shared by the built-in content types
// (their fields plus "user", the sender's attached info).
package io.rong.message;

import java.nio.charset.StandardCharsets;

import io.rong.common.RLog;
import io.rong.imlib.model.MessageContent;

import org.json.JSONException;
import org.json.JSONObject;

final class Contents {

    /** Reads encoded JSON, taking the attached user info into the content; bad JSON gives an empty object. */
    static JSONObject read(MessageContent content, byte[] data) {
        try {
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            if (json.has("user")) {
                content.setUserInfo(content.parseJsonToUserInfo(json.getJSONObject("user")));
            }
            return json;
        } catch (JSONException e) {
            RLog.e("Contents", "JSONException " + e.getMessage());
            return new JSONObject();
        }
    }

    /** Encodes name/value pairs (null values left out) plus the attached user info. */
    static byte[] write(MessageContent content, Object... pairs) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                json.putOpt((String) pairs[i], pairs[i + 1]);
            }
            json.putOpt("user", content.getJSONUserInfo());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }
}
