/*
 * Covers one-to-many private sends and group sends. It tests the history lists, picking recipients
 * through the department tree or group checkboxes, composing text, picture and voice messages, and
 * sends that fail. history() writes a stored send into the composer's SharedPreferences before
 * login. openHistory, pickLisi and pickGroups navigate to a composer, and say, sendPicture and
 * talk send. holds and held check what a given user's copy of a conversation contains on the
 * server. Failures are produced by marking calls in backend.broken and are cleared before the next
 * attempt.
 */
package com.fenvitro.beework.wsd;

import android.app.Dialog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fenvitro.beework.AppTest;
import com.fenvitro.beework.wsd.GroupMassSend.GroupMassSendActivity;
import com.fenvitro.beework.wsd.GroupMassSend.GroupMassSendListActivity;
import com.fenvitro.beework.wsd.MassSend.MassSendActivity;
import com.fenvitro.beework.wsd.MassSend.MassSendListActivity;
import com.fenvitro.beework.wsd.MassSend.MassSendMessage;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;

import phone.Gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MassSendJobsTest extends AppTest {

    /** What a user's copies of a conversation hold: object name and decoded content of each. */
    private boolean shows(String text) {
        // Polls up to 8 seconds. The text is not quoted, so it may match part of a longer label.
        return phone.await(8000, () -> phone.describe().contains(text));
    }

    private int count(String text) {
        // Counting uses split with limit -1, which keeps trailing empty pieces, so a match at the
        // very end still counts. For example, a"x"b"x" split on "x" with its quotes gives "a", "b"
        // and "", that is three pieces and two matches.
        return phone.describe().split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    /** The history of one-to-many sends as the composer stores it. */
    private void history(String content, String... targets) {
        // A single message naming the given targets, written as a one-element JSON list.
        MassSendMessage message = new MassSendMessage();
        message.setmTargerIds(Arrays.asList(targets));
        message.setContent(content);
        message.setTime("2026-01-05 09:00:00");
        // Mode 0 is Context.MODE_PRIVATE. commit() writes synchronously, so the entry is stored
        // before logIn starts the app's screens.
        phone.app().getSharedPreferences("MassSend", 0).edit()
                .putString("MassSendList", JSON.toJSONString(Collections.singletonList(message))).commit();
    }

    private void openHistory() {
        phone.tap("群发");
        assertTrue(showing(MassSendListActivity.class));
    }

    private void pickLisi() {
        phone.tap("fragment_mass_send_list_new");
        assertTrue(shows("总部"));
        phone.tap("总部");
        assertTrue(shows("研发部"));
        phone.tap("研发部");
        assertTrue(shows("李四"));
        phone.tap("李四");
        // Two backs climb from the department back to the picker root, whose menu shows the count
        // of chosen people.
        phone.back();
        phone.back();
        phone.menu("完成（1）");
        assertTrue(showing(MassSendActivity.class));
    }

    private void pickGroups(String... names) {
        phone.tap("群聊群发");
        phone.tap("activity_group_mass_send_list_new");
        assertTrue(shows(names[0]));
        for (String name : names) {
            phone.tap(name);
        }
        // The menu title carries the number of groups picked, inside full-width parentheses.
        phone.menu("完成（" + names.length + "）");
        assertTrue(showing(GroupMassSendActivity.class));
    }

    private void say(String text) {
        phone.type("rc_edit_text", text);
        phone.tap("发送");
    }

    /** A picture chosen from the gallery with the input bar's picture plugin. */
    private void sendPicture() throws Exception {
        // A blank 40 by 30 PNG is written to the cache and added to the gallery for the picker to
        // offer.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
        File file = new File(phone.app().getCacheDir(), "photo.png");
        javax.imageio.ImageIO.write(image, "png", file);
        Gallery.add(file);
        phone.tap("+");
        phone.tap("图片");
        // The first tap on the picture item asks for permission; once it is allowed, the second
        // tap opens the picker.
        phone.allow();
        phone.tap("图片");
        phone.tap("icon");
        phone.tap("完成(1/1)");
    }

    @Test
    public void historyShowsEarlierSendsAndSendsAgainToTheSamePeople() {
        history("周会改到周三", "10002", "10003");
        logIn("13800000001");
        openHistory();
        assertTrue(shows("收信人：2 名联系人"));
        assertTrue(shows("周会改到周三"));
        phone.tap("再发一条");
        assertTrue(showing(MassSendActivity.class));
        assertTrue(shows("收信人：已选择 2 人"));
        say("周会地点在三楼");
        // holds checks the copy of the private conversation held by user 10002.
        assertTrue(holds("10002", "private/10001", "周会地点在三楼"));
        assertTrue(holds("10003", "private/10001", "周会地点在三楼"));
        assertTrue(showing(MassSendListActivity.class));
        assertTrue(shows("收信人：2 名联系人"));
        // The resend adds a new history entry, so two resend buttons show.
        assertEquals(2, count("\"再发一条\""));
    }

    @Test
    public void recipientsArePickedThroughTheDepartmentTree() {
        logIn("13800000001");
        openHistory();
        phone.tap("fragment_mass_send_list_new");
        assertTrue(shows("总部"));
        phone.menu("完成");
        assertTrue(toasted("至少选择一个成员"));
        phone.tap("总部");
        assertTrue(shows("市场部"));
        phone.tap("研发部");
        assertTrue(shows("李四"));
        // Select-all takes the colleagues; the user cannot pick themself.
        phone.tap("item_listview_activity_team_3_check");
        assertTrue(shows("完成（1）"));
        assertFalse(phone.find("item_listview_activity_team_2_check").isEnabled());
        phone.back();
        phone.tap("市场部");
        assertTrue(shows("王工"));
        phone.tap("王工");
        phone.back();
        phone.back();
        assertTrue(shows("完成（2）"));
        phone.menu("完成（2）");
        assertTrue(showing(MassSendActivity.class));
        assertTrue(shows("收信人：已选择 2 人"));
        // A new send starts with nothing chosen.
        phone.back();
        openHistory();
        phone.tap("fragment_mass_send_list_new");
        assertTrue(shows("总部"));
        // The quoted label with no count shows that the new send starts with no one chosen.
        assertTrue(shows("\"完成\""));
    }

    @Test
    public void composerSendsTextPictureAndVoiceAndRecordsEach() throws Exception {
        logIn("13800000001");
        openHistory();
        pickLisi();
        say("下午三点交周报");
        assertTrue(holds("10002", "private/10001", "下午三点交周报"));
        openHistory();
        phone.tap("再发一条");
        sendPicture();
        assertTrue(holds("10002", "private/10001", "\"imageUri\":\"http://cdn.example/normal/10001_"));
        assertTrue(showing(MassSendListActivity.class));
        phone.tap("再发一条");
        talk(3);
        assertTrue(holds("10002", "private/10001", "RC:VcMsg"));
        // The last voice message is taken. substring(9) drops the 9-character prefix "RC:VcMsg "
        // to leave its JSON content.
        String voice = held("10002", "private/10001").stream().filter(m -> m.startsWith("RC:VcMsg ")).reduce((a, b) -> b).get();
        JSONObject content = JSON.parseObject(voice.substring(9));
        assertTrue(content.getIntValue("duration") >= 1);
        // The audio is Base64 in the content field and must decode to more than 6 bytes.
        assertTrue(Base64.getDecoder().decode(content.getString("content")).length > 6);
        assertTrue(showing(MassSendListActivity.class));
        // Picture and voice sends appear in the history as bracketed placeholders.
        assertTrue(shows("[图片]"));
        assertTrue(shows("[语音]"));
    }

    @Test
    public void groupHistoryContinuesASendWithoutANewEntry() {
        logIn("13800000001");
        pickGroups("研发群");
        say("第一课：需求分析");
        // Group messages are checked in a member's copy of group/1.
        assertTrue(holds("10002", "group/1", "第一课：需求分析"));
        phone.back();
        phone.tap("群聊群发");
        assertTrue(showing(GroupMassSendListActivity.class));
        assertTrue(shows("群发：1 个"));
        assertTrue(shows("研发群、"));
        phone.tap("继续讲课");
        assertTrue(showing(GroupMassSendActivity.class));
        assertTrue(shows("第一课：需求分析"));
        say("第二课：设计评审");
        assertTrue(holds("10003", "group/1", "第二课：设计评审"));
        phone.back();
        phone.tap("群聊群发");
        // Continuing a group send adds no new entry: only one continue button shows.
        assertEquals(1, count("\"继续讲课\""));
    }

    @Test
    public void groupsArePickedWithTheirCheckBoxes() {
        logIn("13800000001");
        phone.tap("群聊群发");
        phone.tap("activity_group_mass_send_list_new");
        assertTrue(shows("公开课"));
        phone.menu("完成");
        assertTrue(toasted("至少选择一个成员"));
        phone.tap("研发群");
        phone.tap("公开课");
        assertTrue(shows("完成（2）"));
        // Unchecking one of the two groups brings the count back to 1, and only gid "2" remains in
        // the targetIds extra.
        phone.tap("item_listview_activity_team_2_check");
        assertTrue(shows("完成（1）"));
        phone.menu("完成（1）");
        assertTrue(showing(GroupMassSendActivity.class));
        assertTrue(shows("收信人：已选择1群"));
        assertEquals(Collections.singletonList("2"), phone.top().getIntent().getStringArrayListExtra("targetIds"));
    }

    @Test
    public void groupComposerShowsEachMessageAndDeliversItToEveryGroup() throws Exception {
        logIn("13800000001");
        pickGroups("研发群", "公开课");
        say("今晚八点直播");
        assertTrue(shows("\"今晚八点直播\""));
        sendPicture();
        talk(3);
        assertTrue(shows("语音 "));
        for (String gid : new String[]{"1", "2"}) {
            assertTrue(holds("10003", "group/" + gid, "RC:VcMsg"));
            String all = held("10003", "group/" + gid).toString();
            assertTrue(all.contains("今晚八点直播"));
            assertTrue(all.contains("\"imageUri\":\"http://cdn.example/normal/10001_"));
        }
    }

    @Test
    public void aGroupSendTheServerRefusesIsMarkedFailed() {
        logIn("13800000001");
        pickGroups("研发群");
        // With the sender removed from the group's members, the server refuses the send. The
        // message stays shown, marked with "!".
        backend.find("groups", "gid", "1").getJSONArray("members").remove("10001");
        say("还在群里吗");
        assertTrue(toasted("您不在该群聊中"));
        assertTrue(shows("\"还在群里吗\""));
        assertTrue(shows("\"!\""));
    }

    @Test
    public void aSendToSomeoneWhoLeftTheCompanyFailsAndKeepsTheComposer() {
        history("月底盘点", "10002");
        // Moving the recipient to another company makes the server refuse the send.
        backend.find("users", "user_id", "10002").put("user_company", "2");
        logIn("13800000001");
        openHistory();
        phone.tap("再发一条");
        say("请确认库存");
        assertTrue(toasted("收信人不是本公司同事"));
        assertTrue(showing(MassSendActivity.class));
        assertFalse(held("10002", "private/10001").toString().contains("请确认库存"));
        phone.back();
        // A send that fails is not recorded in the history, which keeps its single entry.
        assertEquals(1, count("\"再发一条\""));
    }

    @Test
    public void aPictureThatCannotGoOutKeepsTheComposerAndIsNotRecorded() throws Exception {
        logIn("13800000001");
        openHistory();
        pickLisi();
        // The picture path is broken in two places in turn: first the upload token call, then the
        // send call. Each failure must leave the composer open with no dialog showing, and the
        // third try succeeds.
        backend.broken.put("upload/upload/qiniu_uptoken", 500);
        sendPicture();
        assertTrue(toasted("请求服务器失败"));
        assertTrue(showing(MassSendActivity.class) && noDialog());
        backend.broken.clear();
        backend.broken.put("message/groupsend/send", 500);
        pictureAgain();
        assertTrue(toasted("请求服务器失败"));
        assertTrue(showing(MassSendActivity.class) && noDialog());
        backend.broken.clear();
        pictureAgain();
        assertTrue(holds("10002", "private/10001", "\"imageUri\""));
        openHistory();
        assertEquals(1, count("\"再发一条\""));
    }

    @Test
    public void theComposerComesBackAfterTheSystemEndedTheApp() {
        logIn("13800000001");
        openHistory();
        pickLisi();
        // The app's memory, the chosen people with it, is gone when the system brings the screen back.
        PersonSelection.instance = null;
        phone.top().recreate();
        assertTrue(shows("收信人：已选择 0 人"));
    }

    @Test
    public void aGroupCheckedBeforeTheListIsRefreshedStaysChecked() {
        logIn("13800000001");
        phone.tap("群聊群发");
        phone.tap("activity_group_mass_send_list_new");
        assertTrue(shows("公开课"));
        phone.back();
        // A copy of group 2 is added as group 3, so the next list from the server differs from the
        // one kept.
        JSONObject group = (JSONObject) backend.find("groups", "gid", "2").clone();
        group.put("gid", "3");
        group.put("gname", "新品群");
        backend.table("groups").add(group);
        // The server answers late: the list kept from the last visit shows first.
        synchronized (backend) {
            phone.tap("activity_group_mass_send_list_new");
            phone.tap("研发群");
            assertTrue(shows("完成（1）"));
        }
        assertTrue(shows("新品群"));
        phone.tap("研发群");
        assertTrue(shows("\"完成\""));
    }

    /** The picture plugin once more, with the plugin board open and the gallery allowed. */
    private void pictureAgain() {
        phone.tap("图片");
        phone.tap("icon");
        phone.tap("完成(1/1)");
    }

    private boolean noDialog() {
        // True once none of the dialogs shown so far is still showing.
        return phone.await(5000, () -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }
}
