// Part of the backend replacement (see Backend): advertising tasks — video certification, the task list and
// forwarding, incomes with their proof screenshots, the balance and withdrawals; the reviewer's side is its own.
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

class TaskApi {

    private static final int PAGE = 10;
    /** Files QiniuApi keeps for a certification video or an income's proof: act/<user_id>_<random>. */
    private static final Pattern UPLOAD = Pattern.compile("cdn\\.example/(authfile|verify_sendtask)/(\\d+)_.*");
    /** Stored files already looked at by collectUploads. */
    private static final Set<String> seen = new HashSet<>();

    static void install(Backend b) {
        for (Object o : b.table("wxauth")) {
            mirror(b, (JSONObject) o);
        }
        for (Object o : b.table("ad_tasks")) {
            JSONObject task = (JSONObject) o;
            store(b, task.getString("avatar"), picture(96, 96, "png"));
            for (Object url : task.getJSONArray("imgs")) {
                store(b, (String) url, picture(320, 320, "png"));
            }
        }
        // the example of a proof screenshot (ExampleActivity)
        b.stored.put("img.example/2017052618242100000.jpg", picture(360, 640, "jpg"));

        b.api("vsd/wxauth/get_auth_status", req -> {
            JSONObject auth = auth(b, req.user.getString("user_id"));
            String region = req.user.getString("region");
            boolean allowed = req.user.getJSONArray("app_auth").contains("friend_send");
            JSONObject data = new JSONObject();
            data.put("set_region", region == null || region.trim().isEmpty() ? "1" : "0");
            data.put("allow", allowed ? "1" : "0");
            if (!allowed) {
                data.put("mes", "您还没有朋友圈广告的权限");
            }
            data.put("status", auth.getString("status"));
            data.put("showsuccess", auth.getString("showsuccess"));
            data.put("authnum", auth.getString("authnum"));
            return data;
        });
        b.api("user/center/set_region", req -> {
            req.user.put("region", req.need("region"));
            return null;
        });
        b.api("vsd/wxauth/get_time", req -> field("datetime", auth(b, req.user.getString("user_id")).getString("datetime")));
        b.api("vsd/wxauth/cancel_auth", req -> {
            JSONObject auth = auth(b, req.user.getString("user_id"));
            if (!"2".equals(auth.getString("status"))) {
                throw new Backend.Fail(1, "没有审核中的认证");
            }
            auth.put("status", "0".equals(auth.getString("authnum")) ? "0" : "1");
            auth.remove("submitted");
            mirror(b, auth);
            return null;
        });
        b.api("vsd/wxauth/get_num", req -> field("authnum", auth(b, req.user.getString("user_id")).getString("authnum")));
        b.api("vsd/wxauth/hasshow", req -> {
            if ("success".equals(req.get("act"))) {
                auth(b, req.user.getString("user_id")).put("showsuccess", "0");
            }
            return null;
        });

        b.api("onesend/user/task_list", req -> {
            String uid = req.user.getString("user_id");
            JSONObject auth = auth(b, uid);
            List<JSONObject> rows = new ArrayList<>();
            for (Object o : b.table("ad_tasks")) {
                JSONObject task = (JSONObject) o;
                JSONObject income = income(b, uid, task.getString("id"));
                JSONObject row = pick(task, "id", "income", "avatar", "startdate", "enddate", "content", "imgs");
                row.put("status", income == null ? "0" : "1");
                row.put("sendtime", income == null ? "" : income.getString("datetime"));
                rows.add(row);
            }
            JSONObject data = page(rows, req.get("lastid"));
            data.put("authtime", auth.getString("authtime"));
            data.put("authnum", auth.getString("authnum"));
            return data;
        });
        // A forwarded task earns its income once; it is paid after the proof screenshot is reviewed.
        b.api("onesend/user/do_send", req -> {
            String uid = req.user.getString("user_id");
            JSONObject task = task(b, req.need("tid"));
            if (income(b, uid, task.getString("id")) == null) {
                JSONObject income = new JSONObject();
                income.put("id", nextId(b.table("ad_incomes"), "id"));
                income.put("user_id", uid);
                income.put("tid", task.getString("id"));
                income.put("income", task.getString("income"));
                income.put("datetime", now());
                income.put("status", "0");
                b.table("ad_incomes").add(income);
            }
            return null;
        });
        b.api("onesend/user/income_info", req -> {
            refresh(b);
            List<JSONObject> rows = new ArrayList<>();
            for (Object o : b.table("ad_incomes")) {
                JSONObject income = (JSONObject) o;
                if (income.getString("user_id").equals(req.user.getString("user_id"))) {
                    JSONObject row = pick(income, "id", "tid", "income", "datetime", "status");
                    row.put("avatar", task(b, income.getString("tid")).getString("avatar"));
                    rows.add(row);
                }
            }
            return page(rows, req.get("lastid"));
        });
        b.api("onesend/user/taskinfo", req -> {
            String uid = req.user.getString("user_id");
            JSONObject task = task(b, req.need("tid"));
            JSONObject income = income(b, uid, task.getString("id"));
            JSONObject data = pick(task, "content", "imgs");
            data.put("allow_up", income != null && "0".equals(income.getString("status")) ? "1" : "0");
            return data;
        });

        b.api("onesend/tackcash/get_money", req -> field("money", auth(b, req.user.getString("user_id")).getString("money")));
        b.api("onesend/tackcash/tackcash", req -> {
            JSONObject auth = auth(b, req.user.getString("user_id"));
            if (!req.need("pass").equals(req.user.getString("user_pass"))) {
                throw new Backend.Fail(1, "密码错误");
            }
            BigDecimal money = new BigDecimal(req.need("money"));
            BigDecimal balance = new BigDecimal(auth.getString("money"));
            if (money.signum() <= 0 || money.compareTo(balance) > 0) {
                throw new Backend.Fail(1, "余额不足");
            }
            auth.put("money", balance.subtract(money).setScale(2).toPlainString());
            JSONObject withdrawal = new JSONObject();
            withdrawal.put("id", nextId(b.table("ad_withdrawals"), "id"));
            withdrawal.put("user_id", auth.getString("user_id"));
            withdrawal.put("alipay", req.need("alipay"));
            withdrawal.put("money", money.toPlainString());
            withdrawal.put("deviceid", req.get("deviceid"));
            withdrawal.put("status", "审核中");
            withdrawal.put("color", "#f5a518");
            withdrawal.put("time", System.currentTimeMillis() / 1000);
            b.table("ad_withdrawals").add(withdrawal);
            return null;
        });
        b.api("onesend/tackcash/tackcash_lists", req -> {
            refresh(b);
            List<JSONObject> rows = new ArrayList<>();
            for (Object o : b.table("ad_withdrawals")) {
                JSONObject withdrawal = (JSONObject) o;
                if (withdrawal.getString("user_id").equals(req.user.getString("user_id"))) {
                    rows.add(pick(withdrawal, "id", "alipay", "money", "status", "color", "time"));
                }
            }
            return page(rows, req.get("lastid"));
        });
    }

    /** The user's certification, balance included (a new one for a user who has none), brought up to date. */
    private static JSONObject auth(Backend b, String uid) {
        refresh(b);
        return authRow(b, uid);
    }

    private static JSONObject authRow(Backend b, String uid) {
        JSONObject auth = b.find("wxauth", "user_id", uid);
        if (auth == null) {
            auth = new JSONObject();
            auth.put("user_id", uid);
            auth.put("status", "0");
            auth.put("authnum", "0");
            auth.put("showsuccess", "0");
            auth.put("money", "0.00");
            b.table("wxauth").add(auth);
        }
        return auth;
    }

    /** Copies the certification onto the user, so that the next login carries it. */
    private static void mirror(Backend b, JSONObject auth) {
        JSONObject user = b.find("users", "user_id", auth.getString("user_id"));
        if (user != null) {
            user.put("authnum", auth.getString("authnum"));
            user.put("authstatus", auth.getString("status"));
        }
    }

    private static JSONObject task(Backend b, String tid) {
        JSONObject task = b.find("ad_tasks", "id", tid);
        if (task == null) {
            throw new Backend.Fail(1, "任务不存在");
        }
        return task;
    }

    private static JSONObject income(Backend b, String uid, String tid) {
        for (Object o : b.table("ad_incomes")) {
            JSONObject income = (JSONObject) o;
            if (income.getString("user_id").equals(uid) && income.getString("tid").equals(tid)) {
                return income;
            }
        }
        return null;
    }

    static void refresh(Backend b) {
        collectUploads(b);
        review(b);
    }

    /**
     * A certification video uploaded through Qiniu puts its user's certification under review; a proof
     * screenshot puts under review the income its token was asked for (type = the income id).
     */
    private static void collectUploads(Backend b) {
        for (String key : b.stored.keySet()) {
            Matcher m = UPLOAD.matcher(key);
            if (!seen.add(key) || !m.matches()) {
                continue;
            }
            String uid = m.group(2);
            if (m.group(1).equals("authfile")) {
                JSONObject auth = authRow(b, uid);
                auth.put("status", "2");
                auth.put("datetime", now());
                auth.put("submitted", System.currentTimeMillis() / 1000);
                auth.put("video", "http://" + key);
                mirror(b, auth);
            } else {
                Map<String, String> asked = QiniuApi.asked.get(key.substring("cdn.example/".length()));
                JSONObject income = b.find("ad_incomes", "id", asked == null ? null : asked.get("type"));
                if (income != null && income.getString("user_id").equals(uid) && "0".equals(income.getString("status"))) {
                    income.put("status", "3");
                    income.put("submitted", System.currentTimeMillis() / 1000);
                    income.put("proof", "http://" + key);
                }
            }
        }
    }

    /** The reviewer: what has waited ad_review.seconds is passed — certifications, proofs (paid) and withdrawals. */
    private static void review(Backend b) {
        JSONObject rule = b.db.getJSONObject("ad_review");
        long due = System.currentTimeMillis() / 1000 - rule.getLongValue("seconds");
        for (Object o : b.table("wxauth")) {
            JSONObject auth = (JSONObject) o;
            if ("2".equals(auth.getString("status")) && auth.containsKey("submitted") && auth.getLongValue("submitted") <= due) {
                auth.put("status", "1");
                auth.put("authnum", rule.getString("authnum"));
                auth.put("authtime", now());
                auth.put("showsuccess", "1");
                auth.remove("submitted");
                mirror(b, auth);
            }
        }
        for (Object o : b.table("ad_incomes")) {
            JSONObject income = (JSONObject) o;
            if ("3".equals(income.getString("status")) && income.getLongValue("submitted") <= due) {
                income.put("status", "1");
                JSONObject auth = authRow(b, income.getString("user_id"));
                auth.put("money", new BigDecimal(auth.getString("money")).add(new BigDecimal(income.getString("income")))
                        .setScale(2).toPlainString());
            }
        }
        for (Object o : b.table("ad_withdrawals")) {
            JSONObject withdrawal = (JSONObject) o;
            if ("审核中".equals(withdrawal.getString("status")) && withdrawal.getLongValue("time") <= due) {
                withdrawal.put("status", "已到账");
                withdrawal.put("color", "#13ddb3");
            }
        }
    }

    /** One page of rows, newest (highest id) first, after the row whose id is lastid ("0": the first page). */
    static JSONObject page(List<JSONObject> rows, String lastid) {
        rows.sort((x, y) -> Long.compare(y.getLongValue("id"), x.getLongValue("id")));
        long after = lastid == null || lastid.equals("0") ? Long.MAX_VALUE : Long.parseLong(lastid);
        JSONArray result = new JSONArray();
        boolean more = false;
        for (JSONObject row : rows) {
            if (row.getLongValue("id") < after) {
                if (result.size() < PAGE) {
                    result.add(row);
                } else {
                    more = true;
                }
            }
        }
        JSONObject data = new JSONObject();
        data.put("result", result);
        data.put("continue", more ? "1" : "0");
        return data;
    }

    static JSONObject pick(JSONObject row, String... fields) {
        JSONObject picked = new JSONObject();
        for (String field : fields) {
            picked.put(field, row.get(field));
        }
        return picked;
    }

    static JSONObject field(String name, Object value) {
        JSONObject data = new JSONObject();
        data.put(name, value);
        return data;
    }

    static String nextId(JSONArray rows, String field) {
        long id = 0;
        for (Object o : rows) {
            id = Math.max(id, ((JSONObject) o).getLongValue(field));
        }
        return String.valueOf(id + 1);
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }

    static byte[] encode(BufferedImage image, String format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, format, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** Keeps a picture at the host/path of an http URL. */
    static void store(Backend b, String url, byte[] picture) {
        b.stored.put(url.replaceFirst("^https?://", ""), picture);
    }

    /** A small picture (a coloured card with a few shapes), as png or jpg; the colour differs per call. */
    static byte[] picture(int width, int height, String format) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((float) Math.random(), 0.5f, 0.9f));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.WHITE);
        g.fillOval(width / 4, height / 8, width / 2, width / 2);
        g.fillRoundRect(width / 8, height / 8 + width / 2 + 8, width * 3 / 4, height / 10, 8, 8);
        g.dispose();
        return encode(image, format);
    }
}
