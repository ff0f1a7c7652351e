/*
 * Plain data holder for one group: id, name, avatar, owner id, level and a selection flag, all
 * read and written through accessors with no checks.
 */
package com.fenvitro.beework.IM;

public class GroupInfo {
    private String groupId;
    private String groupName;
    private String groupAvatar;
    private String ownerId;
    private String level;
    private boolean selected;

    public GroupInfo() {
    }

    /**
     * Accessor names differ from the field names: get/setOwner_id map to ownerId, getGname to
     * groupName, getGavatar to groupAvatar and getGid to groupId.
     */
    public String getOwner_id() {
        return this.ownerId;
    }

    public void setOwner_id(String owner_id) {
        this.ownerId = owner_id;
    }

    public String getGname() {
        return groupName;
    }

    public void setGname(String gname) {
        this.groupName = gname;
    }

    public String getGavatar() {
        return groupAvatar;
    }

    public void setGavatar(String gavatar) {
        this.groupAvatar = gavatar;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }


    public String getGid() {
        return groupId;
    }

    public void setGid(String gid) {
        this.groupId = gid;
    }

    public boolean isSelect() {
        return this.selected;
    }

    public void setSelect(boolean select) {
        this.selected = select;
    }

}
