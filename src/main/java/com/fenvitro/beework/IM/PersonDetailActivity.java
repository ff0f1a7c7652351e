/*
 * Shows another user's profile card, identified by the "id" extra, and lets the viewer open a
 * private chat, have the server place a call or send a text, and edit a remark name. On creation
 * the views are bound, then the card is requested from the server. A successful reply fills a
 * PersonCard, redraws the screen and writes the card to the local team_person table; a failed
 * request reads that table instead. updateView maps the shared personCard field onto the views and
 * the chat SDK's user cache, and blurs the avatar on a worker thread for the header background. A
 * remark edited in EditActivity returns through onActivityResult and is posted to the server
 * before the screen and the local row are refreshed.
 */
package com.fenvitro.beework.IM;

import android.Manifest;
import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.genius.tools.CustomImageView;
import com.fenvitro.beework.R;
import com.fenvitro.beework.info.UserInfo2;
import com.fenvitro.beework.main.App;
import com.fenvitro.beework.main.AppManager;
import com.fenvitro.beework.net.HttpClient;
import com.fenvitro.beework.net.HttpClient.HttpCallback;
import com.fenvitro.beework.other.EditActivity;
import com.fenvitro.beework.util.BlurUtils;
import com.fenvitro.beework.util.ToastUtils;
import com.fenvitro.beework.views.CommonDialog;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.UserInfo;

import java.io.File;
import java.util.concurrent.ExecutionException;

import okhttp3.FormBody;

/**
 * 个人资料的Activity
 */

public class PersonDetailActivity extends AppCompatActivity{
    private AppBarLayout appBarLayout;
    private TextView nicknameText,regionText,userNicenameText;
    private ImageView backgroundImage,genderImage;
    private CustomImageView avatarImage;
    private LinearLayout callLayout,smsLayout;

    /**
     * Target user's id from the launching intent. It is sent as link_id in all four requests and
     * is the uid key of the local row.
     */
    private String userId;
    private final static String TITLE = "个人资料";
    /**
     * Full-size decoded avatar, assigned on the worker thread in updateView and used only to build
     * the blurred background.
     */
    private Bitmap avatarBitmap;
    private Button chatButton;

    private Toolbar toolbar;
    private Menu menu;
    /**
     * Set to this activity in initViews so the anonymous listeners can build dialogs and intents
     * from it.
     */
    private Context context;

    /**
     * Request code for the remark editor; onActivityResult reacts only to this code.
     */
    private final static int REQUEST_REMARK = 854;

    private HttpClient networkClient;
    /**
     * Card currently on screen. Each server reply or local row replaces it with a new object, and
     * it stays null until one of them arrives, which is why onActivityResult checks it.
     */
    private PersonCard personCard;
    /**
     * Kept in a field because the button listeners are built before the dialog is assigned, and
     * they need it to dismiss the dialog.
     */
    private CommonDialog dialog;
    /**
     * Request code passed when asking for the call permission in callPhone.
     */
    private final static int REQUEST_CALL_PHONE = 259;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API 19 and above the status bar is made translucent, so the layout can extend under
        // it.
        if (Build.VERSION.SDK_INT >= 19)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // getExtras() is dereferenced directly, so the activity must be started with extras that
        // carry the "id" string.
        userId = getIntent().getExtras().getString("id");
        setContentView(R.layout.activity_person_detail);
        initViews();
        // Views must be bound before fetching, because the reply is drawn into them through
        // updateView.
        fetchPersonCard();
    }

    /**
     * init views(findViewById)
     */
    private void initViews() {
        // Every request method uses this client, so initViews must run before any of them.
        networkClient = new HttpClient(this);
        context = this;

        appBarLayout = (AppBarLayout)findViewById(R.id.activity_person_detail_appbarlayout);
        toolbar = (Toolbar)findViewById(R.id.activity_person_detail_toolbar);
        chatButton = (Button)findViewById(R.id.activity_person_detail_btn);
        backgroundImage = (ImageView)findViewById(R.id.activity_person_detail_img1);

        // setSupportActionBar must come before getSupportActionBar so the up arrow belongs to this
        // toolbar; onOptionsItemSelected handles that arrow as android.R.id.home.
        setSupportActionBar(toolbar);
        setTitle(TITLE);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        avatarImage = (CustomImageView)findViewById(R.id.activity_person_detail_img2);
        nicknameText = (TextView)findViewById(R.id.activity_person_detail_text1);
        userNicenameText = (TextView)findViewById(R.id.activity_person_detail_text2);
        regionText = (TextView)findViewById(R.id.activity_person_detail_text3);
        genderImage = (ImageView)findViewById(R.id.activity_person_detail_img3);

        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chat title is whatever name the header shows: the remark when one exists,
                // otherwise the user's own nickname (see updateView).
                RongIM.getInstance().startPrivateChat(PersonDetailActivity.this,userId,nicknameText.getText().toString());
                // After handing off to the chat screen, this profile closes and AppManager is
                // asked to close the other activities.
                PersonDetailActivity.this.finish();
                AppManager.getInstance().closeOtherActivity();
            }
        });

        callLayout = (LinearLayout)findViewById(R.id.activity_person_detail_linear1);
        smsLayout = (LinearLayout)findViewById(R.id.activity_person_detail_linear2);
        callLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A confirmation dialog guards the call. Only the red "yes" button (button2)
                // triggers callPhone, which first asks the server for the number.
                dialog = new CommonDialog(context)
                        .setContent("是否要拨打电话？")
                        .setButton2("是", "#d91e17", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                callPhone();
                                dialog.dismiss();
                            }
                        })
                        .setButton1("否", null, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                dialog.show();
            }
        });
        smsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same confirmation pattern guards SMS. sendSms only posts both user ids and
                // ignores the reply.
                dialog = new CommonDialog(context)
                        .setContent("是否要发短信？")
                        .setButton2("是", "#d91e17", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                sendSms();
                                dialog.dismiss();
                            }
                        })
                        .setButton1("否", null, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                dialog.show();
            }
        });
    }

    /**
     * 加载本地的person信息
     */
    private void loadLocalPerson() {
        // Fallback used when the card request fails. The gname column holds the remark name, which
        // becomes the card's nickname.
        SQLiteDatabase db = App.dataManager.getReadableDatabase();
        if (db != null) {
            Cursor cursor = db.rawQuery("select * from team_person where uid = ?",new String[] {userId});
            // saveLocalPerson updates before inserting, so one row per uid is expected. If several
            // rows match, each one builds a new card and redraws, and the last row wins.
            while (cursor.moveToNext()){
                personCard = new PersonCard();
                // Status fields are not stored locally. A card from this path leaves chat_status
                // and phone_status null, so updateView hides the chat button and the call and SMS
                // rows.
                personCard.setAvatar(cursor.getString(cursor.getColumnIndex("avatar")));
                personCard.setRegion(cursor.getString(cursor.getColumnIndex("region")));
                personCard.setUser_nicename(cursor.getString(cursor.getColumnIndex("user_nicename")));
                personCard.setSignature(cursor.getString(cursor.getColumnIndex("signature")));
                personCard.setNickname(cursor.getString(cursor.getColumnIndex("gname")));
                personCard.setSex(cursor.getString(cursor.getColumnIndex("sex")));
                updateView();
            }
            cursor.close();
        }
    }

    @Override
    protected void onDestroy() {
        App.dataManager.close();
        super.onDestroy();
    }

    /**
     * 备注名编辑完成后提交新的备注名
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_REMARK:
                // 名片还没加载到时没有可改的备注
                if (data != null && personCard != null) {
                    // The editor's "result" extra is sent to the server and also set on the card
                    // right after the request is issued. The success callback redraws and saves
                    // from the card rather than from the argument.
                    updateNickname(data.getExtras().getString("result"));
                    personCard.setNickname(data.getExtras().getString("result"));
                }
                break;
        }
    }
    /**
     * 初始化menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the remark item that onOptionsItemSelected handles.
        getMenuInflater().inflate(R.menu.menu_persondetail,menu);
        return true;
    }

    /**
     * menu的点击事件
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow simply finishes this screen.
                finish();
                return true;
            case R.id.menu_persondetail_remark:
                Intent i = new Intent(context,EditActivity.class);
                // The editor opens prefilled with the name currently shown as the title, and with
                // type "single".
                i.putExtra("content",nicknameText.getText().toString());
                i.putExtra("type","single");
                // The edited name comes back in onActivityResult under REQUEST_REMARK.
                startActivityForResult(i,REQUEST_REMARK);
                return super.onOptionsItemSelected(item);
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * 拨打电话
     */
    private void callPhone() {
        // This screen does not hold the number. The server is asked for it using the target id and
        // the signed-in user's id.
        FormBody.Builder formBody = new FormBody.Builder();
        formBody.add("link_id",userId);
        formBody.add("user_id", UserInfo2.getInstance().getUesr_id());
        networkClient.HttpAsynPostRequest("http://api.example/index.php?g=user&m=center&a=get_phone", formBody, false, new HttpCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                // A reply without "phone" shows an error toast instead of dialing. For example,
                // phone "123" becomes the URI tel:123 for ACTION_CALL.
                if (data.getString("phone") != null) {
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+data.getString("phone")));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // ACTION_CALL needs the CALL_PHONE runtime permission. If it is missing, API
                    // 23 and above request it, and this tap ends without dialing. Below API 23
                    // nothing is requested and nothing is dialed.
                    if (ActivityCompat.checkSelfPermission(PersonDetailActivity.this, Manifest.permission.CALL_PHONE)
                            != PackageManager.PERMISSION_GRANTED) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(new String[]{Manifest.permission.CALL_PHONE},REQUEST_CALL_PHONE);
                        }
                    } else {
                        startActivity(intent);
                    }
                } else {
                    ToastUtils.showToast(PersonDetailActivity.this,"手机号异常");
                }
            }

            @Override
            public void onFailure(int msg) {

            }
        });
    }

    /**
     * 请求服务器发送短信
     */
    private void sendSms() {
        // Posts the same two ids as callPhone. Both callbacks are empty, so the user sees no
        // result either way.
        FormBody.Builder formBody = new FormBody.Builder();
        formBody.add("link_id",userId);
        formBody.add("user_id", UserInfo2.getInstance().getUesr_id());
        networkClient.HttpAsynPostRequest("http://api.example/index.php?g=user&m=center&a=send_sms", formBody, false, new HttpCallback() {
            @Override
            public void onSuccess(JSONObject data) {

            }

            @Override
            public void onFailure(int msg) {

            }
        });
    }

    /**
     * 更新用户的备注名
     * @param nickname
     */
    private void updateNickname(String nickname) {
        // Sends the new remark for the target user along with the viewer's id.
        FormBody.Builder formBody = new FormBody.Builder();
        formBody.add("link_id",userId);
        formBody.add("user_id", UserInfo2.getInstance().getUesr_id());
        formBody.add("nickname", nickname);
        networkClient.HttpAsynPostRequest("http://api.example/index.php?g=user&m=center&a=set_nickname", formBody, true, new HttpCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                // The redraw and the local save are both posted to the UI thread, and both read
                // personCard rather than the nickname argument.
                PersonDetailActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateView();
                        saveLocalPerson();
                    }
                });
            }

            @Override
            public void onFailure(int msg) {

            }
        });
    }

    /**
     * 从服务器获取个人名片，失败时读取本地数据
     */
    private void fetchPersonCard() {
        final FormBody.Builder formBody = new FormBody.Builder();
        formBody.add("link_id",userId);
        formBody.add("user_id", UserInfo2.getInstance().getUesr_id());
        networkClient.HttpAsynPostRequest("http://api.example/index.php?g=user&m=center&a=personal_card", formBody, false, new HttpCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                // The card fields sit under "result" in the reply.
                JSONObject result = data.getJSONObject("result");
                // A fresh card replaces any previous one, so any field absent from the reply stays
                // null instead of keeping an older value.
                personCard = new PersonCard();
                personCard.setAvatar(result.getString("avatar"));
                personCard.setRegion(result.getString("region"));
                personCard.setUser_nicename(result.getString("user_nicename"));
                personCard.setSignature(result.getString("signature"));
                // phone_status and chat_status are copied only when present. An absent one stays
                // null, which updateView treats like any value other than "1" by hiding the
                // related controls.
                if (result.getString("phone_status") != null) {
                    personCard.setPhone_status(result.getString("phone_status"));
                }
                if (result.getString("chat_status") != null) {
                    personCard.setChat_status(result.getString("chat_status"));
                }
                // Server sex codes become the labels that updateView compares against: "1" becomes
                // 男 (male) and "2" becomes 女 (female). Any other code leaves sex null, which hides
                // the gender icon.
                if (result.getString("sex") != null) {
                    if (result.getString("sex").equals("1")) {
                        personCard.setSex("男");
                    } else if (result.getString("sex").equals("2")) {
                        personCard.setSex("女");
                    }
                }
                // nickname is the viewer's remark for this user; saveLocalPerson stores it as
                // gname.
                if (result.getString("nickname") != null) {
                    personCard.setNickname(result.getString("nickname"));
                }
                // Only the redraw is posted to the UI thread; saveLocalPerson runs right after on
                // the callback's own thread.
                PersonDetailActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateView();
                    }
                });
                saveLocalPerson();
            }

            @Override
            public void onFailure(int msg) {
                loadLocalPerson();
            }
        });
    }

    /**
     * 保存person信息到本地
     */
    private void saveLocalPerson() {
        // Upsert by uid. On a first visit the update affects 0 rows, so the values are inserted;
        // later visits update that row.
        SQLiteDatabase db = App.dataManager.getReadableDatabase();
        if (db != null) {
            ContentValues values = new ContentValues();
            values.put("uid",userId);
            values.put("avatar", personCard.getAvatar());
            values.put("user_nicename",personCard.getUser_nicename());
            values.put("region",personCard.getRegion());
            values.put("signature",personCard.getSignature());
            // sex is left out when null, so an update keeps the stored sex instead of clearing it.
            if (personCard.getSex() != null) {
                values.put("sex",personCard.getSex());
            }
            values.put("gname",personCard.getNickname());
            if (db.update("team_person", values, "uid=?", new String[] {userId}) == 0) {
                db.insert("team_person", null, values);
            }
        }
    }

    /**
     * 初始化view中的数据
     */
    private void updateView() {

        // Glide is bound to the application context, so this load follows the application's
        // lifecycle rather than this activity's.
        Glide.with(getApplicationContext()).load(personCard.getAvatar()).into(avatarImage);
        // A non-empty remark becomes the main title, with the user's own nickname shown below it.
        // Otherwise the nickname is the title and the second line is hidden. Either way the chat
        // SDK's cached user info is refreshed with that title and the avatar.
        if (personCard.getNickname() != null && !TextUtils.isEmpty(personCard.getNickname())) {
            userNicenameText.setVisibility(View.VISIBLE);
            userNicenameText.setText(personCard.getUser_nicename());
            nicknameText.setText(personCard.getNickname());
            UserInfo info = new UserInfo(userId, personCard.getNickname(), Uri.parse(personCard.getAvatar()));
            RongIM.getInstance().refreshUserInfoCache(info);
        } else {
            userNicenameText.setVisibility(View.GONE);
            nicknameText.setText(personCard.getUser_nicename());
            UserInfo info = new UserInfo(userId, personCard.getUser_nicename(), Uri.parse(personCard.getAvatar()));
            RongIM.getInstance().refreshUserInfoCache(info);

        }

        // A null region leaves whatever text the view already had.
        if (personCard.getRegion() != null) {
            regionText.setText(personCard.getRegion());
        }

        // Only the exact string "1" shows the chat button. Null or any other value makes it
        // invisible while it still takes layout space.
        if (personCard.getChat_status() != null) {
            if (personCard.getChat_status().equals("1")) {
                chatButton.setVisibility(View.VISIBLE);
            } else {
                chatButton.setVisibility(View.INVISIBLE);
            }
        } else {
            chatButton.setVisibility(View.INVISIBLE);
        }

        // The call and SMS rows follow phone_status together: "1" shows both, and anything else
        // removes both from the layout.
        if (personCard.getPhone_status() != null) {
            if (personCard.getPhone_status().equals("1")) {
                smsLayout.setVisibility(View.VISIBLE);
                callLayout.setVisibility(View.VISIBLE);
            } else {
                smsLayout.setVisibility(View.GONE);
                callLayout.setVisibility(View.GONE);
            }
        } else {
            smsLayout.setVisibility(View.GONE);
            callLayout.setVisibility(View.GONE);
        }

        // A non-empty sex other than the two labels makes the icon visible but leaves its image
        // unchanged.
        if (personCard.getSex() != null && !TextUtils.isEmpty(personCard.getSex())) {
            genderImage.setVisibility(View.VISIBLE);
            if (personCard.getSex().equals("男")) {
                genderImage.setImageResource(R.mipmap.common_man);
            } else if (personCard.getSex().equals("女")) {
                genderImage.setImageResource(R.mipmap.common_woman);
            }
        } else {
            genderImage.setVisibility(View.GONE);
        }
        // Glide's downloadOnly(...).get() blocks, so the download and blur run on a new thread and
        // the result is posted back for the view changes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Integer.MIN_VALUE for both sizes is Glide's original-size value, so the
                    // cached file holds the full image.
                    File cover = Glide.with(PersonDetailActivity.this)
                            .load(personCard.getAvatar())
                            .downloadOnly(Integer.MIN_VALUE, Integer.MIN_VALUE)
                            .get();
                    avatarBitmap = BitmapFactory.decodeFile(cover.getPath());
                    if (avatarBitmap != null) {
                        // The bitmap is shrunk to a tenth in each dimension before
                        // BlurUtils.doBlur is applied with 8 and true. For example, a 640x480
                        // avatar is blurred at 64x48.
                        final Bitmap blurredBitmap = BlurUtils.doBlur(Bitmap.createScaledBitmap(avatarBitmap, avatarBitmap.getWidth() / 10, avatarBitmap.getHeight() / 10, false), 8, true);
                        PersonDetailActivity.this.runOnUiThread(new Runnable() {
                            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                            @Override
                            public void run() {
                                // On API 21 and above the blurred image goes into the background
                                // ImageView and is revealed over 500 ms by a circle growing from
                                // radius 200 to 3000 px, centred on the view's bottom middle.
                                // Older versions skip the animation and set the image as the app
                                // bar's background.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    backgroundImage.setImageBitmap(blurredBitmap);
                                    // createCircularReveal throws if the view is not attached. The
                                    // catch keeps that from ending the callback, and the image has
                                    // already been set.
                                    try {
                                        Animator circularRevealAnim = ViewAnimationUtils.createCircularReveal(backgroundImage, backgroundImage.getWidth() / 2, backgroundImage.getHeight(), 200, 3000);
                                        circularRevealAnim.setDuration(500);
                                        circularRevealAnim.setInterpolator(new AccelerateInterpolator());
                                        circularRevealAnim.start();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    appBarLayout.setBackground(new BitmapDrawable(blurredBitmap));
                                }
                            }
                        });
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Holder for one card as shown and stored. Fields are raw server or column strings, except
     * that sex has already been turned into a label.
     */
    private class PersonCard {
        private String userNicename;
        private String avatar;
        private String region;
        private String signature;
        private String nickname;
        private String sex;
        private String chatStatus;
        private String phoneStatus;

        public String getSex() {
            return sex;
        }

        public void setSex(String sex) {
            this.sex = sex;
        }

        public String getNickname() {
            return nickname;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public String getUser_nicename() {
            return userNicename;
        }

        public void setUser_nicename(String user_nicename) {
            this.userNicename = user_nicename;
        }

        public String getAvatar() {
            return avatar;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        public String getRegion() {
            return region;
        }

        public void setRegion(String region) {
            this.region = region;
        }

        public String getSignature() {
            return signature;
        }

        /**
         * Null is stored as an empty string, so signature is never null once set; the other
         * setters keep null as given.
         */
        public void setSignature(String signature) {
            this.signature = signature;
            if (signature == null) {
                this.signature = "";
            }
        }

        public String getChat_status() {
            return chatStatus;
        }

        /**
         * Stays null unless the server reply carries chat_status; cards loaded from local rows
         * never set it.
         */
        public void setChat_status(String chatStatus) {
            this.chatStatus = chatStatus;
        }

        public String getPhone_status() {
            return phoneStatus;
        }

        public void setPhone_status(String phoneStatus) {
            this.phoneStatus = phoneStatus;
        }
    }
}
