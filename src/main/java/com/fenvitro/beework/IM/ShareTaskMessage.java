/*
 * Defines a message content registered under the tag "WSD:STMsg" as counted and persisted,
 * carrying a shared task's oid, title, end time, body text and image list plus sender info. It
 * converts to and from UTF-8 JSON through encode and the byte-array constructor, and to and from a
 * Parcel through writeToParcel and the Parcel constructor, which must keep the same field order.
 */
package com.fenvitro.beework.IM;

import android.os.Parcel;
import android.text.TextUtils;

import io.rong.common.ParcelUtils;
import io.rong.common.RLog;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "WSD:STMsg",flag = MessageTag.ISCOUNTED|MessageTag.ISPERSISTED)
public class ShareTaskMessage extends MessageContent {
    private static final String TAG = "ShareTaskMessage";

    //oid,标题，截至日期，内容，配图
    private String oid;
    private String title;
    private String endtime;
    private String content;
    /**
     * Image entries, sent in JSON under the key "result".
     */
    private ArrayList<String> imgs;

    /**
     * Rebuilds messages through the Parcel constructor.
     */
    public static final Creator<ShareTaskMessage> CREATOR = new Creator<ShareTaskMessage>() {
        @Override
        public ShareTaskMessage createFromParcel(Parcel parcel) {
            return new ShareTaskMessage(parcel);
        }

        @Override
        public ShareTaskMessage[] newArray(int i) {
            return new ShareTaskMessage[i];
        }
    };

    /**
     * Sets only fields whose keys exist, so absent keys leave them null. A JSON parse error is
     * logged, and the object keeps whatever fields were set before it.
     */
    public ShareTaskMessage(byte[] data) {
        String jsonStr = null;

        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            if(jsonObj.has("oid")) this.setOid(jsonObj.optString("oid"));
            if(jsonObj.has("title")) this.setTitle(jsonObj.optString("title"));
            if(jsonObj.has("endtime")) this.setEndtime(jsonObj.optString("endtime"));
            if(jsonObj.has("content")) this.setContent(jsonObj.optString("content"));

            // Each element of "result" is read as a string into a new list.
            if(jsonObj.has("result")){
               JSONArray jsonArray = jsonObj.getJSONArray("result");
               ArrayList<String> list = new ArrayList<>();
                for(int i=0;i<jsonArray.length();i++){
                    list.add(jsonArray.getString(i));
                }
                this.setImgs(list);
            }
            if (jsonObj.has("user"))
                this.setUserInfo(parseJsonToUserInfo(jsonObj.getJSONObject("user")));

        } catch (JSONException e) {
            RLog.e(TAG, "JSONException " + e.getMessage());
        }

    }

    /**
     * Writes only non-empty strings, so a title of "" is omitted and decodes back as null; the
     * image list is written whenever it is non-null, even when empty. The returned bytes are null
     * only if the UTF-8 conversion throws.
     */
    @Override
    public byte[] encode() {
        JSONObject jsonObj = new JSONObject();

        try {
            if (!TextUtils.isEmpty(this.getOid()))
                jsonObj.put("oid", this.getOid());
            if (!TextUtils.isEmpty(this.getTitle()))
                jsonObj.put("title", this.getTitle());
            if (!TextUtils.isEmpty(this.getEndtime()))
                jsonObj.put("endtime", this.getEndtime());
            if (!TextUtils.isEmpty(this.getContent()))
                jsonObj.put("content", this.getContent());
            if (this.getImgs()!=null)
                jsonObj.putOpt("result", new JSONArray(this.getImgs()));
            if (this.getJSONUserInfo()!=null)
                jsonObj.putOpt("user",this.getJSONUserInfo());
        } catch (JSONException e) {
            RLog.e(TAG, "JSONException " + e.getMessage());
        }

        byte[] data = null;

        try {
            data = jsonObj.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order here must match the Parcel constructor: oid, title, endtime, content, image list,
        // user info.
        ParcelUtils.writeToParcel(dest, this.getOid());
        ParcelUtils.writeToParcel(dest, this.getTitle());
        ParcelUtils.writeToParcel(dest, this.getEndtime());
        ParcelUtils.writeToParcel(dest, this.getContent());
        ParcelUtils.writeListToParcel(dest,this.getImgs());
        ParcelUtils.writeToParcel(dest, this.getUserInfo());
    }

    /**
     * Reads fields in writeToParcel's order; a change to either method needs the same change in
     * the other.
     */
    public ShareTaskMessage(Parcel parcel) {
        this.setOid(ParcelUtils.readFromParcel(parcel));
        this.setTitle(ParcelUtils.readFromParcel(parcel));
        this.setEndtime(ParcelUtils.readFromParcel(parcel));
        this.setContent(ParcelUtils.readFromParcel(parcel));
        this.setImgs(ParcelUtils.readListFromParcel(parcel, String.class));
        this.setUserInfo(ParcelUtils.readFromParcel(parcel, UserInfo.class));
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getEndtime() {
        return endtime;
    }

    public void setEndtime(String endtime) {
        this.endtime = endtime;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<String> getImgs() {
        return imgs;
    }

    public void setImgs(ArrayList<String> imgs) {
        this.imgs = imgs;
    }

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }



}
