/*
 * Defines a media message content registered under "WSD:VideoMsg" as counted and persisted,
 * carrying a video's thumbnail, address, time string and progress value alongside the local path
 * and remote media URL kept by the superclass. It round-trips through UTF-8 JSON (encode and the
 * byte-array constructor) and through a Parcel (writeToParcel and the Parcel constructor), whose
 * field orders must agree. The fileUrl accessors map onto the superclass media URL, so the JSON
 * key "fileUrl" and getMediaUrl refer to the same value.
 */
package com.fenvitro.beework.IM;

import android.net.Uri;
import android.os.Parcel;
import android.text.TextUtils;

import io.rong.common.ParcelUtils;
import io.rong.common.RLog;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.UserInfo;
import io.rong.message.MediaMessageContent;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "WSD:VideoMsg", flag = MessageTag.ISCOUNTED|MessageTag.ISPERSISTED)
public class VideoMessage extends MediaMessageContent {

    private static final String TAG = "VideoMessage";

    private String videoThumb;
    private String videoUrl;
    private String videoTime;
    /**
     * Sent in JSON only when above zero, so zero or negative values decode as 0.
     */
    private int progress;

    public static final Creator<VideoMessage> CREATOR = new Creator<VideoMessage>() {

        @Override
        public VideoMessage createFromParcel(Parcel source) {
            return new VideoMessage(source);
        }

        @Override
        public VideoMessage[] newArray(int size) {
            return new VideoMessage[size];
        }
    };

    /**
     * Builds an outgoing message; local path and media URL are left for the superclass setters.
     */
    public VideoMessage(String videoThumb, String videoUrl, String videoTime) {
        this.setVideoThumb(videoThumb);
        this.setVideoUrl(videoUrl);
        this.setVideoTime(videoTime);
    }
    public VideoMessage() {
    }

    /**
     * Restores fields from JSON, reading "localPath" and "fileUrl" as Uris. Absent keys leave
     * fields unset, and a parse error is logged while fields set before it are kept.
     */
    public VideoMessage(byte[] data) {
        String jsonStr = null;

        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            if (jsonObj.has("localPath")) {
                setLocalPath(Uri.parse(jsonObj.optString("localPath")));
            }
            if (jsonObj.has("fileUrl")) {
                setFileUrl(Uri.parse(jsonObj.optString("fileUrl")));
            }
            if(jsonObj.has("videoThumb")) this.setVideoThumb(jsonObj.optString("videoThumb"));
            if(jsonObj.has("videoUrl")) this.setVideoUrl(jsonObj.optString("videoUrl"));
            if(jsonObj.has("videoTime")) this.setVideoTime(jsonObj.optString("videoTime"));
            // optInt yields 0 when the value cannot be read as a number.
            if(jsonObj.has("progress")) this.setProgress(jsonObj.optInt("progress"));

            if (jsonObj.has("user"))
                this.setUserInfo(parseJsonToUserInfo(jsonObj.getJSONObject("user")));
        } catch (JSONException e) {
            RLog.e(TAG, "JSONException " + e.getMessage());
        }
    }

    /**
     * Mirrors the byte-array constructor: Uris are written as strings, and empty strings and
     * non-positive progress are left out, so a progress of -1 comes back as 0.
     */
    @Override
    public byte[] encode() {
        JSONObject jsonObj = new JSONObject();

        try {
            if (getLocalPath() != null) {
                jsonObj.put("localPath",getLocalPath().toString());
            }
            // Reads the superclass media URL, the same value getFileUrl returns.
            if (getMediaUrl() != null) {
                jsonObj.put("fileUrl",getMediaUrl().toString());
            }
            if(!TextUtils.isEmpty(this.getVideoThumb()))
                jsonObj.put("videoThumb",this.getVideoThumb());
            if(!TextUtils.isEmpty(this.getVideoUrl()))
                jsonObj.put("videoUrl",this.getVideoUrl());
            if(!TextUtils.isEmpty(this.getVideoTime()))
                jsonObj.put("videoTime",this.getVideoTime());
            if(this.getProgress()>0)
                jsonObj.put("progress",this.getProgress());

            if (this.getJSONUserInfo() != null)
                jsonObj.putOpt("user", this.getJSONUserInfo());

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

    /**
     * Order must match the Parcel constructor: local path, file URL, thumb, URL, time, progress,
     * user info.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, getLocalPath());
        ParcelUtils.writeToParcel(dest, getFileUrl());
        ParcelUtils.writeToParcel(dest, this.getVideoThumb());
        ParcelUtils.writeToParcel(dest, this.getVideoUrl());
        ParcelUtils.writeToParcel(dest, this.getVideoTime());
        // Written as an int and read back with readIntFromParcel.
        ParcelUtils.writeToParcel(dest, this.getProgress());
        ParcelUtils.writeToParcel(dest, this.getUserInfo());
    }

    public VideoMessage(Parcel in) {
        setLocalPath(ParcelUtils.readFromParcel(in,Uri.class));
        setFileUrl(ParcelUtils.readFromParcel(in,Uri.class));
        this.setVideoThumb(ParcelUtils.readFromParcel(in));
        this.setVideoUrl(ParcelUtils.readFromParcel(in));
        this.setVideoTime(ParcelUtils.readFromParcel(in));
        this.setProgress(ParcelUtils.readIntFromParcel(in));
        this.setUserInfo(ParcelUtils.readFromParcel(in,UserInfo.class));
    }

    public String getVideoThumb() {
        return videoThumb;
    }

    public void setVideoThumb(String videoThumb) {
        this.videoThumb = videoThumb;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getVideoTime() {
        return videoTime;
    }

    public void setVideoTime(String videoTime) {
        this.videoTime = videoTime;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    /**
     * Exposes the superclass media URL under the name used by the JSON key.
     */
    public Uri getFileUrl() {
        return getMediaUrl();
    }

    public void setFileUrl(Uri fileUrl) {
        this.setMediaUrl(fileUrl);
    }
}
