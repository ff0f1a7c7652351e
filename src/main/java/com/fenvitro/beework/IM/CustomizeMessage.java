/*
 * Defines a persisted chat message type tagged "app:custom" that carries a text, an optional extra
 * string and the sender's user info held by the parent class. It travels in two forms. encode and
 * the byte[] constructor convert it to and from UTF-8 JSON for the network. writeToParcel and the
 * Parcel constructor copy it between processes. Each pair must stay symmetric: in JSON keys for
 * the first, in field order for the second.
 */
package com.fenvitro.beework.IM;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import io.rong.common.ParcelUtils;
import io.rong.common.RLog;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义消息,继承自 {@link MessageContent}
 * 1.使用{@link MessageTag}注解消息名,消息属性
 * 2.实现{@link Parcelable}接口实现
  */
@MessageTag(value = "app:custom", flag = MessageTag.ISPERSISTED)
public class CustomizeMessage extends MessageContent {
    private static final String TAG = "CustomizeMessage";

    /**
     * This initial value survives decoding whenever the incoming JSON has no "message" key.
     */
    private String message = "test"; // 文本

    /**
     * Android uses this to rebuild instances from a Parcel; it delegates to the Parcel
     * constructor.
     */
    public static final Creator<CustomizeMessage> CREATOR = new Creator<CustomizeMessage>() { // 反序列化时候调用
        @Override
        public CustomizeMessage createFromParcel(Parcel parcel) {
            return new CustomizeMessage(parcel);
        }

        @Override
        public CustomizeMessage[] newArray(int i) {
            return new CustomizeMessage[i];
        }
    };
    protected String extra; // 可选字段信息

    protected CustomizeMessage() {
    }

    public CustomizeMessage(String message) { // 构造函数
        setMessage(message);
    }

    public CustomizeMessage(byte[] data) { // 由网络数据解析消息
        String jsonStr = null;
        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            // Each key is optional; for example {"message":"hi"} sets only the text and leaves
            // extra null and the user info unset.
            if (jsonObj.has("message"))
                setMessage(jsonObj.optString("message"));
            if (jsonObj.has("extra"))
                setExtra(jsonObj.optString("extra"));
            if (jsonObj.has("user"))
                setUserInfo(parseJsonToUserInfo(jsonObj.getJSONObject("user")));
            // 解析数据user对象存储在父类中
        } catch (JSONException e) {
            RLog.e(TAG, "JSONException " + e.getMessage());
        }
    }

    /**
     * 将消息转换为网络传输可用的数据
     */
    @Override
    public byte[] encode() {
        JSONObject jsonObj = new JSONObject();
        try {
            // Empty or null values are left out of the JSON, so a decoded copy treats them as
            // absent: an empty extra comes back as null, and an empty message as the field's
            // initial text.
            if (!TextUtils.isEmpty(getMessage()))
                jsonObj.put("message", getMessage());

            if (!TextUtils.isEmpty(getExtra()))
                jsonObj.put("extra", getExtra());

            if (getJSONUserInfo() != null)
                jsonObj.putOpt("user", getJSONUserInfo());// 父类中的方法用于填充信息
        } catch (JSONException e) {
            RLog.e(TAG, "JSONException " + e.getMessage());
        }

        try {
            return jsonObj.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // This is reached only when UTF-8 encoding fails.
        return null;
    }

    /**
     * Builds through the protected no-argument constructor, with the same result as the public
     * String constructor.
     */
    public static CustomizeMessage obtain(String message) {
        CustomizeMessage customizeMessage = new CustomizeMessage();
         customizeMessage.setMessage(message);
        return customizeMessage;
    }

    /**
     * 从 Parcel 中读取消息内容
     */
    public CustomizeMessage(Parcel in) {
        // Reads must follow writeToParcel's order exactly: message, then extra, then user info.
        setMessage(ParcelUtils.readFromParcel(in));
        setExtra(ParcelUtils.readFromParcel(in));
        setUserInfo(ParcelUtils.readFromParcel(in, UserInfo.class));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, getMessage());
        ParcelUtils.writeToParcel(dest, getExtra());
        ParcelUtils.writeToParcel(dest, getUserInfo());
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
