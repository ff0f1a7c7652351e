// Part of the backend replacement (see Backend): 微转, the sub-account — login, registration with an SMS code and a
// master's registration code, password reset by phone or e-mail, income, the trial upgrade, the disciples' QR code,
// the payout account and withdrawals (the upgrade and an account change are charged to the 微转 balance).
package backend;

import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Serves the 微转 sub-account endpoints from the backend replacement's in-memory tables. Accounts
 * are kept in wz_accounts, incomes in wz_incomes and withdrawals in wz_withdrawals, and each row
 * is tied to its account by vid. Login stores the account's vid in the request's user, and the
 * income, upgrade, QR code and tackcash endpoints all go through account(), which refuses any
 * other vid. Codes for registration and password reset sit in static maps keyed by purpose and
 * phone or e-mail, and each code is removed once it is checked; a checked reset code yields a
 * one-time passcode that repass requires. The upgrade, an account change and a withdrawal are each
 * taken from the string balance mone through charge().
 */
class WzApi {

    private static final SecureRandom random = new SecureRandom();
    /** Codes sent, by purpose and phone or e-mail. */
    private static final Map<String, String> codes = new HashMap<>();
    /** Passcodes for setting a new password, by phone or e-mail whose code was checked. */
    private static final Map<String, String> passcodes = new HashMap<>();

    static void install(Backend b) {
        b.api("vsd/user/login", req -> {
            JSONObject account = byName(b, req.need("vname"));
            if (account == null || !account.getString("vpass").equals(req.need("vpass"))) {
                throw new Backend.Fail(1, "账号或密码错误");
            }
            req.user.put("vid", account.getString("vid"));
            return TaskApi.field("vid", account.getString("vid"));
        });
        b.api("vsd/user/send_code", req -> {
            String phone = req.need("vname");
            if (!phone.matches("1\\d{10}")) {
                throw new Backend.Fail(1, "请输入正确的手机号");
            }
            if (byName(b, phone) != null) {
                throw new Backend.Fail(1, "该手机号已注册微转");
            }
            sendCode(b, "register", phone);
            return null;
        });
        // vcode is the registration code of the master whose disciple the new (trial) account becomes.
        b.api("vsd/user/register", req -> {
            String phone = req.need("vname");
            JSONObject master = b.find("wz_accounts", "code", req.need("vcode"));
            if (master == null) {
                throw new Backend.Fail(1, "注册码无效");
            }
            checkCode("register", phone, req.need("vcheckcode"));
            if (byName(b, phone) != null) {
                throw new Backend.Fail(1, "该手机号已注册微转");
            }
            JSONObject account = new JSONObject();
            String vid = TaskApi.nextId(b.table("wz_accounts"), "vid");
            account.put("vid", vid);
            account.put("vname", phone);
            account.put("vpass", req.need("vpass"));
            account.put("email", "");
            account.put("vcity", req.need("vcity"));
            account.put("user_id", req.user.getString("user_id"));
            account.put("agency", "ty");
            account.put("mone", "0.00");
            account.put("code", "WZ" + vid);
            account.put("master", master.getString("vid"));
            account.put("tackcash_phone", "");
            b.table("wz_accounts").add(account);
            return null;
        });
        b.api("vsd/user/repass_send_code", req -> {
            if (b.find("wz_accounts", "vname", req.need("vname")) == null) {
                throw new Backend.Fail(1, "该手机号未注册微转");
            }
            sendCode(b, "repass", req.get("vname"));
            return null;
        });
        b.api("vsd/user/repass_email_code", req -> {
            if (b.find("wz_accounts", "email", req.need("vname")) == null) {
                throw new Backend.Fail(1, "该邮箱未绑定微转账号");
            }
            sendCode(b, "repass", req.get("vname"));
            return null;
        });
        b.api("vsd/user/repass_check_code", req -> {
            checkCode("repass", req.need("vname"), req.need("vcheckcode"));
            String passcode = UUID.randomUUID().toString();
            passcodes.put(req.get("vname"), passcode);
            return TaskApi.field("passcode", passcode);
        });
        b.api("vsd/user/repass", req -> {
            String vname = req.need("vname");
            if (!req.need("passcode").equals(passcodes.get(vname))) {
                throw new Backend.Fail(1, "验证已失效，请重新获取验证码");
            }
            passcodes.remove(vname);
            byName(b, vname).put("vpass", req.need("vpass"));
            return null;
        });

        b.api("vsd/user/user_info", req -> {
            JSONObject account = account(b, req);
            BigDecimal count = BigDecimal.ZERO;
            for (JSONObject income : rows(b, "wz_incomes", account)) {
                count = count.add(new BigDecimal(income.getString("money")));
            }
            JSONObject data = TaskApi.pick(account, "mone", "agency");
            data.put("count", count.setScale(2).toPlainString());
            return data;
        });
        b.api("vsd/tackcash/tyupdate", req -> {
            JSONObject account = account(b, req);
            if (!"ty".equals(account.getString("agency"))) {
                throw new Backend.Fail(1, "您已是正式用户");
            }
            charge(account, "80", "微转账户余额不足80元，无法升级");
            account.put("agency", "zs");
            return null;
        });
        b.api("vsd/user/get_qc", req -> {
            JSONObject account = account(b, req);
            if ("ty".equals(account.getString("agency"))) {
                throw new Backend.Fail(2, "您还没有权限收徒");
            }
            String key = "img.example/wz/qc_" + account.getString("vid") + ".png";
            if (!b.stored.containsKey(key)) {
                b.stored.put(key, qrCode("微转注册码：" + account.getString("code")));
            }
            return TaskApi.field("qcurl", "http://" + key);
        });
        b.api("vsd/tackcash/income_lists", req -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject income : rows(b, "wz_incomes", account(b, req))) {
                rows.add(TaskApi.pick(income, "id", "type", "title", "money", "datetime"));
            }
            return TaskApi.page(rows, req.get("lastid"));
        });

        b.api("vsd/tackcash/get_info", req -> TaskApi.pick(account(b, req), "mone", "tackcash_phone"));
        b.api("vsd/tackcash/bind_alipay", req -> {
            account(b, req).put("tackcash_phone", req.need("alipay"));
            return null;
        });
        b.api("vsd/tackcash/rebind_alipay", req -> {
            JSONObject account = account(b, req);
            String alipay = req.need("alipay");
            charge(account, "100", "微转账户余额不足100元，无法更换账户");
            account.put("tackcash_phone", alipay);
            return null;
        });
        b.api("vsd/tackcash/tackcash", req -> {
            JSONObject account = account(b, req);
            if (!account.getString("vpass").equals(req.need("vpass"))) {
                throw new Backend.Fail(1, "微转密码错误");
            }
            String money = req.need("money");
            charge(account, money, "余额不足");
            JSONObject withdrawal = new JSONObject();
            withdrawal.put("id", TaskApi.nextId(b.table("wz_withdrawals"), "id"));
            withdrawal.put("vid", account.getString("vid"));
            withdrawal.put("phone", req.need("alipay"));
            withdrawal.put("paymoney", money);
            withdrawal.put("deviceid", req.get("deviceid"));
            withdrawal.put("stat", "审核中");
            withdrawal.put("color", "#f5a518");
            withdrawal.put("time", System.currentTimeMillis() / 1000);
            b.table("wz_withdrawals").add(withdrawal);
            return null;
        });
        b.api("vsd/tackcash/tackcash_lists", req -> {
            long due = System.currentTimeMillis() / 1000 - b.db.getLongValue("wz_review_seconds");
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject withdrawal : rows(b, "wz_withdrawals", account(b, req))) {
                // the reviewer pays what has waited wz_review_seconds
                if ("审核中".equals(withdrawal.getString("stat")) && withdrawal.getLongValue("time") <= due) {
                    withdrawal.put("stat", "已到账");
                    withdrawal.put("color", "#13ddb3");
                }
                rows.add(TaskApi.pick(withdrawal, "id", "phone", "paymoney", "stat", "color", "time"));
            }
            return TaskApi.page(rows, req.get("lastid"));
        });
    }

    /** The account a phone or an e-mail names. */
    private static JSONObject byName(Backend b, String vname) {
        JSONObject account = b.find("wz_accounts", "vname", vname);
        return account != null ? account : b.find("wz_accounts", "email", vname);
    }

    /** The account of the vid sent, which must be the one the user logged in to. */
    private static JSONObject account(Backend b, Backend.Req req) {
        JSONObject account = b.find("wz_accounts", "vid", req.need("vid"));
        if (account == null || !account.getString("vid").equals(req.user.getString("vid"))) {
            throw new Backend.Fail(1, "请先登录微转账号");
        }
        return account;
    }

    private static List<JSONObject> rows(Backend b, String table, JSONObject account) {
        List<JSONObject> rows = new ArrayList<>();
        for (Object o : b.table(table)) {
            if (((JSONObject) o).getString("vid").equals(account.getString("vid"))) {
                rows.add((JSONObject) o);
            }
        }
        return rows;
    }

    /** Takes an amount from the 微转 balance, or fails with the message when the balance is short. */
    private static void charge(JSONObject account, String amount, String shortMessage) {
        BigDecimal money = new BigDecimal(amount);
        BigDecimal balance = new BigDecimal(account.getString("mone"));
        if (money.signum() <= 0 || money.compareTo(balance) > 0) {
            throw new Backend.Fail(1, shortMessage);
        }
        account.put("mone", balance.subtract(money).setScale(2).toPlainString());
    }

    /** Sends a code by SMS, or by e-mail (logged) to an address. */
    private static void sendCode(Backend b, String purpose, String to) {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(purpose + ":" + to, code);
        if (to.contains("@")) {
            // In this stub an e-mail code is only written to the backend's log, and nothing is
            // mailed.
            b.log.println("[mail] to " + to + ": 您的微转验证码是" + code);
        } else {
            b.sms(to, "您的微转验证码是" + code);
        }
    }

    private static void checkCode(String purpose, String to, String code) {
        if (!code.equals(codes.get(purpose + ":" + to))) {
            throw new Backend.Fail(1, "验证码错误");
        }
        codes.remove(purpose + ":" + to);
    }

    /** A QR code (version 3, level L, byte mode, mask 0; up to 53 bytes) of the text, as a PNG. */
    static byte[] qrCode(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int size = 29;
        // data codewords: mode 0100, 8-bit length, the bytes, terminator, then the pad bytes
        int[] data = new int[55];
        int bit = 0;
        bit = put(data, bit, 4, 4);
        bit = put(data, bit, bytes.length, 8);
        for (byte x : bytes) {
            bit = put(data, bit, x & 0xff, 8);
        }
        for (int i = (bit + 4 + 7) / 8, pad = 0xEC; i < data.length; i++, pad ^= 0xEC ^ 0x11) {
            data[i] = pad;
        }
        // 15 Reed-Solomon codewords over GF(256), x^8 + x^4 + x^3 + x^2 + 1
        int[] exp = new int[512], log = new int[256];
        for (int i = 0, x = 1; i < 255; i++, x = (x << 1) ^ ((x & 0x80) != 0 ? 0x11D : 0)) {
            exp[i] = exp[i + 255] = x;
            log[x] = i;
        }
        int[] gen = new int[16];
        gen[0] = 1;
        for (int i = 0; i < 15; i++) {
            for (int j = i + 1; j > 0; j--) {
                gen[j] ^= gen[j - 1] == 0 ? 0 : exp[log[gen[j - 1]] + i];
            }
        }
        int[] codewords = new int[70];
        System.arraycopy(data, 0, codewords, 0, 55);
        for (int i = 0; i < 55; i++) {
            int factor = codewords[i];
            for (int j = 1; j <= 15 && factor != 0; j++) {
                codewords[i + j] ^= gen[j] == 0 ? 0 : exp[log[gen[j]] + log[factor]];
            }
        }
        System.arraycopy(data, 0, codewords, 0, 55);
        // function patterns: timing, three finders with separators, the alignment pattern, format bits
        boolean[][] dark = new boolean[size][size], function = new boolean[size][size];
        for (int i = 0; i < size; i++) {
            set(dark, function, 6, i, i % 2 == 0);
            set(dark, function, i, 6, i % 2 == 0);
        }
        for (int[] c : new int[][]{{3, 3}, {3, size - 4}, {size - 4, 3}}) {
            for (int dy = -4; dy <= 4; dy++) {
                for (int dx = -4; dx <= 4; dx++) {
                    int d = Math.max(Math.abs(dx), Math.abs(dy));
                    if (c[0] + dy >= 0 && c[0] + dy < size && c[1] + dx >= 0 && c[1] + dx < size) {
                        set(dark, function, c[0] + dy, c[1] + dx, d != 2 && d != 4);
                    }
                }
            }
        }
        for (int dy = -2; dy <= 2; dy++) {
            for (int dx = -2; dx <= 2; dx++) {
                set(dark, function, 22 + dy, 22 + dx, Math.max(Math.abs(dx), Math.abs(dy)) != 1);
            }
        }
        int format = 0x77C4; // level L, mask 0, with its BCH bits, masked by 0x5412
        for (int i = 0; i < 15; i++) {
            boolean on = (format >> i & 1) != 0;
            set(dark, function, i < 6 ? i : i < 8 ? i + 1 : 8, i < 8 ? 8 : i == 8 ? 7 : 14 - i, on);
            set(dark, function, i < 8 ? 8 : size - 15 + i, i < 8 ? size - 1 - i : 8, on);
        }
        set(dark, function, size - 8, 8, true);
        // codewords in the zigzag, with mask 0 ((row + column) even is flipped)
        int i = 0;
        for (int right = size - 1; right >= 1; right -= 2) {
            if (right == 6) {
                right = 5;
            }
            for (int vert = 0; vert < size; vert++) {
                for (int j = 0; j < 2; j++) {
                    int x = right - j;
                    int y = ((right + 1) & 2) == 0 ? size - 1 - vert : vert;
                    if (!function[y][x]) {
                        boolean on = i < codewords.length * 8 && (codewords[i >> 3] >> (7 - (i & 7)) & 1) != 0;
                        dark[y][x] = on ^ (x + y) % 2 == 0;
                        i++;
                    }
                }
            }
        }
        int scale = 8, quiet = 4;
        BufferedImage image = new BufferedImage((size + 2 * quiet) * scale, (size + 2 * quiet) * scale, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int r = y / scale - quiet, c = x / scale - quiet;
                boolean on = r >= 0 && r < size && c >= 0 && c < size && dark[r][c];
                image.setRGB(x, y, on ? 0x000000 : 0xFFFFFF);
            }
        }
        return TaskApi.encode(image, "png");
    }

    private static int put(int[] data, int bit, int value, int length) {
        for (int i = length - 1; i >= 0; i--, bit++) {
            data[bit >> 3] |= (value >> i & 1) << (7 - (bit & 7));
        }
        return bit;
    }

    private static void set(boolean[][] dark, boolean[][] function, int row, int column, boolean on) {
        dark[row][column] = on;
        function[row][column] = true;
    }
}
