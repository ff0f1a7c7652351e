// Part of the backend replacement (see Backend): companies for a user without one — create, search and
// apply to join (reviewed and placed by the company's seeded rules), invitations, and the login check
// that answers 112 (application under review) or 113 (accepted, waiting to be placed).
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

class CompanyApi {

    static void install(Backend b) {
        // The seeded companies' logos.
        for (Object o : b.table("companies")) {
            String avatar = ((JSONObject) o).getString("avatar");
            if (avatar.startsWith("http://cdn.example/company/")) {
                b.stored.put(avatar.substring("http://".length()), logo(((JSONObject) o).getIntValue("cid")));
            }
        }
        b.api("company/company/create", req -> {
            JSONObject user = req.user;
            String cid = String.valueOf(nextId(b, "companies", "cid"));
            JSONObject company = new JSONObject();
            company.put("cid", cid);
            company.put("name", req.need("name"));
            company.put("truename", req.need("truename"));
            company.put("owner_id", user.getString("user_id"));
            Object logo = user.remove("com_avatar_create");
            company.put("avatar", logo == null ? "" : logo);
            company.put("profile", "");
            company.put("scale", "");
            b.table("companies").add(company);
            JSONObject department = new JSONObject();
            department.put("id", String.valueOf(nextId(b, "departments", "id")));
            department.put("parentid", "0");
            department.put("name", company.getString("name"));
            department.put("cid", cid);
            b.table("departments").add(department);
            place(user, cid, department.getString("id"));
            JSONObject owner = b.find("users", "user_id", b.find("companies", "cid", "1").getString("owner_id"));
            user.put("app_auth", new JSONArray(owner.getJSONArray("app_auth")));
            JSONObject data = new JSONObject();
            data.put("cid", cid);
            data.put("name", company.getString("name"));
            data.put("truename", company.getString("truename"));
            return data;
        });
        // Companies whose ID is the word or whose name holds it.
        b.api("company/company/sel_company", req -> {
            String word = req.need("word").trim();
            JSONArray result = new JSONArray();
            for (Object o : b.table("companies")) {
                JSONObject company = (JSONObject) o;
                if (company.getString("cid").equals(word) || company.getString("name").contains(word)) {
                    JSONObject row = new JSONObject();
                    for (String field : new String[]{"cid", "name", "avatar", "scale", "truename"}) {
                        row.put(field, company.getString(field));
                    }
                    result.add(row);
                }
            }
            JSONObject data = new JSONObject();
            data.put("result", result);
            return data;
        });
        b.api("company/company/joincompany", req -> {
            String cid = req.need("cid");
            if (b.find("companies", "cid", cid) == null) {
                throw new Backend.Fail(1, "该企业不存在");
            }
            setJoin(b, req.user.getString("user_id"), cid, "0", req.need("join_word"));
            return null;
        });
        b.api("company/company/unjoincompany", req -> {
            b.table("company_joins").remove(b.find("company_joins", "user_id", req.user.getString("user_id")));
            return null;
        });
        b.api("company/company/invite_lists", req -> {
            JSONArray result = new JSONArray();
            for (Object o : b.table("invitations")) {
                JSONObject invitation = (JSONObject) o;
                if (invitation.getString("user_id").equals(req.user.getString("user_id"))) {
                    JSONObject row = new JSONObject();
                    row.put("cid", invitation.getString("cid"));
                    row.put("name", b.find("companies", "cid", invitation.getString("cid")).getString("name"));
                    row.put("status", invitation.getString("status"));
                    result.add(row);
                }
            }
            JSONObject data = new JSONObject();
            data.put("result", result);
            return data;
        });
        // act accept: status "1" and the user waits to be placed; act refuse: status "2".
        b.api("company/company/invite_act", req -> {
            String cid = req.need("cid");
            String act = req.need("act");
            JSONObject invitation = null;
            for (Object o : b.table("invitations")) {
                JSONObject row = (JSONObject) o;
                if (row.getString("cid").equals(cid) && row.getString("user_id").equals(req.user.getString("user_id"))
                        && row.getString("status").equals("0")) {
                    invitation = row;
                }
            }
            if (invitation == null) {
                throw new Backend.Fail(1, "邀请不存在或已处理");
            }
            if (act.equals("accept")) {
                invitation.put("status", "1");
                setJoin(b, req.user.getString("user_id"), cid, "1", "");
            } else {
                invitation.put("status", "2");
            }
            return null;
        });
    }

    /**
     * For login: a user without a company whose application is under review fails with 112 and the
     * user's data; one accepted but not yet placed fails with 113. The company's rules (seed key
     * company_rules: auto_approve "1", place_dept a department id) stand for its owner's side and are
     * applied here first; a user they place logs in as a member.
     */
    static void checkPlacement(Backend b, JSONObject user) {
        JSONObject join = b.find("company_joins", "user_id", user.getString("user_id"));
        if (join == null || !"0".equals(user.getString("user_company"))) {
            return;
        }
        JSONObject rules = b.find("company_rules", "cid", join.getString("cid"));
        if (rules != null && join.getString("status").equals("0") && "1".equals(rules.getString("auto_approve"))) {
            join.put("status", "1");
        }
        if (rules != null && join.getString("status").equals("1") && !rules.getString("place_dept").isEmpty()) {
            place(user, join.getString("cid"), rules.getString("place_dept"));
            b.table("company_joins").remove(join);
            return;
        }
        if (join.getString("status").equals("0")) {
            throw new Backend.Fail(112, "您的加入申请正在审核中", AccountApi.userData(user));
        }
        throw new Backend.Fail(113, "请等待公司分配职务");
    }

    private static void place(JSONObject user, String cid, String department) {
        user.put("user_company", cid);
        user.put("department", department);
        user.put("user_status", "1");
    }

    /** The user's one join in progress: status "0" applied and under review, "1" accepted. */
    private static void setJoin(Backend b, String userId, String cid, String status, String joinWord) {
        b.table("company_joins").remove(b.find("company_joins", "user_id", userId));
        JSONObject join = new JSONObject();
        join.put("user_id", userId);
        join.put("cid", cid);
        join.put("status", status);
        join.put("join_word", joinWord);
        b.table("company_joins").add(join);
    }

    private static int nextId(Backend b, String table, String field) {
        int id = 1;
        for (Object o : b.table(table)) {
            id = Math.max(id, ((JSONObject) o).getIntValue(field) + 1);
        }
        return id;
    }

    private static byte[] logo(int seed) {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(MaterialApi.color(seed));
        g.fillRect(0, 0, 96, 96);
        g.setColor(Color.WHITE);
        g.fillOval(24, 24, 48, 48);
        g.dispose();
        return TaskApi.encode(image, "png");
    }
}
