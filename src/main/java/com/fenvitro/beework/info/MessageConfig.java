/*
 * Gathers message-related constants (request codes, broadcast action names, message types, action
 * keys and status codes) together with one mutable int type, shared through a lazily created
 * single instance. Static members are read from the class, but the broadcast names and the
 * background file name are instance fields, so they need getInstance().
 */
package com.fenvitro.beework.info;

/**
 * 单例模式
 *
 */
public class MessageConfig {
    /**
     * 请求码
     */
    public static final int REQUEST_CODE_99 = 99;
    public static final int REQUEST_CODE_100 = 100;
    public static final int REQUEST_CODE_101 = 101;
    public static final int REQUEST_CODE_111 = 111;
    public static final int REQUEST_CODE_112 = 112;
    public static final int REQUEST_CODE_113 = 113;

    /**
     * 广播Action名称
     */
    public final String UPDATE_GROUP_ACTION = "com.fenvitro.beework.updateGroup";
    /**
     * Like the entry above and the two below, this field is final but not static, so it is read as
     * MessageConfig.getInstance().UPDATE_PERSON_ACTION rather than from the class.
     */
    public final String UPDATE_PERSON_ACTION = "com.fenvitro.beework.updatePerson";
    public final String UPDATE_NOONLIST_ACTION = "com.fenvitro.beework.updateNoonlist";
    public final String UPDATE_NIGHTLIST_ACTION = "com.fenvitro.beework.updateNightlist";

    public final String CONVERSATION_BG_FILE = "conversation_bg.jpg";

    /**
     * 通信消息类型
     */
    public static final int MESSAGE_TYPE_2 = 2;
    public static final int MESSAGE_TYPE_334 = 334;
    public static final int MESSAGE_TYPE_99 = 99;
    public static final String ACTION_CHANGE_GROUP_NAME = "change_gname";
    public static final String ACTION_GROUP_GAG = "group_gag";
    public static final String ACTION_CHANGE_GROUP_AVATAR = "change_gavatar";
    public static final String ACTION_CHANGE_GROUP_TIMES = "change_gtimes";
    public static final String ACTION_CREATE_GROUP = "create_group";
    public static final String ACTION_SHOW_LISTS = "show_lists";
    public static final String ACTION_NO_MESSAGE = "no_message";
    public static final String ACTION_CHANGE_COM_INFO = "change_com_info";
    public static final String ACTION_MASS_SEND = "mass_send";
    public static final String ACTION_SELFSTUDY = "selfstudy";
    public static final String ACTION_VSD = "vsd";
    public static final String ACTION_FRIEND_SEND = "friend_send";
    public static final String ACTION_GROUP_MASS_SEND = "group_mass_send";
    public static final String ACTION_GAG = "gag";

    /**
     * 状态码
     */
    public static final String STATUS_201 = "201";
    /**
     * Status codes are Strings, not ints, so compare them with equals; for example,
     * STATUS_0.equals(code) matches the text "0", not the number.
     */
    public static final String STATUS_202 = "202";
    public static final String STATUS_0 = "0";

    public static final String DEFAULT_PIN = "12345";

    private static MessageConfig instance = null;
    public static MessageConfig getInstance(){
        if (null == instance){
            instance = new MessageConfig();
        }
        return instance;
    }

    /**
     * Holds a single int for all callers because only one instance exists; it reads 0 until
     * setType is called.
     */
    private int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    private MessageConfig(){

    }
}
