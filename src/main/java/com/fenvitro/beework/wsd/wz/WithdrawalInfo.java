/*
 * Plain data holder for a withdrawal entry, with an id, type, title, money amount and datetime,
 * all kept as strings and reached through getter and setter pairs. Unlike WithdrawalRecord, its
 * time is stored as text rather than as a number.
 */
package com.fenvitro.beework.wsd.wz;

public class WithdrawalInfo {
    private String id;
    private String type;
    private String title;
    private String money;
    private String datetime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }
}
