package com.fenvitro.beework.IM;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Space;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.fenvitro.beework.AppTest;
import com.fenvitro.beework.iFlytek.VoiceToTextActivity;
import com.fenvitro.beework.main.App;
import com.fenvitro.beework.main.MainActivity;
import com.fenvitro.beework.views.MovieRecorderView;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import backend.ImService;
import io.rong.imkit.userInfoCache.RongUserInfoManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatJobsTest extends AppTest {

    /** A message from 10002 李四 or 10003 王五, sent through the IM service as that user. */
    private void from(String user, String type, String target, String objectName, String json) {
        JSONObject content = JSONObject.parseObject(json);
        content.put("user", JSONObject.parseObject("{\"id\":\"" + user + "\",\"name\":\"" + (user.equals("10002") ? "李四" : "王五") + "\"}"));
        ImService.send(backend, user, type, target, objectName, content.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    /** A user's copies of a conversation: object name and content of each. */
    private List<String> held(String user, String type, String target) {
        List<String> all = new ArrayList<>();
        for (JSONObject m : ImService.messages(user, type, target)) {
            all.add(m.getString("objectName") + " " + JSONObject.parseObject(new String(Base64.getDecoder().decode(m.getString("content")), StandardCharsets.UTF_8)));
        }
        return all;
    }

    private boolean holds(String user, String type, String target, String part) {
        return phone.await(5000, () -> held(user, type, target).toString().contains(part));
    }

    private boolean shows(String text) {
        return phone.await(8000, () -> phone.describe().contains(text));
    }

    private void tapShown(String text) {
        assertTrue(text, shows("\"" + text + "\""));
        phone.tap(text);
    }

    private String title() {
        return String.valueOf(((AppCompatActivity) phone.top()).getSupportActionBar().getTitle());
    }

    private boolean inputBarShown() {
        return phone.describe().contains("#rc_edit_text");
    }

    /** Opens a conversation by its rong:// intent, as a notification or another screen does. */
    private void openChat(String type, String targetId, String title) {
        phone.start(new Intent(Intent.ACTION_VIEW, Uri.parse("rong://com.fenvitro.beework/conversation/" + type
                + "?targetId=" + targetId + "&title=" + Uri.encode(title))));
        assertTrue(showing(ConversationActivity.class));
    }

    private void send(String text) {
        phone.type("rc_edit_text", text);
        phone.tap("发送");
    }

    private Notification notification(String title) {
        for (Notification n : shadowOf((NotificationManager) phone.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                return n;
            }
        }
        return null;
    }

    private String column(String sql, String arg) {
        try (Cursor c = App.dbHelper.getReadableDatabase().rawQuery(sql, new String[]{arg})) {
            return c.moveToNext() ? c.getString(0) : null;
        }
    }

    private File file(String name, byte[] bytes) throws Exception {
        File file = new File(phone.app().getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** Holds the voice button: the first press asks for the microphone, which the user allows. */
    private void talk(double seconds) {
        phone.tap("语音");
        phone.hold("按住 说话", 0.2);
        phone.allow();
        phone.hold("按住 说话", seconds);
    }

    @Test
    public void openingAGroupFetchesItAndShowsItsCountAndDetails() throws Exception {
        logIn("13800000001");
        Files.write(new File(phone.app().getFilesDir(), "bg.png").toPath(), png());
        App.prefsEditor.putString("conversationbg_name", "bg.png").commit();
        openChat("group", "1", "研发群");
        assertTrue(phone.await(5000, () -> title().equals("研发群(3)")));
        assertEquals("研发群", column("select gname from team_group where gid = ?", "1"));
        assertEquals(backend.find("groups", "gid", "1").getString("level"), column("select level from team_group where gid = ?", "1"));
        assertEquals("研发群", RongUserInfoManager.getInstance().getGroupInfo("1").getName());
        assertTrue(inputBarShown());
        System.out.println("BACKGROUND " + phone.await(8000, () -> ((android.widget.ImageView) phone.find("activity_conversation_img")).getDrawable() != null));
        phone.menu("详细");
        assertTrue(showing(GroupDetailActivity.class));
        // A lecture group keeps the input bar for a user with the gag right.
        openChat("group", "2", "公开课");
        assertTrue(phone.await(5000, () -> title().equals("公开课(3)")));
        assertTrue(inputBarShown());
    }

    @Test
    public void textReachesThePeerAndEveryGroupMemberAndRepliesShow() {
        logIn("13800000001");
        phone.tap("组织");
        tapShown("总部");
        tapShown("研发部");
        tapShown("李四");
        tapShown("发消息");
        assertTrue(showing(ConversationActivity.class));
        assertEquals("李四", title());
        send("明天九点开会");
        assertTrue(shows("明天九点开会"));
        assertTrue(holds("10002", "private", "10001", "明天九点开会"));
        from("10002", "private", "10001", "RC:TxtMsg", "{\"content\":\"好的，收到\"}");
        assertTrue(shows("好的，收到"));
        openChat("group", "1", "研发群");
        send("大家好");
        assertTrue(holds("10002", "group", "1", "大家好") && holds("10003", "group", "1", "大家好"));
        assertTrue(shows("大家好"));
    }

    @Test
    public void notificationsFollowTheSettingsAndOpenTheChat() throws Exception {
        logIn("13800000001");
        from("10002", "private", "10001", "RC:TxtMsg", "{\"content\":\"在吗\"}");
        assertTrue(phone.await(8000, () -> notification("李四") != null));
        assertEquals("在吗", String.valueOf(notification("李四").extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(Notification.DEFAULT_ALL, notification("李四").defaults);
        phone.openNotification();
        assertTrue(showing(ConversationActivity.class));
        assertEquals("李四", title());
        assertTrue(shows("在吗"));
        assertNull(notification("李四"));
        // Do not disturb for 李四 in the chat's settings; no content and vibrate only for the others.
        phone.menu("详细");
        assertTrue(showing(ConversationDetailActivity.class));
        phone.tap("activity_conversation_detail_switch2");
        phone.back();
        phone.back();
        App.prefsEditor.putBoolean("isShowMessage", false).putBoolean("isNotificationPlaySound", false).commit();
        from("10002", "private", "10001", "RC:TxtMsg", "{\"content\":\"还在吗\"}");
        from("10003", "private", "10001", "RC:TxtMsg", "{\"content\":\"周报发你了\"}");
        assertTrue(phone.await(8000, () -> notification("王五") != null));
        assertEquals("您收到1条新消息", String.valueOf(notification("王五").extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(Notification.DEFAULT_VIBRATE, notification("王五").defaults);
        assertNull(notification("李四"));
    }

    @Test
    public void commandsUpdateTheTablesAndCachesAndStayOutOfTheList() {
        logIn("13800000001");
        phone.tap("组织");
        tapShown("总部");
        tapShown("研发部");
        assertTrue(shows("李四"));
        // 李四 renames himself: the backend tells his colleagues with update_userinfo.
        backend.find("users", "user_id", "10002").put("user_nicename", "李小四");
        assertTrue(phone.await(8000, () -> "李小四".equals(RongUserInfoManager.getInstance().getUserInfo("10002").getName())));
        assertEquals("李小四", column("select user_nicename from team_person where uid = ?", "10002"));
        openChat("group", "1", "研发群");
        ListView list = (ListView) ((ViewGroup) phone.find("rc_extension").getParent()).getChildAt(0);
        int before = list.getAdapter().getCount();
        from("10002", "group", "1", "RC:CmdMsg", "{\"name\":\"update_groupinfo\",\"data\":\"{\\\"gname\\\":\\\"研发一群\\\",\\\"gavatar\\\":\\\"\\\"}\"}");
        assertTrue(phone.await(8000, () -> "研发一群".equals(RongUserInfoManager.getInstance().getGroupInfo("1").getName())));
        assertEquals("研发一群", column("select gname from team_group where gid = ?", "1"));
        assertEquals(before + 1, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getView(before, null, list) instanceof Space);
    }

    @Test
    public void pluginsSendAPictureAPlaceAFileAndVoice() throws Exception {
        logIn("13800000001");
        openChat("private", "10002", "李四");
        phone.tap("+");
        phone.tap("图片");
        phone.answer(file("photo.png", png()));
        assertTrue(holds("10002", "private", "10001", "\"imageUri\":\"http://im.example/file/"));
        phone.tap("位置");
        phone.type("rc_location_poi", "公司楼下咖啡厅");
        phone.tap("发送");
        assertTrue(shows("[位置] 公司楼下咖啡厅"));
        phone.tap("文件");
        phone.answer(file("notes.txt", "会议纪要".getBytes(StandardCharsets.UTF_8)));
        assertTrue(shows("[文件] notes.txt"));
        talk(1.5);
        assertTrue(shows("语音 1\""));
        assertTrue(holds("10002", "private", "10001", "RC:VcMsg"));
        assertEquals(4, held("10002", "private", "10001").size());
        assertTrue(held("10002", "private", "10001").toString().matches("\\[RC:ImgMsg .*, RC:LBSMsg .*, RC:FileMsg .*, RC:VcMsg .*]"));
    }

    @Test
    public void aVideoIsRecordedUploadedShownAndPlayed() throws Exception {
        logIn("13800000001");
        openChat("private", "10002", "李四");
        phone.tap("+");
        phone.tap("视频");
        phone.allow();
        phone.tap("视频");
        assertTrue(showing(VideoRecorderActivity.class));
        phone.hold("按住拍", 0.3);
        assertTrue(toasted("视频录制时间太短"));
        phone.settle(1200);
        phone.hold("按住拍", 2.2);
        assertTrue(phone.find("确定").isShown());
        // What the camera recorded (the host's MediaRecorder writes nothing) and its first frame.
        File video = ((MovieRecorderView) phone.find("activity_video_recorder_movieRecorderView")).getmVecordFile();
        Files.write(video.toPath(), new byte[4096]);
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 1, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        phone.tap("确定");
        assertTrue(showing(ConversationActivity.class));
        assertTrue(holds("10002", "private", "10001", "\"fileUrl\":\"http://cdn.example/movie/"));
        assertTrue(phone.await(5000, () -> phone.describe().matches("(?s).*videomsg_time \"[1-3]\"\".*")));
        phone.tap("view_messageprovider_videomsg_img");
        assertTrue(showing(VideoPlayActivity.class));
        assertEquals(video.getPath(), phone.top().getIntent().getStringExtra("videoPath"));
        phone.back();
        // A video from 李四 is downloaded to the cache, then played.
        String url = JSONObject.parseObject(held("10002", "private", "10001").get(0).substring(13)).getString("fileUrl");
        from("10002", "private", "10001", "WSD:VideoMsg", "{\"fileUrl\":\"" + url + "\",\"videoTime\":\"7\"}");
        tapShown("7\"");
        assertTrue(showing(VideoPlayActivity.class));
        File cached = new File(App.cacheDir + File.separator + url.substring(url.lastIndexOf("/")) + ".mp4");
        assertTrue(phone.await(5000, () -> cached.length() == 4096));
    }

    @Test
    public void lectureGroupsGetReactionButtonsAndInfoShowHidesTheNotices() {
        logIn("13800000002");
        openChat("group", "2", "公开课");
        assertFalse(inputBarShown());
        phone.tap("activity_conversation_customExtension_1");
        assertTrue(shows("李四 点了一下赞"));
        phone.tap("activity_conversation_customExtension_2");
        assertTrue(toasted("10秒内只容许发送一次"));
        assertTrue(holds("10001", "group", "2", "RC:InfoNtf {\"message\":\"李四 点了一下赞"));
        assertFalse(held("10003", "group", "2").toString().contains("鼓了一下掌"));
        phone.menu("详细");
        assertTrue(showing(GroupDetailActivity.class));
        phone.settle(1500);
        phone.tap("activity_group_detail_switch5");
        assertTrue(App.infoPrefs.getLong("InfoShow_Time", 0) > System.currentTimeMillis() + 7000 * 1000L);
        phone.back();
        assertTrue(showing(ConversationActivity.class));
        assertFalse(phone.describe().contains("点了一下赞"));
        // Once that time is over, the next notice shows them again.
        App.prefsEditor.putLong("InfoShow_Time", System.currentTimeMillis() - 1).commit();
        from("10003", "group", "2", "RC:InfoNtf", "{\"message\":\"王五 举了一下手\"}");
        assertTrue(shows("王五 举了一下手"));
        assertTrue(phone.describe().contains("李四 点了一下赞"));
    }

    @Test
    public void voiceMessagesOfferToTextDeleteAndRecall() {
        logIn("13800000001");
        openChat("private", "10002", "李四");
        String audio = Base64.getEncoder().encodeToString("#!AMR\n".getBytes(StandardCharsets.UTF_8));
        from("10002", "private", "10001", "RC:VcMsg", "{\"content\":\"" + audio + "\",\"duration\":3}");
        assertTrue(shows("语音 3\""));
        phone.longTap("语音 3\"");
        assertFalse(phone.describe().contains("撤回"));
        phone.tap("语音转换文字");
        assertTrue(showing(VoiceToTextActivity.class));
        assertTrue(shows("语音识别服务不可用"));
        phone.back();
        phone.longTap("语音 3\"");
        phone.tap("删除");
        assertTrue(phone.await(5000, () -> !phone.describe().contains("语音 3\"")));
        assertFalse(held("10001", "private", "10002").toString().contains("RC:VcMsg"));
        talk(1.5);
        assertTrue(shows("语音 1\""));
        phone.longTap("语音 1\"");
        phone.tap("撤回");
        assertTrue(shows("撤回了一条消息"));
        assertTrue(holds("10002", "private", "10001", "RC:RcNtf"));
    }

    @Test
    public void typingShowsInTheTitleAndAtOffersTheGroupsMembers() {
        logIn("13800000001");
        openChat("private", "10002", "李四");
        from("10002", "private", "10001", "RC:TypSts", "{\"typingContentType\":\"RC:TxtMsg\"}");
        assertTrue(phone.await(5000, () -> title().equals("对方正在输入...")));
        from("10002", "private", "10001", "RC:TypSts", "{\"typingContentType\":\"RC:VcMsg\"}");
        assertTrue(phone.await(5000, () -> title().equals("对方正在讲话...")));
        assertTrue(phone.await(10000, () -> title().equals("李四")));
        assertTrue(held("10001", "private", "10002").isEmpty());
        openChat("group", "1", "研发群");
        phone.type("rc_edit_text", "@");
        assertTrue(shows("选择提醒的人"));
        phone.tap("王五");
        assertEquals("@王五 ", ((TextView) phone.find("rc_edit_text")).getText().toString());
    }

    @Test
    public void taskCardsAreCountedReportedAndSharedToWeChat() {
        logIn("13800000001");
        assertTrue(phone.await(8000, () -> backend.table("share_task_logs").stream().filter(r ->
                ((JSONObject) r).getString("user_id").equals("10001") && ((JSONObject) r).getString("status").equals("1")).count() == 2));
        assertEquals(2, App.infoPrefs.getInt("unread_sharetask_num-10001", 0));
        phone.start(new Intent(phone.app(), MainActivity.class));
        assertEquals("2", ((TextView) phone.find("item_gridview_fragment_tool_num")).getText().toString());
        assertTrue(phone.find("activity_main_tab_tool_badge").isShown());
        phone.tap("转发助手");
        assertTrue(showing(ConversationActivity.class));
        assertEquals(0, App.infoPrefs.getInt("unread_sharetask_num-10001", 0));
        assertFalse(inputBarShown());
        // On mobile data the user confirms; the pictures go to WeChat's timeline and the card is done.
        tapShown("春季新品推广");
        phone.tap("是");
        assertTrue(phone.await(8000, () -> phone.other != null));
        assertEquals("com.tencent.mm", phone.other.getComponent().getPackageName());
        assertEquals(2, phone.other.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        assertTrue(new File(App.cachePath, "1_1.png").exists() && new File(App.cachePath, "1_2.png").exists());
        assertEquals("2", backend.find("share_task_logs", "oid", "1").getString("status"));
        phone.back();
        phone.tap("转发助手");
        assertTrue(shows("已完成"));
        // No network: nothing happens. Wi-Fi: no question. No WeChat: nothing is shared.
        ConnectivityManager cm = (ConnectivityManager) phone.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        phone.tap("周年庆活动");
        assertTrue(toasted("当前无网络"));
        shadowOf(phone.app().getPackageManager()).removePackage("com.tencent.mm");
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        phone.tap("周年庆活动");
        assertTrue(toasted("未检测到微信应用"));
        assertEquals("2", backend.find("share_task_logs", "oid", "2").getString("status"));
        assertTrue(phone.describe().contains("未完成"));
    }

    @Test
    public void aMessageThatCannotBeSentShowsAWarningAndIsResentFromIt() {
        logIn("13800000001");
        openChat("group", "1", "研发群");
        backend.find("groups", "gid", "1").getJSONArray("members").remove("10001");
        send("还有人吗");
        assertTrue(shows("\"!\""));
        assertFalse(held("10002", "group", "1").toString().contains("还有人吗"));
        backend.find("groups", "gid", "1").getJSONArray("members").add("10001");
        phone.tap("!");
        assertTrue(holds("10002", "group", "1", "还有人吗"));
        assertTrue(phone.await(5000, () -> !phone.describe().contains("\"!\"")));
    }

    private static byte[] png() throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
