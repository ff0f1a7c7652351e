/*
 * Plain data holder for one material entry: its id, thumbnail, download link, name, date, file
 * size, local file name, a process value and a status code whose values the class comment lists.
 * Every field has a matching getter and setter, and there is no other logic.
 */
package com.fenvitro.beework.wsd.Database;

/**
 * 素材库的一条素材
 * status：0 已下载，1 未下载，2 下载中，3 已暂停，4 需重新下载
 */
public class MaterialItem {
    private String id;
    private String thumb;
    private String downlink;
    private String name;
    /**
     * Date and file size are stored as text, not as numbers.
     */
    private String date;
    private String filesize;
    private String fileName;
    private int process;
    /**
     * Status is a bare int, and nothing here checks it against the codes 0 to 4.
     */
    private int status;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getDownlink() {
        return downlink;
    }

    public void setDownlink(String downlink) {
        this.downlink = downlink;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getFilesize() {
        return filesize;
    }

    public void setFilesize(String filesize) {
        this.filesize = filesize;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getProcess() {
        return process;
    }

    public void setProcess(int process) {
        this.process = process;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
