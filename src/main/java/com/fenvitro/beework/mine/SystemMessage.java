/*
 * Data holder for one system message, each property a String. The underscore accessor names, such
 * as setMes_title, rather than the field names decide which JSON keys fastjson fills when
 * SystemMessageActivity parses the message array into this class.
 */
package com.fenvitro.beework.mine;

/**
 * 系统消息实体类
 */
public class SystemMessage {
    private String mesTitle;
    private String mesDate;
    private String mesExtra;
    private String mesId;
    private String mesLink;

    public String getMes_title() {
        return mesTitle;
    }

    public void setMes_title(String mesTitle) {
        this.mesTitle = mesTitle;
    }

    public String getMes_date() {
        return mesDate;
    }

    public void setMes_date(String mesDate) {
        this.mesDate = mesDate;
    }

    public String getMes_extra() {
        return mesExtra;
    }

    public void setMes_extra(String mesExtra) {
        this.mesExtra = mesExtra;
    }

    public String getMes_id() {
        return mesId;
    }

    public void setMes_id(String mesId) {
        this.mesId = mesId;
    }

    public String getMes_link() {
        return mesLink;
    }

    public void setMes_link(String mesLink) {
        this.mesLink = mesLink;
    }
}
