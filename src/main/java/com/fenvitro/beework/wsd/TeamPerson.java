/*
 * Data holder for one member parsed from the response's "users" array. TeamActivity uses the id,
 * avatar, names and status to draw rows, fill team_person and refresh the chat user cache. A
 * non-empty nickname wins over user_nicename wherever a display name is chosen.
 */
package com.fenvitro.beework.wsd;

public class TeamPerson {
    private String userId;
    private String userNicename;
    private String avatar;
    /**
     * "1" allows opening the member's detail screen and draws the name black. Any other value
     * greys the name and shows a toast on tap.
     */
    private String userStatus;
    private String nickname;
    /**
     * Selection state carried with the person through isSelect and setSelect. TeamActivity does
     * not use it.
     */
    private boolean selected;

    public boolean isSelect() {
        return selected;
    }

    public void setSelect(boolean selected) {
        this.selected = selected;
    }

    public String getUser_id() {
        return userId;
    }

    public void setUser_id(String userId) {
        this.userId = userId;
    }

    public String getUser_nicename() {
        return userNicename;
    }

    public void setUser_nicename(String userNicename) {
        this.userNicename = userNicename;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getUser_status() {
        return userStatus;
    }

    public void setUser_status(String userStatus) {
        this.userStatus = userStatus;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
