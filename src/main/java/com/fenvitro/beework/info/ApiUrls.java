/*
 * Collects the server endpoints the app talks to as string constants, with no logic. Most are
 * relative paths of the shape index.php?g=…&m=…&a=…, and they differ only in the values of the g,
 * m and a query parameters. They carry no host, so they form a working URL only once a base such
 * as BASE_URL is put in front; its trailing slash supplies the separator. The clause pages and the
 * sample image are already absolute and must not be prefixed again. NOTICE_LIST ends in an empty
 * user_id= so that the caller can append the id. Every field is a compile-time constant, so
 * callers that use one must be recompiled to see a changed value.
 */
package com.fenvitro.beework.info;

/**
 * Every field is public, static and final, so any class reads it directly as ApiUrls.NAME, and
 * none can be reassigned at run time.
 */
public class ApiUrls {

    /**
     * 日报相关接口(新)
     */
    public final static String REPORT_COMM_LISTS = "index.php?g=report&m=comm&a=date_lists";
    /**
     * The name differs from REPORT_COMM_LISTS above by one letter, but the action is different:
     * comm_lists instead of date_lists. Check which of the two a call site really needs.
     */
    public final static String REPORT_COMM_LIST = "index.php?g=report&m=comm&a=comm_lists";
    /**
     * Despite its mixed-case name, it points to action lists under the same g=report&m=comm prefix
     * as the two entries above, and the text is sent exactly as written.
     */
    public final static String REPORT_InFO = "index.php?g=report&m=comm&a=lists";
    /**
     * The add endpoints in this group use an upper-case g=Report, while the matching info
     * endpoints use g=report. The strings reach the server verbatim, so keep each spelling as it
     * is when editing.
     */
    public final static String REPORT_DATE_LISTS_ADD = "index.php?g=report&m=comm&a=date_lists_add";
    /**
     * Agent, instructor and trainer each have an add and an info endpoint, and for one role the
     * two differ only in the trailing action name, for example report_agent_add against
     * report_agent_info.
     */
    public final static String REPORT_AGENT_ADD = "index.php?g=Report&m=comm&a=report_agent_add";
    public final static String REPORT_AGENT_INFO = "index.php?g=report&m=comm&a=report_agent_info";
    public final static String REPORT_INSTRUCTOR_ADD = "index.php?g=Report&m=comm&a=report_instructor_add";
    public final static String REPORT_TRAINER_ADD = "index.php?g=Report&m=comm&a=report_trainer_add";
    public final static String REPORT_TRAINER_INFO = "index.php?g=report&m=comm&a=report_trainer_info";
    public final static String REPORT_INSTRUCTOR_INFO = "index.php?g=report&m=comm&a=report_instructor_info";


    /**
     * 消息通信相关接口
     */
    // 消息通信接口
    public final static String MESSAGE_COMMUNICATION = "index.php?g=Message&m=Communication&a=Communication";
    // 获取通讯录信息(撤消)
    @Deprecated
    public final static String GROUP_COMMUNICATION_INFO_OLD = "index.php?g=group&m=group&a=communication_info";
    // 获取群组列表信息
    public final static String GROUP_COMMUNICATION_INFO_NEW = "index.php?g=group&m=group&a=communication_info_new";
    // 获取群组和用户信息(该接口获取通讯录的全部信息,包括用户信息和群组列表信息)
    public final static String GROUP_COMMUNICATION_INFO_ALL = "index.php?g=group&m=group&a=communication_info_all";
    // 用户创建群组
    public final static String GROUP_CREATE = "index.php?g=group&m=group&a=create";
    // 群聊信息
    public final static String GROUP_INFO = "index.php?g=group&m=group&a=group_info";
    // 用户群聊数据(撤消)
    @Deprecated
    public final static String MESSAGE_USER_GROUP_OLD = "index.php?g=message&m=group&a=user_group";
    // 用户群聊数据
    public final static String USER_GROUP = "index.php?g=group&m=group&a=user_group";
    // 用户修改群聊信息
    public final static String GROUP_EDIT = "index.php?g=group&m=group&a=group_edit";
    // 用户修改群头像
    public final static String GROUP_AVATAR = "index.php?g=message&m=group&a=group_avatar";
    // 用户删除群
    public final static String GROUP_DELETE = "index.php?g=group&m=group&a=group_delete";


    /**
     * 登录注册相关接口
     */
    // 微信登录
    public final static String WX_LOGIN = "index.php?g=User&m=login&a=wxlogin";
    // 微信登录后绑定
    public final static String WX_BINDING_LOGIN = "index.php?g=User&m=login&a=wxbinding";
    // 登录发送图形码验证
    public final static String LOGIN_SEND_CODE = "index.php?g=User&m=login&a=send_code";
    // 微信绑定(必须已登录)
    public final static String CENTER_WX_BINDING = "index.php?g=User&m=center&a=wxbinding";

    /**
     * Sits under g=Company with a capital C, like the join, unjoin and invite calls further down,
     * while COMPANY_CREATE, COMPANY_INFO and COMPANY_CHANGE use g=company. Both spellings are kept
     * exactly as written.
     */
    public final static String COMPANY_SELECT = "index.php?g=Company&m=company&a=sel_company";
    /**
     * Shares the g=user&m=center prefix with USER_INFO and USER_PERSONAL_CARD; the three differ
     * only in their a value: simple_card, user_info and personal_card.
     */
    public final static String USER_SIMPLE_CARD = "index.php?g=user&m=center&a=simple_card";
    /**
     * 上传接口
     */
    // 上传图片、音频(v2)到七牛云获取token接口
    public final static String UPLOAD_QINIU_TOKEN = "index.php?g=upload&m=upload&a=qiniu_uptoken";
    /**
     * Relative like its neighbours; it shares the g=message prefix with MESSAGE_LOG_ADD below but
     * uses m=public instead of m=log.
     */
    public final static String MESSAGE_PUBLIC_GET_UP = "index.php?g=message&m=public&a=get_up";
    // 添加消息日志
    public final static String MESSAGE_LOG_ADD = "index.php?g=message&m=log&a=add";

    /**
     * 后台地址相关接口
     */
    public final static String BASE_URL = "https://api.example/";
    public final static String VERSION_PATH = "version.php";

    // 另一后台地址
    public final static String BACKUP_BASE_URL = "http://backup.example/";
    /**
     * Holds the same text as BASE_URL, but the clause URLs below are built from BASE_URL, so
     * changing only this constant leaves them unchanged. CLAUSE_SERVICE and CLAUSE_SERVICE_ALT
     * below also end up as the same string.
     */
    public final static String BASE_URL_HTTPS = "https://api.example/";
    // 用户协议
    public final static String CLAUSE_USER = BASE_URL + "index.php?g=Notice&m=Clause&a=user_clause";
    // 服务协议
    public final static String CLAUSE_SERVICE = BASE_URL + "index.php?g=Notice&m=Clause&a=service_clause";
    // 服务协议
    public final static String CLAUSE_SERVICE_ALT = BASE_URL+"index.php?g=Notice&m=Clause&a=service_clause";
    //示例图
    public final static String SAMPLE_IMAGE_URL = "http://files.example/2017052618242100000.jpg";

    /**
     * 注册页面
     */
    // 注册时短信发送
    public final static String REGISTER_SEND_SMS = "index.php?g=User&m=Register&a=sendSMS";
    // 忘记密码后重置
    public final static String USER_REPASS = "index.php?g=user&m=register&a=repass";
    // 注册短信验证
    public final static String REGISTER_CODE_CHECK = "index.php?g=user&m=register&a=code_check";
    // 忘记密码短信验证
    public final static String REPASS_CODE_CHECK = "index.php?g=user&m=register&a=code_check_repass";
    // 手机登录
    public final static String USER_LOGIN = "index.php?g=user&m=login&a=login";
    // 用户信息接口
    public final static String USER_INFO = "index.php?g=user&m=center&a=user_info";
    // 公司创建接口
    public final static String COMPANY_CREATE = "index.php?g=company&m=company&a=create";
    // 获取公司信息
    public final static String COMPANY_INFO = "index.php?g=company&m=company&a=company_info";
    /**
     * Uses the lowercase g=company like COMPANY_CREATE and COMPANY_INFO just above it, whereas
     * COMPANY_SELECT and the join, unjoin and invite calls use g=Company.
     */
    public final static String COMPANY_CHANGE = "index.php?g=company&m=company&a=company_change";

    /**
     * 消息通知中心
     */
    public final static String USER_MESSAGE_INDEX = "index.php?g=user&m=message&a=index";

    //用户信息
    public final static String USER_PERSONAL_CARD = "index.php?g=user&m=center&a=personal_card";

    /**
     * 日志相关接口
     */
    // 日志列表
    public final static String REPORT_LIST = "index.php?g=report&m=report&a=lists";
    // 发布日志列表
    public final static String REPORT_INSERT = "index.php?g=report&m=report&a=report_insert";
    // 获取日志数据列表
    public final static String REPORT_GET_INFO = "index.php?g=report&m=report&a=report_getinfo"; // 数据

    // 获取项目数据
    public final static String REPORT_RAND_LISTS = "index.php?g=report&m=report&a=report_randlists";
    // 好友指导日报（好友指导日报的插入和数据接口）
    public final static String REPORT_FRIEND_INS_ADD = "index.php?g=Report&m=report&a=friend_ins_add"; // 插入日报
    /**
     * Pairs with REPORT_FRIEND_INS_ADD above; both sit under g=Report&m=report with a capital R,
     * while the plain report calls around them use g=report.
     */
    public final static String REPORT_GET_INS_INFO = "index.php?g=Report&m=report&a=report_getinsinfo"; // 反馈数据

    // 日报列表（空日报+发布的日报）
    public final static String REPORT_LIST_ALL = "index.php?g=report&m=report&a=lists_all";
    // 午间日报列表
    public final static String NOON_LIST = "index.php?g=report&m=noon&a=lists";
    // 是否是中午11点
    public final static String LUNCHTIME_JUDGE = "index.php?g=Report&m=Report&a=lunchtime_judge";
    // 午间日报内容
    public final static String NOON_INFO = "index.php?g=report&m=noon&a=noon_info";
    // 是否是中午11点
    public final static String LUNCHTIME = "index.php?g=report&m=report&a=lunchtime";
    // 翻译列表（晚间日报）
    public final static String NIGHT_LIST = "index.php?g=report&m=night&a=lists";
    // 翻译页面数据（晚间日报）
    public final static String NIGHT_INFO = "index.php?g=report&m=night&a=night_info";
    // 是否是晚上8点
    public final static String NIGHTLY_REPORT = "index.php?g=Report&m=report&a=nightly";

    /**
     * 公司接口
     */
    // 设置地区
    public final static String USER_SET_REGION = "index.php?g=User&m=center&a=set_region";
    // 退出公司
    public final static String COMPANY_UNJOIN = "index.php?g=Company&m=company&a=unjoincompany";
    // 加入公司
    public final static String COMPANY_JOIN = "index.php?g=Company&m=company&a=joincompany";
    // 获取邀请名单
    public final static String COMPANY_INVITE_LISTS = "index.php?g=Company&m=company&a=invite_lists";
    // 同意邀请
    public final static String COMPANY_INVITE_ACT = "index.php?g=Company&m=company&a=invite_act";
    // 通知接口
    public final static String NOTICE_LIST = "index.php?g=Notice&m=notice&a=notice&type=1&user_id=";

    /**
     * 群管理相关接口
     */
    // 禁言解除
    public final static String GROUP_UNGAG = "index.php?g=group&m=group&a=ungag";
    // 禁言
    public final static String GROUP_GAG = "index.php?g=group&m=group&a=gag";
    // 群管理-添加群成员或群主
    public final static String GROUP_NUM_ADD = "index.php?g=group&m=group&a=group_num_add";
    // 群管理-获取群成员信息
    public final static String GROUP_NUM = "index.php?g=group&m=group&a=group_num";
    // 禁言/取消禁言
    public final static String GROUP_INFONTF_GAG = "index.php?g=group&m=group&a=infontf_gag";

    // 关系人列表
    public final static String RELATION_LISTS = "index.php?g=relation&m=comm&a=lists";
    // 群组列表
    public final static String GROUP_LISTS = "index.php?g=group&m=group&a=group_lists";
    // 创建群组时联系人列表
    public final static String RELATION_CREATE_LISTS = "index.php?g=relation&m=comm&a=create_lists";
    // 创建群组时搜索列表
    public final static String RELATION_SEARCH_LISTS = "index.php?g=relation&m=comm&a=search_lists";

    /**
     * 一对多发送相关接口
     */
    // 获取用户的群组和好友,将它们的id组合并返回
    public final static String RELATION_SEND_LISTS = "index.php?g=relation&m=comm&a=send_lists";
    // 一键群发执行
    public final static String GROUP_SEND = "index.php?g=Message&m=groupsend&a=send";
    // 一键群发执行(新)
    public final static String GROUP_SEND_ALL = "index.php?g=Message&m=groupsend&a=group_send";

    /**
     * 账户相关接口
     */
    // 个人中心获取手机号
    public final static String USER_GET_PHONE = "index.php?g=user&m=center&a=get_phone";
    // 个人中心修改密码所发短信接口
    public final static String USER_SEND_SMS = "index.php?g=user&m=center&a=send_sms";
    // 用户设置昵称(新)
    public final static String USER_SET_NICKNAME = "index.php?g=user&m=center&a=set_nickname";
    // 日志提醒
    public final static String MESSAGE_GET_LOG = "index.php?g=message&m=send&a=get_log";
    // 单条日志发送
    public final static String MESSAGE_DO_LOG = "index.php?g=message&m=send&a=do_log";
    // 用户注册接口
    public final static String USER_REGISTER = "index.php?g=user&m=register&a=register";

    /**
     * 抢单相关接口
     */
    // 抢单任务详情
    public final static String ONESEND_TASK_INFO = "index.php?g=Onesend&m=user&a=taskinfo";
    // 获取抢单任务
    public final static String ONESEND_TASK_LIST = "index.php?g=Onesend&m=user&a=task_list";
    // 执行抢单动作
    public final static String ONESEND_DO_SEND = "index.php?g=Onesend&m=user&a=do_send";
    // 根据状态数量获取赏金
    public final static String ONESEND_GET_MONEY = "index.php?g=onesend&m=tackcash&a=get_money";
    // 赏金明细
    public final static String ONESEND_CASH_LISTS = "index.php?g=onesend&m=tackcash&a=tackcash_lists";
    // 赏金提现
    public final static String ONESEND_CASH_WITHDRAW = "index.php?g=onesend&m=tackcash&a=tackcash";
    // 赏金详情
    public final static String ONESEND_INCOME_INFO = "index.php?g=Onesend&m=user&a=income_info";

    //微授权相关接口
    // 获取微信授权总数量
    public final static String WXAUTH_GET_NUM = "index.php?g=Vsd&m=wxauth&a=get_num";
    // 获取上次还剩时间
    public final static String WXAUTH_GET_TIME = "index.php?g=Vsd&m=wxauth&a=get_time";
    // 是否出现提示框
    public final static String WXAUTH_HAS_SHOWN = "index.php?g=Vsd&m=wxauth&a=hasshow";
    // 特权状态
    public final static String WXAUTH_STATUS = "index.php?g=Vsd&m=wxauth&a=get_auth_status";
    // 取消授权
    public final static String WXAUTH_CANCEL = "index.php?g=Vsd&m=wxauth&a=cancel_auth";

    //赏多多相关接口
    // app检查更新
    public final static String APP_CHECK_UPDATE = "index.php?g=user&m=public&a=check_update";
    // 提现之前先获取比例
    public final static String VSD_CASH_UPDATE = "index.php?g=vsd&m=tackcash&a=tyupdate";
    // 提现
    public final static String VSD_CASH_WITHDRAW = "index.php?g=vsd&m=tackcash&a=tackcash";
    // 提现记录
    public final static String VSD_CASH_LISTS = "index.php?g=Vsd&m=Tackcash&a=tackcash_lists";
    // 收益记录
    public final static String VSD_INCOME_LISTS = "index.php?g=Vsd&m=Tackcash&a=income_lists";
    // 获取QC客服
    public final static String VSD_GET_QC = "index.php?g=vsd&m=user&a=get_qc";
    // 找回密码之二修改密码
    public final static String VSD_REPASS = "index.php?g=vsd&m=user&a=repass";
    // 找回密码之一发送邮箱
    public final static String VSD_REPASS_EMAIL_CODE = "index.php?g=vsd&m=user&a=repass_email_code";
    //找回密码之验证验证码
    public final static String VSD_REPASS_CHECK_CODE = "index.php?g=vsd&m=user&a=repass_check_code";
    // 找回密码之发送验证码
    public final static String VSD_REPASS_SEND_CODE = "index.php?g=vsd&m=user&a=repass_send_code";
    // 赏多多注册
    public final static String VSD_REGISTER = "index.php?g=vsd&m=user&a=register";
    //赏多多用户信息
    public final static String VSD_USER_INFO = "index.php?g=vsd&m=user&a=user_info";
    // 赏多多登录
    public final static String VSD_LOGIN = "index.php?g=vsd&m=user&a=login";
    // 赏多多登录、绑定发送验证码
    public final static String VSD_SEND_CODE = "index.php?g=vsd&m=user&a=send_code";
    // 赏多多获取提现信息
    public final static String VSD_CASH_INFO = "index.php?g=vsd&m=tackcash&a=get_info";
    // 赏多多绑定支付宝
    public final static String VSD_BIND_ALIPAY = "index.php?g=vsd&m=tackcash&a=bind_alipay";
    // 赏多多修改绑定支付宝
    public final static String VSD_REBIND_ALIPAY = "index.php?g=vsd&m=tackcash&a=rebind_alipay";
}
