// Part of the RongCloud IMKit/IMLib replacement: the base of every message content type. A type
// encodes itself with encode() and is rebuilt on the receiving side by its public (byte[]) constructor.
package io.rong.imlib.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MessageContent implements Parcelable {
    /** The sender's info, carried in the content when the kit attaches it (RongIM.setMessageAttachedUserInfo). */
    private UserInfo userInfo;

    public abstract byte[] encode();

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    /** The user info as {"id","name","portrait"}, or null when there is none. */
    public JSONObject getJSONUserInfo() {
        if (userInfo == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("id", userInfo.getUserId());
            json.put("name", userInfo.getName());
            if (userInfo.getPortraitUri() != null) {
                json.put("portrait", userInfo.getPortraitUri().toString());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    public UserInfo parseJsonToUserInfo(JSONObject json) {
        String portrait = json.optString("portrait");
        return new UserInfo(json.optString("id"), json.optString("name"), TextUtils.isEmpty(portrait) ? null : Uri.parse(portrait));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** Built-in types parcel as their encoded form. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(encode());
    }
}
