/*
 * Covers the organisation directory, the person card, the group list, private chat settings,
 * creating groups, and managing a group's members and settings. tapAll chains taps, with the word
 * "back" standing for the back key. stored and rows read the app's own SQLite tables through
 * App.dataManager. openCard, chatSettings and groupDetail each log in and walk to a screen that
 * later tests build on. Tests change backend records directly and then check both the screen and
 * the server's tables.
 */
package com.fenvitro.beework.wsd;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.GridView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.fenvitro.beework.AppTest;
import com.fenvitro.beework.IM.AllConversationPicActivity;
import com.fenvitro.beework.IM.AllMemberActivity;
import com.fenvitro.beework.IM.ConversationActivity;
import com.fenvitro.beework.IM.ConversationDetailActivity;
import com.fenvitro.beework.IM.DeletePersonActivity;
import com.fenvitro.beework.IM.GroupDetailActivity;
import com.fenvitro.beework.IM.PersonDetailActivity;
import com.fenvitro.beework.main.App;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import backend.ImService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OrganisationJobsTest extends AppTest {

    @Test
    public void organisationOpensDepartmentsAndKeepsPeople() {
        logIn("13800000001");
        tapAll("组织", "总部", "研发部");
        assertTrue(shows("李四"));
        // The member list is cached in App.infoPrefs under "10001-2", and each person is also
        // written to team_person, where stored() reads the name.
        assertTrue(App.infoPrefs.getString("10001-2", "").contains("李四"));
        assertTrue(phone.await(5000, () -> "李四".equals(stored("user_nicename", "10002"))));
        phone.tap("李四");
        assertTrue(showing(PersonDetailActivity.class));
    }

    @Test
    public void aDepartmentWithoutRightSaysSo() {
        logIn("13800000002");
        tapAll("组织", "总部", "市场部");
        assertTrue(toasted("暂无权限"));
        // When access is refused the app stays on the parent department, whose title is still 总部.
        assertEquals("总部", ((TeamActivity) phone.top()).getSupportActionBar().getTitle());
    }

    @Test
    public void cardCallsTextsRemarksAndChats() {
        openCard();
        assertEquals("广东 广州", text("activity_person_detail_text3"));
        tapAll("activity_person_detail_linear1", "是");
        // The first call tap only requests CALL_PHONE. After the permission is allowed, the second
        // tap starts an intent with the tel: URI.
        assertTrue(phone.await(5000, () -> shadowOf(phone.top()).getLastRequestedPermission() != null));
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(phone.top()).getLastRequestedPermission().requestedPermissions[0]);
        phone.allow();
        tapAll("activity_person_detail_linear1", "是");
        assertTrue(phone.await(5000, () -> phone.other != null && "tel:13800000002".equals(String.valueOf(phone.other.getData()))));
        tapAll("activity_person_detail_linear2", "是");
        // The server's last SMS to the number must carry the sender's name.
        assertTrue(phone.await(5000, () -> String.valueOf(backend.lastSms.get("13800000002")).contains("张三")));
        phone.menu("备注");
        phone.type("activity_single_input_edittext", "小李");
        phone.menu("保存");
        // The remark replaces the name in text1, and the real name moves to text2.
        assertTrue(phone.await(5000, () -> "小李".equals(text("activity_person_detail_text1"))));
        assertEquals("李四", text("activity_person_detail_text2"));
        assertEquals("小李", backend.find("remarks", "link_id", "10002").getString("nickname"));
        phone.tap("发消息");
        assertTrue(showing(ConversationActivity.class));
    }

    @Test
    public void cardWithoutNetworkShowsTheStoredRow() {
        openCard();
        assertTrue(phone.await(5000, () -> "广东 广州".equals(stored("region", "10002"))));
        phone.back();
        ConnectivityManager cm = (ConnectivityManager) phone.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, opening the card toasts and fills it from the team_person row
        // stored on the earlier visit.
        shadowOf(cm).setActiveNetworkInfo(null);
        phone.tap("李四");
        assertTrue(toasted("当前网络不可用"));
        assertEquals("李四", text("activity_person_detail_text1"));
        assertEquals("广东 广州", text("activity_person_detail_text3"));
    }

    @Test
    public void groupListKeepsGroupsAndOpensTheirChat() {
        // Removing the avatar checks that the list still loads a group without one.
        backend.find("groups", "gid", "1").remove("gavatar");
        logIn("13800000001");
        phone.tap("群聊");
        assertTrue(shows("研发群") && shows("公开课"));
        assertTrue(App.infoPrefs.getString("10001-grouplist", "").contains("公开课"));
        // Both groups are also written to team_group.
        assertTrue(phone.await(5000, () -> rows("select gname from team_group") == 2));
        phone.tap("研发群");
        assertTrue(showing(ConversationActivity.class));
        // The chat is opened through a URI whose targetId query parameter is the group's gid.
        assertEquals("1", phone.top().getIntent().getData().getQueryParameter("targetId"));
    }

    @Test
    public void privateChatSettingsPinMuteAndClear() {
        chatSettings();
        // A message is put in the conversation first, so clearing it has something to remove.
        ImService.send(backend, "10002", "private", "10001", "RC:TxtMsg", "{\"content\":\"你好\"}".getBytes(StandardCharsets.UTF_8));
        phone.tap("activity_conversation_detail_switch1");
        phone.tap("activity_conversation_detail_switch2");
        tapAll("activity_conversation_detail_text2", "确定");
        assertTrue(toasted("清除成功"));
        phone.back();
        phone.menu("详细");
        // Both switches must still be on after the settings screen is reopened.
        assertTrue(phone.await(5000, () -> checked("activity_conversation_detail_switch1") && checked("activity_conversation_detail_switch2")));
    }

    @Test
    public void createGroupFromPrivateChatWithSelectAll() {
        chatSettings();
        phone.tap("activity_conversation_detail_img2");
        assertTrue(showing(CreatGroupActivity.class));
        phone.menu("创建");
        assertTrue(toasted("至少选择一个成员"));
        tapAll("总部", "市场部");
        assertTrue(shows("王工"));
        tapAll("item_listview_activity_team_3_check", "back", "back");
        phone.menu("创建（1）");
        assertTrue(showing(ConversationActivity.class));
        JSONObject group = backend.find("groups", "gid", "3");
        // Members are stored in this order: the creator 10001, the picked 10003, then the chat
        // partner 10002.
        assertEquals("[\"10001\",\"10003\",\"10002\"]", group.getString("members"));
        assertEquals("201", group.getString("level"));
    }

    @Test
    public void addPeopleToAGroupBySearch() {
        backend.find("groups", "gid", "1").getJSONArray("members").remove("10003");
        groupDetail("13800000001", "研发群");
        // With 10003 removed, the grid holds members 10001 and 10002 in cells 1 and 2, so cell 3
        // is the add cell.
        cell(3).performClick();
        phone.settle(800);
        assertTrue(showing(CreatGroupActivity.class));
        tapAll("搜索", "activity_search_person_btn");
        assertTrue(toasted("请输入关键字"));
        phone.type("activity_search_person_edit", "王");
        phone.tap("activity_search_person_btn");
        assertTrue(shows("王工"));
        Spanned name = (Spanned) ((TextView) phone.find("王工")).getText();
        // The matched first character of the name is highlighted in opaque red.
        assertEquals(0xFFFF0000, name.getSpans(0, 1, ForegroundColorSpan.class)[0].getForegroundColor());
        phone.tap("王工");
        phone.menu("已选（1）");
        phone.menu("确定（1）");
        assertTrue(phone.await(5000, () -> "查看全部成员（3）".equals(text("activity_group_detail_text1"))));
        assertTrue(backend.find("groups", "gid", "1").getJSONArray("members").contains("10003"));
    }

    @Test
    public void groupDetailsRenameAvatarMuteShowAndDissolve() throws Exception {
        ImService.send(backend, "10002", "group", "1", "RC:ImgMsg", "{\"imageUri\":\"http://cdn.example/a.jpg\"}".getBytes(StandardCharsets.UTF_8));
        groupDetail("13800000001", "研发群");
        // Five cells: the three members, plus the add and remove cells.
        assertEquals(5, grid().getCount());
        assertTrue(shows("王工"));
        phone.tap("activity_group_detail_gname");
        phone.type("activity_single_input_edittext", "研发一群");
        phone.menu("保存");
        assertTrue(phone.await(5000, () -> "研发一群".equals(text("activity_group_detail_gname"))));
        // The screen deletes the picture it was given once uploaded: it gets a copy.
        File picture = new File(phone.app().getCacheDir(), "picked.png");
        Files.copy(new File("src/main/res/mipmap-xhdpi/icon.png").toPath(), picture.toPath());
        tapAll("activity_group_detail_linear5", "从相册选择");
        phone.answer(picture);
        phone.answer(picture);
        assertTrue(phone.await(8000, () -> backend.find("groups", "gid", "1").getString("gavatar").startsWith("http://cdn.example/group/10001_")));
        phone.tap("activity_group_detail_switch3");
        assertTrue(phone.await(5000, () -> "1".equals(backend.find("groups", "gid", "1").getString("gag_status"))));
        phone.tap("activity_group_detail_text1");
        assertTrue(showing(AllMemberActivity.class));
        assertTrue(phone.await(5000, () -> "全部成员（3）".equals(String.valueOf(((AllMemberActivity) phone.top()).getSupportActionBar().getTitle()))));
        phone.back();
        phone.tap("activity_group_detail_linear3");
        assertTrue(showing(AllConversationPicActivity.class));
        assertEquals(1, ((GridView) phone.find("activity_all_conversation_pic_gridview")).getCount());
        phone.back();
        tapAll("activity_group_detail_text3", "确定");
        assertTrue(toasted("解散成功"));
        assertNull(backend.find("groups", "gid", "1"));
    }

    @Test
    public void removeMembersAfterASearch() {
        groupDetail("13800000001", "研发群");
        // With three members, cell 5 is the remove cell.
        cell(5).performClick();
        assertTrue(showing(DeletePersonActivity.class));
        assertTrue(shows("王五"));
        phone.type("activity_select_person_edit", "李");
        phone.tap("李四");
        phone.menu("删除（1）");
        assertTrue(phone.await(5000, () -> "查看全部成员（2）".equals(text("activity_group_detail_text1"))));
        assertFalse(backend.find("groups", "gid", "1").getJSONArray("members").contains("10002"));
    }

    @Test
    public void activityMultiplierNeedsMoreThanEightPeople() {
        groupDetail("13800000001", "研发群");
        phone.tap("activity_group_detail_switch4");
        assertTrue(toasted("少于8人无法开启"));
        // Six copies of user 10002 with ids 20000 to 20005 raise the group to 9 members, more than
        // eight.
        for (int i = 0; i < 6; i++) {
            JSONObject person = (JSONObject) backend.find("users", "user_id", "10002").clone();
            person.put("user_id", "2000" + i);
            backend.table("users").add(person);
            backend.find("groups", "gid", "1").getJSONArray("members").add("2000" + i);
        }
        phone.back();
        phone.menu("详细");
        assertTrue(phone.await(5000, () -> "查看全部成员（9）".equals(text("activity_group_detail_text1"))));
        phone.tap("activity_group_detail_switch4");
        ((NumberPicker) phone.find("view_pop_numpicker_numberPicker")).setValue(5);
        phone.tap("view_pop_numpicker_comfirm");
        assertTrue(phone.await(5000, () -> "x5".equals(text("activity_group_detail_times"))));
        assertEquals("5", backend.find("groups", "gid", "1").getString("times"));
    }

    @Test
    public void lectureGroupHidesInformationNoticesForAWhile() {
        groupDetail("13800000001", "公开课");
        assertFalse(phone.find("activity_group_detail_switch3").isEnabled());
        phone.tap("activity_group_detail_switch5");
        assertFalse(App.infoPrefs.getBoolean("InfoShow", true));
        long until = App.infoPrefs.getLong("InfoShow_Time", 0) - System.currentTimeMillis();
        // The notices are hidden until about 7200 seconds ahead; the lower bound of 7100 leaves
        // room for time spent in the test.
        assertTrue(until > 7100 * 1000L && until <= 7200 * 1000L);
    }

    @Test
    public void aMemberWithoutRightsSeesNoSettings() {
        groupDetail("13800000002", "研发群");
        // A member without rights sees only the three member cells, with no add or remove cell.
        assertEquals(3, grid().getCount());
        assertFalse(phone.describe().contains("解散群聊"));
        assertFalse(phone.find("activity_group_detail_switch3").isEnabled());
        phone.tap("activity_group_detail_gname");
        assertTrue(toasted("暂无权限"));
    }

    private void tapAll(String... targets) {
        for (String target : targets) {
            // "back" is reserved, so a view whose text or id is "back" cannot be tapped through
            // tapAll.
            if (target.equals("back")) {
                phone.back();
            } else {
                phone.tap(target);
            }
        }
    }

    private boolean shows(String text) {
        // The quotes make the text match a whole shown value, not part of a longer one.
        return phone.await(5000, () -> phone.describe().contains("\"" + text + "\""));
    }

    private boolean checked(String id) {
        return ((android.widget.CompoundButton) phone.find(id)).isChecked();
    }

    private String stored(String column, String uid) {
        // The column name is pasted into the SQL text, while the uid is bound as a parameter. The
        // method returns null when no row matches.
        try (Cursor c = App.dataManager.getReadableDatabase().rawQuery("select " + column + " from team_person where uid = ?", new String[]{uid})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private int rows(String sql) {
        try (Cursor c = App.dataManager.getReadableDatabase().rawQuery(sql, null)) {
            return c.getCount();
        }
    }

    private void openCard() {
        logIn("13800000001");
        tapAll("组织", "总部", "研发部", "李四");
        assertTrue(showing(PersonDetailActivity.class));
        assertTrue(phone.await(5000, () -> "李四".equals(text("activity_person_detail_text1"))));
    }

    private void chatSettings() {
        openCard();
        phone.tap("发消息");
        assertTrue(showing(ConversationActivity.class));
        phone.menu("详细");
        assertTrue(showing(ConversationDetailActivity.class));
    }

    private void groupDetail(String login, String name) {
        logIn(login);
        tapAll("群聊", name);
        assertTrue(showing(ConversationActivity.class));
        phone.menu("详细");
        assertTrue(showing(GroupDetailActivity.class));
        assertTrue(phone.await(5000, () -> phone.describe().contains("查看全部成员（")));
    }

    private GridView grid() {
        return (GridView) phone.find("activity_group_detail_gridview");
    }

    /** The n-th cell (from 1) of the members' grid: after the members come the add and remove cells. */
    private android.view.View cell(int n) {
        // Cells are counted from 1, so cell n is child n-1 of the grid.
        return grid().getChildAt(n - 1).findViewById(com.fenvitro.beework.R.id.item_gridview_activity_group_detail_img);
    }
}
