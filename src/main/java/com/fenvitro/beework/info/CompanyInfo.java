/*
 * Keeps one shared set of company profile strings for the whole process. getInstance creates the
 * object on its first call and returns that same object afterwards, so a value set through one
 * caller is seen by every other. All fields stay null until a setter fills them.
 */
package com.fenvitro.beework.info;

/**
 * 单例模式
 */
public class CompanyInfo {
    /**
     * Null until the first getInstance call.
     */
    private static CompanyInfo instance = null;
    private String scale;
    private String cid;
    private String background;
    private String profile;
    private String avatar;
    private String truename;
    private String name;
    private String owneravatar;

    public String getOwneravatar() {
        return owneravatar;
    }

    public void setOwneravatar(String owneravatar) {
        this.owneravatar = owneravatar;
    }

    public static CompanyInfo getInstance(){
        if (null == instance){
            instance = new CompanyInfo();
        }
        return  instance;
    }

    /**
     * Private, so the only way to get an object is getInstance, which keeps it to a single
     * instance.
     */
    private CompanyInfo(){

    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public String getScale() {
        return scale;
    }

    public void setScale(String scale) {
        this.scale = scale;
    }

    public String getTruename() {
        return truename;
    }

    public void setTruename(String truename) {
        this.truename = truename;
    }
}
