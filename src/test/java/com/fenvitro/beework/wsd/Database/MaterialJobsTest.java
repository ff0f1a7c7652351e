/*
 * Exercises the materials screen, DatabaseActivity, through its tabs. The tests cover paging and
 * refreshing the lists, downloading, pausing and resuming files, copying links, the cap on
 * downloads running at once, and list pulls that fail. Each test first calls open() to log in and
 * start the screen. Rows are then located by the text they show: row() searches the laid-out
 * children of each tab's RecyclerView, and action(), state() and progress() read the download
 * button and progress bar of the row it finds. Between swipes the tests change server data, or
 * make calls fail, through backend.
 */
package com.fenvitro.beework.wsd.Database;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvitro.beework.AppTest;
import com.fenvitro.beework.R;
import com.fenvitro.beework.main.App;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowView;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Native graphics mode, together with the real draw traversals switched on in drawFrames, lets the
 * views actually render.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MaterialJobsTest extends AppTest {

    @Test
    public void tabsListNewestFirstPageOnAtTheEndAndRefresh() {
        open();
        // The newest item, number six, heads the first page; the await gives that page time to
        // load.
        assertTrue(phone.await(5000, () -> row(FeedbackImageFragment.class, "客户好评截图六") != null));
        View top = row(FeedbackImageFragment.class, "客户好评截图六");
        assertEquals("2024-04-10", text(top, R.id.text_time));
        assertTrue(text(top, R.id.text_size).endsWith("KB"));
        // The oldest item is not on the first page; it only appears after swiping up to the end,
        // which loads the next page.
        assertNull(row(FeedbackImageFragment.class, "客户好评截图一"));
        phone.swipe("up");
        assertTrue(phone.await(5000, () -> row(FeedbackImageFragment.class, "客户好评截图一") != null));
        // The page after the last one is empty: the list stops asking.
        phone.swipe("up");
        // row() also matches the list footer by its loading text, so waiting for that footer to
        // vanish shows that no further page is pending.
        assertTrue(phone.await(5000, () -> row(FeedbackImageFragment.class, "正在加载…") == null));
        // Renaming the record on the server before pulling down shows that a refresh fetches the
        // rows again rather than keeping the old ones.
        backend.find("materials", "id", "6").put("name", "客户好评截图六（新）");
        phone.swipe("down");
        phone.swipe("down");
        assertTrue(phone.await(5000, () -> row(FeedbackImageFragment.class, "客户好评截图六（新）") != null));
        // Each tab is its own fragment class, so every lookup passes the class of the tab being
        // checked.
        phone.tap("反馈视频");
        assertTrue(phone.await(5000, () -> row(FeedbackVideoFragment.class, "使用心得视频") != null
                && row(FeedbackVideoFragment.class, "客户反馈视频") != null));
        phone.tap("增粉视频");
        assertTrue(phone.await(5000, () -> row(AddFansFragment.class, "活动宣传视频") != null));
    }

    @Test
    public void downloadSavesThePictureShowsWhereAndAddsItToTheGallery() throws Exception {
        open();
        action(FeedbackImageFragment.class, "客户好评截图五").performClick();
        // The button switches to the pause label at once on the click, before any bytes have
        // arrived.
        assertEquals("暂停", state(FeedbackImageFragment.class, "客户好评截图五"));
        assertTrue(phone.await(5000, () -> progress(FeedbackImageFragment.class, "客户好评截图五").getProgress() > 0));
        assertTrue(phone.await(15000, () -> "已下载".equals(state(FeedbackImageFragment.class, "客户好评截图五"))));
        // The expected message joins downloadPath, File.separator and "/m5.png". With downloadPath
        // "/d" on a Unix file system it reads "/d//m5.png".
        assertTrue(toasted("文件已下载到 " + App.downloadPath + File.separator + "/m5.png"));
        // The bytes the server serves are compared with both the copy in downloadPath and the copy
        // in the public Pictures folder.
        byte[] served = backend.stored.get("materials.example/files/m5.png");
        assertArrayEquals(served, Files.readAllBytes(new File(App.downloadPath, "m5.png").toPath()));
        File inGallery = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "m5.png");
        assertArrayEquals(served, Files.readAllBytes(inGallery.toPath()));
        // Back on the screen later, the file is there: the row says so.
        phone.start(new Intent(phone.app(), DatabaseActivity.class));
        assertTrue(phone.await(5000, () -> action(FeedbackImageFragment.class, "客户好评截图五") != null));
        assertEquals("已下载", state(FeedbackImageFragment.class, "客户好评截图五"));
    }

    @Test
    public void pausedVideoKeepsItsProgressAndContinuesFromThere() throws Exception {
        open();
        phone.tap("反馈视频");
        assertTrue(phone.await(5000, () -> action(FeedbackVideoFragment.class, "使用心得视频") != null));
        action(FeedbackVideoFragment.class, "使用心得视频").performClick();
        assertTrue(phone.await(5000, () -> progress(FeedbackVideoFragment.class, "使用心得视频").getProgress() > 0));
        action(FeedbackVideoFragment.class, "使用心得视频").performClick();
        phone.settle(500);
        // Progress is kept in the top activity's private preferences, keyed by the file path
        // "/m10.mp4". The 500 ms settle gives the pause time to write it.
        int kept = phone.top().getPreferences(Context.MODE_PRIVATE).getInt("/m10.mp4", 0);
        assertTrue(kept > 0);
        // Leave and come back: the row offers to continue, at the kept progress.
        phone.back();
        phone.start(new Intent(phone.app(), DatabaseActivity.class));
        phone.tap("反馈视频");
        assertTrue(phone.await(5000, () -> action(FeedbackVideoFragment.class, "使用心得视频") != null));
        assertEquals("继续", state(FeedbackVideoFragment.class, "使用心得视频"));
        assertEquals(kept, progress(FeedbackVideoFragment.class, "使用心得视频").getProgress());
        action(FeedbackVideoFragment.class, "使用心得视频").performClick();
        // A one-element array lets the lambda record the lowest progress seen while the button
        // reads pause.
        int[] least = {Integer.MAX_VALUE};
        assertTrue(phone.await(15000, () -> {
            String now = state(FeedbackVideoFragment.class, "使用心得视频");
            if (now.equals("暂停")) {
                least[0] = Math.min(least[0], progress(FeedbackVideoFragment.class, "使用心得视频").getProgress());
            }
            return now.equals("已下载");
        }));
        // If the download had started again from zero, the lowest progress seen would fall below
        // the kept value.
        assertTrue(least[0] >= kept);
        byte[] served = backend.stored.get("materials.example/files/m10.mp4");
        assertArrayEquals(served, Files.readAllBytes(new File(App.downloadPath, "m10.mp4").toPath()));
        File inGallery = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "m10.mp4");
        assertArrayEquals(served, Files.readAllBytes(inGallery.toPath()));
    }

    @Test
    public void copyLinkPutsItOnTheClipboard() {
        open();
        phone.tap("文案素材");
        assertTrue(phone.await(5000, () -> row(LinkFragment.class, "五一活动文案") != null));
        // The text_link view of each row shows that row's URL.
        assertEquals("http://beework.example/article/new.html", text(row(LinkFragment.class, "新品上线文案"), R.id.text_link));
        row(LinkFragment.class, "五一活动文案").findViewById(R.id.text_copy).performClick();
        assertTrue(toasted("链接已复制"));
        ClipboardManager clipboard = (ClipboardManager) phone.app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://beework.example/article/may-day.html", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void aFourthDownloadAtOnceIsRefused() {
        open();
        // These are the four newest pictures. Only three downloads may run at once, so the fourth
        // click must be refused.
        String[] names = {"客户好评截图六", "客户好评截图五", "客户好评截图四", "客户好评截图三"};
        // Waiting for the fourth name ensures all four rows are laid out before any is clicked.
        assertTrue(phone.await(5000, () -> action(FeedbackImageFragment.class, names[3]) != null));
        for (String name : names) {
            action(FeedbackImageFragment.class, name).performClick();
        }
        assertTrue(toasted("当前已达最大下载队列"));
        assertEquals("下载", state(FeedbackImageFragment.class, names[3]));
        for (int i = 0; i < 3; i++) {
            assertEquals("暂停", state(FeedbackImageFragment.class, names[i]));
        }
        // Pausing one frees a place for the fourth.
        action(FeedbackImageFragment.class, names[0]).performClick();
        action(FeedbackImageFragment.class, names[3]).performClick();
        assertEquals("暂停", state(FeedbackImageFragment.class, names[3]));
        // Clicks on names 1 to 3 pause them. After the settle, the fourth row must read "继续".
        for (int i = 1; i < 4; i++) {
            action(FeedbackImageFragment.class, names[i]).performClick();
        }
        phone.settle(300);
        assertEquals("继续", state(FeedbackImageFragment.class, names[3]));
    }

    @Test
    public void aRowFromTheSecondPageShowsItsOwnDownloadAfterARefresh() {
        open();
        phone.swipe("up");
        assertTrue(phone.await(5000, () -> action(FeedbackImageFragment.class, "客户好评截图一") != null));
        action(FeedbackImageFragment.class, "客户好评截图一").performClick();
        // The refresh rebuilds the list with page one only; the swipe up then loads page two
        // again.
        phone.swipe("down");
        phone.swipe("down");
        phone.swipe("up");
        assertTrue(phone.await(5000, () -> action(FeedbackImageFragment.class, "客户好评截图一") != null));
        assertTrue(phone.await(15000, () -> "已下载".equals(state(FeedbackImageFragment.class, "客户好评截图一"))));
        phone.swipe("down");
        assertEquals("下载", state(FeedbackImageFragment.class, "客户好评截图六"));
    }

    @Test
    public void aPausedFileThatIsGoneIsDownloadedAgain() throws Exception {
        open();
        action(FeedbackImageFragment.class, "客户好评截图四").performClick();
        assertTrue(phone.await(5000, () -> progress(FeedbackImageFragment.class, "客户好评截图四").getProgress() > 0));
        action(FeedbackImageFragment.class, "客户好评截图四").performClick();
        phone.settle(500);
        // The partial file is deleted while paused. The reopened row must offer "重新下载" with its
        // progress back at zero.
        assertTrue(new File(App.downloadPath, "m4.png").delete());
        phone.start(new Intent(phone.app(), DatabaseActivity.class));
        assertTrue(phone.await(5000, () -> action(FeedbackImageFragment.class, "客户好评截图四") != null));
        assertEquals("重新下载", state(FeedbackImageFragment.class, "客户好评截图四"));
        assertEquals(0, progress(FeedbackImageFragment.class, "客户好评截图四").getProgress());
        action(FeedbackImageFragment.class, "客户好评截图四").performClick();
        assertTrue(phone.await(15000, () -> "已下载".equals(state(FeedbackImageFragment.class, "客户好评截图四"))));
        assertArrayEquals(backend.stored.get("materials.example/files/m4.png"),
                Files.readAllBytes(new File(App.downloadPath, "m4.png").toPath()));
    }

    @Test
    public void aPageThatFailsStopsTheSpinnerAndComesOnTheNextTry() {
        open();
        assertTrue(phone.await(5000, () -> row(FeedbackImageFragment.class, "客户好评截图六") != null));
        // First a failed refresh is checked, then a failed load of the next page.
        pullFailsThenComes("material/material/lists", FeedbackImageFragment.class, "客户好评截图六");
        // The list call fails during the first swipe up; after the failure is cleared, the second
        // swipe must still bring page two.
        backend.broken.put("material/material/lists", 0);
        phone.swipe("up");
        backend.broken.clear();
        phone.swipe("up");
        assertTrue(phone.await(5000, () -> row(FeedbackImageFragment.class, "客户好评截图一") != null));
    }

    @Test
    public void linksFailingToLoadComeOnTheNextPullAndALinklessRowCopiesNothing() {
        // This link row has no link field. Copying it still toasts, and the clipboard receives an
        // empty string.
        backend.table("material_links").add(com.alibaba.fastjson.JSONObject.parseObject("{\"id\":\"4\",\"name\":\"待补链接文案\",\"date\":\"2024-05-02\"}"));
        open();
        phone.tap("文案素材");
        assertTrue(phone.await(5000, () -> row(LinkFragment.class, "待补链接文案") != null));
        row(LinkFragment.class, "待补链接文案").findViewById(R.id.text_copy).performClick();
        assertTrue(toasted("链接已复制"));
        ClipboardManager clipboard = (ClipboardManager) phone.app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        pullFailsThenComes("material/material/link_lists", LinkFragment.class, "五一活动文案");
    }

    /** A pull whose list call fails says so; the next pull brings the row. */
    private void pullFailsThenComes(String call, Class<? extends Fragment> tab, String title) {
        // The named call answers with status 500. The pull must toast the failure and leave the
        // list usable for the next pull.
        backend.broken.put(call, 500);
        phone.swipe("down");
        assertTrue(toasted("请求服务器失败"));
        backend.broken.clear();
        phone.swipe("down");
        assertTrue(phone.await(5000, () -> row(tab, title) != null));
    }

    /** This phone draws its frames, so view animations end as on a phone (the refresh spinner's end starts the reload). */
    @Before
    public void drawFrames() {
        // These ShadowView settings are static and so carry over to later tests; stopDrawingFrames
        // switches both off again after each test.
        ShadowView.setUseRealViewAnimations(true);
        ShadowView.setUseRealDrawTraversals(true);
    }

    @After
    public void stopDrawingFrames() {
        ShadowView.setUseRealDrawTraversals(false);
        ShadowView.setUseRealViewAnimations(false);
    }

    private void open() {
        // The start screen shows its buttons once its logo has moved up.
        phone.await(10000, () -> phone.describe().contains("\"登录\""));
        logIn("13800000001");
        phone.start(new Intent(phone.app(), DatabaseActivity.class));
        assertTrue(showing(DatabaseActivity.class));
    }

    /** The shown row of a tab's list with the given title (or the list's footer by its text), or null. */
    private View row(Class<? extends Fragment> tab, String title) {
        // All attached fragments of the top activity are scanned, and the class check keeps only
        // those of the requested tab that currently have a view.
        for (Fragment fragment : ((FragmentActivity) phone.top()).getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(fragment) && fragment.getView() != null) {
                ViewGroup list = fragment.getView().findViewById(R.id.refreshRecyclerview);
                // Only laid-out children are searched, so a row scrolled out of view is not found.
                for (int i = 0; i < list.getChildCount(); i++) {
                    if (shows(list.getChildAt(i), title)) {
                        return list.getChildAt(i);
                    }
                }
            }
        }
        return null;
    }

    /**
     * The search is depth-first: a TextView matches only when its whole text equals the given
     * text, a ViewGroup matches if any descendant does, and any other view does not match.
     */
    private static boolean shows(View v, String text) {
        if (v instanceof TextView) {
            return text.contentEquals(((TextView) v).getText());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private TextView action(Class<? extends Fragment> tab, String title) {
        View row = row(tab, title);
        // Returning null for a missing row lets the await lambdas poll until the row appears.
        return row == null ? null : (TextView) row.findViewById(R.id.text_download);
    }

    /** What the row's download button says. */
    private String state(Class<? extends Fragment> tab, String title) {
        // The row must already be showing: with no row, action() returns null and this call
        // throws.
        return action(tab, title).getText().toString();
    }

    private ProgressBar progress(Class<? extends Fragment> tab, String title) {
        // As with state(), the row must already be present.
        return row(tab, title).findViewById(R.id.progressbar);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
