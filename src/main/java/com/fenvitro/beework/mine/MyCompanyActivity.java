/*
 * Shows the current user's company profile. onCreate makes the status bar translucent, looks up
 * the views and then posts the user and company ids to the server. On success the response fields
 * are copied into the shared CompanyInfo singleton, and bindCompanyInfo fills the views on the UI
 * thread. When there is a company avatar, it is also downloaded on a background thread, shrunk,
 * blurred and set as the app bar background with a circular reveal. An edit menu item, visible
 * only with the "change_com_info" permission, opens CompanyInfoActivity, and a result code of 200
 * from it triggers a reload.
 */
package com.fenvitro.beework.mine;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewAnimationUtils;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.fenvitro.beework.R;
import com.fenvitro.beework.info.CompanyInfo;
import com.fenvitro.beework.info.UserInfo2;
import com.fenvitro.beework.net.HttpClient;
import com.fenvitro.beework.util.BlurUtils;

import java.io.File;
import java.util.concurrent.ExecutionException;

import okhttp3.FormBody;

public class MyCompanyActivity extends AppCompatActivity {

    private final String title = "我的公司";
    /**
     * onActivityResult reloads the company info only when the result code equals this value; the
     * request code is not checked.
     */
    private final int editResultCode = 200;

    private Toolbar toolbar;//工具条
    private AppBarLayout appBarLayout;
    private TextView titleText;
    private TextView truenameText;
    private TextView nameText;
    private TextView cidText;
    private TextView scaleText;
    private TextView profileText;
    private ImageView avatarImage;
    private ImageView ownerAvatarImage;
    private MenuItem editMenuItem;

    private HttpClient requestHelper;
    /**
     * Full-size decoded company avatar, written by the background download thread in
     * bindCompanyInfo before it is scaled down for the blur.
     */
    private Bitmap avatarBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // FLAG_TRANSLUCENT_STATUS exists only from API 19, so older versions keep the normal
        // status bar; the flag is set before setContentView inflates the layout.
        if (Build.VERSION.SDK_INT >= 19) {
            Window window = MyCompanyActivity.this.getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        setContentView(R.layout.activity_my_company);

        // initViews must run before loadCompanyInfo, because the request uses requestHelper and
        // its callback writes into the views found here.
        initViews();

        loadCompanyInfo();
    }

    private void initViews() {

        /**
         * 初始化 Toolbar
         */
        toolbar = (Toolbar) findViewById(R.id.activity_my_company_toolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar just installed the toolbar, so getSupportActionBar is not null here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(title);

        appBarLayout = (AppBarLayout) findViewById(R.id.activity_my_company_appbarlayout);
        titleText = (TextView) findViewById(R.id.activity_my_company_text1);
        truenameText = (TextView) findViewById(R.id.activity_my_company_text2);
        nameText = (TextView) findViewById(R.id.activity_my_company_text3);
        cidText = (TextView) findViewById(R.id.activity_my_company_text4);
        scaleText = (TextView) findViewById(R.id.activity_my_company_text5);
        profileText = (TextView) findViewById(R.id.activity_my_company_text6);
        avatarImage = (ImageView) findViewById(R.id.activity_my_company_image1);
        ownerAvatarImage = (ImageView) findViewById(R.id.activity_my_company_image2);

        requestHelper = new HttpClient(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // An item added by title alone has no custom id, so onOptionsItemSelected never matches
        // it; the click listener below handles it instead.
        editMenuItem = menu.add("编辑");
        editMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        editMenuItem.setIcon(R.mipmap.fragment_me_edit);

        editMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                //跳转到公司信息界面
                Intent intent = new Intent(MyCompanyActivity.this, CompanyInfoActivity.class);
                startActivityForResult(intent, 0);
                // Returning false leaves the click unconsumed, so it still reaches
                // onOptionsItemSelected, which hands it to the superclass since its id is not
                // home.
                return false;
            }
        });

        //判断设置界面没有权限时，隐藏菜单按钮
        if (UserInfo2.getInstance().getApp_auth().contains("change_com_info")) {
            editMenuItem.setVisible(true);
        } else {
            editMenuItem.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean isFinish = false;
        //点击返回按钮
        if (item.getItemId() == android.R.id.home) {

            finish();
            isFinish = true;
        }

        // Only the up button is consumed here; every other item goes to the default handling.
        if (!isFinish) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Each CompanyInfo field that is not null is copied into its view and switches that view's
     * text colour to text_normal; a null field leaves the layout's own text and colour untouched.
     * This touches views, so it must run on the UI thread.
     */
    private void bindCompanyInfo() {

        //真实名称
        if (CompanyInfo.getInstance().getTruename() != null) {
            this.truenameText.setTextColor(getResources().getColor(R.color.text_normal));
            this.truenameText.setText(CompanyInfo.getInstance().getTruename());
        }

        //所有者头像
        if (CompanyInfo.getInstance().getOwneravatar() != null) {
            Glide.with(this).load(CompanyInfo.getInstance().getOwneravatar())
                    .diskCacheStrategy(DiskCacheStrategy.ALL).into(ownerAvatarImage);
        }

        //公司用户名
        if (CompanyInfo.getInstance().getName() != null) {
            this.nameText.setTextColor(getResources().getColor(R.color.text_normal));
            this.nameText.setText(CompanyInfo.getInstance().getName());
        }

        //公司ID
        if (CompanyInfo.getInstance().getCid() != null) {
            this.cidText.setTextColor(getResources().getColor(R.color.text_normal));
            this.cidText.setText(CompanyInfo.getInstance().getCid());
        }

        //公司规模
        if (CompanyInfo.getInstance().getScale() != null) {
            this.scaleText.setTextColor(getResources().getColor(R.color.text_normal));
            // The scale gets a people suffix, so "50" is shown as "50 人".
            this.scaleText.setText(CompanyInfo.getInstance().getScale() + " 人");
        }

        //公司简介
        if (CompanyInfo.getInstance().getProfile() != null &&
                !CompanyInfo.getInstance().getProfile().isEmpty()){
            this.profileText.setTextColor(getResources().getColor(R.color.text_normal));
            this.profileText.setText(CompanyInfo.getInstance().getProfile());
        }

        //公司头像(同时设置模糊背景和渐显动画)
        if (CompanyInfo.getInstance().getAvatar() != null) {
            // This Glide load only fills the foreground avatar view; the thread below fetches the
            // same URL again as a file to build the blurred background.
            Glide.with(this).load(CompanyInfo.getInstance().getAvatar()).diskCacheStrategy(DiskCacheStrategy.ALL).into(avatarImage);

            //进入此分支,需要开启新线程下载头像图片
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        File avatarImageFile = Glide.with(MyCompanyActivity.this)
                                .load(CompanyInfo.getInstance().getAvatar())
                                .downloadOnly(Integer.MIN_VALUE, Integer.MIN_VALUE).get();

                        // The bitmap is cut to a tenth of each side (at least 1 px) before blurring
                        // with radius 8 (for example, 800x600 becomes 80x60). This keeps the blur
                        // cheap, and the result is stretched back up as the background. A file that
                        // does not decode leaves the background as it was.
                        avatarBitmap = BitmapFactory.decodeFile(avatarImageFile.getPath());
                        if (avatarBitmap == null) return;

                        //缩小并模糊图片
                        final Bitmap blurredBitmap = BlurUtils.doBlur(Bitmap.createScaledBitmap(avatarBitmap,
                                Math.max(1, avatarBitmap.getWidth() / 10), Math.max(1, avatarBitmap.getHeight() / 10), false), 8, true);

                        //在主线程设置背景
                        runOnUiThread(new Runnable() {
                            // Views may only be changed on the main thread, so the blurred bitmap
                            // is handed over through runOnUiThread; View.setBackground needs API
                            // 16, which the TargetApi annotation covers.
                            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                            @Override
                            public void run() {

                                //设置模糊背景
                                appBarLayout.setBackground(new BitmapDrawable(blurredBitmap));

                                //播放动画(Android 5.0+)
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && appBarLayout.getWidth() > 0 &&
                                        appBarLayout.getHeight() > 0 && appBarLayout.isAttachedToWindow()) {

                                    //设置渐现动画
                                    Animator reveal = ViewAnimationUtils.createCircularReveal(appBarLayout, appBarLayout.getWidth() / 2,
                                            appBarLayout.getHeight(), 200, 3000);
                                    // The guard above skips the reveal until the bar has a size
                                    // and is attached to a window. The circle is centred on the
                                    // middle of the bottom edge (x 540 on a 1080 px wide bar) and
                                    // grows from radius 200 to 3000 px over 500 ms, starting
                                    // slowly because of the accelerate interpolator.
                                    reveal.setDuration(500);
                                    reveal.setInterpolator(new AccelerateInterpolator());
                                    reveal.start();
                                }
                            }
                        });

                    } catch (InterruptedException e) {
                        // A failed or interrupted download is only logged; the app bar keeps its
                        // old background and no reveal is played.
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Posts user_id and the user's company id as a form to the company_info endpoint and handles
     * the reply asynchronously.
     */
    private void loadCompanyInfo() {

        FormBody.Builder cidParam = new FormBody.Builder();
        cidParam.add("user_id", UserInfo2.getInstance().getUesr_id());
        cidParam.add("cid", UserInfo2.getInstance().getUser_company());

        //请求公司信息
        requestHelper.HttpAsynPostRequest("https://api.example/index.php?g=company&m=company&a=company_info", cidParam, true,
                new HttpClient.HttpCallback() {

            @Override
            public void onSuccess(JSONObject retJson) {
                // All eight CompanyInfo fields are overwritten from the reply; fastjson's
                // getString returns null for a missing key, and bindCompanyInfo then skips that
                // field. The background value is stored but not used by this activity.
                CompanyInfo.getInstance().setCid(retJson.getString("cid"));
                CompanyInfo.getInstance().setName(retJson.getString("name"));
                CompanyInfo.getInstance().setTruename(retJson.getString("truename"));
                CompanyInfo.getInstance().setAvatar(retJson.getString("avatar"));
                CompanyInfo.getInstance().setProfile(retJson.getString("profile"));
                CompanyInfo.getInstance().setScale(retJson.getString("scale"));
                CompanyInfo.getInstance().setOwneravatar(retJson.getString("owneravatar"));
                CompanyInfo.getInstance().setBackground(retJson.getString("background"));

                //绑定公司信息到界面
                runOnUiThread(new Runnable() {
                    public void run() {
                        // bindCompanyInfo changes views, so it is posted to the UI thread instead
                        // of being called straight from the HTTP callback.
                        bindCompanyInfo();
                    }
                    });
                }

                // A failed request is ignored: the views keep their placeholder or earlier content
                // and nothing retries.
                @Override
                public void onFailure(int statusCode) {

                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //编辑成功后重新加载公司信息
        if (resultCode == editResultCode) {
            // Runs the same request as onCreate, so the singleton and views are refreshed with the
            // edited data.
            loadCompanyInfo();
        }
    }
}
