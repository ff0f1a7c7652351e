/*
 * Holds one person's uid, display name, group nickname and avatar URL; fastjson fills it from the
 * member-list response by matching JSON keys to these properties, and it is Serializable so it can
 * be put into an intent or bundle.
 */
package com.fenvitro.beework.IM;

import java.io.Serializable;

/**
 * 群成员/联系人
 */
public class Bean_Person implements Serializable {
    private String uid;
    private String user_nicename;
    // 群昵称
    private String nickname;
    private String avatar;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUser_nicename() {
        return user_nicename;
    }

    public void setUser_nicename(String user_nicename) {
        this.user_nicename = user_nicename;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
