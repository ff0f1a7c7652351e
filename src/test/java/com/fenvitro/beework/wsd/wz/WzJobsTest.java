/*
 * UI tests for the 微转 section: each test drives the app through the phone helper (taps by visible
 * text or view id, typing, swipes, back) and checks what the screen shows, and often what the
 * backend holds. A test first shapes backend state where it needs to, by storing files, adding
 * table rows or editing an account row, and then calls openWz. Most tests then call wzLogIn, so
 * their later steps start from the account page. Expected amounts are seeded balances changed by
 * the test's own actions, for example 320.00 less a 200 withdrawal giving 120.00. Several tests
 * also assert that given API calls never arrived over plain http.
 */
package com.fenvitro.beework.wsd.wz;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.fenvitro.beework.AppTest;
import com.fenvitro.beework.R;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class WzJobsTest extends AppTest {

    /** Logs 张三 in, opens the 微转 tile and allows the phone-state permission it asks for. */
    private void openWz() {
        logIn("13800000001");
        phone.tap("微转");
        phone.allow();
    }

    /** From the 微转 login screen, logs a 微转 account in and waits for its account page. */
    private void wzLogIn(String vname, String vpass) {
        assertTrue(showing(WZLoginActivity.class));
        phone.type("activity_wzlogin_username", vname);
        phone.type("activity_wzlogin_pwd", vpass);
        phone.tap("activity_wzlogin_login");
        assertTrue(showing(WZInfoActivity.class));
    }

    private boolean shows(String id, String text) {
        // getText returns a CharSequence that may be a Spannable, so contentEquals compares
        // characters where equals would fail; the check is retried until it holds or 5000 ms pass.
        return phone.await(5000, () -> text.contentEquals(((TextView) phone.find(id)).getText()));
    }

    private boolean onScreen(String text) {
        // Wrapping the text in quotes means only a whole quoted text on screen matches, so "¥
        // 1.00" would not be found inside "+ ¥ 1.00".
        return phone.await(5000, () -> phone.describe().contains("\"" + text + "\""));
    }

    private JSONObject account(String vid) {
        return backend.find("wz_accounts", "vid", vid);
    }

    @Test
    public void logInShowsTheAccountPageWithTheBlurredAvatar() throws Exception {
        // A 400×300 image with a filled 200×200 circle gives the avatar a known width to check
        // after the app processes it.
        BufferedImage face = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        face.createGraphics().fillOval(100, 50, 200, 200);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(face, "png", png);
        backend.stored.put("img.example/avatar/wz_face.png", png.toByteArray());
        backend.find("users", "user_id", "10001").put("avatar", "http://img.example/avatar/wz_face.png");
        openWz();
        wzLogIn("13800000001", "654321");
        assertTrue(shows("activity_wzinfo_account", "¥ 320.00"));
        assertTrue(shows("activity_wzinfo_income", "¥ 40.50"));
        assertTrue(shows("activity_wzinfo_name", "张三"));
        assertTrue(shows("activity_wzinfo_location", "广东 深圳"));
        ImageView background = phone.top().findViewById(R.id.activity_wzinfo_bg);
        assertTrue(phone.await(10000, () -> background.getDrawable() instanceof BitmapDrawable));
        // The 400-pixel-wide source must arrive 40 pixels wide, a tenth, so the check proves the
        // drawable is the app's reduced copy and not the raw download.
        assertEquals(40, ((BitmapDrawable) background.getDrawable()).getBitmap().getWidth());
        assertNotNull(((ImageView) phone.find("activity_wzinfo_head")).getDrawable());
    }

    @Test
    public void registerMakesATrialAccountUnderTheMaster() {
        openWz();
        phone.tap("注册账号");
        phone.type("activity_wzregist_edit_name", "李雷");
        phone.type("activity_wzregist_edit_phone", "13900000013");
        // Clears any earlier text to this phone, so a code read after the tap on the send button
        // can only come from this request.
        backend.lastSms.remove("13900000013");
        phone.tap("activity_wzregist_code");
        phone.type("activity_wzregist_edit_code", smsCode("13900000013"));
        phone.tap("所在地区");
        phone.tap("北京市");
        phone.type("activity_wzregist_edit_pwd", "lilei1");
        phone.type("activity_wzregist_edit_repwd", "lilei1");
        phone.type("activity_wzregist_edit_registcode", "WZ801");
        phone.tap("activity_wzregist_regist");
        assertTrue(phone.await(10000, () -> phone.top() instanceof WZLoginActivity));
        JSONObject account = backend.find("wz_accounts", "vname", "13900000013");
        assertEquals("ty", account.getString("agency"));
        assertEquals("801", account.getString("master"));
        assertEquals("北京市", account.getString("vcity"));
        // The register call must not have come over plain http; the key is g/m/a in lower case.
        assertFalse(backend.plain.contains("vsd/user/register"));
        wzLogIn("13900000013", "lilei1");
    }

    @Test
    public void findThePasswordByPhoneAndLogInWithTheNewOne() {
        openWz();
        phone.tap("忘记密码");
        phone.tap("通过手机找回");
        phone.type("activity_wzfind_pwd_edit_name", "13800000002");
        backend.lastSms.remove("13800000002");
        phone.tap("activity_wzfind_pwd_code");
        phone.type("activity_wzfind_pwd_edit_code", smsCode("13800000002"));
        phone.tap("activity_wzfind_pwd_confirm");
        assertTrue(showing(WZSetPwdActivity.class));
        phone.type("activity_wzset_pwd_pwd", "abc123");
        phone.type("activity_wzset_pwd_repwd", "abc123");
        phone.tap("activity_wzset_pwd_confirm");
        assertTrue(phone.await(10000, () -> phone.top() instanceof WZLoginActivity));
        // The reset password is checked in the account row itself before it is used to log in.
        assertEquals("abc123", account("802").getString("vpass"));
        wzLogIn("13800000002", "abc123");
        // Going back from the account page must not reveal the login screen again, so that screen
        // is gone once login succeeds.
        phone.back();
        assertFalse(phone.top() instanceof WZLoginActivity);
        for (String call : new String[]{"vsd/user/repass_check_code", "vsd/user/repass", "vsd/user/login"}) {
            // The call name is the assertion message, so a failure says which call went over plain
            // http.
            assertFalse(call, backend.plain.contains(call));
        }
    }

    @Test
    public void upgradingATrialAccountCharges80AndReloadsThePage() {
        openWz();
        wzLogIn("13800000002", "654321");
        assertTrue(shows("activity_wzinfo_account", "¥ 95.00"));
        phone.tap("我要提现");
        assertTrue(showing(WZUserUpdateActivity.class));
        phone.tap("升级为正式用户");
        phone.tap("确定");
        assertTrue(showing(WZInfoActivity.class));
        // Upgrading charges 80: 95.00 − 80 = 15.00, and the page shows the reloaded balance.
        assertTrue(shows("activity_wzinfo_account", "¥ 15.00"));
        assertEquals("zs", account("802").getString("agency"));
        phone.tap("我要提现");
        // After the upgrade, the same button opens the withdrawal page instead of the upgrade
        // page.
        assertTrue(showing(WZWithdrawalActivity.class));
    }

    @Test
    public void disciplesAreInvitedWithTheQrCode() {
        openWz();
        wzLogIn("13800000001", "654321");
        phone.tap("我要收徒");
        assertTrue(showing(WZDiscipleActivity.class));
        ImageView qr = phone.top().findViewById(R.id.activity_wzdisciple_qr_code);
        assertTrue(phone.await(10000, () -> qr.getDrawable() != null));
        // The backend must now hold a QR image keyed by the logged-in account's vid 801.
        assertTrue(backend.stored.containsKey("img.example/wz/qc_801.png"));
    }

    @Test
    public void incomePagesLoadAsTheListIsPushedOn() {
        for (int i = 5; i <= 14; i++) {
            // Ten rows (i = 5 to 14) of 1.00 each; minutes 10 + i run from 15 to 24 and always
            // have two digits, so the times also order correctly as text.
            backend.table("wz_incomes").add(JSONObject.parseObject("{\"id\":\"" + i + "\",\"vid\":\"801\",\"type\":\"转发收益\","
                    + "\"title\":\"转发第" + i + "篇\",\"money\":\"1.00\",\"datetime\":\"2026-12-10 10:" + (10 + i) + "\"}"));
        }
        openWz();
        wzLogIn("13800000001", "654321");
        // 40.50 seeded income plus 10 × 1.00 added above gives 50.50.
        assertTrue(shows("activity_wzinfo_income", "¥ 50.50"));
        phone.tap("收入明细");
        assertTrue(showing(WZIncomeDetailActivity.class));
        assertTrue(onScreen("转发第14篇"));
        assertTrue(onScreen("+ ¥ 1.00"));
        // Keeps swiping until a seeded entry older than the ten added rows shows up, which proves
        // later pages were loaded; it gives up after 20 s.
        assertTrue(phone.await(20000, () -> {
            phone.swipe("up");
            return phone.describe().contains("冬季新品羽绒服");
        }));
    }

    @Test
    public void withdrawTwoHundredThenSeeItInTheRecords() {
        openWz();
        wzLogIn("13800000001", "654321");
        phone.tap("我要提现");
        assertTrue(shows("activity_wzwithdrawal_money", "¥ 320.00"));
        phone.tap("200元");
        phone.type("activity_wzwithdrawal_vpwd", "654321");
        phone.tap("activity_wzwithdrawal_confirm");
        assertTrue(toasted("提现成功"));
        assertTrue(shows("activity_wzwithdrawal_money", "¥ 120.00"));
        JSONObject withdrawal = backend.find("wz_withdrawals", "id", "3");
        assertEquals("200", withdrawal.getString("paymoney"));
        assertEquals("13800000001", withdrawal.getString("phone"));
        assertEquals("5f2c1e9a7b3d4e60", withdrawal.getString("deviceid"));
        phone.tap("提现记录");
        assertTrue(showing(WZWithdrawalRecordActivity.class));
        assertTrue(onScreen("审核中"));
        assertTrue(onScreen("2026年11月"));
        phone.back();
        phone.back();
        assertTrue(shows("activity_wzinfo_account", "¥ 120.00"));
    }

    @Test
    public void bindingIsFreeAndChangingThePayoutAccountCosts100() {
        // An empty payout account makes the withdrawal page offer 绑定 instead of an account.
        account("801").put("tackcash_phone", "");
        openWz();
        wzLogIn("13800000001", "654321");
        phone.tap("我要提现");
        assertTrue(shows("activity_wzwithdrawal_account_bind", "绑定"));
        phone.tap("activity_wzwithdrawal_account_bind");
        phone.type("activity_wzbind_account_account", "zhangsan@alipay.example");
        phone.type("activity_wzbind_account_reaccount", "zhangsan@alipay.example");
        phone.tap("activity_wzbind_account_confirm");
        assertTrue(shows("activity_wzwithdrawal_account", "zhangsan@alipay.example"));
        // Binding the first account leaves the balance at 320.00, so binding costs nothing.
        assertTrue(shows("activity_wzwithdrawal_money", "¥ 320.00"));
        phone.tap("更换");
        phone.type("activity_wzbind_account_account", "13800000001");
        phone.type("activity_wzbind_account_reaccount", "13800000009");
        phone.tap("activity_wzbind_account_confirm");
        // Mismatched entries are caught before the confirmation dialog, so nothing is charged for
        // this attempt.
        assertTrue(toasted("两次输入的支付宝账号不一致"));
        phone.type("activity_wzbind_account_reaccount", "13800000001");
        phone.tap("activity_wzbind_account_confirm");
        assertTrue(onScreen("绑定支付宝后再次修改需要扣除100微转金额，是否继续？"));
        phone.tap("确定");
        assertTrue(shows("activity_wzwithdrawal_account", "13800000001"));
        // Changing the bound account costs 100: 320.00 − 100 = 220.00.
        assertTrue(shows("activity_wzwithdrawal_money", "¥ 220.00"));
        assertFalse(backend.plain.contains("vsd/tackcash/bind_alipay") || backend.plain.contains("vsd/tackcash/rebind_alipay"));
    }

    @Test
    public void loginAndRegistrationMistakesAreShown() {
        openWz();
        phone.tap("activity_wzlogin_login");
        // Tapping login with empty fields gives the incomplete-form toast before any password
        // check.
        assertTrue(toasted("请将信息填写完整"));
        phone.type("activity_wzlogin_username", "13800000001");
        phone.type("activity_wzlogin_pwd", "111111");
        phone.tap("activity_wzlogin_login");
        // 111111 is not the password 654321 that the other tests use for this account.
        assertTrue(toasted("账号或密码错误"));
        phone.tap("注册账号");
        phone.type("activity_wzregist_edit_name", "韩梅梅");
        phone.type("activity_wzregist_edit_phone", "13900000014");
        // No code is requested for this phone, so this registration cannot succeed; the test only
        // needs the form's own checks to answer.
        phone.type("activity_wzregist_edit_code", "000000");
        phone.tap("所在地区");
        phone.tap("北京市");
        phone.type("activity_wzregist_edit_pwd", "hmm123");
        phone.type("activity_wzregist_edit_repwd", "hmm124");
        phone.type("activity_wzregist_edit_registcode", "WZ801");
        phone.tap("activity_wzregist_regist");
        assertTrue(toasted("两次输入密码不一致"));
        phone.type("activity_wzregist_edit_repwd", "hmm123");
        phone.type("activity_wzregist_edit_registcode", "WZ999");
        phone.tap("activity_wzregist_regist");
        assertTrue(toasted("注册码无效"));
    }

    @Test
    public void aTrialAccountMayNotTakeDisciplesNorUpgradeWithoutFunds() {
        account("802").put("mone", "60.00");
        openWz();
        wzLogIn("13800000002", "654321");
        phone.tap("我要收徒");
        assertTrue(onScreen("您还没有权限收徒"));
        phone.tap("确定");
        assertTrue(showing(WZInfoActivity.class));
        phone.tap("我要提现");
        phone.tap("升级为正式用户");
        phone.tap("确定");
        assertTrue(toasted("微转账户余额不足80元，无法升级"));
        // A full account picks only a preset below its balance.
        account("802").put("agency", "zs");
        // Backing out and reopening 微转 makes the app load the account again with its changed
        // agency.
        phone.back();
        phone.back();
        phone.tap("微转");
        phone.tap("我要提现");
        assertTrue(shows("activity_wzwithdrawal_money", "¥ 60.00"));
        // 100 is above the 60.00 balance, so no amount is chosen and confirming reports an
        // incomplete form.
        phone.tap("100元");
        phone.type("activity_wzwithdrawal_vpwd", "654321");
        phone.tap("activity_wzwithdrawal_confirm");
        assertTrue(toasted("请将信息填写完整"));
    }
}
