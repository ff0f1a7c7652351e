// Part of the backend replacement (see Backend): the organisation — departments and people, personal cards
// with per-viewer remarks, groups with their members, settings and avatars, and the IM commands
// update_groupinfo / update_userinfo that tell members of a change.
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class OrgApi {

    /** Group pictures QiniuApi keeps: group/<user_id>_<random>.jpg. */
    private static final Pattern GROUP_AVATAR = Pattern.compile("cdn\\.example/(group/(\\d+)_.*)");
    /** Stored files already looked at. */
    private static final Set<String> seen = new HashSet<>();
    /** Each user's name and picture as last seen. */
    private static final Map<String, String> profiles = new HashMap<>();

    static void install(Backend b) {
        b.api("relation/comm/lists", req -> lists(b, req, false));
        b.api("relation/comm/create_lists", req -> lists(b, req, true));
        // People of the company (placed in a department the user may see) whose name or remark holds the word.
        b.api("relation/comm/search_lists", req -> {
            String word = req.need("word");
            JSONArray users = new JSONArray();
            for (Object o : b.table("users")) {
                JSONObject person = (JSONObject) o;
                if (colleague(req.user, person) && person != req.user && mayOpen(b, req.user, person.getString("department"))) {
                    JSONObject row = person(b, req.user, person);
                    if (person.getString("user_nicename").contains(word) || row.getString("nickname").contains(word)) {
                        users.add(row);
                    }
                }
            }
            return TaskApi.field("users", users);
        });
        b.api("user/center/personal_card", req -> {
            JSONObject person = colleague(b, req);
            boolean self = person == req.user;
            JSONObject result = TaskApi.pick(person, "avatar", "region", "user_nicename", "sex");
            result.put("signature", person.getString("sign"));
            result.put("nickname", remark(b, req.user, person));
            result.put("phone_status", !self && !person.getString("user_login").isEmpty() ? "1" : "0");
            result.put("chat_status", self ? "0" : "1");
            return TaskApi.field("result", result);
        });
        b.api("user/center/get_phone", req -> TaskApi.field("phone", colleague(b, req).getString("user_login")));
        b.api("user/center/send_sms", req -> {
            JSONObject person = colleague(b, req);
            if (person.getString("user_login").isEmpty()) {
                throw new Backend.Fail(1, "该同事没有手机号");
            }
            b.sms(person.getString("user_login"), "同事" + req.user.getString("user_nicename") + "请您尽快查看蜂工作消息");
            return null;
        });
        // A remark only the user sees; an empty one removes it.
        b.api("user/center/set_nickname", req -> {
            JSONObject person = colleague(b, req);
            JSONArray remarks = b.table("remarks");
            for (Object o : remarks.toArray()) {
                JSONObject row = (JSONObject) o;
                if (row.getString("user_id").equals(req.user.getString("user_id")) && row.getString("link_id").equals(person.getString("user_id"))) {
                    remarks.remove(row);
                }
            }
            String nickname = req.get("nickname") == null ? "" : req.get("nickname").trim();
            if (!nickname.isEmpty()) {
                JSONObject row = new JSONObject();
                row.put("user_id", req.user.getString("user_id"));
                row.put("link_id", person.getString("user_id"));
                row.put("nickname", nickname);
                remarks.add(row);
            }
            return TaskApi.field("nickname", nickname);
        });

        b.api("group/group/group_lists", req -> {
            JSONArray result = new JSONArray();
            for (Object o : b.table("groups")) {
                JSONObject group = (JSONObject) o;
                if (members(group).contains(req.user.getString("user_id"))) {
                    result.add(TaskApi.pick(group, "gid", "gname", "gavatar", "level", "owner_id"));
                }
            }
            return TaskApi.field("result", result);
        });
        b.api("group/group/group_info", req -> TaskApi.pick(group(b, req.user, req.need("group_id")), "gid", "gname", "gavatar", "level", "owner_id"));
        b.api("group/group/group_num", req -> {
            JSONObject group = group(b, req.user, req.need("gid"));
            JSONObject data = TaskApi.field("num", String.valueOf(members(group).size()));
            data.put("times", group.getString("times") == null ? "1" : group.getString("times"));
            return data;
        });
        b.api("group/group/communication_info_new", req -> {
            JSONObject group = group(b, req.user, req.need("gid"));
            JSONObject data = TaskApi.pick(group, "gname", "gavatar", "level");
            data.put("gag_status", "1".equals(group.getString("gag_status")) ? "1" : "0");
            data.put("result", memberRows(b, req.user, group));
            return data;
        });
        b.api("group/group/communication_info_all", req -> TaskApi.field("result", memberRows(b, req.user, group(b, req.user, req.need("gid")))));
        // The creator and the people chosen; level is the group's type as the app gives it.
        b.api("group/group/create", req -> {
            right(req.user, "create_group");
            JSONArray members = new JSONArray();
            members.add(req.user.getString("user_id"));
            StringBuilder name = new StringBuilder(req.user.getString("user_nicename"));
            for (Object id : JSON.parseArray(req.need("uid"))) {
                JSONObject person = b.find("users", "user_id", String.valueOf(id));
                if (person == null || !colleague(req.user, person)) {
                    throw new Backend.Fail(1, "所选成员不是本公司同事");
                }
                if (!members.contains(person.getString("user_id"))) {
                    members.add(person.getString("user_id"));
                    if (members.size() <= 3) {
                        name.append("、").append(person.getString("user_nicename"));
                    }
                }
            }
            if (members.size() < 2) {
                throw new Backend.Fail(1, "至少选择一个成员");
            }
            JSONObject group = new JSONObject();
            group.put("gid", TaskApi.nextId(b.table("groups"), "gid"));
            group.put("gname", name.toString());
            group.put("gavatar", "");
            group.put("level", req.need("level"));
            group.put("owner_id", req.user.getString("user_id"));
            group.put("members", members);
            b.table("groups").add(group);
            groupChanged(b, req.user, group);
            return TaskApi.field("gid", group.getString("gid"));
        });
        // act join adds colleagues, act delete removes members (not the owner).
        b.api("group/group/user_group", req -> {
            right(req.user, "create_group");
            JSONObject group = group(b, req.user, req.need("group_id"));
            JSONArray members = group.getJSONArray("members");
            boolean join = req.need("act").equals("join");
            for (Object o : JSON.parseArray(req.need("uid"))) {
                String id = String.valueOf(o);
                JSONObject person = b.find("users", "user_id", id);
                if (join && (person == null || !colleague(req.user, person))) {
                    throw new Backend.Fail(1, "所选成员不是本公司同事");
                }
                if (!join && id.equals(group.getString("owner_id"))) {
                    throw new Backend.Fail(1, "不能移除群主");
                }
            }
            for (Object o : JSON.parseArray(req.need("uid"))) {
                members.remove(String.valueOf(o));
                if (join) {
                    members.add(String.valueOf(o));
                }
            }
            return null;
        });
        b.api("group/group/group_edit", req -> {
            right(req.user, "change_gname");
            JSONObject group = group(b, req.user, req.need("gid"));
            group.put("gname", req.need("gname"));
            groupChanged(b, req.user, group);
            return null;
        });
        b.api("group/group/group_delete", req -> {
            JSONObject group = group(b, req.user, req.need("gid"));
            if (!group.getString("owner_id").equals(req.user.getString("user_id"))) {
                throw new Backend.Fail(1, "只有群主可以解散该群");
            }
            b.table("groups").remove(group);
            return null;
        });
        b.api("group/group/gag", req -> gag(b, req, "1"));
        b.api("group/group/ungag", req -> gag(b, req, "0"));
        b.api("group/group/group_num_add", req -> {
            right(req.user, "change_gtimes");
            JSONObject group = group(b, req.user, req.need("gid"));
            String times = req.need("times");
            if (!times.matches("\\d{1,2}") || Integer.parseInt(times) < 1) {
                throw new Backend.Fail(1, "活跃度倍数应为1到99");
            }
            group.put("times", String.valueOf(Integer.parseInt(times)));
            return TaskApi.field("times", group.getString("times"));
        });
        // How long (seconds) the information notices of lecture groups may be hidden.
        b.api("group/group/infontf_gag", req -> TaskApi.field("longtime", b.db.getString("infontf_gag_longtime")));

        every(b, () -> {
            collectAvatars(b);
            watchProfiles(b);
        });
    }

    /**
     * Departments under parentid with frame_status ("1": the user may open it) and the people placed
     * in parentid (a department the user may not open has no list). For picking people (forPicking)
     * the user is not offered.
     */
    static JSONObject lists(Backend b, Backend.Req req, boolean forPicking) {
        String parent = req.need("parentid");
        if (!parent.equals("0") && (!inCompany(b, req.user, parent) || !mayOpen(b, req.user, parent))) {
            throw new Backend.Fail(1, "暂无权限");
        }
        JSONArray frame = new JSONArray();
        for (Object o : b.table("departments")) {
            JSONObject department = (JSONObject) o;
            if (department.getString("parentid").equals(parent) && department.getString("cid").equals(req.user.getString("user_company"))) {
                JSONObject row = TaskApi.pick(department, "id", "parentid", "name", "cid");
                row.put("frame_status", mayOpen(b, req.user, department.getString("id")) ? "1" : "0");
                frame.add(row);
            }
        }
        JSONArray users = new JSONArray();
        for (Object o : b.table("users")) {
            JSONObject person = (JSONObject) o;
            if (colleague(req.user, person) && parent.equals(person.getString("department"))) {
                JSONObject row = person(b, req.user, person);
                if (forPicking && person == req.user) {
                    row.put("user_status", "0");
                }
                users.add(row);
            }
        }
        JSONObject data = TaskApi.field("frame", frame);
        data.put("users", users);
        return data;
    }

    /** Sends an IM message as the given user: content is the content type's JSON, with the sender's info attached. */
    static void im(Backend b, String from, String type, String targetId, String objectName, JSONObject content) {
        JSONObject sender = b.find("users", "user_id", from);
        JSONObject user = new JSONObject();
        user.put("id", from);
        user.put("name", sender.getString("user_nicename"));
        user.put("portrait", sender.getString("avatar"));
        content.put("user", user);
        ImService.send(b, from, type, targetId, objectName, content.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A user whose name or picture changed (the profile calls, an avatar upload) tells their colleagues
     * with the IM command update_userinfo, so their lists and chats show it.
     */
    private static void watchProfiles(Backend b) {
        for (Object o : b.table("users")) {
            JSONObject user = (JSONObject) o;
            String profile = user.getString("user_nicename") + "\n" + user.getString("avatar");
            String before = profiles.put(user.getString("user_id"), profile);
            if (before == null || before.equals(profile)) {
                continue;
            }
            JSONObject data = TaskApi.pick(user, "user_nicename", "avatar");
            for (Object p : b.table("users")) {
                JSONObject person = (JSONObject) p;
                if (person != user && colleague(user, person)) {
                    im(b, user.getString("user_id"), "private", person.getString("user_id"), "RC:CmdMsg", command("update_userinfo", data));
                }
            }
        }
    }

    /** Runs a task every second on a daemon thread, holding the backend's state. */
    static void every(Backend b, Runnable task) {
        ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r);
            thread.setDaemon(true);
            return thread;
        });
        timer.scheduleWithFixedDelay(() -> {
            try {
                synchronized (b) {
                    task.run();
                }
            } catch (RuntimeException e) {
                e.printStackTrace(b.log);
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    static List<String> members(JSONObject group) {
        return group.getJSONArray("members").toJavaList(String.class);
    }

    /** The group, of which the user must be a member. */
    static JSONObject group(Backend b, JSONObject user, String gid) {
        JSONObject group = b.find("groups", "gid", gid);
        if (group == null || !members(group).contains(user.getString("user_id"))) {
            throw new Backend.Fail(1, "您不在该群聊中");
        }
        return group;
    }

    private static Object gag(Backend b, Backend.Req req, String status) {
        right(req.user, "group_gag");
        JSONObject group = group(b, req.user, req.need("gid"));
        if ("202".equals(group.getString("level"))) {
            throw new Backend.Fail(1, "讲课群不能设置全员禁言");
        }
        group.put("gag_status", status);
        return TaskApi.field("gag_status", status);
    }

    /**
     * A group picture uploaded through Qiniu (act group) becomes the avatar of the group its token
     * request named (type = gid), when its user is a member with the change_gavatar right.
     */
    private static void collectAvatars(Backend b) {
        for (String key : b.stored.keySet()) {
            Matcher m = GROUP_AVATAR.matcher(key);
            if (!m.matches() || !seen.add(key)) {
                continue;
            }
            JSONObject user = b.find("users", "user_id", m.group(2));
            Map<String, String> asked = QiniuApi.asked.get(m.group(1));
            JSONObject group = asked == null ? null : b.find("groups", "gid", asked.get("type"));
            if (user != null && group != null && members(group).contains(m.group(2))
                    && user.getJSONArray("app_auth").contains("change_gavatar")) {
                group.put("gavatar", "http://cdn.example/" + m.group(1));
                groupChanged(b, user, group);
            }
        }
    }

    /** Tells the group's members its name and avatar with the IM command update_groupinfo. */
    private static void groupChanged(Backend b, JSONObject user, JSONObject group) {
        im(b, user.getString("user_id"), "group", group.getString("gid"), "RC:CmdMsg",
                command("update_groupinfo", TaskApi.pick(group, "gname", "gavatar")));
    }

    private static JSONObject command(String name, JSONObject data) {
        JSONObject content = TaskApi.field("name", name);
        content.put("data", data.toJSONString());
        return content;
    }

    private static JSONArray memberRows(Backend b, JSONObject viewer, JSONObject group) {
        JSONArray rows = new JSONArray();
        for (String id : members(group)) {
            JSONObject person = b.find("users", "user_id", id);
            JSONObject row = TaskApi.pick(person, "user_nicename", "avatar");
            row.put("uid", id);
            row.put("nickname", remark(b, viewer, person));
            rows.add(row);
        }
        return rows;
    }

    private static JSONObject person(Backend b, JSONObject viewer, JSONObject person) {
        JSONObject row = TaskApi.pick(person, "user_id", "user_nicename", "avatar", "user_status");
        row.put("nickname", remark(b, viewer, person));
        return row;
    }

    /** The person that link_id names, a colleague of the user. */
    private static JSONObject colleague(Backend b, Backend.Req req) {
        JSONObject person = b.find("users", "user_id", req.need("link_id"));
        if (person == null || !colleague(req.user, person)) {
            throw new Backend.Fail(1, "该用户不存在");
        }
        return person;
    }

    /** Both in the same company, the other placed in a department (not a service account). */
    private static boolean colleague(JSONObject user, JSONObject person) {
        return !"0".equals(user.getString("user_company")) && user.getString("user_company").equals(person.getString("user_company"))
                && !person.getString("department").isEmpty();
    }

    private static String remark(Backend b, JSONObject viewer, JSONObject person) {
        for (Object o : b.table("remarks")) {
            JSONObject row = (JSONObject) o;
            if (row.getString("user_id").equals(viewer.getString("user_id")) && row.getString("link_id").equals(person.getString("user_id"))) {
                return row.getString("nickname");
            }
        }
        return "";
    }

    private static boolean inCompany(Backend b, JSONObject user, String departmentId) {
        JSONObject department = b.find("departments", "id", departmentId);
        return department != null && department.getString("cid").equals(user.getString("user_company"));
    }

    /**
     * A private department (seed key private_departments) and those below it open only to the
     * company's owner and to people placed in it or below it.
     */
    private static boolean mayOpen(Backend b, JSONObject user, String departmentId) {
        JSONObject company = b.find("companies", "cid", user.getString("user_company"));
        if (company != null && company.getString("owner_id").equals(user.getString("user_id"))) {
            return true;
        }
        for (JSONObject d = b.find("departments", "id", departmentId); d != null; d = b.find("departments", "id", d.getString("parentid"))) {
            if (b.table("private_departments").contains(d.getString("id")) && !within(b, user.getString("department"), d.getString("id"))) {
                return false;
            }
        }
        return true;
    }

    /** Whether a department is the given one or below it. */
    private static boolean within(Backend b, String departmentId, String ancestor) {
        for (JSONObject d = b.find("departments", "id", departmentId); d != null; d = b.find("departments", "id", d.getString("parentid"))) {
            if (d.getString("id").equals(ancestor)) {
                return true;
            }
        }
        return false;
    }

    /** Fails unless the user has the right (app_auth). */
    static void right(JSONObject user, String right) {
        if (!user.getJSONArray("app_auth").contains(right)) {
            throw new Backend.Fail(1, "暂无权限");
        }
    }
}
