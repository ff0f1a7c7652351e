// Part of the backend replacement (see Backend): the IM service that the RongCloud IMKit/IMLib
// replacement talks to on host im.example. A client connects with a user's rong_token and gets a
// session; it posts form requests (path = action, field "session") answered
// {"code":0,"data":{…}} or {"code":N,"msg":…}; it polls for its new messages. Messages are routed to
// the target user, or to every member of the target group; each user keeps their own copy, and per
// user and conversation the service keeps history, unread state, pin and notification status. A muted
// group (gag_status 1) refuses its members' messages, except its owner's.
// Message contents are opaque: base64 of what the sender's content type encoded.
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ImService {
    private static final String HOST = "im.example";
    /** @MessageTag flags: stored in history, counted as unread. */
    private static final int PERSISTED = 1, COUNTED = 2;
    /** Content types the backend may send that are delivered only (RongCloud's command message and typing state). */
    private static final Set<String> DELIVERED_ONLY = new HashSet<>(Arrays.asList("RC:CmdMsg", "RC:TypSts"));

    private static ImService im;

    private final Backend backend;
    private final Map<String, String> sessions = new HashMap<>();
    /** User id → conversation key ("type/targetId") → conversation. */
    private final Map<String, Map<String, Conv>> conversations = new HashMap<>();
    /** User id → messages not yet fetched by a poll. */
    private final Map<String, List<JSONObject>> inbox = new HashMap<>();
    private int lastId, lastUid, lastFile;

    private static class Conv {
        final List<JSONObject> messages = new ArrayList<>();
        boolean top;
        String notification = "NOTIFY";
    }

    private ImService(Backend backend) {
        this.backend = backend;
    }

    static void install(Backend backend) {
        im = new ImService(backend);
        backend.host(HOST, im::handle);
    }

    /**
     * Sends a message as the given user, as the other APIs of the backend do: conversationType is a
     * lower-case type name ("private", "group", …), content what the content type's encode() gives.
     * A group message reaches every member of the group, the sender's own copy included.
     */
    public static void send(Backend b, String fromUserId, String conversationType, String targetId, String objectName, byte[] content) {
        synchronized (im) {
            im.route(fromUserId, conversationType, targetId, objectName,
                    DELIVERED_ONLY.contains(objectName) ? 0 : PERSISTED | COUNTED, Base64.getEncoder().encodeToString(content), true);
        }
    }

    /** Forgets every session, conversation and undelivered message (the backend is put back to its seed). */
    static void reset() {
        synchronized (im) {
            im.sessions.clear();
            im.conversations.clear();
            im.inbox.clear();
        }
    }

    /** The copies of a conversation's messages that a user holds, oldest first (content as base64). */
    public static List<JSONObject> messages(String userId, String conversationType, String targetId) {
        synchronized (im) {
            return new ArrayList<>(im.find(userId, conversationType, targetId).messages);
        }
    }

    private void handle(HttpExchange exchange, Backend.Req req) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/file/")) {
            byte[] file = backend.stored.get(HOST + path);
            if (file == null) {
                Backend.send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                Backend.sendFile(exchange, file, Backend.contentType(path));
            }
            return;
        }
        JSONObject answer = new JSONObject();
        synchronized (this) {
            try {
                answer.put("data", call(path.substring(1), req));
                answer.put("code", 0);
            } catch (Backend.Fail fail) {
                answer.put("code", fail.code);
                answer.put("msg", fail.getMessage());
            }
        }
        if (!path.equals("/poll")) {
            backend.log.println("[im] " + path + " " + answer.getString("code"));
        }
        Backend.sendJson(exchange, answer);
    }

    private Object call(String action, Backend.Req req) {
        if (action.equals("connect")) {
            String token = req.need("token");
            for (Object o : backend.table("users")) {
                JSONObject user = (JSONObject) o;
                if (token.equals(user.getString("rong_token"))) {
                    String session = UUID.randomUUID().toString();
                    sessions.put(session, user.getString("user_id"));
                    JSONObject data = new JSONObject();
                    data.put("userId", user.getString("user_id"));
                    data.put("session", session);
                    data.put("time", System.currentTimeMillis());
                    return data;
                }
            }
            throw new Backend.Fail(31004, "Token 无效");
        }
        String user = sessions.get(req.get("session"));
        if (user == null) {
            throw new Backend.Fail(-2, "未连接");
        }
        JSONObject data = new JSONObject();
        switch (action) {
            case "logout":
                sessions.remove(req.get("session"));
                return null;
            case "poll":
                List<JSONObject> messages = inbox.remove(user);
                data.put("messages", messages == null ? new JSONArray() : messages);
                return data;
            case "send":
                return route(user, req.need("type"), req.need("targetId"), req.need("objectName"),
                        Integer.parseInt(req.need("flag")), req.get("content"), false);
            case "insert": {
                String sender = req.need("senderId");
                JSONObject copy = copy(user, req.need("type"), req.need("targetId"), sender, req.need("objectName"),
                        Integer.parseInt(req.need("flag")), req.get("content"), System.currentTimeMillis());
                copy.put("uid", ++lastUid);
                copy.put("read", true);
                conv(user, req.need("type"), req.need("targetId")).messages.add(copy);
                return copy;
            }
            case "history": {
                List<JSONObject> all = find(user, req.need("type"), req.need("targetId")).messages;
                int before = Integer.parseInt(req.need("before"));
                int count = Integer.parseInt(req.need("count"));
                JSONArray list = new JSONArray();
                for (int i = all.size() - 1; i >= 0 && list.size() < count; i--) {
                    if (before <= 0 || all.get(i).getIntValue("id") < before) {
                        list.add(all.get(i));
                    }
                }
                data.put("messages", list);
                return data;
            }
            case "unread": {
                int unread = 0;
                for (JSONObject m : find(user, req.need("type"), req.need("targetId")).messages) {
                    if (!m.getBooleanValue("read") && (m.getIntValue("flag") & COUNTED) != 0) {
                        unread++;
                    }
                }
                data.put("count", unread);
                return data;
            }
            case "read":
                for (JSONObject m : find(user, req.need("type"), req.need("targetId")).messages) {
                    m.put("read", true);
                }
                return null;
            case "delete": {
                Set<Integer> ids = new LinkedHashSet<>();
                for (String id : req.need("ids").split(",")) {
                    ids.add(Integer.parseInt(id));
                }
                for (Conv conv : convs(user).values()) {
                    conv.messages.removeIf(m -> ids.contains(m.getIntValue("id")));
                }
                return null;
            }
            case "recall":
                return recall(user, Integer.parseInt(req.need("id")), req.need("objectName"), req.need("content"));
            case "clear":
                find(user, req.need("type"), req.need("targetId")).messages.clear();
                return null;
            case "conversation": {
                Conv conv = convs(user).get(req.need("type") + "/" + req.need("targetId"));
                if (conv == null) {
                    return null;
                }
                data.put("top", conv.top);
                data.put("notification", conv.notification);
                return data;
            }
            case "top":
                conv(user, req.need("type"), req.need("targetId")).top = Boolean.parseBoolean(req.need("top"));
                return null;
            case "notification": {
                Conv conv = convs(user).get(req.need("type") + "/" + req.need("targetId"));
                if (req.get("status") != null) {
                    conv = conv(user, req.need("type"), req.need("targetId"));
                    conv.notification = req.get("status");
                }
                data.put("status", conv == null ? "NOTIFY" : conv.notification);
                return data;
            }
            case "status":
                for (Conv conv : convs(user).values()) {
                    for (JSONObject m : conv.messages) {
                        if (m.getIntValue("id") == Integer.parseInt(req.need("id"))) {
                            m.put("status", req.need("status"));
                        }
                    }
                }
                return null;
            case "file": {
                if (req.files.isEmpty()) {
                    throw new Backend.Fail(1, "缺少参数file");
                }
                String key = req.files.keySet().iterator().next();
                byte[] file = req.files.get(key);
                String name = req.fileNames.get(key);
                String path = "/file/" + (++lastFile) + (name.contains(".") ? name.substring(name.lastIndexOf('.')) : "");
                backend.stored.put(HOST + path, file);
                data.put("url", "http://" + HOST + path);
                return data;
            }
            default:
                throw new Backend.Fail(404, "接口不存在");
        }
    }

    /**
     * Gives every owner (the sender, and the target user or the group's members) a copy. Stored
     * copies go into each owner's conversation; copies reach the owners' inboxes, the sender's own
     * only when echo is set (the client that sent it has it already). Answers the sender's copy.
     */
    private JSONObject route(String from, String type, String targetId, String objectName, int flag, String content, boolean echo) {
        Set<String> owners = new LinkedHashSet<>();
        if (type.equals("group")) {
            JSONObject group = backend.find("groups", "gid", targetId);
            List<String> members = group == null ? Collections.<String>emptyList() : group.getJSONArray("members").toJavaList(String.class);
            if (!echo && !members.contains(from)) {
                throw new Backend.Fail(22406, "不在群组中");
            }
            if (!echo && "1".equals(group.getString("gag_status")) && !from.equals(group.getString("owner_id"))) {
                throw new Backend.Fail(22408, "群组全员禁言中");
            }
            owners.add(from);
            owners.addAll(members);
        } else {
            owners.addAll(Arrays.asList(from, targetId));
        }
        long now = System.currentTimeMillis();
        int uid = ++lastUid;
        JSONObject sent = null;
        for (String owner : owners) {
            boolean mine = owner.equals(from);
            String target = type.equals("group") || mine ? targetId : from;
            JSONObject copy = copy(owner, type, target, from, objectName, flag, content, now);
            copy.put("uid", uid);
            copy.put("read", mine);
            if ((flag & PERSISTED) != 0) {
                conv(owner, type, target).messages.add(copy);
            }
            if (!mine || echo) {
                inbox.computeIfAbsent(owner, k -> new ArrayList<>()).add(copy);
            }
            if (mine) {
                sent = copy;
            }
        }
        return sent;
    }

    private JSONObject copy(String owner, String type, String targetId, String sender, String objectName, int flag, String content, long time) {
        JSONObject copy = new JSONObject();
        copy.put("id", (flag & PERSISTED) != 0 ? ++lastId : 0);
        copy.put("type", type);
        copy.put("targetId", targetId);
        copy.put("senderId", sender);
        copy.put("objectName", objectName);
        copy.put("flag", flag);
        copy.put("content", content == null ? "" : content);
        copy.put("sentTime", time);
        copy.put("direction", owner.equals(sender) ? "SEND" : "RECEIVE");
        copy.put("status", "SENT");
        return copy;
    }

    /** Replaces every copy of the user's message by the given notice; the other owners receive the change. */
    private JSONObject recall(String user, int id, String objectName, String content) {
        JSONObject own = null;
        for (Conv conv : convs(user).values()) {
            for (JSONObject m : conv.messages) {
                if (m.getIntValue("id") == id) {
                    own = m;
                }
            }
        }
        if (own == null || !user.equals(own.getString("senderId"))) {
            throw new Backend.Fail(1, "只能撤回自己发出的消息");
        }
        for (Map.Entry<String, Map<String, Conv>> owner : conversations.entrySet()) {
            for (Conv conv : owner.getValue().values()) {
                for (JSONObject m : conv.messages) {
                    if (m.getIntValue("uid") == own.getIntValue("uid")) {
                        m.put("objectName", objectName);
                        m.put("content", content);
                        m.put("flag", PERSISTED);
                        if (!owner.getKey().equals(user)) {
                            inbox.computeIfAbsent(owner.getKey(), k -> new ArrayList<>()).add(m);
                        }
                    }
                }
            }
        }
        return own;
    }

    private Map<String, Conv> convs(String user) {
        return conversations.computeIfAbsent(user, k -> new HashMap<>());
    }

    /** The user's conversation, or an empty one (not kept) when there is none. */
    private Conv find(String user, String type, String targetId) {
        return convs(user).getOrDefault(type + "/" + targetId, new Conv());
    }

    private Conv conv(String user, String type, String targetId) {
        return convs(user).computeIfAbsent(type + "/" + targetId, k -> new Conv());
    }
}
