/*
 * Plain mutable holder for one withdrawal's detail, with a getter and setter per field and no
 * validation or defaults. Every scalar value, including the income amount, the start, end and send
 * times and the status, is kept as a String, so any numeric or date handling falls to the caller.
 * The image list is stored exactly as passed to setImgs and returned as is by getImgs, so a null
 * list stays null.
 */
package com.fenvitro.beework.mine.certification;

import java.util.List;

public class WithdrawalDetail {
    private String id;
    private String income;
    private String avatar;
    private String startdate;
    private String enddate;
    private String sendtime;
    private String status;
    private String content;
    /**
     * Image entries are kept as plain strings; nothing here checks them or guards against a null
     * list.
     */
    private List<String> imgs;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIncome() {
        return income;
    }

    public void setIncome(String income) {
        this.income = income;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getStartdate() {
        return startdate;
    }

    public void setStartdate(String startdate) {
        this.startdate = startdate;
    }

    public String getEnddate() {
        return enddate;
    }

    public void setEnddate(String enddate) {
        this.enddate = enddate;
    }

    public String getSendtime() {
        return sendtime;
    }

    public void setSendtime(String sendtime) {
        this.sendtime = sendtime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public List<String> getImgs() {
        return imgs;
    }

    public void setImgs(List<String> imgs) {
        this.imgs = imgs;
    }
}
