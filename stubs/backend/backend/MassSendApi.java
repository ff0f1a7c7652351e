// Part of the backend replacement (see Backend): mass sends — one message to many people or to many groups,
// delivered through the IM service as the sender's — and the task cards that account 12345 (转发助手) sends
// to the company's people from the seeded share_tasks, with their received / done log.
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class MassSendApi {

    /** The account that sends the task cards. */
    private static final String TASK_SENDER = "12345";

    static void install(Backend b) {
        for (Object o : b.table("share_tasks")) {
            for (Object url : ((JSONObject) o).getJSONArray("imgs")) {
                TaskApi.store(b, (String) url, TaskApi.picture(320, 320, "png"));
            }
        }
        b.api("relation/comm/send_lists", req -> OrgApi.lists(b, req, true));
        // To each person of the JSON array user, as a private message.
        b.api("message/groupsend/send", req -> {
            OrgApi.right(req.user, "mass_send");
            JSONObject content = content(req);
            JSONArray users = JSON.parseArray(req.need("user"));
            for (Object id : users) {
                JSONObject person = b.find("users", "user_id", String.valueOf(id));
                if (person == null || !person.getString("user_company").equals(req.user.getString("user_company"))) {
                    throw new Backend.Fail(1, "收信人不是本公司同事");
                }
            }
            for (Object id : users) {
                OrgApi.im(b, req.user.getString("user_id"), "private", String.valueOf(id), objectName(req), content);
            }
            return TaskApi.field("num", users.size());
        });
        // To every member of each group of the JSON array groups, as a message in the group.
        b.api("message/groupsend/group_send", req -> {
            OrgApi.right(req.user, "group_mass_send");
            JSONObject content = content(req);
            JSONArray groups = JSON.parseArray(req.need("groups"));
            for (Object gid : groups) {
                OrgApi.group(b, req.user, String.valueOf(gid));
            }
            for (Object gid : groups) {
                OrgApi.im(b, req.user.getString("user_id"), "group", String.valueOf(gid), objectName(req), content);
            }
            return TaskApi.field("num", groups.size());
        });
        // The app reports a card it received (without a utoken); status "1".
        b.openApi("message/send/get_log", req -> {
            mark(b, req.need("oid"), req.need("user_id"), "1", "get_time");
            return null;
        });
        // The user opened the card to share its pictures; status "2".
        b.api("message/send/do_log", req -> {
            mark(b, req.need("oid"), req.user.getString("user_id"), "2", "do_time");
            return null;
        });

        OrgApi.every(b, () -> publish(b));
    }

    /** Sends each seeded card not yet sent to each person of its company, and logs it (status "0"). */
    private static void publish(Backend b) {
        for (Object t : b.table("share_tasks")) {
            JSONObject task = (JSONObject) t;
            for (Object u : b.table("users")) {
                JSONObject user = (JSONObject) u;
                if (!task.getString("cid").equals(user.getString("user_company")) || user.getString("department").isEmpty()
                        || !"1".equals(user.getString("user_status")) || log(b, task.getString("oid"), user.getString("user_id")) != null) {
                    continue;
                }
                JSONObject content = TaskApi.pick(task, "oid", "title", "endtime", "content");
                content.put("result", task.getJSONArray("imgs"));
                OrgApi.im(b, TASK_SENDER, "private", user.getString("user_id"), "WSD:STMsg", content);
                JSONObject row = new JSONObject();
                row.put("oid", task.getString("oid"));
                row.put("user_id", user.getString("user_id"));
                row.put("status", "0");
                row.put("send_time", TaskApi.now());
                b.table("share_task_logs").add(row);
            }
        }
    }

    private static void mark(Backend b, String oid, String userId, String status, String timeField) {
        JSONObject row = log(b, oid, userId);
        if (row == null) {
            throw new Backend.Fail(1, "任务不存在");
        }
        if (row.getIntValue("status") < Integer.parseInt(status)) {
            row.put("status", status);
        }
        row.put(timeField, TaskApi.now());
    }

    private static JSONObject log(Backend b, String oid, String userId) {
        for (Object o : b.table("share_task_logs")) {
            JSONObject row = (JSONObject) o;
            if (row.getString("oid").equals(oid) && row.getString("user_id").equals(userId)) {
                return row;
            }
        }
        return null;
    }

    /** type 1 text, 2 a picture's url, 3 base64 audio with its duration: the IM content JSON. */
    private static JSONObject content(Backend.Req req) {
        String type = req.need("type");
        String content = req.need("content");
        switch (type) {
            case "1":
            case "3":
                JSONObject json = TaskApi.field("content", content);
                if (type.equals("3")) {
                    json.put("duration", Integer.parseInt(req.need("duration")));
                }
                return json;
            case "2":
                return TaskApi.field("imageUri", content);
            default:
                throw new Backend.Fail(1, "不支持的消息类型");
        }
    }

    private static String objectName(Backend.Req req) {
        return req.get("type").equals("1") ? "RC:TxtMsg" : req.get("type").equals("2") ? "RC:ImgMsg" : "RC:VcMsg";
    }
}
