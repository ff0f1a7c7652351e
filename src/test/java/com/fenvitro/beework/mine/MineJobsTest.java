/*
 * Drives the screens behind the 我 tab end to end through the phone and backend fixtures that
 * AppTest provides. Each test logs in as a seeded user, taps through a screen, then checks both
 * what the screen shows and the rows the backend now holds. open, edit and saved are the shared
 * steps: open reaches a row of the 我 tab, edit drives the single-line input screen and its 保存
 * menu, and saved waits on a live backend row until a field takes the expected value. Failure
 * paths are set up before the action by changing backend.broken, backend.stored or table rows.
 */
package com.fenvitro.beework.mine;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;

import com.alibaba.fastjson.JSONObject;
import com.genius.smartappupdateslib.Md5Utils;
import com.umeng.message.entity.UMessage;
import com.fenvitro.beework.AppTest;
import com.fenvitro.beework.info.CompanyInfo;
import com.fenvitro.beework.main.App;
import com.fenvitro.beework.mine.certification.FailureActivity;
import com.fenvitro.beework.mine.certification.UploadActivity;
import com.fenvitro.beework.other.ImagePreviewActivity;
import com.fenvitro.beework.util.CrashLogConfig;
import com.fenvitro.beework.webview.WebviewActivity;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import backend.ImService;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.sigpipe.jbsdiff.Diff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MineJobsTest extends AppTest {

    /**
     * Logs in with the given phone number, switches to the 我 tab and taps the named row; tests
     * that start from a row of that tab begin here.
     */
    private void open(String login, String row) {
        logIn(login);
        phone.tap("我");
        phone.tap(row);
    }

    /**
     * Hands phone.await an 8000 ms limit and a check against the live row object, so the check
     * sees writes the backend makes to that same JSONObject after the action; comparing from value
     * keeps a null field from throwing.
     */
    private boolean saved(JSONObject row, String field, String value) {
        return phone.await(8000, () -> value.equals(row.getString(field)));
    }

    /**
     * Opens the row's single-input editor, replaces its text and saves through the 保存 menu; an
     * empty value drives the not-sent path checked in
     * myCompanyShowsTheCompanyAndReloadsAfterEdits.
     */
    private void edit(String row, String value) {
        phone.tap(row);
        phone.type("activity_single_input_edittext", value);
        phone.menu("保存");
    }

    /**
     * Seeded user 10001 starts as 男; every edit is followed by a saved check on the users row, so
     * a change that only reaches the screen fails the test.
     */
    @Test
    public void personInfoSavesEachFieldAndTheAvatar() throws Exception {
        open("13800000001", "activity_main_me_person");
        JSONObject me = backend.find("users", "user_id", "10001");
        assertEquals("男", text("activity_person_info_text2"));
        edit("activity_person_info_name", "张三丰");
        assertTrue(toasted("名称修改成功，正在审核"));
        assertTrue(saved(me, "user_nicename", "张三丰"));
        phone.tap("activity_person_info_sex");
        phone.tap("view_pop_sex_radio2");
        assertTrue(saved(me, "sex", "2"));
        assertEquals("女", text("activity_person_info_text2"));
        edit("activity_person_info_sign", "多干活少说话");
        assertTrue(saved(me, "sign", "多干活少说话"));
        phone.tap("activity_person_info_region");
        phone.tap("河北省");
        phone.tap("石家庄市");
        // The two region picks are stored joined by one space, 河北省 then 石家庄市.
        assertTrue(saved(me, "region", "河北省 石家庄市"));
        // Avatar: gallery, crop, upload; the preview then shows the uploaded picture.
        phone.tap("activity_person_info_linear1");
        phone.tap("view_pop_select_header_textView3");
        phone.answer(photo());
        phone.answer(photo());
        assertTrue(toasted("头像上传成功，正在审核"));
        // The uploaded avatar URL is read back from the backend row and must reach three places:
        // the IM user cache, an updateGroup broadcast and the preview screen's datas extra.
        String url = me.getString("avatar");
        // Passing url as the message prints the actual value if the prefix check fails.
        assertTrue(url, url.startsWith("http://cdn.example/avatar/10001_"));
        assertEquals(url, RongUserInfoManager.getInstance().getUserInfo("10001").getPortraitUri().toString());
        assertTrue(shadowOf(phone.app()).getBroadcastIntents().stream().anyMatch(i -> "com.fenvitro.beework.updateGroup".equals(i.getAction())));
        phone.tap("activity_person_info_imageview");
        assertTrue(showing(ImagePreviewActivity.class));
        assertEquals(Arrays.asList(url), phone.top().getIntent().getStringArrayListExtra("datas"));
        phone.back();
        // The certification row routes by the auth status: 1 uploads a video, 3 shows the failure.
        phone.tap("activity_person_info_certification");
        assertTrue(showing(UploadActivity.class));
        // Status 3 is written to the wxauth row and the screen is started again, so the next tap
        // on the certification row routes by the new status.
        backend.find("wxauth", "user_id", "10001").put("status", "3");
        phone.start(new Intent(phone.app(), PersonInfoActivity.class));
        phone.tap("activity_person_info_certification");
        assertTrue(showing(FailureActivity.class));
    }

    /**
     * Company 1 is seeded with the name 蜂工作科技; after two edits and a logo upload, leaving the
     * editor must make MyCompanyActivity show the new name and the kept profile.
     */
    @Test
    public void myCompanyShowsTheCompanyAndReloadsAfterEdits() throws Exception {
        open("13800000001", "activity_main_me_company");
        JSONObject company = backend.find("companies", "cid", "1");
        assertTrue(phone.await(8000, () -> text("activity_my_company_text3").equals("蜂工作科技")));
        phone.menu("编辑");
        edit("activity_company_info_linear2", "蜂工作网络科技");
        assertTrue(saved(company, "name", "蜂工作网络科技"));
        edit("activity_company_info_linear3", "专注团队沟通");
        assertTrue(saved(company, "profile", "专注团队沟通"));
        File logo = photo();
        phone.tap("activity_company_info_linear1");
        phone.tap("view_pop_select_header_textView3");
        phone.answer(logo);
        // Only the com_avatar prefix of the stored logo URL is checked.
        assertTrue(phone.await(8000, () -> company.getString("avatar").startsWith("http://cdn.example/com_avatar/")));
        assertTrue("the gallery photo is kept", logo.exists());
        // An emptied field is not sent; its placeholder is not put into the editor.
        edit("activity_company_info_linear3", "");
        // The emptied profile shows the 未输入 placeholder on screen while the backend keeps 专注团队沟通,
        // and reopening the editor gives an empty box rather than the placeholder text.
        assertEquals("未输入", text("activity_company_info_text2"));
        assertEquals("专注团队沟通", company.getString("profile"));
        phone.tap("activity_company_info_linear3");
        assertEquals("", text("activity_single_input_edittext"));
        phone.back();
        // Leaving the edited company screen raises a dialog; 是 answers it before the second back.
        phone.tap("是");
        phone.back();
        assertTrue(showing(MyCompanyActivity.class));
        assertTrue(phone.await(8000, () -> text("activity_my_company_text3").equals("蜂工作网络科技")));
        assertEquals("专注团队沟通", text("activity_my_company_text6"));
    }

    /** A logo of a few pixels still blurs into the header; a photo not taken uploads nothing. */
    @Test
    public void tinyCompanyLogoAndACancelledPhoto() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        backend.stored.put("cdn.example/company/1.png", png.toByteArray());
        backend.find("companies", "cid", "1").put("avatar", "http://cdn.example/company/1.png");
        open("13800000001", "activity_main_me_company");
        // A BitmapDrawable on the app bar background is taken as the blurred logo having been set.
        assertTrue(phone.await(8000, () -> phone.find("activity_my_company_appbarlayout").getBackground() instanceof BitmapDrawable));
        phone.menu("编辑");
        phone.tap("activity_company_info_linear1");
        phone.tap("view_pop_select_header_textView2");
        // The camera returning nothing is simulated by handing the top activity RESULT_CANCELED
        // with null data for the request code phone recorded.
        shadowOf(phone.top()).receiveResult(phone.request, Activity.RESULT_CANCELED, null);
        assertTrue(toasted("选取照片失败。"));
        // The in-memory CompanyInfo still holds the seeded URL, so no upload replaced it.
        assertEquals("http://cdn.example/company/1.png", CompanyInfo.getInstance().getAvatar());
    }

    /** A user whose record has no avatar renames; the request's dialog goes away. */
    @Test
    public void nicknameOfAUserWithoutAvatarIsSaved() {
        // The avatar of user 10002 is set to null before login, giving a record without an avatar
        // value.
        backend.find("users", "user_id", "10002").put("avatar", null);
        open("13800000002", "activity_main_me_person");
        edit("activity_person_info_name", "李四光");
        assertTrue(toasted("名称修改成功，正在审核"));
        assertTrue(phone.await(3000, () -> !phone.describe().contains("正在请求服务器")));
    }

    /** The company notice banner stops turning once the screen is gone. */
    @Test
    public void firmNoticeTimerEndsWithTheScreen() {
        logIn("13800000001");
        // The Timer thread count is taken before the screen opens, so threads left by other code
        // do not disturb the check.
        long before = timers();
        phone.start(new Intent(phone.app(), FirmNoticeActivity.class));
        assertEquals(before + 1, timers());
        phone.back();
        // The count must fall back to the earlier number, not to zero, within 5000 ms of going
        // back.
        assertTrue(phone.await(5000, () -> timers() == before));
    }

    /**
     * Counts live threads whose names start with Timer-, the default name java.util.Timer gives
     * its thread, so one new Timer raises the result by one.
     */
    private long timers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive() && t.getName().startsWith("Timer-")).count();
    }

    /**
     * User 10001 binds first and gets open_status 1; 10002 then tries the same binding, is refused
     * with a toast and stays 未绑定.
     */
    @Test
    public void accountSecurityBindsWeChatOnce() {
        open("13800000001", "activity_main_me_account");
        assertEquals("未绑定", text("activity_account_bind_text2"));
        phone.tap("activity_account_bind_linear2");
        assertTrue(phone.await(8000, () -> text("activity_account_bind_text2").equals("已绑定")));
        assertEquals("1", backend.find("users", "user_id", "10001").getString("open_status"));
        // The same WeChat cannot be bound to a second account.
        logInAgainAs("13800000002");
        phone.start(new Intent(phone.app(), AccountBindActivity.class));
        phone.tap("activity_account_bind_linear2");
        assertTrue(toasted("该微信已绑定其他账号"));
        assertEquals("未绑定", text("activity_account_bind_text2"));
    }

    /**
     * Turning off the three switches must reach infoPrefs and the push agent, survive reopening
     * the screen, and then govern how a chat message and a push are shown.
     */
    @Test
    public void newMessageSettingsAreKeptAndChatNotificationsFollowThem() {
        open("13800000001", "activity_main_me_new_message");
        phone.tap("activity_new_message_set_switch1");
        phone.tap("activity_new_message_set_switch2");
        phone.tap("activity_new_message_set_switch3");
        assertEquals("已关闭", text("activity_new_message_set_text"));
        assertFalse(App.infoPrefs.getBoolean("isShowMessage", true));
        // Requires the bitwise AND of the push agent's sound and vibrate settings to be 2; both
        // set to 2, for example, gives 2.
        assertEquals(2, App.pushAgent.getNotificationPlaySound() & App.pushAgent.getNotificationPlayVibrate());
        phone.back();
        phone.tap("activity_main_me_new_message");
        assertEquals("已关闭", text("activity_new_message_set_text"));
        phone.back();
        // Builds a private text message from 10002 to 10001 in the IM content JSON form; its
        // notification is then looked up by id 10002.
        String text = "{\"content\":\"明天开会\",\"user\":{\"id\":\"10002\",\"name\":\"李四\",\"portrait\":\"\"}}";
        ImService.send(backend, "10002", "private", "10001", "RC:TxtMsg", text.getBytes(StandardCharsets.UTF_8));
        NotificationManager manager = (NotificationManager) phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(phone.await(8000, () -> shadowOf(manager).getNotification(10002) != null));
        Notification n = shadowOf(manager).getNotification(10002);
        // With details hidden the notification text gives only a count, here 1 message, and
        // defaults 0 means no default sound, vibration or lights are requested.
        assertEquals("您收到1条新消息", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(0, n.defaults);
        // A push, while details are hidden, shows the start of its title only.
        App.pushAgent.onMessage(new UMessage("五月销售报告", "本月目标已完成"));
        // The hidden-details text keeps the first four characters of the title: 五月销售报告 gives 五月销售.
        assertTrue(shadowOf(manager).getAllNotifications().stream()
                .anyMatch(p -> "您收到了一条五月销售".contentEquals(p.extras.getCharSequence(Notification.EXTRA_TEXT))));
    }

    @Test
    public void generalSetsAndRestoresTheChatBackgroundAndClearsTheCache() throws Exception {
        // A 2048-byte file in the cache gives the size label 2.00KB, since 2048 / 1024 = 2.00.
        Files.write(new File(App.cacheDir, "old.jpg").toPath(), new byte[2048]);
        open("13800000001", "activity_main_me_general");
        assertEquals("清除缓存（2.00KB)", text("activity_general_clear"));
        File picked = photo();
        phone.tap("activity_general_linear2");
        phone.tap("view_pop_select_header_textView3");
        phone.answer(picked);
        assertTrue(toasted("设置成功"));
        // The picked background is saved under filesDir with the name kept in the
        // conversationbg_name preference.
        File background = new File(phone.app().getFilesDir(), App.infoPrefs.getString("conversationbg_name", ""));
        assertTrue(background.exists());
        phone.tap("activity_general_linear2");
        // The second pop-up option restores the default background and deletes the saved file.
        phone.tap("view_pop_select_header_textView2");
        assertFalse(background.exists());
        phone.tap("activity_general_clear");
        assertTrue(toasted("清除成功"));
        assertEquals("清除缓存", text("activity_general_clear"));
        assertEquals(0, new File(App.cacheDir).listFiles().length);
    }

    @Test
    public void feedbackIsSentWithTheCrashLog() throws Exception {
        // Writes a crash log where CrashLogConfig points, so the feedback send has a log to
        // upload; the send counts as done once that file is deleted.
        File log = new File(CrashLogConfig.getInstance().FILE_PATH + CrashLogConfig.getInstance().FILE_NAME);
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), "java.lang.IllegalStateException: 测试".getBytes(StandardCharsets.UTF_8));
        open("13800000001", "activity_main_me_feedback");
        phone.type("activity_feed_back_edit1", "群聊消息重复");
        phone.type("activity_feed_back_edit3", "同一条显示两次");
        phone.tap("activity_feed_back_spinner");
        phone.tap("经常");
        phone.tap("activity_feed_back_button");
        assertTrue(phone.await(8000, () -> !log.exists()));
        // The first feedback row must carry the typed title, the chosen frequency and app version
        // 1.0.
        JSONObject feedback = backend.table("feedback").getJSONObject(0);
        assertEquals("群聊消息重复", feedback.getString("title"));
        assertEquals("经常", feedback.getString("times"));
        assertEquals("1.0", feedback.getString("app_version"));
        // The log's content must be found among stored uploads under a key starting with
        // error_log/10001_.
        assertTrue(backend.stored.entrySet().stream().anyMatch(e -> e.getKey().startsWith("cdn.example/error_log/10001_")
                && new String(e.getValue(), StandardCharsets.UTF_8).contains("IllegalStateException")));
        // After sending, the app is back on MainActivity.
        assertTrue(showing(com.fenvitro.beework.main.MainActivity.class));
    }

    /**
     * Feedback checks run in order: a missing frequency gives 请选择出现频率 first, and only once one is
     * chosen does the emptied title give 请将信息填写完整; neither attempt adds a feedback row.
     */
    @Test
    public void screensCheckMistakesAndRights() {
        open("13800000002", "activity_main_me_feedback");
        phone.type("activity_feed_back_edit1", "闪退");
        phone.tap("activity_feed_back_button");
        assertTrue(toasted("请选择出现频率"));
        phone.tap("activity_feed_back_spinner");
        phone.tap("偶尔");
        phone.type("activity_feed_back_edit1", "");
        phone.tap("activity_feed_back_button");
        assertTrue(toasted("请将信息填写完整"));
        assertTrue(backend.table("feedback").isEmpty());
        // Without change_com_info the company cannot be edited.
        phone.back();
        phone.tap("activity_main_me_company");
        assertTrue(phone.await(8000, () -> text("activity_my_company_text3").equals("蜂工作科技")));
        // phone.menu throws IllegalArgumentException when the item is absent, so this proves 编辑 is
        // not offered to user 10002.
        assertThrows(IllegalArgumentException.class, () -> phone.menu("编辑"));
    }

    /**
     * The seeded version table first has nothing newer than 1.0; then a 1.1 entry is added whose
     * patches map holds the installed APK's MD5, and the file the app builds in the cache must
     * equal the newer bytes.
     */
    @Test
    public void aboutChecksForAnUpdateAndAppliesThePatch() throws Exception {
        open("13800000001", "activity_main_me_about");
        assertEquals("1.0", text("activity_about_version"));
        phone.tap("activity_about_linear1");
        assertTrue(toasted("当前已是最新版本"));
        // A newer version with a patch for the installed APK.
        File apk = new File(phone.app().getApplicationInfo().sourceDir);
        byte[] installed = Files.readAllBytes(apk.toPath());
        // Arrays.copyOf pads with zeros, so the newer APK is the installed bytes plus 64 zero
        // bytes, and Diff.diff writes a bsdiff patch from one to the other.
        byte[] newer = Arrays.copyOf(installed, installed.length + 64);
        ByteArrayOutputStream patch = new ByteArrayOutputStream();
        Diff.diff(installed, newer, patch);
        backend.stored.put("cdn.example/apk/1.1.patch", patch.toByteArray());
        // The patches map is keyed by the MD5 of the installed file, while the entry's md5 field
        // is the string other.
        backend.table("app_versions").add(JSONObject.parseObject("{\"version\":\"1.1\",\"md5\":\"other\",\"url\":\"http://cdn.example/apk/1.1.apk\","
                + "\"updatelog\":\"修复问题*_*提升速度\",\"patches\":{\"" + Md5Utils.getMd5ByFile(apk) + "\":\"http://cdn.example/apk/1.1.patch\"}}"));
        phone.tap("activity_about_linear1");
        // The *_* separators in updatelog show as line breaks: 修复问题*_*提升速度 becomes 修复问题, a
        // newline, then 提升速度.
        assertTrue(phone.await(5000, () -> phone.describe().contains("发现新版本：1.1\n修复问题\n提升速度")));
        phone.tap("现在安装");
        File built = new File(App.cacheDir, "1.1.apk");
        // Waits for 1.1.apk in the cache to reach the newer length, then compares every byte.
        assertTrue(phone.await(8000, () -> built.length() == newer.length));
        assertTrue(Arrays.equals(newer, Files.readAllBytes(built.toPath())));
    }

    @Test
    public void systemMessagesOpenTheirPageWithTheSessionOrShowTheEmptyText() {
        open("13800000001", "activity_main_me_system_message");
        assertTrue(phone.await(8000, () -> phone.describe().contains("系统维护通知")));
        // The maintenance notice must be listed above the welcome message.
        assertTrue(phone.describe().indexOf("系统维护通知") < phone.describe().indexOf("欢迎使用蜂工作"));
        phone.tap("系统维护通知");
        assertTrue(showing(WebviewActivity.class));
        String utoken = backend.find("users", "user_id", "10001").getString("utoken");
        // The detail URL must end with message id 2 and the utoken and user id of the backend's
        // users row.
        assertTrue(phone.top().getIntent().getStringExtra("url").endsWith("a=detail&mes_id=2&utoken=" + utoken + "&user_id=10001"));
        // With the table emptied, a freshly started screen must show the empty-state text.
        backend.table("system_messages").clear();
        phone.start(new Intent(phone.app(), SystemMessageActivity.class));
        assertTrue(phone.await(8000, () -> phone.find("activity_system_message_nomessage").isShown()));
        assertEquals("暂无系统消息", text("activity_system_message_nomessage"));
    }

    /** An update whose file is gone from the server: the download dialog goes away. */
    @Test
    public void updateWhoseFileIsGoneGivesTheScreenBack() {
        open("13800000001", "activity_main_me_about");
        // This 1.1 entry has no patches, and the test puts nothing into backend.stored for its
        // URL.
        backend.table("app_versions").add(JSONObject.parseObject("{\"version\":\"1.1\",\"md5\":\"other\",\"url\":\"http://cdn.example/apk/1.1.apk\",\"updatelog\":\"修复问题\"}"));
        phone.tap("activity_about_linear1");
        assertTrue(phone.await(5000, () -> phone.describe().contains("发现新版本：1.1")));
        phone.tap("现在安装");
        assertTrue(phone.await(5000, () -> !phone.describe().contains("正在下载...")));
    }

    /** A logo upload that cannot start, or a request answered with a web page, gives the screen back with a message. */
    @Test
    public void failedLogoUploadsAndRequestsGiveTheScreenBack() throws Exception {
        open("13800000001", "activity_main_me_company");
        phone.menu("编辑");
        // The camera is left without a photo.
        phone.tap("activity_company_info_linear1");
        phone.tap("view_pop_select_header_textView2");
        shadowOf(phone.top()).receiveResult(phone.request, android.app.Activity.RESULT_CANCELED, null);
        assertTrue(phone.await(5000, () -> !phone.describe().contains("正在上传中")));
        // The connection drops while the upload token is fetched, then a web page comes instead of it.
        for (int status : new int[]{0, 200}) {
            backend.broken.put("upload/upload/qiniu_uptoken", status);
            phone.tap("activity_company_info_linear1");
            phone.tap("view_pop_select_header_textView3");
            phone.answer(photo());
            assertTrue(toasted(status == 0 ? "请求服务器失败" : "返回的数据类型有误"));
            assertFalse(phone.describe().contains("正在上传中"));
        }
        // The company_change request is then answered with status 200 through backend.broken, so
        // saving a name must report the wrong data type and drop the request dialog.
        backend.broken.put("company/company/company_change", 200);
        edit("activity_company_info_linear2", "蜂工作网络科技");
        assertTrue(toasted("返回的数据类型有误"));
        assertFalse(phone.describe().contains("正在请求服务器"));
    }
}
