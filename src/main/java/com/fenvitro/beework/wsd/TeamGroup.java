/*
 * Data holder for one group row parsed from the response's "frame" array. TeamActivity reads its
 * id and name to open the next level, and its frame status to decide whether the group can be
 * opened and how its name is coloured.
 */
package com.fenvitro.beework.wsd;

public class TeamGroup {
    private String id;
    private String parentid;
    private String name;
    private String cid;
    /**
     * "1" lets TeamActivity open the group, "0" draws its name grey, and any other value gives a
     * black name that cannot be opened.
     */
    private String frameStatus;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getFrame_status() {
        return frameStatus;
    }

    public void setFrame_status(String frameStatus) {
        this.frameStatus = frameStatus;
    }
}
