// Part of the backend replacement (see Backend): the "我" page — profile edits, the user's company and its
// edits, WeChat binding, feedback, the update check, and system messages with their pages.
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

class MineApi {

    static void install(Backend b) {
        // The profile fields the call carries (PersonInfoActivity one at a time, EmployeeActivity all).
        b.api("user/center/user_info", req -> {
            for (String field : new String[]{"user_nicename", "sex", "sign", "region"}) {
                if (req.get(field) != null) {
                    req.user.put(field, req.get(field));
                }
            }
            return AccountApi.userData(req.user);
        });
        b.api("company/company/company_info", req -> {
            JSONObject company = b.find("companies", "cid", req.need("cid"));
            if (company == null) {
                throw new Backend.Fail(1, "您还没有加入公司");
            }
            JSONObject data = new JSONObject();
            for (String field : new String[]{"cid", "name", "truename", "avatar", "profile", "scale", "background"}) {
                data.put(field, company.getString(field));
            }
            JSONObject owner = b.find("users", "user_id", company.getString("owner_id"));
            data.put("owneravatar", owner == null ? "" : owner.getString("avatar"));
            return data;
        });
        b.api("company/company/company_change", req -> {
            JSONObject company = b.find("companies", "cid", req.need("cid"));
            if (company == null || !canEdit(req.user, company)) {
                throw new Backend.Fail(1, "您没有修改公司信息的权限");
            }
            for (String field : new String[]{"name", "profile"}) {
                if (req.get(field) != null) {
                    company.put(field, req.get(field));
                }
            }
            JSONObject data = new JSONObject();
            data.put("name", company.getString("name"));
            data.put("profile", company.getString("profile"));
            return data;
        });
        b.api("user/center/wxbinding", req -> {
            String openid = req.need("openid");
            JSONObject bound = b.find("users", "openid", openid);
            if (bound != null && bound != req.user) {
                throw new Backend.Fail(1, "该微信已绑定其他账号");
            }
            req.user.put("openid", openid);
            req.user.put("open_status", "1");
            return null;
        });
        b.api("message/log/add", req -> {
            JSONObject feedback = new JSONObject();
            feedback.put("user_id", req.user.getString("user_id"));
            feedback.put("title", req.need("title"));
            for (String field : new String[]{"model", "content", "app_version", "device_version", "times"}) {
                feedback.put(field, req.get(field));
            }
            feedback.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            b.table("feedback").add(feedback);
            b.log.println("[feedback] " + feedback.toJSONString());
            return null;
        });
        // The newest known version (seed key app_versions, oldest first); none, or the installed one, is no update.
        // A version may list patches by the MD5 of the APK they apply to: the installed APK gets its patch
        // (type 2), any other the full APK (type 1).
        b.openApi("user/public/check_update", req -> {
            JSONArray versions = b.table("app_versions");
            JSONObject latest = versions.isEmpty() ? null : versions.getJSONObject(versions.size() - 1);
            JSONObject data = new JSONObject();
            if (latest != null && !latest.getString("md5").equals(req.get("md5"))) {
                JSONObject patches = latest.getJSONObject("patches");
                String patch = patches == null || req.get("md5") == null ? null : patches.getString(req.get("md5"));
                data.put("url", patch != null ? patch : latest.getString("url"));
                data.put("type", patch != null ? "2" : "1");
                data.put("updatelog", latest.getString("updatelog"));
                data.put("version", latest.getString("version"));
            }
            return data;
        });
        b.api("user/message/index", req -> {
            JSONArray result = new JSONArray();
            for (Object o : b.table("system_messages")) {
                JSONObject message = (JSONObject) o;
                if (forUser(message, req.user)) {
                    JSONObject row = new JSONObject();
                    for (String field : new String[]{"mes_id", "mes_title", "mes_date", "mes_extra", "mes_link"}) {
                        row.put(field, message.getString(field));
                    }
                    result.add(0, row);
                }
            }
            JSONObject data = new JSONObject();
            data.put("result", result);
            return data;
        });
        // The page a message's link opens (the app adds utoken and user_id for its own host).
        b.api("user/message/detail", req -> {
            JSONObject message = b.find("system_messages", "mes_id", req.need("mes_id"));
            if (message == null || !forUser(message, req.user)) {
                throw new Backend.Fail(1, "消息不存在");
            }
            return new Backend.Page(message.getString("mes_title"),
                    message.getString("mes_date") + "<br>" + message.getString("mes_content"));
        });
    }

    /**
     * For the Qiniu stand-in, once it has stored a file under key ("act/userid_xxxx.ext"): an avatar
     * becomes the user's picture, a com_avatar the logo of the company the user may edit.
     */
    static void uploaded(Backend b, String key) {
        String act = key.substring(0, key.indexOf('/'));
        String userId = key.substring(act.length() + 1, key.indexOf('_', act.length()));
        synchronized (b) {
            JSONObject user = b.find("users", "user_id", userId);
            if (user == null) {
                return;
            }
            if (act.equals("avatar")) {
                user.put("avatar", "http://cdn.example/" + key);
            } else if (act.equals("com_avatar_create")) {
                user.put("com_avatar_create", "http://cdn.example/" + key);
            } else if (act.equals("com_avatar")) {
                JSONObject company = b.find("companies", "cid", user.getString("user_company"));
                if (company != null && canEdit(user, company)) {
                    company.put("avatar", "http://cdn.example/" + key);
                }
            }
        }
    }

    private static boolean canEdit(JSONObject user, JSONObject company) {
        return company.getString("cid").equals(user.getString("user_company"))
                && user.getJSONArray("app_auth").contains("change_com_info");
    }

    private static boolean forUser(JSONObject message, JSONObject user) {
        return message.getString("user_id").equals(user.getString("user_id"));
    }
}
