/*
 * Holds a user's profile fields and tokens as one shared object per process. setData copies fields
 * from a JSON object into that object, and getUserInfoFromCache rebuilds them from the JSON text
 * saved under the user_info key in App.infoPrefs. getUesr_id and getUser_status trigger that cache
 * load themselves when their field is still null, so they can be read before any explicit setData.
 * The permission list is a static field that is set up when the instance is first created.
 */
package com.fenvitro.beework.info;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.genius.tools.Logger;
import com.fenvitro.beework.main.App;

import java.util.ArrayList;
import java.util.List;

/**
 *单例模式
 */
public class UserInfo2 {
    private static UserInfo2 instance = null;
    private String userId;
    /**
     * Public as well as behind getPhone/setPhone, so it can be changed directly. setData never
     * writes it, so it keeps its value across cache reloads.
     */
    public String phone;
    private String sign;
    private String region;
    private String sex;
    private String avatarPath;
    private String user_nicename;
    private String user_login;
    private String selectProvince;
    private String selectCity;
    private String user_company;
    private String user_status;
    private String deviceToken;
    private String rongToken;
    private String openStatus;
    private String utoken;

    public String getAuthstatus() {
        return authstatus;
    }

    public void setAuthstatus(String authstatus) {
        this.authstatus = authstatus;
    }

    public String getAuthnum() {
        return authnum;
    }

    public void setAuthnum(String authnum) {
        this.authnum = authnum;
    }

    private String authstatus;
    private String authnum;
    public String getVid() {
        return vid;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    private String vid;
    public String getDevice_token(){
        return this.deviceToken;
    }

    public void setDevice_token(String device_token){
        deviceToken = device_token;
    }

    /**
     * Static rather than per instance; getInstance creates it empty on first use, and setApp_auth
     * replaces it rather than merging into it.
     */
    private static List<String> appAuthList;
    public String getOpen_status(){
        return this.openStatus;
    }

    public void setOpen_status(String open_status){
        openStatus=open_status;
    }

    public static UserInfo2 getInstance(){
        if (null == instance){
            instance = new UserInfo2();
            appAuthList = new ArrayList<String>();
        }
        return instance;
    }

    @Deprecated
    private String legacyFlag = "0";

    private UserInfo2(){
    }

    public String getUtoken() {
        return utoken;
    }

    public void setUtoken(String utoken) {
        this.utoken = utoken;
    }

    public String getSelectCity() {
        return selectCity;
    }

    public void setSelectCity(String selectCity) {
        this.selectCity = selectCity;
    }

    public String getSelectProvince() {
        return selectProvince;
    }

    public void setSelectProvince(String selectProvince) {
        this.selectProvince = selectProvince;
    }

    public String getAvatar() {
        return avatarPath;
    }

    public void setAvatar(String avatarPath) {
        this.avatarPath = avatarPath;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getUesr_id() {
        // Only a null id triggers the cache load. If the cache is empty or has no user_id, the
        // field stays null and the next call reads the cache again.
        if (userId==null){
            getUserInfoFromCache();
        }
        return userId;
    }

    public void setUesr_id(String uesr_id) {
        this.userId = uesr_id;
    }

    public String getUser_company() {
        return user_company;
    }

    public void setUser_company(String user_company) {
        this.user_company = user_company;
    }

    @Deprecated
    public String getUser_login() {
        return user_login;
    }

    public void setUser_login(String user_login) {
        this.user_login = user_login;
    }

    public String getUser_nicename() {
        return user_nicename;
    }

    public void setUser_nicename(String user_nicename) {
        this.user_nicename = user_nicename;
    }

    public String getRong_token() {
        return rongToken;
    }

    public void setRong_token(String rong_token) {
        this.rongToken = rong_token;
    }

    public String getUser_status() {
        // Example: with no cached text the load does nothing, so the field is still null and
        // becomes "-1". That value is stored, so later calls return "-1" without touching the
        // cache until setUser_status or setData replaces it.
        if (user_status == null){
            getUserInfoFromCache();
            if (user_status == null){
                user_status = "-1";
            }
        }
        return user_status;
    }

    public void setUser_status(String user_status) {
        this.user_status = user_status;
    }

    public List<String> getApp_auth() {
        return appAuthList;
    }

    /**
     * Stores the given list itself, not a copy, so later changes to that list show up in
     * getApp_auth.
     */
    public void setApp_auth(List<String> appAuth) {
        appAuthList = appAuth;
    }

    /**
     * 设置用户信息
     * @param object
     * 用户数据
     */
    public void setData(JSONObject object)
    {
        // Writes go through getInstance(), which is this same object once it exists. Keys read
        // without a null check overwrite their field even when the key is missing, setting it to
        // null. By contrast, user_status, app_auth, vid, authnum and authstatus keep their old
        // values unless the key is present.
        getInstance().setUesr_id(object.getString("user_id"));
        getInstance().setUser_login(object.getString("user_login"));
        getInstance().setUser_nicename(object.getString("user_nicename"));
        getInstance().setAvatar(object.getString("avatar"));
        getInstance().setSex(object.getString("sex"));
        getInstance().setSign(object.getString("sign"));
        getInstance().setRegion(object.getString("region"));
        getInstance().setUser_company(object.getString("user_company"));
        if (object.getString("user_status")!=null){getInstance().setUser_status(object.getString("user_status"));}
        getInstance().setUtoken(object.getString("utoken"));
        getInstance().setRong_token(object.getString("rong_token"));
        getInstance().setOpen_status(object.getString("open_status"));
        if(object.getJSONArray("app_auth")!=null){
            // Turns the JSON array into a List<String> by writing it back to JSON text and parsing
            // that with String as the element type.
            getInstance().setApp_auth(JSONArray.parseArray(object.getJSONArray("app_auth").toJSONString(), String.class));
        }
        if(object.getString("vid")!=null){
            getInstance().setVid(object.getString("vid"));
        }
        if(object.getString("authnum")!=null){
            getInstance().setAuthnum(object.getString("authnum"));
        }
        if(object.getString("authstatus")!=null){
            getInstance().setAuthstatus(object.getString("authstatus"));
        }
    }

    public void getUserInfoFromCache(){
        Logger.d("从缓存中获取用户信息");

        // An absent or empty user_info entry yields "", so nothing is parsed and the fields stay
        // as they were.
        if(!App.infoPrefs.getString("user_info", "").isEmpty()) {
            setData(JSONObject.parseObject(App.infoPrefs.getString("user_info", "")));
        }
    }
}
