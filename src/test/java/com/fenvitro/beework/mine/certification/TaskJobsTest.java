/*
 * Walks the certification and task flow behind the 朋友圈广告 tile on the main screen: which screen the
 * tile opens as the wxauth row changes, the video upload that puts a certification under review,
 * cancelling and retrying it, sharing a task, uploading income proof and withdrawing. Tests reach
 * their start through openTile or openTaskList and shape server state by editing backend rows
 * directly, often through auth. uploadVideo and picture make media with an ffmpeg process, so
 * ffmpeg must be on the PATH, and they write into the per-test TemporaryFolder.
 */
package com.fenvitro.beework.mine.certification;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONObject;
import com.fenvitro.beework.AppTest;
import com.fenvitro.beework.main.App;
import com.fenvitro.beework.main.MainActivity;
import com.fenvitro.beework.region.SelectRegionActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class TaskJobsTest extends AppTest {

    /**
     * JUnit creates this folder before each test and deletes it after, so generated media never
     * outlives a test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * User 10005 has no region at first, so the tile leads to region selection; after that, before
     * auth is called the tile opens ToCertificationActivity, status 3 opens FailureActivity and
     * status 2 opens CancelActivity.
     */
    @Test
    public void tileRoutesByTheServersState() {
        logIn("13800000005");
        phone.tap("朋友圈广告");
        phone.allow();
        assertTrue(showing(SelectRegionActivity.class));
        phone.tap("河北省");
        phone.tap("保定市");
        assertTrue(toasted("地区设置成功，请重新进入"));
        // The two picks are stored joined by one space.
        assertEquals("河北省 保定市", backend.find("users", "user_id", "10005").getString("region"));
        assertRoute(ToCertificationActivity.class);
        auth("10005", "3", "0");
        assertRoute(FailureActivity.class);
        auth("10005", "2", "0");
        assertRoute(CancelActivity.class);
        // The reviewer passes the certification once its time is up: the next login carries the authnum; the
        // success screen shows once, then the task list.
        backend.find("wxauth", "user_id", "10005").put("submitted", 0);
        logInAgainAs("13800000005");
        phone.tap("朋友圈广告");
        assertTrue(showing(SuccessActivity.class));
        // The shown count 356 and the reset of showsuccess to 0 must both happen within 5000 ms;
        // after that the next tap reaches TaskActivity without the success screen.
        assertTrue(phone.await(5000, () -> text("num").equals("356")
                && "0".equals(backend.find("wxauth", "user_id", "10005").getString("showsuccess"))));
        phone.back();
        assertRoute(TaskActivity.class);
        // Taking friend_send out of the user's app_auth array removes the right to the tile, which
        // the tap reports with a toast.
        backend.find("users", "user_id", "10005").getJSONArray("app_auth").remove("friend_send");
        phone.tap("朋友圈广告");
        assertTrue(toasted("您还没有朋友圈广告的权限"));
    }

    @Test
    public void uploadedVideoGoesUnderReview() throws Exception {
        openTile("13800000005");
        assertTrue(showing(ToCertificationActivity.class));
        phone.tap("去认证");
        assertTrue(showing(UploadActivity.class));
        phone.tap("imageView");
        assertTrue(toasted("请到设置中打开存储权限"));
        // Until allowInSettings grants storage, a tap on imageView only toasts.
        phone.allowInSettings("WRITE_EXTERNAL_STORAGE");
        uploadVideo("clip.mp4");
        assertNotNull(((ImageView) phone.find("imageView")).getDrawable());
        // The back-reference demands the same text on both sides of the slash, so 5 / 5 passes and
        // 3 / 5 fails: the upload has finished.
        assertTrue(text("text_progress").matches("(.+) / \\1"));
        phone.tap("知道了");
        assertTrue(showing(CancelActivity.class));
        JSONObject auth = backend.find("wxauth", "user_id", "10005");
        // After the upload the row has status 2, the value that routes the tile to CancelActivity.
        assertEquals("2", auth.getString("status"));
        assertTrue(auth.getString("video").startsWith("http://cdn.example/authfile/10005_"));
    }

    @Test
    public void pendingCertificationIsCancelledAfterConfirming() {
        // auth returns the live row, so the datetime put here is what the cancel screen echoes in
        // textview_message.
        auth("10005", "2", "0").put("datetime", "2026-12-14 16:45");
        openTile("13800000005");
        assertTrue(showing(CancelActivity.class));
        assertTrue(phone.await(5000, () -> text("textview_message").equals("您于2026-12-14 16:45提交了审核，您可以选择：")));
        phone.tap("继续等待审核");
        assertTrue(showing(MainActivity.class));
        phone.tap("朋友圈广告");
        assertTrue(showing(CancelActivity.class));
        phone.tap("取消审核，重新认证");
        // The first confirmation is declined with 不取消 and leaves status 2; only 重新认证 resets it to
        // 0.
        phone.tap("不取消");
        assertEquals("2", backend.find("wxauth", "user_id", "10005").getString("status"));
        phone.tap("取消审核，重新认证");
        phone.tap("重新认证");
        assertTrue(showing(ToCertificationActivity.class));
        assertEquals("0", backend.find("wxauth", "user_id", "10005").getString("status"));
    }

    @Test
    public void failureLeadsToCertifyingAndSuccessToTheTasks() {
        auth("10005", "3", "0");
        openTile("13800000005");
        assertTrue(showing(FailureActivity.class));
        phone.tap("重新认证");
        assertTrue(showing(ToCertificationActivity.class));
        // SuccessActivity is started directly, so only its button's route is checked here.
        phone.start(new Intent(phone.app(), SuccessActivity.class));
        phone.tap("进入我的任务");
        assertTrue(showing(TaskActivity.class));
    }

    @Test
    public void taskIsForwardedToWechatsTimelineAndReported() throws Exception {
        backend.find("users", "user_id", "10001").put("avatar", "http://img.example/ad/logo1.png");
        openTaskList();
        assertEquals("认证时间：2026-11-18 14:30", text("text_time"));
        assertEquals("人数：328", text("text_num"));
        // The bg image view must get a drawable within 10000 ms.
        assertTrue(phone.await(10000, () -> ((ImageView) phone.find("bg")).getDrawable() != null));
        assertTrue(phone.describe().contains("\"未转发\""));
        // An image the server cannot give stops the share and is not kept; the next try shares it.
        byte[] image = backend.stored.remove("img.example/ad/task-3_2.png-ad.png");
        phone.tap("收益：8.00");
        phone.tap("是");
        // After a 2000 ms settle there must be no income row for task 3 and no cached 3_2.png.
        phone.settle(2000);
        assertNull(backend.find("ad_incomes", "tid", "3"));
        assertFalse(new File(App.cacheDir, "3_2.png").exists());
        backend.stored.put("img.example/ad/task-3_2.png-ad.png", image);
        phone.tap("收益：8.00");
        phone.tap("是");
        assertTrue(phone.await(10000, () -> backend.find("ad_incomes", "tid", "3") != null));
        // After the successful share the cache holds 3_3.png and a 3_2.png equal to the served
        // bytes, and the income row for task 3 belongs to user 10001.
        assertTrue(new File(App.cacheDir, "3_3.png").exists());
        assertArrayEquals(image, Files.readAllBytes(new File(App.cacheDir, "3_2.png").toPath()));
        assertEquals("10001", backend.find("ad_incomes", "tid", "3").getString("user_id"));
        assertTrue(phone.await(5000, () -> !phone.describe().contains("\"未转发\"")));
        // 更新人数 re-checks the state: certified, so the upload screen tells the current count.
        phone.tap("更新人数");
        assertTrue(showing(UploadActivity.class));
        assertEquals("您当前的认证人数为328人，继续上传视频可更新人数", text("view_common_dialog_content"));
    }

    @Test
    public void incomeProofIsUploadedAndReviewed() throws Exception {
        openTaskList();
        phone.tap("收益明细");
        assertTrue(showing(IncomeDetailActivity.class));
        // The seeded income list already holds an entry in the 审核成功 state.
        assertTrue(phone.await(5000, () -> phone.describe().contains("审核成功")));
        phone.tap("上传认证");
        assertTrue(showing(UploadWechatActivity.class));
        // The long text starts collapsed, ending in ... 展开全文, and a tap expands it to end in 收起全文.
        assertTrue(phone.await(5000, () -> text("textView").endsWith("... 展开全文")));
        phone.tap("textView");
        assertTrue(text("textView").endsWith("收起全文"));
        // linear holds exactly one child before any picture is added.
        assertEquals(1, ((LinearLayout) phone.find("linear")).getChildCount());
        phone.tap("查看示例");
        assertTrue(showing(ExampleActivity.class));
        // the example screenshot is shown over the screen, not shrunk to a sliver
        assertTrue(phone.await(5000, () -> ((ImageView) phone.find("image")).getDrawable() != null));
        // An intrinsic height above 200 pixels is taken as the example screenshot not having been
        // shrunk.
        assertTrue(((ImageView) phone.find("image")).getDrawable().getIntrinsicHeight() > 200);
        phone.back();
        phone.tap("image_add");
        phone.answer(picture());
        phone.tap("btn_upload");
        assertTrue(toasted("上传成功"));
        assertTrue(showing(IncomeDetailActivity.class));
        assertTrue(phone.await(5000, () -> phone.describe().contains("\"认证中\"")));
        // Income 2 moves to status 3, shown as 认证中 and 状态：审核中, and tapping it only toasts.
        assertEquals("3", backend.find("ad_incomes", "id", "2").getString("status"));
        assertTrue(phone.describe().contains("\"状态：审核中\""));
        phone.tap("认证中");
        assertTrue(toasted("不要着急，审核进行中，请留意系统通知"));
        // the reviewer passes the proof and pays it into the balance
        backend.db.getJSONObject("ad_review").put("seconds", 0);
        phone.back();
        phone.tap("我要提现");
        // With the review delay at zero, the withdrawal screen must show the balance after the
        // proof is paid, ¥ 240.00.
        assertTrue(phone.await(5000, () -> text("activity_withdrawal_money").equals("¥ 240.00")));
    }

    /**
     * Starting from ¥ 236.50, the checks fire in order: no amount, mismatched accounts, then a
     * wrong password; password 123456 withdraws 200, leaving 236.50 - 200 = 36.50, so 100 is then
     * refused as more than the balance.
     */
    @Test
    public void withdrawalLowersTheBalanceAndListsByMonth() {
        openTaskList();
        phone.tap("我要提现");
        assertTrue(showing(WithdrawalActivity.class));
        assertTrue(phone.await(5000, () -> text("activity_withdrawal_money").equals("¥ 236.50")));
        phone.tap("activity_withdrawal_confirm");
        assertTrue(toasted("请选择提现金额"));
        phone.tap("200元");
        phone.type("edit_account", "zs@example.com");
        phone.type("edit_account_ensure", "zs@example.cn");
        phone.tap("activity_withdrawal_confirm");
        assertTrue(toasted("两次账号不一致"));
        phone.type("edit_account_ensure", "zs@example.com");
        phone.type("edit_pwd_beework", "654321");
        phone.tap("activity_withdrawal_confirm");
        assertTrue(toasted("密码错误"));
        phone.type("edit_pwd_beework", "123456");
        phone.tap("activity_withdrawal_confirm");
        assertTrue(toasted("提现成功"));
        // The withdrawal path must not appear in backend.plain.
        assertFalse(backend.plain.contains("onesend/tackcash/tackcash"));
        assertTrue(phone.await(5000, () -> text("activity_withdrawal_money").equals("¥ 36.50")));
        JSONObject withdrawal = backend.find("ad_withdrawals", "alipay", "zs@example.com");
        assertEquals("200", withdrawal.getString("money"));
        // The withdrawal row must record a non-empty device id.
        assertFalse(withdrawal.getString("deviceid").isEmpty());
        phone.tap("100元");
        assertTrue(toasted("金额不足"));
        phone.tap("提现记录");
        assertTrue(showing(WithdrawalRecordActivity.class));
        // Records are grouped under month headers, and the new ¥ 200 entry shows as 审核中.
        assertTrue(phone.await(5000, () -> phone.describe().contains("\"2026年10月\"")));
        String records = phone.describe();
        assertTrue(records.contains("\"¥ 200\"") && records.contains("\"审核中\"") && records.contains("\"2026年11月\""));
    }

    /** Re-certifying from the task list keeps the count; cancelling it goes back to the list. */
    @Test
    public void recertifyingFromTheListCancelsBackToIt() throws Exception {
        // openTaskList logs in as 10001; after re-certifying and cancelling, that user's row must
        // return to status 1 with its authnum of 328 unchanged.
        openTaskList();
        phone.tap("更新人数");
        assertTrue(showing(UploadActivity.class));
        phone.tap("是");
        phone.allowInSettings("WRITE_EXTERNAL_STORAGE");
        uploadVideo("my clip.mp4");
        phone.tap("知道了");
        assertTrue(showing(CancelActivity.class));
        phone.tap("取消审核，重新认证");
        phone.tap("重新认证");
        assertTrue(showing(TaskActivity.class));
        JSONObject auth = backend.find("wxauth", "user_id", "10001");
        assertEquals("1", auth.getString("status"));
        assertEquals("328", auth.getString("authnum"));
    }

    /**
     * Taps the tile, waits up to 10000 ms for the top activity to be the given screen, using its
     * simple name as the failure message, then goes back and requires MainActivity again so that
     * routes can be checked one after another.
     */
    private void assertRoute(Class<?> screen) {
        phone.tap("朋友圈广告");
        assertTrue(screen.getSimpleName(), phone.await(10000, () -> screen.isInstance(phone.top())));
        phone.back();
        assertTrue(showing(MainActivity.class));
    }

    /** Logs in (with a region set) and taps the 朋友圈广告 tile, allowing the phone-state permission. */
    private void openTile(String login) {
        // The user row must exist with a non-null region string; an empty region is filled so the
        // tile does not stop at region selection.
        JSONObject user = backend.find("users", "user_login", login);
        if (user.getString("region").isEmpty()) {
            user.put("region", "河北省 保定市");
        }
        logIn(login);
        phone.tap("朋友圈广告");
        phone.allow();
    }

    private void openTaskList() {
        // showsuccess 0 keeps the success screen from showing, so the tile goes straight to
        // TaskActivity; waiting for 收益：8.00 makes sure the list has loaded.
        backend.find("wxauth", "user_id", "10001").put("showsuccess", "0");
        openTile("13800000001");
        assertTrue(showing(TaskActivity.class));
        assertTrue(phone.await(5000, () -> phone.describe().contains("收益：8.00")));
    }

    /** Chooses a small video of its own, waits for compression and upload, then confirms. */
    private void uploadVideo(String name) throws Exception {
        // Generates a 1-second 320x240 test pattern at 10 frames per second; -y overwrites a file
        // of the same name, and a non-zero exit fails the test.
        File video = new File(folder.getRoot(), name);
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
                "testsrc=size=320x240:rate=10", "-t", "1", "-pix_fmt", "yuv420p", video.getPath()).inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
        phone.tap("imageView");
        phone.answer(video);
        // The condition itself taps btn_confirm on each check, so confirming is retried until 知道了
        // appears or 30000 ms pass.
        assertTrue(phone.await(30000, () -> {
            phone.tap("btn_confirm");
            return has("知道了");
        }));
    }

    private File picture() throws Exception {
        // Writes a single 360x640 test frame as shot.png; repeated calls overwrite the same file.
        File png = new File(folder.getRoot(), "shot.png");
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
                "testsrc=size=360x640", "-frames:v", "1", png.getPath()).inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
        return png;
    }

    private JSONObject auth(String uid, String status, String authnum) {
        // Returns the existing wxauth row if there is one, or else adds a row with showsuccess 0
        // and money 0.00; either way status and authnum are overwritten, and the returned live row
        // lets callers set more fields.
        JSONObject row = backend.find("wxauth", "user_id", uid);
        if (row == null) {
            row = new JSONObject();
            row.put("user_id", uid);
            row.put("showsuccess", "0");
            row.put("money", "0.00");
            backend.table("wxauth").add(row);
        }
        row.put("status", status);
        row.put("authnum", authnum);
        return row;
    }

    /**
     * Relies on phone.find throwing IllegalArgumentException for an absent view; any other
     * exception still propagates.
     */
    private boolean has(String target) {
        try {
            phone.find(target);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** The main screen is made anew (the phone turned) while the tile's requests are answered: no crash. */
    @Test
    public void tileAnswersAfterTheScreenTurned() {
        logIn("13800000005");
        phone.tap("朋友圈广告");
        phone.allow();
        phone.tap("河北省");
        // The tap, the recreate and the settle run while this thread holds the backend's monitor,
        // so any backend code synchronized on that object waits until the block ends, after the
        // activity has been recreated.
        synchronized (backend) {
            phone.tap("保定市");
            phone.top().recreate();
            phone.settle(500);
        }
        assertTrue(toasted("地区设置成功，请重新进入"));
        synchronized (backend) {
            phone.tap("朋友圈广告");
            phone.top().recreate();
            phone.settle(500);
        }
        phone.settle(1000);
        // No crash log may exist at the CrashLogConfig path after both recreates.
        assertFalse(new File(com.fenvitro.beework.util.CrashLogConfig.getInstance().FILE_PATH, com.fenvitro.beework.util.CrashLogConfig.getInstance().FILE_NAME).exists());
        assertTrue(showing(MainActivity.class));
    }
}
