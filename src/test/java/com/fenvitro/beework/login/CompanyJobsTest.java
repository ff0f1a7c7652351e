/*
 * Takes seeded user 10004, who has no company, through onboarding: the role chooser and its
 * invitation count, the profile form, creating a company, searching for one and applying,
 * answering invitations, and waiting to be placed in a department. The helpers work together:
 * logInAndCloseTip logs in and dismisses the profile prompt with back, invitation finds the row
 * for 10004 from a company, shows waits for a given view to show an exact text, and choosePhoto
 * and search drive the pickers and the search box. Checks read the screen, the backend's tables
 * and the chat library's user cache.
 */
package com.fenvitro.beework.login;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fenvitro.beework.AppTest;
import com.fenvitro.beework.info.CompanyInfo;
import com.fenvitro.beework.main.MainActivity;

import org.junit.Test;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.rong.imkit.userInfoCache.RongUserInfoManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A user without a company (seeded 13800000004, user 10004, invited by companies 1 and 2) gets into one. */
public class CompanyJobsTest extends AppTest {
    private static final String NEWCOMER = "13800000004";

    @Test
    public void chooseRoleCountsPendingInvitationsAndAsksForAProfile() {
        // One of the two seeded invitations is already refused, so the count shows 1.
        invitation("1").put("status", "2");
        logIn(NEWCOMER);
        assertTrue(shows("fragment_select_role_btn3", "我收到的邀请（1）"));
        assertTrue(shows("view_common_dialog_content", "先来填写个人资料吧，让别人一眼就认出你吧~"));
    }

    @Test
    public void turningThePhoneWhileTheInvitationsLoadKeepsTheAppRunning() {
        logIn(NEWCOMER);
        // Uncaught exceptions from any thread are collected instead of ending the run; the
        // previous handler is restored in finally.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            synchronized (backend) { // the backend answers once the screen has been made again
                phone.start(new Intent(phone.app(), MainActivity.class));
                // The screen is recreated while the invitation request is still held back by the
                // lock.
                phone.top().recreate();
                phone.settle(500);
            }
            assertTrue(shows("fragment_select_role_btn3", "我收到的邀请（2）"));
            // Extra time lets any late callbacks reach the recreated screen and raise their crash.
            phone.settle(1000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // The failure message lists the collected crashes.
        assertTrue(crashes.toString(), crashes.isEmpty());
    }

    @Test
    public void profileWithPhotoSexAndRegionIsSaved() throws Exception {
        logIn(NEWCOMER);
        // "确定" accepts the profile prompt and opens the form.
        phone.tap("确定");
        assertTrue(showing(EmployeeActivity.class));
        choosePhoto("activity_employee_image", "拍照");
        // A second picture is answered for the request that follows the camera.
        phone.answer(photo());
        phone.type("activity_employee_edit1", "李小蜂");
        phone.tap("activity_employee_rela1");
        phone.tap("女");
        phone.tap("activity_employee_rela2");
        phone.tap("河北省");
        phone.tap("保定市");
        phone.tap("activity_employee_btn");
        assertTrue(showing(MainActivity.class));
        JSONObject user = backend.find("users", "user_id", "10004");
        assertEquals("李小蜂", user.getString("user_nicename"));
        // Choosing 女 stores sex "2".
        assertEquals("2", user.getString("sex"));
        // Province and city are stored joined by a space.
        assertEquals("河北省 保定市", user.getString("region"));
        assertTrue(user.getString("avatar").startsWith("http://cdn.example/avatar/10004_"));
        // The chat library's cache must show the same avatar URL as the backend.
        assertEquals(user.getString("avatar"),
                RongUserInfoManager.getInstance().getUserInfo("10004").getPortraitUri().toString());
        assertFalse(phone.describe().contains("先来填写个人资料吧"));
    }

    @Test
    public void companyIsCreatedSharedAndEntered() throws Exception {
        logInAndCloseTip();
        phone.tap("创建企业");
        choosePhoto("activity_enterprise_info_image", "从相册选择");
        // The camera is opened and then closed without a photo: the chosen picture stays.
        phone.tap("activity_enterprise_info_image");
        phone.tap("拍照");
        // The camera returns RESULT_CANCELED through the shadow for the pending request, so the
        // picture from the gallery must stay.
        shadowOf(phone.top()).receiveResult(phone.request, Activity.RESULT_CANCELED, null);
        phone.type("activity_enterprise_info_edit1", "小蜂文化传媒");
        phone.type("activity_enterprise_info_edit2", "李小蜂");
        phone.tap("activity_enterprise_info_btn");
        assertTrue(showing(RegistFinishActivity.class));
        // Two companies are seeded, so the new one gets id 3.
        assertTrue(shows("activity_regist_finish_text", "恭喜您创建成功！企业ID为3"));
        assertEquals("3", CompanyInfo.getInstance().getCid());
        JSONObject company = backend.find("companies", "cid", "3");
        assertEquals("小蜂文化传媒", company.getString("name"));
        assertEquals("李小蜂", company.getString("truename"));
        assertTrue(company.getString("avatar").startsWith("http://cdn.example/com_avatar_create/10004_"));
        // The creator becomes a member of the new company.
        assertEquals("3", backend.find("users", "user_id", "10004").getString("user_company"));
        phone.tap("邀请同事加入");
        phone.tap("WEIXIN");
        assertTrue(toasted("WEIXIN 分享成功啦"));
        phone.tap("进入企业");
        assertTrue(showing(StartActivity.class));
    }

    @Test
    public void companyIsFoundThenAppliedToAndTheApplicationWithdrawn() {
        logInAndCloseTip();
        phone.tap("加入企业");
        // Searching by part of a name finds the company.
        search("科技");
        assertTrue(shows("activity_join_firm_text2", "企业名称：蜂工作科技"));
        search("没有这家公司");
        assertTrue(shows("activity_join_firm_notice", "未查询到结果"));
        // A search without results clears the company shown before.
        assertFalse(phone.describe().contains("企业名称："));
        // Searching by id "2" finds the other company.
        search("2");
        assertTrue(shows("activity_join_firm_text2", "企业名称：星河科技有限公司"));
        assertTrue(shows("activity_join_firm_text1", "创始人：赵六"));
        phone.tap("申请加入");
        assertTrue(showing(VerifyActivity.class));
        phone.type("activity_verify_edit", "我是李小蜂，想加入贵公司做运营");
        phone.menu("发送");
        // After sending, the audit view offers to cancel the application.
        assertTrue(shows("view_audit_btn", "取消申请"));
        JSONObject join = backend.find("company_joins", "user_id", "10004");
        assertEquals("2", join.getString("cid"));
        assertEquals("我是李小蜂，想加入贵公司做运营", join.getString("join_word"));
        phone.tap("取消申请");
        phone.tap("是");
        assertTrue(showing(MainActivity.class));
        // Cancelling deletes the application row.
        assertNull(backend.find("company_joins", "user_id", "10004"));
    }

    @Test
    public void invitationsAreListedRefusedAndAccepted() {
        logInAndCloseTip();
        phone.tap("fragment_select_role_btn3");
        assertTrue(showing(NoticeActivity.class));
        assertTrue(phone.await(5000, () -> phone.describe().contains("\"星河科技有限公司 企业邀请你加入\"")));
        assertTrue(phone.describe().contains("\"蜂工作科技 企业邀请你加入\""));
        // Refusing the first invitation sets company 1's invitation to status "2".
        phone.tap("拒绝");
        assertTrue(shows("item_listview_activity_notice_text1", "已拒绝"));
        assertEquals("2", invitation("1").getString("status"));
        phone.tap("同意");
        // Accepting the other invitation leads to the waiting screen and marks both the invitation
        // and the join as "1".
        assertTrue(showing(WaitAllocateActivity.class));
        assertEquals("1", invitation("2").getString("status"));
        assertEquals("1", backend.find("company_joins", "user_id", "10004").getString("status"));
    }

    @Test
    public void waitingToBePlacedUntilTheCompanyDoes() {
        // Accepted into 蜂工作科技, which places people by hand.
        backend.table("company_joins").add(JSON.parseObject("{\"user_id\":\"10004\",\"cid\":\"1\",\"status\":\"1\",\"join_word\":\"\"}"));
        phone.tap("登录");
        phone.type("activity_login_edit1", NEWCOMER);
        phone.type("activity_login_edit2", "123456");
        phone.tap("activity_login_btn");
        assertTrue(showing(WaitAllocateActivity.class));
        // The owner places the user in 研发部: the next login opens the member's main screen.
        backend.find("company_rules", "cid", "1").put("place_dept", "2");
        phone.launch();
        logIn(NEWCOMER);
        assertTrue(phone.find("activity_main_tabs").isShown());
        assertEquals("2", backend.find("users", "user_id", "10004").getString("department"));
    }

    @Test
    public void profileNeedsAPhotoAndEveryField() throws Exception {
        logIn(NEWCOMER);
        phone.tap("确定");
        // Submitting with no photo is refused first.
        phone.tap("activity_employee_btn");
        assertTrue(toasted("请先选择头像"));
        choosePhoto("activity_employee_image", "从相册选择");
        phone.answer(photo());
        phone.type("activity_employee_edit1", "李小蜂");
        phone.tap("activity_employee_btn");
        // A photo and a name are still not enough, and the user stays on the form.
        assertTrue(toasted("请将信息填写完整。"));
        assertTrue(phone.top() instanceof EmployeeActivity);
        // Nothing reached the backend; the nickname is still empty.
        assertEquals("", backend.find("users", "user_id", "10004").getString("user_nicename"));
    }

    @Test
    public void createAndApplyCheckTheirFieldsFirst() throws Exception {
        logInAndCloseTip();
        phone.tap("创建企业");
        phone.tap("activity_enterprise_info_btn");
        // The create form checks the avatar first, then the other fields.
        assertTrue(toasted("请选择公司头像"));
        choosePhoto("activity_enterprise_info_image", "从相册选择");
        phone.type("activity_enterprise_info_edit1", "小蜂文化传媒");
        phone.tap("activity_enterprise_info_btn");
        assertTrue(toasted("请将信息填写完整。"));
        assertNull(backend.find("companies", "cid", "3"));
        phone.back();
        phone.tap("加入企业");
        phone.tap("activity_join_firm_image");
        // An empty search is refused.
        assertTrue(toasted("请输入查询字段"));
        search("1");
        assertTrue(shows("activity_join_firm_text2", "企业名称：蜂工作科技"));
        phone.tap("申请加入");
        phone.type("activity_verify_edit", "请让我加入");
        phone.menu("发送");
        // The five-character reason is under the minimum of 10.
        assertTrue(toasted("最少输入10个字"));
        assertNull(backend.find("company_joins", "user_id", "10004"));
        // Opened with no extras, the screen has no company to send an application to.
        phone.start(new Intent(phone.app(), VerifyActivity.class));
        phone.type("activity_verify_edit", "我是李小蜂，想加入贵公司做运营");
        // With no company id among the extras, sending throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> phone.menu("发送"));
    }

    @Test
    public void anInvitationAlreadyAnsweredIsRefusedByTheServer() {
        logInAndCloseTip();
        phone.tap("fragment_select_role_btn3");
        assertTrue(phone.await(5000, () -> phone.describe().contains("\"蜂工作科技 企业邀请你加入\"")));
        // The invitation is refused behind the list's back, after it has loaded.
        invitation("1").put("status", "2");
        phone.tap("同意");
        assertTrue(toasted("邀请不存在或已处理"));
        // The server refuses the accept, the user stays on the list, and no join row is made.
        assertTrue(phone.top() instanceof NoticeActivity);
        assertNull(backend.find("company_joins", "user_id", "10004"));
    }

    private void logInAndCloseTip() {
        logIn(NEWCOMER);
        // Back dismisses the profile prompt that follows login.
        phone.back();
    }

    private JSONObject invitation(String cid) {
        // A linear scan of the invitations table for user 10004 and the given company id; an
        // AssertionError fails the test when none matches.
        for (Object o : backend.table("invitations")) {
            JSONObject row = (JSONObject) o;
            if (row.getString("cid").equals(cid) && row.getString("user_id").equals("10004")) {
                return row;
            }
        }
        throw new AssertionError("no invitation from company " + cid);
    }

    /** Whether the view named by id comes to show the text. */
    private boolean shows(String id, String text) {
        return phone.await(5000, () -> {
            try {
                // phone.find throws IllegalArgumentException while the view is absent, which
                // counts as not shown yet; the view must be a TextView.
                View view = phone.find(id);
                return view.isShown() && text.contentEquals(((TextView) view).getText());
            } catch (IllegalArgumentException e) {
                return false;
            }
        });
    }

    private void search(String word) {
        phone.type("activity_join_firm_searchView", word);
        // The image beside the search box starts the search.
        phone.tap("activity_join_firm_image");
    }

    /** Opens the photo popup from the image and picks a picture from the gallery or camera. */
    private void choosePhoto(String image, String source) throws IOException {
        // One answer is given, the picture for the gallery or camera request.
        phone.tap(image);
        phone.tap(source);
        phone.answer(photo());
    }
}
