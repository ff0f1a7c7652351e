/*
 * Drives the app's chat features end to end on a simulated phone. Tests log in, act through the
 * UI, and inject traffic from other users with ImService.send against the shared backend. They
 * then check what the phone describes, which notifications the Robolectric NotificationManager
 * shadow holds, rows in the local database, and messages the backend has recorded. The helpers
 * build on each other: say wraps from, shows and titled wrap eventually, and tapShown asserts
 * before it taps. Chats are named by "type/targetId" strings, which from and openChat split on
 * '/'.
 */
package com.fenvitro.beework.IM;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.ImageView;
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

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import backend.ImService;
import io.rong.imkit.RongIM;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import phone.Gallery;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatJobsTest extends AppTest {
    /**
     * LISI and WANGWU are the ids of the two other users; each chat string splits into a
     * conversation type and a target id, so GROUP gives type "group" and target "1".
     */
    private static final String LISI = "10002", WANGWU = "10003", TO_ME = "private/10001", TO_LISI = "private/10002",
            GROUP = "group/1", LECTURE = "group/2";
    /**
     * Image bytes decoded once when the class loads, then written out as the conversation
     * background, a sent picture and a stored poster.
     */
    private static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEUlEQVR4nGP4z8AARAxg8j8AG/ID/fPnS7EAAAAASUVORK5CYII=");

    /** A message from 李四 or 王五 to a chat ("type/targetId"), through the IM service. */
    private void from(String user, String to, String objectName, String json) {
        // fastjson's default parser accepts the single-quoted, unquoted-key form the tests pass,
        // such as {content:'好的'}.
        JSONObject content = JSONObject.parseObject(json);
        // Any id other than LISI gets the second fixed name, so the sender's display name follows
        // from its id alone.
        content.put("user", JSONObject.parseObject("{id:'" + user + "',name:'" + (user.equals(LISI) ? "李四" : "王五") + "'}"));
        // For GROUP the call gets type "group" and target "1"; a chat string without '/' throws
        // ArrayIndexOutOfBoundsException. The payload is the re-serialized JSON as UTF-8 bytes.
        ImService.send(backend, user, to.split("/")[0], to.split("/")[1], objectName, content.toJSONString().getBytes(UTF_8));
    }

    private void say(String user, String to, String text) {
        // The text goes into single quotes unescaped, so a text containing ' would break the JSON.
        from(user, to, "RC:TxtMsg", "{content:'" + text + "'}");
    }

    private boolean eventually(BooleanSupplier condition) {
        // Every wait in this class shares this single bound of 8000 passed to phone.await.
        return phone.await(8000, condition);
    }

    private boolean shows(String text) {
        // A substring match anywhere in the description, so shows("好的") also passes on any longer
        // text that contains it.
        return eventually(() -> phone.describe().contains(text));
    }

    private void tapShown(String text) {
        // Quoting the text makes it match a whole quoted label in the description rather than part
        // of one. The text is the assertion message, so a failure names the missing label.
        assertTrue(text, shows("\"" + text + "\""));
        phone.tap(text);
    }

    private boolean titled(String title) {
        // getTitle returns a CharSequence, hence contentEquals. If the top screen is not an
        // AppCompatActivity, the cast throws inside the condition.
        return eventually(() -> title.contentEquals(((AppCompatActivity) phone.top()).getSupportActionBar().getTitle()));
    }

    /** Opens a conversation by its rong:// intent, as a notification does. */
    private void openChat(String chat, String title) {
        phone.start(new Intent(Intent.ACTION_VIEW, Uri.parse("rong://com.fenvitro.beework/conversation/" + chat.split("/")[0]
                + "?targetId=" + chat.split("/")[1] + "&title=" + Uri.encode(title))));
        assertTrue(showing(ConversationActivity.class));
    }

    private Notification notification(String title) {
        // Picks the first posted notification whose EXTRA_TITLE equals the title, or null when
        // there is none. Tests rely on null to show that a notification was cleared or never
        // posted.
        return shadowOf((NotificationManager) phone.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()
                .stream().filter(n -> title.contentEquals(n.extras.getCharSequence(Notification.EXTRA_TITLE))).findFirst().orElse(null);
    }

    private String column(String sql) {
        // The cursor is closed by try-with-resources. The method returns the first column of the
        // first row as a string, or null when the query matches no row.
        try (Cursor c = App.dataManager.getReadableDatabase().rawQuery(sql, null)) {
            return c.moveToNext() ? c.getString(0) : null;
        }
    }

    private File file(String name, byte[] bytes) throws Exception {
        // Writes into the app's cache directory, replacing any file of the same name, and returns
        // it so phone.answer can hand it to a picker.
        return Files.write(new File(phone.app().getCacheDir(), name).toPath(), bytes).toFile();
    }

    /**
     * Walks the organisation tree one level at a time; each tapShown waits for its level before
     * tapping.
     */
    private void openDepartment() {
        phone.tap("组织");
        tapShown("总部");
        tapShown("研发部");
    }

    @Test
    public void openAGroup() throws Exception {
        // The group has no avatar yet.
        backend.find("groups", "gid", "1").remove("gavatar");
        // The avatar is removed before login, so the group starts without one and the upload below
        // has to set it.
        logIn("13800000001");
        // The file and the preference naming it are both written before the chat opens; the
        // background image checked below comes from them.
        Files.write(new File(phone.app().getFilesDir(), "bg.png").toPath(), PNG);
        App.prefsEditor.putString("conversationbg_name", "bg.png").commit();
        openChat(GROUP, "研发群");
        // The title carries the member count, here 3.
        assertTrue(titled("研发群(3)"));
        // Opening the chat caches the group name in the local team_group table.
        assertEquals("研发群", column("select gname from team_group where gid = 1"));
        assertTrue(eventually(() -> ((ImageView) phone.find("activity_conversation_img")).getDrawable() != null));
        assertTrue(eventually(() -> RongUserInfoManager.getInstance().getGroupInfo("1") != null));
        phone.menu("详细");
        assertTrue(showing(GroupDetailActivity.class));
        // An avatar from the gallery, cropped: the gallery keeps its picture.
        tapShown("群头像");
        phone.tap("从相册选择");
        // The first answer is the gallery pick and the second is the cropped result; the upload
        // must end with a URL under the group path.
        File picked = Gallery.add(photo());
        phone.answer(picked);
        phone.answer(photo());
        assertTrue(eventually(() -> backend.find("groups", "gid", "1").getString("gavatar").startsWith("http://cdn.example/group/")));
        assertTrue(picked.exists());
        // The deprecated member chooser asks over https.
        phone.start(new Intent(phone.app(), SelectPersonActivity.class).putExtra("title", "选择成员").putExtra("gid", "1")
                .putExtra("selectPersons", new ArrayList<Bean_Person>()).putExtra("oldPersons", new ArrayList<Bean_Person>()));
        assertTrue(toasted("接口不存在"));
        // The path must never appear in backend.plain.
        assertFalse(backend.plain.contains("group/group/communication_info"));
    }

    @Test
    public void sendAndReceiveText() {
        logIn("13800000001");
        openDepartment();
        tapShown("李四");
        tapShown("发消息");
        assertTrue(showing(ConversationActivity.class) && titled("李四"));
        phone.type("rc_edit_text", "明天开会");
        phone.tap("发送");
        // The sent text must appear both on screen and in what the backend holds for user 10002.
        assertTrue(shows("明天开会") && holds(LISI, TO_ME, "明天开会"));
        say(LISI, TO_ME, "好的");
        assertTrue(shows("好的"));
        openChat(GROUP, "研发群");
        phone.type("rc_edit_text", "大家好");
        phone.tap("发送");
        // One group message must reach both other members.
        assertTrue(holds(LISI, GROUP, "大家好") && holds(WANGWU, GROUP, "大家好"));
    }

    @Test
    public void mutedGroupRefusesItsMembersMessages() {
        // The owner has switched 全员禁言 on.
        backend.find("groups", "gid", "1").put("gag_status", "1");
        logIn("13800000002");
        openChat(GROUP, "研发群");
        phone.type("rc_edit_text", "有人吗");
        phone.tap("发送");
        // The quoted "!" is the marker of a message that failed to send.
        assertTrue(shows("\"!\""));
        backend.find("groups", "gid", "1").put("gag_status", "0");
        phone.type("rc_edit_text", "开会了");
        phone.tap("发送");
        assertTrue(holds(WANGWU, GROUP, "开会了"));
        // After unmuting, the new message is delivered, while the refused one never reaches the
        // other member.
        assertFalse(held(WANGWU, GROUP).toString().contains("有人吗"));
    }

    @Test
    public void notifications() throws Exception {
        logIn("13800000001");
        say(LISI, TO_ME, "在吗");
        assertTrue(eventually(() -> notification("李四") != null));
        // The notification's text is the message body itself.
        assertEquals("在吗", notification("李四").extras.getString(Notification.EXTRA_TEXT));
        phone.openNotification();
        assertTrue(showing(ConversationActivity.class) && titled("李四") && shows("在吗"));
        // Opening the notification shows the chat and removes the notification.
        assertNull(notification("李四"));
        // 李四 on do-not-disturb.
        phone.menu("详细");
        // Do-not-disturb for user 10002 is switched on in the chat's detail screen. The two backs
        // then leave the chat, so new messages would notify again.
        phone.tap("activity_conversation_detail_switch2");
        phone.back();
        phone.back();
        say(LISI, TO_ME, "还在吗");
        say(WANGWU, TO_ME, "周报");
        // Waiting for the second sender's notification gives the first message time to arrive
        // before checking that it posted none.
        assertTrue(eventually(() -> notification("王五") != null));
        assertNull(notification("李四"));
    }

    @Test
    public void messagesArrivingTogetherNotifyTheirOwnText() {
        logIn("13800000001");
        say(LISI, TO_ME, "在吗");
        // Sent back to back, so each notification must carry its own sender's text rather than the
        // latest one.
        say(WANGWU, TO_ME, "周报");
        assertTrue(eventually(() -> notification("李四") != null && notification("王五") != null));
        assertEquals("在吗", notification("李四").extras.getString(Notification.EXTRA_TEXT));
        assertEquals("周报", notification("王五").extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void remarkOnACardThatCannotBeHad() {
        logIn("13800000001");
        // The card endpoint answers 500, so saving the remark must cope with a card that never
        // loaded.
        backend.broken.put("user/center/personal_card", 500);
        phone.start(new Intent(phone.app(), PersonDetailActivity.class).putExtra("id", "10005"));
        phone.menu("备注");
        phone.type("activity_single_input_edittext", "赵总");
        phone.menu("保存");
        // The detail screen stays on top after saving instead of the app failing.
        assertTrue(showing(PersonDetailActivity.class));
    }

    @Test
    public void commandMessages() {
        logIn("13800000001");
        openDepartment();
        assertTrue(shows("李四"));
        // 李四 renames himself: the backend tells his colleagues with update_userinfo.
        backend.find("users", "user_id", LISI).put("user_nicename", "李小四");
        assertTrue(eventually(() -> "李小四".equals(RongUserInfoManager.getInstance().getUserInfo(LISI).getName())));
        assertEquals("李小四", column("select user_nicename from team_person where uid = 10002"));
        openChat(GROUP, "研发群");
        // The message list is taken as the first child of the extension bar's parent, so this
        // depends on the conversation layout.
        ListView list = (ListView) ((ViewGroup) phone.find("rc_extension").getParent()).getChildAt(0);
        int before = list.getAdapter().getCount();
        // data is a JSON string nested inside the JSON content; gavatar is sent empty.
        from(LISI, GROUP, "RC:CmdMsg", "{name:'update_groupinfo',data:'{\"gname\":\"研发一群\",\"gavatar\":\"\"}'}");
        assertTrue(eventually(() -> "研发一群".equals(RongUserInfoManager.getInstance().getGroupInfo("1").getName())));
        assertEquals("研发一群", column("select gname from team_group where gid = 1"));
        // The command takes one list position but renders as a Space, so it shows nothing in the
        // chat.
        assertTrue(list.getAdapter().getView(before, null, list) instanceof Space);
    }

    @Test
    public void pictureAPlaceAFileAndVoice() throws Exception {
        logIn("13800000001");
        openChat(TO_LISI, "李四");
        // "+" opens the extension panel that holds the picture, location, file and video entries.
        phone.tap("+");
        phone.tap("图片");
        phone.answer(file("photo.png", PNG));
        phone.tap("位置");
        phone.type("rc_location_poi", "咖啡厅");
        phone.tap("发送");
        phone.tap("文件");
        phone.answer(file("notes.txt", "会议纪要".getBytes(UTF_8)));
        talk(1.5);
        // A recording of 1.5 is labelled 语音 1".
        assertTrue(shows("[位置] 咖啡厅") && shows("[文件] notes.txt") && shows("语音 1\""));
        // The backend must hold the four messages in this order, with the image already uploaded
        // and its URI pointing at the file server.
        assertTrue(eventually(() -> held(LISI, TO_ME).toString().matches(
                "\\[RC:ImgMsg \\{\"imageUri\":\"http://im.example/file/.*, RC:LBSMsg .*, RC:FileMsg .*, RC:VcMsg .*]")));
    }

    @Test
    public void video() throws Exception {
        logIn("13800000001");
        openChat(TO_LISI, "李四");
        phone.tap("+");
        phone.tap("视频");
        // The first tap asks for permission; once it is granted, the second tap opens the
        // recorder.
        phone.allow();
        phone.tap("视频");
        phone.hold("按住拍", 2.2);
        File video = ((MovieRecorderView) phone.find("activity_video_recorder_movieRecorderView")).getmVecordFile();
        phone.tap("确定");
        assertTrue(holds(LISI, TO_ME, "\"fileUrl\":\"http://cdn.example/movie/"));
        // Accepts 1 to 3 for a hold of 2.2, allowing for how the duration is rounded.
        assertTrue(eventually(() -> phone.describe().matches("(?s).*videomsg_time \"[1-3]\"\".*")));
        // A video from 李四 is downloaded to the cache.
        String url = JSONObject.parseObject(held(LISI, TO_ME).get(0).substring(13)).getString("fileUrl");
        from(LISI, TO_ME, "WSD:VideoMsg", "{fileUrl:'" + url + "',videoTime:'7'}");
        tapShown("7\"");
        assertTrue(showing(VideoPlayActivity.class));
        // The name keeps the URL's last '/' onward, so ".../movie/abc" gives "/abc.mp4", which
        // File resolves inside the cache directory.
        File cached = new File(App.cacheDir, url.substring(url.lastIndexOf("/")) + ".mp4");
        // Equal lengths show the download of the recorded file has finished.
        assertTrue(eventually(() -> cached.length() == video.length()));
        // Encoding a message and decoding the bytes must keep its video URL.
        assertEquals(url, new VideoMessage(new VideoMessage("", url, "7").encode()).getVideoUrl());
        // Without an upload token the next video shows as not sent.
        phone.back();
        // With the upload-token endpoint answering 500, the video cannot be uploaded.
        backend.broken.put("upload/upload/qiniu_uptoken", 500);
        phone.tap("视频");
        phone.hold("按住拍", 1.2);
        phone.tap("确定");
        assertTrue(shows("\"!\""));
        // A video whose file is gone says so.
        phone.start(new Intent(phone.app(), VideoPlayActivity.class).putExtra("videoUrl", "http://cdn.example/movie/gone.mp4"));
        assertTrue(toasted("下载失败"));
    }

    @Test
    public void lectureGroup() {
        logIn("13800000002");
        openChat(LECTURE, "公开课");
        // Members of the lecture group get no text input.
        assertFalse(phone.describe().contains("#rc_edit_text"));
        phone.tap("activity_conversation_customExtension_1");
        phone.tap("activity_conversation_customExtension_2");
        // The second tap comes within ten seconds of the first and is refused with the toast.
        assertTrue(toasted("10秒内只容许发送一次"));
        // The like goes out as an RC:InfoNtf message that names the sender.
        assertTrue(shows("李四 点了一下赞") && holds("10001", LECTURE, "RC:InfoNtf {\"message\":\"李四 点了一下赞"));
        phone.menu("详细");
        // Gives the detail screen time to load before its switch is tapped.
        phone.settle(1500);
        phone.tap("activity_group_detail_switch5");
        phone.back();
        // With the switch on, likes are no longer shown in the chat.
        assertFalse(phone.describe().contains("点了一下赞"));
    }

    @Test
    public void voiceLongPress() {
        logIn("13800000001");
        openChat(TO_LISI, "李四");
        // The voice content is a Base64 string of a few header bytes, with a duration of 3.
        from(LISI, TO_ME, "RC:VcMsg", "{content:'" + Base64.getEncoder().encodeToString("#!AMR\n".getBytes(UTF_8)) + "',duration:3}");
        assertTrue(shows("语音 3\""));
        phone.longTap("语音 3\"");
        // A received message offers no recall.
        assertFalse(phone.describe().contains("撤回"));
        phone.tap("语音转换文字");
        // Without a speech service the screen reports it as unavailable instead of failing.
        assertTrue(showing(VoiceToTextActivity.class) && shows("语音识别服务不可用"));
        phone.back();
        phone.longTap("语音 3\"");
        phone.tap("删除");
        assertTrue(eventually(() -> !phone.describe().contains("语音 3\"")));
        // Deleting is local only; no voice message from this user reaches the backend.
        assertFalse(held("10001", TO_LISI).toString().contains("RC:VcMsg"));
        talk(1.5);
        phone.longTap("语音 1\"");
        phone.tap("撤回");
        // The user's own recording can be recalled, which shows a notice and sends an RC:RcNtf.
        assertTrue(shows("撤回了一条消息") && holds(LISI, TO_ME, "RC:RcNtf"));
    }

    @Test
    public void typingAndMentions() {
        logIn("13800000001");
        openChat(TO_LISI, "李四");
        from(LISI, TO_ME, "RC:TypSts", "{typingContentType:'RC:TxtMsg'}");
        // A typing status for text puts the typing notice in the title; a voice status puts the
        // speaking notice there, and the title then falls back to the name.
        assertTrue(titled("对方正在输入..."));
        from(LISI, TO_ME, "RC:TypSts", "{typingContentType:'RC:VcMsg'}");
        assertTrue(titled("对方正在讲话...") && titled("李四"));
        openChat(GROUP, "研发群");
        phone.type("rc_edit_text", "@");
        tapShown("王五");
        // Typing @ opens the member picker, and picking a member inserts "@name " with a trailing
        // space.
        assertEquals("@王五 ", ((TextView) phone.find("rc_edit_text")).getText().toString());
    }

    @Test
    public void taskCards() {
        logIn("13800000001");
        // Status "1" on both seeded logs means the two cards reached user 10001.
        assertTrue(eventually(() -> "1".equals(status("1")) && "1".equals(status("2"))));
        phone.start(new Intent(phone.app(), MainActivity.class));
        // The tool tile shows a count of 2 together with a badge.
        assertTrue(phone.describe().matches("(?s).*tool_num \"2\".*tool_badge.*"));
        phone.tap("转发助手");
        // Opening the assistant clears the unread count, which is keyed by user id.
        assertEquals(0, App.infoPrefs.getInt("unread_sharetask_num-10001", 0));
        // On mobile data the user confirms; the pictures go to WeChat's timeline.
        tapShown("春季新品推广");
        // "是" confirms sharing on mobile data.
        phone.tap("是");
        assertTrue(eventually(() -> phone.other != null));
        assertEquals("com.tencent.mm", phone.other.getComponent().getPackageName());
        assertEquals(2, phone.other.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        // After sharing, the card's log status becomes "2".
        assertEquals("2", status("1"));
        phone.back();
        assertFalse(phone.describe().contains("tool_num"));
        phone.tap("转发助手");
        assertTrue(shows("已完成"));
        // On Wi-Fi there is no question.
        shadowOf(((ConnectivityManager) phone.app().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo())
                .setConnectionType(ConnectivityManager.TYPE_WIFI);
        phone.tap("周年庆活动");
        assertTrue(eventually(() -> "2".equals(status("2")) && phone.other.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size() == 1));
        // Encoded again, as the kit does to send it on, a card keeps its pictures.
        ShareTaskMessage card = new ShareTaskMessage(Base64.getDecoder().decode(ImService.messages("10001", "private", "12345").get(0).getString("content")));
        RongIM.getInstance().sendMessage(Message.obtain(LISI, Conversation.ConversationType.PRIVATE, card), null, null, null);
        // Sent on, the card's picture URLs carry the "-card.png" suffix.
        assertTrue(holds(LISI, TO_ME, "\"result\":[\"http://img.example/sharetask/st-1_1.png-card.png\""));
        // Encoding and decoding must keep the card's picture list.
        assertEquals(card.getImgs(), new ShareTaskMessage(card.encode()).getImgs());
        // A card without pictures, and one whose picture's name has no '-'.
        backend.stored.put("img.example/sharetask/poster.png", PNG);
        publish("{oid:'3',cid:'1',title:'店庆通知',endtime:'2027-05-31',content:'无图'}");
        tapShown("店庆通知");
        publish("{oid:'4',cid:'1',title:'新品海报',endtime:'2027-05-31',content:'一图',imgs:['http://img.example/sharetask/poster.png']}");
        tapShown("新品海报");
        assertTrue(eventually(() -> "2".equals(status("4")) && String.valueOf(phone.other.getParcelableArrayListExtra(Intent.EXTRA_STREAM)).contains("poster.png")));
    }

    /** A new card for the publisher to send to the company's people; once 张三 has it, his list is scrolled until it shows. */
    private void publish(String card) {
        JSONObject task = JSONObject.parseObject(card);
        // The row is added while holding the backend's lock.
        synchronized (backend) {
            backend.table("share_tasks").add(task);
        }
        // Waits until the card's log reaches status "1" before looking for it on screen.
        assertTrue(eventually(() -> "1".equals(status(task.getString("oid")))));
        // Swipes up on every check until the quoted title appears, since a new card may lie below
        // the visible part of the list.
        assertTrue(eventually(() -> {
            phone.swipe("up");
            return phone.describe().contains("\"" + task.getString("title") + "\"");
        }));
    }

    /** The log of a card sent to 张三. */
    private String status(String oid) {
        // Returns null while no log exists, so "1".equals(status(...)) stays false until the card
        // arrives.
        JSONObject row = backend.find("share_task_logs", "oid", oid);
        return row == null ? null : row.getString("status");
    }
}
