/*
 * Exercises the account flows from the start screen: leaving with a double back, password login
 * and saved sessions, a refused chat token, login errors, WeChat binding, registration, password
 * reset, the terms page, a status that routes to the audit view, and tools shown by the user's
 * rights. Tests that do not call logIn begin on the start screen. Results are read from the UI,
 * UserInfo2, App.infoPrefs, backend rows, and backend.plain, which must never list the request
 * paths named in the checks.
 */
package com.fenvitro.beework.login;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import com.fenvitro.beework.AppTest;
import com.fenvitro.beework.info.UserInfo2;
import com.fenvitro.beework.main.App;
import com.fenvitro.beework.main.MainActivity;
import com.fenvitro.beework.util.CaptchaManager;
import com.fenvitro.beework.webview.WebviewActivity;

import org.junit.Test;

import io.rong.imkit.RongIM;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountJobsTest extends AppTest {

    @Test
    public void startShowsButtonsAndBackTwiceLeaves() {
        assertEquals(View.VISIBLE, phone.find("activity_start_linear").getVisibility());
        phone.back();
        // The first back only shows the toast; the second closes the app and leaves no screen on
        // top.
        assertTrue(toasted("再按一次退出程序"));
        phone.back();
        assertNull(phone.top());
    }

    @Test
    public void passwordLoginOpensMainScreenAndASavedSessionReconnects() throws Exception {
        logIn("13800000001");
        assertEquals("10001", UserInfo2.getInstance().getUesr_id());
        assertEquals("张三", UserInfo2.getInstance().getUser_nicename());
        // The saved session in user_info is what lets a later start skip the login screen.
        assertTrue(App.infoPrefs.getString("user_info", "").contains("10001"));
        assertFalse(backend.plain.contains("user/login/login"));
        // Logged in on another phone since: a new start with the saved session still connects and goes
        // to the main screen, and the session's old utoken is then sent back to the start screen.
        try (Response other = new OkHttpClient().newCall(new Request.Builder().url("http://api.example/index.php?g=user&m=login&a=login")
                .post(new FormBody.Builder().add("user_login", "13800000001").add("user_pass", "123456").build()).build()).execute()) {
            assertTrue(other.body().string().contains("\"code\":0"));
        }
        phone.start(new Intent(phone.app(), StartActivity.class));
        assertTrue(showing(MainActivity.class));
        phone.tap("群聊");
        // The stale utoken is caught only at the first backend call after start, the group chat
        // tap, which returns the user to the start screen.
        assertTrue(showing(StartActivity.class) && toasted("登录已失效，请重新登录"));
    }

    @Test
    public void aSavedSessionWhoseChatTokenIsRefusedShowsTheButtons() {
        logIn("13800000001");
        // Changing the stored token makes the saved chat token refused on the next start.
        backend.find("users", "user_id", "10001").put("rong_token", "renewed");
        phone.start(new Intent(phone.app(), StartActivity.class));
        assertTrue(toasted("连接通讯服务器失败"));
        // After the failure the start screen shows its buttons again.
        assertTrue(phone.await(5000, () -> phone.describe().contains("#activity_start_btn2 \"登录\"")));
        phone.tap("登录");
        assertTrue(showing(LoginActivity.class));
    }

    @Test
    public void loginWithoutCompanyKeepsNoSessionAndMistakesAreShown() {
        phone.tap("登录");
        phone.tap("activity_login_btn");
        // Empty fields are refused before any request is sent.
        assertTrue(toasted("请将信息填写完整"));
        phone.type("activity_login_edit1", "13800000004");
        phone.type("activity_login_edit2", "wrong");
        phone.tap("activity_login_btn");
        assertTrue(toasted("账号或密码错误"));
        phone.type("activity_login_edit2", "123456");
        phone.tap("activity_login_btn");
        assertTrue(showing(MainActivity.class));
        // A user with no company gets through, but no session is saved and the role chooser is
        // shown.
        assertEquals("", App.infoPrefs.getString("user_info", ""));
        assertTrue(phone.find("fragment_select_role_btn3").isShown());
    }

    @Test
    public void wechatLoginBindsAPhoneFirst() {
        phone.tap("登录");
        // An unbound WeChat login is sent to phone binding first.
        phone.tap("activity_main_wechat");
        assertTrue(showing(RegistActivity.class));
        phone.type("activity_regist_edit1", "13800000002");
        phone.tap("activity_regist_text");
        // The captcha answer is read from CaptchaManager, and the SMS code from smsCode.
        phone.type("activity_regist_edit2", CaptchaManager.getInstance().getCode());
        phone.type("activity_regist_edit3", smsCode("13800000002"));
        phone.tap("activity_regist_btn");
        assertTrue(showing(MainActivity.class));
        assertEquals("10002", UserInfo2.getInstance().getUesr_id());
        assertFalse(backend.plain.contains("user/login/wxlogin") || backend.plain.contains("user/login/wxbinding"));
        // The bound WeChat now logs in directly.
        phone.start(new Intent(phone.app(), LoginActivity.class));
        phone.tap("activity_main_wechat");
        // Once the phone is bound, the same tap logs in directly.
        assertTrue(showing(MainActivity.class));
    }

    @Test
    public void registerWithSmsCodeAndCaptcha() {
        phone.tap("注册");
        phone.type("activity_regist_edit1", "13900000009");
        phone.tap("activity_regist_text");
        // The agreement box is ticked.
        phone.find("activity_regist_check").performClick();
        // The 'x' prefix makes the captcha mismatch while the SMS code is right.
        phone.type("activity_regist_edit2", "x" + CaptchaManager.getInstance().getCode());
        phone.type("activity_regist_edit3", smsCode("13900000009"));
        phone.tap("activity_regist_btn");
        assertTrue(toasted("验证码不一致"));
        phone.type("activity_regist_edit2", CaptchaManager.getInstance().getCode());
        phone.tap("activity_regist_btn");
        assertTrue(showing(SetPwdActivity.class));
        // "12345" is refused by the password format check, while "abcdef12" is accepted.
        phone.type("activity_set_pwd_edit1", "12345");
        phone.type("activity_set_pwd_edit2", "12345");
        phone.tap("activity_set_pwd_btn");
        assertTrue(toasted("密码格式不对"));
        phone.type("activity_set_pwd_edit1", "abcdef12");
        phone.type("activity_set_pwd_edit2", "abcdef12");
        phone.tap("activity_set_pwd_btn");
        assertTrue(showing(MainActivity.class));
        assertEquals("13900000009", UserInfo2.getInstance().getUser_login());
        assertFalse(backend.plain.contains("user/register/code_check") || backend.plain.contains("user/register/register"));
    }

    @Test
    public void forgotPasswordSetsANewOne() {
        phone.tap("登录");
        phone.tap("activity_login_text");
        phone.type("activity_regist_edit1", "13800000003");
        phone.tap("activity_regist_text");
        phone.type("activity_regist_edit2", CaptchaManager.getInstance().getCode());
        // "000000" is a wrong SMS code.
        phone.type("activity_regist_edit3", "000000");
        phone.tap("activity_regist_btn");
        assertTrue(toasted("验证码错误"));
        phone.type("activity_regist_edit3", smsCode("13800000003"));
        phone.tap("activity_regist_btn");
        assertTrue(showing(SetPwdActivity.class));
        phone.type("activity_set_pwd_edit1", "newpass1");
        phone.type("activity_set_pwd_edit2", "newpass1");
        phone.tap("activity_set_pwd_btn");
        assertTrue(showing(MainActivity.class));
        // The reset password is stored for the account.
        assertEquals("newpass1", backend.find("users", "user_login", "13800000003").getString("user_pass"));
        // After the reset the chat service connects as user 10003.
        assertTrue(phone.await(5000, () -> "10003".equals(RongIM.getInstance().getCurrentUserId())));
        assertFalse(backend.plain.contains("user/register/code_check_repass") || backend.plain.contains("user/register/register"));
    }

    @Test
    public void termsOpenInTheWebView() {
        phone.tap("注册");
        phone.tap("activity_regist_text1");
        assertTrue(showing(WebviewActivity.class));
        assertTrue(phone.top().getIntent().getStringExtra("url").endsWith("a=user_clause"));
    }

    @Test
    public void serverAnswersMoveTheUser() {
        // 112: an application under review opens the audit view.
        backend.table("company_joins").add(com.alibaba.fastjson.JSON.parseObject(
                "{\"user_id\":\"10004\",\"cid\":\"1\",\"status\":\"0\",\"join_word\":\"请让我加入贵公司吧谢谢\"}"));
        phone.tap("登录");
        phone.type("activity_login_edit1", "13800000004");
        phone.type("activity_login_edit2", "123456");
        phone.tap("activity_login_btn");
        // User 10004 has a pending application, status "0", so login opens the audit view.
        assertTrue(showing(VerifyActivity.class));
    }

    @Test
    public void mainScreenToolsFollowTheUsersRights() {
        logIn("13800000002");
        // User 10002 sees none of these tools.
        for (String tool : new String[]{"群发", "学习", "微转", "群聊群发", "朋友圈广告"}) {
            assertFalse(tool, phone.describe().contains("\"" + tool + "\""));
        }
        logInAgainAs("13800000001");
        phone.tap("学习");
        assertTrue(showing(WebviewActivity.class));
        phone.back();
        phone.tap("微转");
        // Opening 微转 first asks for READ_PHONE_STATE.
        assertTrue(shadowOf(phone.top()).getLastRequestedPermission().requestedPermissions[0]
                .equals(Manifest.permission.READ_PHONE_STATE));
    }
}
