/*
 * Plain holder for one withdrawal row, filled by fastjson from each element of the server's
 * "result" array in WithdrawalRecordActivity. Fields are matched to JSON keys by name, so renaming
 * a field breaks that parsing.
 */
package com.fenvitro.beework.mine.certification;

public class WithdrawalRecord {
    private String id;
    private String alipay;
    private String money;
    private String status;
    private String color;
    /**
     * WithdrawalRecordActivity reads this as whole epoch seconds through Long.parseLong, so it
     * must be numeric.
     */
    private String time;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAlipay() {
        return alipay;
    }

    public void setAlipay(String alipay) {
        this.alipay = alipay;
    }

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
