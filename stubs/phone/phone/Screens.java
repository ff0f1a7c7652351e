// Stand-in for the phone (test scope): keeps the app's screens under Robolectric as a phone's task
// stack would. It starts the activities the app asks for, finishes and resumes them, hands results
// back, holds the requests that other apps would answer (camera, gallery, crop, files, share, dial)
// until they are answered, and lets the main looper run while the app's HTTP calls come back.
package phone;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

public class Screens {

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Intent> forResult = new ArrayList<>();
    /** The request code each awaited intent was started with (Robolectric's own lookup ignores extras). */
    private final Map<Intent, Integer> codes = new IdentityHashMap<>();
    /** The last request that another app would answer, and the screen that made it. */
    public Intent request;
    /** The last intent that another app would take, answered or not (a dial, a share…). */
    public Intent other;
    private Activity requester;
    private int toasts;
    private final Set<Notification> notified = Collections.newSetFromMap(new IdentityHashMap<>());

    static {
        // The app leaves with System.exit; on this phone that ends the app's screens, not the JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                for (StackTraceElement caller : Thread.currentThread().getStackTrace()) {
                    if (caller.getClassName().startsWith("com.fenvitro.beework.")) {
                        throw new SecurityException("exit " + status);
                    }
                }
            }
        });
    }

    /** The phone has WeChat installed (the app hands pictures to its timeline screen). */
    public Screens() {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = wechat.packageName;
        shadowOf(app().getPackageManager()).installPackage(wechat);
    }

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the manifest's launcher activity, as the phone's launcher does. */
    public Activity launch() {
        Robolectric.buildContentProvider(Gallery.class).create(MediaStore.AUTHORITY);
        // This phone's id, as apps read it (Settings.Secure.ANDROID_ID).
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "5f2c1e9a7b3d4e60");
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        return start(intent);
    }

    /** Starts a screen as the system would, then lets it settle. */
    public Activity start(Intent intent) {
        open(intent, null);
        settle(1500);
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Runs the main looper (and the clock with it) for up to ms, moving between screens as the app asks. */
    public void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            follow();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
        follow();
    }

    /** Settles until the condition holds, for at most ms; returns whether it held. */
    public boolean await(long ms, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            settle(100);
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return condition.getAsBoolean();
    }

    private void follow() {
        boolean moved = true;
        while (moved) {
            moved = false;
            List<ShadowActivity.IntentForResult> started = new ArrayList<>();
            Activity from = top();
            if (from != null) {
                ShadowActivity.IntentForResult r;
                while ((r = shadowOf(from).getNextStartedActivityForResult()) != null) {
                    started.add(0, r);
                }
            }
            Intent next;
            while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
                if (from == null) {
                    started.add(0, new ShadowActivity.IntentForResult(next, -1));
                }
            }
            for (ShadowActivity.IntentForResult r : started) {
                codes.put(r.intent, r.requestCode);
                open(r.intent, r.requestCode >= 0 ? from : null);
                moved = true;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> c = stack.get(i);
                if (c.get().isFinishing() || c.get().isDestroyed()) {
                    boolean wasTop = i == stack.size() - 1;
                    stack.remove(i);
                    Intent asked = forResult.remove(i);
                    if (!c.get().isDestroyed()) {
                        c.pause().stop().destroy();
                    }
                    if (wasTop && !stack.isEmpty()) {
                        ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
                        if (asked != null) {
                            ShadowActivity finished = shadowOf(c.get());
                            shadowOf(below.get()).callOnActivityResult(codes.remove(asked), finished.getResultCode(), finished.getResultIntent());
                        }
                        below.restart().start().resume();
                    }
                    moved = true;
                }
            }
        }
    }

    /** Opens a screen of the app, or holds a request for another app; requester is set when a result is awaited. */
    private void open(Intent intent, Activity requester) {
        ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : info != null ? info.activityInfo.name : null;
        Class<? extends Activity> type;
        try {
            type = name == null ? null : Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            type = null;
        }
        if (type == null) {
            System.out.println("[phone] request for another app: " + describe(intent));
            other = intent;
            if (requester != null) {
                request = intent;
                this.requester = requester;
            }
            return;
        }
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent);
        stack.add(c);
        forResult.add(requester != null ? intent : null);
        c.setup();
        createSurfaces(c.get().getWindow().getDecorView());
    }

    /** Tells the screen's SurfaceViews that their surfaces exist, as the window system does when it shows them. */
    private static void createSurfaces(View v) {
        if (v instanceof SurfaceView) {
            for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf((SurfaceView) v).getFakeSurfaceHolder().getCallbacks())) {
                callback.surfaceCreated(((SurfaceView) v).getHolder());
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                createSurfaces(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    private static String describe(Intent intent) {
        return intent.getAction() + (intent.getType() != null ? " " + intent.getType() : "")
                + (intent.getData() != null ? " " + intent.getData() : "")
                + (intent.getPackage() != null ? " package " + intent.getPackage() : "");
    }

    /** Answers the last request for another app with a file (a photo taken, a picture or file chosen, a crop). */
    public void answer(File file) throws IOException {
        if (request == null || requester == null) {
            throw new IllegalStateException("no request to answer");
        }
        Intent data = new Intent();
        Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (output != null) {
            File target = new File(output.getPath());
            target.getParentFile().mkdirs();
            Files.copy(file.toPath(), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            data.setData(output);
        } else {
            data.setData(Uri.fromFile(file));
        }
        Intent asked = request;
        request = null;
        shadowOf(requester).receiveResult(asked, Activity.RESULT_OK, data);
        settle(1000);
    }

    /** Answers the top screen's last permission request as a user tapping 允许 in the system dialog. */
    public void allow() {
        Activity top = top();
        ShadowActivity.PermissionsRequest asked = shadowOf(top).getLastRequestedPermission();
        if (asked == null) {
            throw new IllegalStateException("no permission request");
        }
        shadowOf(app()).grantPermissions(asked.requestedPermissions);
        request = null;
        top.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        settle(800);
    }

    /** Switches a permission on as a user does in the system settings (e.g. WRITE_EXTERNAL_STORAGE). */
    public void allowInSettings(String permission) {
        shadowOf(app()).grantPermissions(permission.contains(".") ? permission : "android.permission." + permission);
        settle(300);
    }

    /** Taps a view found by its id name or visible text; a list row is tapped as an item of its list. */
    public void tap(String target) {
        View view = find(target);
        if (view.hasOnClickListeners() || view.isClickable() && !(view.getParent() instanceof AdapterView)) {
            view.performClick();
        } else {
            View child = view;
            while (child.getParent() instanceof View && !(child.getParent() instanceof AdapterView)) {
                child = (View) child.getParent();
                // The nearest clickable parent takes the tap (a tab of a TabLayout clicks itself, with no listener).
                if (child.hasOnClickListeners() || child.isClickable() && !(child.getParent() instanceof AdapterView)) {
                    child.performClick();
                    settle(800);
                    return;
                }
            }
            if (child.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) child.getParent();
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
            } else {
                view.performClick();
            }
        }
        settle(800);
    }

    /** Holds a view down for some seconds, then lifts the finger (hold to talk, hold to record). */
    public void hold(String target, double seconds) {
        View view = find(target);
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 0, 0, 0));
        settle((long) (seconds * 1000));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
        settle(800);
    }

    public void longTap(String target) {
        View view = find(target);
        while (!view.isLongClickable() && view.getParent() instanceof View
                && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        if (view.getParent() instanceof AdapterView && !view.isLongClickable()) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            if (list.getOnItemLongClickListener() != null) {
                list.getOnItemLongClickListener().onItemLongClick(list, view, position, list.getItemIdAtPosition(position));
            }
        } else {
            view.performLongClick();
        }
        settle(800);
    }

    /** Drags a finger down the screen (pulls a list to refresh) or up it (pushes a list on towards its end). */
    public void swipe(String direction) {
        View root = top().getWindow().getDecorView();
        boolean down = direction.equals("down");
        float x = root.getWidth() / 2f, from = root.getHeight() * (down ? 0.3f : 0.8f), to = root.getHeight() * (down ? 0.9f : 0.2f);
        long start = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, from, 0));
        for (int i = 1; i <= 10; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 20, MotionEvent.ACTION_MOVE, x, from + (to - from) * i / 10, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(start, start + 220, MotionEvent.ACTION_UP, x, to, 0));
        settle(800);
    }

    public void type(String target, String text) {
        View view = find(target);
        ((EditText) view).setText(text);
        settle(300);
    }

    public void back() {
        Dialog dialog = showingDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.onBackPressed();
        } else {
            Activity top = top();
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        settle(500);
    }

    /** Chooses an options-menu item by its title, or "home" for the up button. */
    public void menu(String title) {
        Activity top = top();
        if (title.equals("home")) {
            shadowOf(top).clickMenuItem(android.R.id.home);
        } else {
            // An AppCompat screen keeps its menu in the action bar's Toolbar: the item is invoked as a tap
            // on it would (its own click listener first, then the screen's onOptionsItemSelected).
            List<Menu> menus = new ArrayList<>();
            toolbarMenus(top.getWindow().getDecorView(), menus);
            menus.add(shadowOf(top).getOptionsMenu());
            for (Menu menu : menus) {
                for (int i = 0; menu != null && i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);
                    if (item.isVisible() && title.contentEquals(item.getTitle())) {
                        if (menu instanceof android.support.v7.view.menu.MenuBuilder) {
                            ((android.support.v7.view.menu.MenuBuilder) menu).performItemAction(item, 0);
                        } else {
                            top.onOptionsItemSelected(item);
                        }
                        settle(800);
                        return;
                    }
                }
            }
            throw new IllegalArgumentException("no menu item " + title);
        }
        settle(800);
    }

    private static void toolbarMenus(View v, List<Menu> into) {
        if (v instanceof android.support.v7.widget.Toolbar) {
            into.add(((android.support.v7.widget.Toolbar) v).getMenu());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                toolbarMenus(((ViewGroup) v).getChildAt(i), into);
            }
        }
    }

    /** Opens the newest notification, as a tap on it would. */
    public void openNotification() throws Exception {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        if (all.isEmpty()) {
            throw new IllegalStateException("no notification");
        }
        Notification newest = all.get(all.size() - 1);
        ShadowPendingIntent pending = shadowOf(newest.contentIntent);
        Intent intent = pending.getSavedIntent();
        open(intent, null);
        settle(1500);
    }

    /** The view a target names: in the showing dialog or popup first, then in the top screen; one on screen
     *  before one off it (a pager keeps the pages beside the shown one laid out off screen). */
    public View find(String target) {
        // "name#n": the n-th view (from 1) the name matches, such as one of a grid's cells that share an id.
        java.util.regex.Matcher nth = java.util.regex.Pattern.compile("(.+)#(\\d+)").matcher(target);
        if (nth.matches()) {
            List<View> all = new ArrayList<>();
            for (View root : roots()) {
                all(root, nth.group(1), all);
            }
            int n = Integer.parseInt(nth.group(2));
            if (n >= 1 && n <= all.size()) {
                return all.get(n - 1);
            }
        }
        for (View root : roots()) {
            View v = find(root, target, true);
            if (v == null) {
                v = find(root, target, false);
            }
            if (v != null) {
                return v;
            }
        }
        throw new IllegalArgumentException("no view \"" + target + "\" on " + top().getClass().getSimpleName());
    }

    private View find(View v, String target, boolean onScreen) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if ((v.getId() > 0 && target.equals(idName(v)) || v instanceof TextView && target.contentEquals(((TextView) v).getText()))
                && (!onScreen || v.getGlobalVisibleRect(new Rect()))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), target, onScreen);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void all(View v, String target, List<View> into) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v.getId() > 0 && target.equals(idName(v)) || v instanceof TextView && target.contentEquals(((TextView) v).getText())) {
            into.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                all(((ViewGroup) v).getChildAt(i), target, into);
            }
        }
    }

    /** The newest dialog still showing over the top screen (a progress dialog shown and closed later does not hide an older one). */
    private Dialog showingDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context owner = shown.get(i).getContext();
            while (owner instanceof android.content.ContextWrapper && !(owner instanceof Activity)) {
                owner = ((android.content.ContextWrapper) owner).getBaseContext();
            }
            if (shown.get(i).isShowing() && (!(owner instanceof Activity) || owner == top())) {
                return shown.get(i);
            }
        }
        return null;
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        Dialog dialog = showingDialog();
        if (dialog != null && dialog.isShowing()) {
            roots.add(dialog.getWindow().getDecorView());
        }
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            roots.add(popup.getContentView());
        }
        if (top() != null) {
            roots.add(top().getWindow().getDecorView());
        }
        return roots;
    }

    private String idName(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return null;
        }
    }

    /** The foreground screen's class, its visible texts (with id names), and any new toast and notifications. */
    public String describe() {
        StringBuilder out = new StringBuilder("[screen] " + (top() == null ? "none" : top().getClass().getName()) + "\n");
        for (View root : roots()) {
            texts(root, out);
        }
        if (ShadowToast.shownToastCount() != toasts) {
            toasts = ShadowToast.shownToastCount();
            out.append("[toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        for (Notification n : shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (notified.add(n)) {
                out.append("[notification] ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(": ")
                        .append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
            }
        }
        return out.toString();
    }

    private void texts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = v.getId() > 0 ? idName(v) : null;
        if (v instanceof android.webkit.WebView) {
            out.append("  [web page] ").append(((android.webkit.WebView) v).getUrl()).append('\n');
        } else if (v instanceof TextView) {
            TextView t = (TextView) v;
            CharSequence text = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (text != null && text.length() > 0 || id != null) {
                out.append("  ").append(id != null ? "#" + id + " " : "")
                        .append(v instanceof EditText ? "[edit] " : "").append('"').append(text == null ? "" : text).append('"')
                        .append(v instanceof android.widget.CompoundButton ? ((android.widget.CompoundButton) v).isChecked() ? " [on]" : " [off]" : "")
                        .append('\n');
            }
        } else if (id != null && (v.hasOnClickListeners() || !(v instanceof ViewGroup))) {
            out.append("  #").append(id).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                texts(g.getChildAt(i), out);
            }
        }
    }

    /** Saves a PNG of the top screen (or its showing dialog). */
    public void screenshot(File file) throws IOException {
        View root = roots().get(0);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
