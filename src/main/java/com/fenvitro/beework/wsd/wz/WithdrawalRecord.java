/*
 * One withdrawal record as bound by fastjson from the "result" array in
 * WZWithdrawalRecordActivity, with JSON keys matched to these property names. Its id serves as the
 * paging cursor, and phone, paymoney, stat and color feed a record row directly.
 */
package com.fenvitro.beework.wsd.wz;

public class WithdrawalRecord {
    private String id;
    private String phone;
    private String paymoney;
    private String stat;
    private String color;
    /**
     * Seconds since the epoch. The record screen multiplies it by 1000 before building a Date.
     */
    private long time;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPaymoney() {
        return paymoney;
    }

    public void setPaymoney(String paymoney) {
        this.paymoney = paymoney;
    }

    public String getStat() {
        return stat;
    }

    public void setStat(String stat) {
        this.stat = stat;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
