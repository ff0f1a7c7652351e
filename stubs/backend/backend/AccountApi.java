// Part of the backend replacement (see Backend): accounts — password and WeChat login, SMS codes,
// registration, password reset, and the terms pages.
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

class AccountApi {

    private static final SecureRandom random = new SecureRandom();
    /** SMS codes sent, by purpose and phone. */
    private static final Map<String, String> codes = new HashMap<>();
    /** Phones whose code was checked, by purpose, for the step that follows. */
    private static final Map<String, Boolean> checked = new HashMap<>();
    private static final String[] USER_FIELDS = {"user_id", "user_login", "user_nicename", "avatar", "sex", "sign",
            "region", "user_company", "user_status", "utoken", "rong_token", "open_status", "app_auth", "vid",
            "authnum", "authstatus"};

    static void install(Backend b) {
        b.openApi("user/login/login", req -> {
            JSONObject user = b.find("users", "user_login", req.need("user_login"));
            if (user == null || !user.getString("user_pass").equals(req.need("user_pass"))) {
                throw new Backend.Fail(1, "账号或密码错误");
            }
            return login(b, user, req);
        });
        b.openApi("user/login/wxlogin", req -> {
            JSONObject user = b.find("users", "openid", req.need("openid"));
            if (user == null) {
                throw new Backend.Fail(111, "该微信未绑定手机号，请先绑定");
            }
            return login(b, user, req);
        });
        b.openApi("user/login/send_code", req -> sendCode(b, "bind", req.need("user_login")));
        b.openApi("user/login/wxbinding", req -> {
            String phone = req.need("user_login");
            checkCode("bind", phone, req.need("code"));
            JSONObject user = b.find("users", "user_login", phone);
            if (user == null) {
                user = newUser(b, phone, "");
            }
            user.put("openid", req.need("openid"));
            user.put("open_status", "1");
            return login(b, user, req);
        });
        b.openApi("user/register/sendsms", req -> {
            if (b.find("users", "user_login", req.need("user_login")) != null) {
                throw new Backend.Fail(1, "该手机号已注册");
            }
            return sendCode(b, "register", req.get("user_login"));
        });
        b.openApi("user/register/code_check", req -> {
            checkCode("register", req.need("user_login"), req.need("code"));
            checked.put("register:" + req.get("user_login"), true);
            return null;
        });
        b.openApi("user/register/repass", req -> {
            if (b.find("users", "user_login", req.need("user_login")) == null) {
                throw new Backend.Fail(1, "该手机号未注册");
            }
            return sendCode(b, "repass", req.get("user_login"));
        });
        b.openApi("user/register/code_check_repass", req -> {
            checkCode("repass", req.need("user_login"), req.need("code"));
            checked.put("repass:" + req.get("user_login"), true);
            return null;
        });
        // register = "0" resets the password of a checked phone; otherwise it registers the phone.
        b.openApi("user/register/register", req -> {
            String phone = req.need("user_login");
            String password = req.need("user_pass");
            boolean reset = "0".equals(req.get("register"));
            if (checked.remove((reset ? "repass:" : "register:") + phone) == null) {
                throw new Backend.Fail(1, "请先验证手机号");
            }
            JSONObject user = b.find("users", "user_login", phone);
            if (reset) {
                user.put("user_pass", password);
            } else {
                if (user != null) {
                    throw new Backend.Fail(1, "该手机号已注册");
                }
                user = newUser(b, phone, password);
            }
            return login(b, user, req);
        });
        b.openApi("notice/clause/user_clause", req -> new Backend.Page("用户协议",
                "使用本应用即表示您同意遵守本协议。请妥善保管账号与密码，不得利用本应用发布违法信息。"));
        b.openApi("notice/clause/service_clause", req -> new Backend.Page("服务协议",
                "本服务为企业提供组织沟通、群聊与任务功能。服务可能因维护暂停，届时将提前通知。"));
        b.openApi("notice/selfstudy/index", req -> new Backend.Page("学习",
                "新员工请先阅读公司制度，再完成产品知识与客户沟通两门课程；每门课程后附有练习，完成后告诉你的主管。"));
    }

    /** Starts a session: a new utoken, and the user's IM token (made once, as the IM service keeps it); the answer holds the user's data. */
    static JSONObject login(Backend b, JSONObject user, Backend.Req req) {
        user.put("utoken", UUID.randomUUID().toString());
        if (user.getString("rong_token") == null) {
            user.put("rong_token", UUID.randomUUID().toString());
        }
        if (req.get("device_token") != null) {
            user.put("device_token", req.get("device_token"));
        }
        CompanyApi.checkPlacement(b, user);
        TaskApi.refresh(b);
        return userData(user);
    }

    static JSONObject userData(JSONObject user) {
        JSONObject data = new JSONObject();
        for (String field : USER_FIELDS) {
            data.put(field, user.get(field));
        }
        return data;
    }

    private static JSONObject newUser(Backend b, String phone, String password) {
        int id = 10001;
        for (Object o : b.table("users")) {
            id = Math.max(id, ((JSONObject) o).getIntValue("user_id") + 1);
        }
        JSONObject user = new JSONObject();
        user.put("user_id", String.valueOf(id));
        user.put("user_login", phone);
        user.put("user_pass", password);
        for (String field : new String[]{"user_nicename", "avatar", "sex", "sign", "region", "vid", "openid", "department"}) {
            user.put(field, "");
        }
        user.put("user_company", "0");
        user.put("user_status", "0");
        user.put("open_status", "0");
        user.put("authnum", "0");
        user.put("authstatus", "0");
        user.put("app_auth", new JSONArray());
        b.table("users").add(user);
        return user;
    }

    static Object sendCode(Backend b, String purpose, String phone) {
        if (phone == null || !phone.matches("1\\d{10}")) {
            throw new Backend.Fail(1, "请输入正确的手机号");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(purpose + ":" + phone, code);
        b.sms(phone, "您的验证码是" + code);
        return null;
    }

    static void checkCode(String purpose, String phone, String code) {
        if (!code.equals(codes.get(purpose + ":" + phone))) {
            throw new Backend.Fail(1, "验证码错误");
        }
        codes.remove(purpose + ":" + phone);
    }
}
