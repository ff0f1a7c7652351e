/*
 * Plain mutable holder for one withdrawal entry, with a getter and setter per field and no logic.
 * Amount, time and status are all kept as Strings, so the caller parses them. It carries both an
 * id and a separate tid, and nothing here links the two.
 */
package com.fenvitro.beework.mine.certification;

public class WithdrawalInfo {
    private String income;
    private String datetime;
    private String status;
    private String avatar;
    private String id;
    private String tid;

    public String getIncome() {
        return income;
    }

    public void setIncome(String income) {
        this.income = income;
    }

    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }
}
