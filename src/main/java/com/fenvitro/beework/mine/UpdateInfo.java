/*
 * Holds the four string fields of an app update record (download address, type, change log and
 * version), each with a plain getter and setter and no checks, so any field stays null until it is
 * set.
 */
package com.fenvitro.beework.mine;

/**
 * 软件信息数据模型类
 */
public class UpdateInfo {
    private String url;    //新版本下载地址
    private String type;
    private String updatelog;  //新版本特性描述
    private String version;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUpdatelog() {
        return updatelog;
    }

    public void setUpdatelog(String updatelog) {
        this.updatelog = updatelog;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
