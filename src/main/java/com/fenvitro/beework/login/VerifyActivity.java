/*
 * Screen for asking to join a company and then waiting on the review. The intent extras choose the
 * mode. With "cid", the user types a join message of at least ten characters and sends it from the
 * menu. With "enterVerifyView" equal to "true", the screen opens straight in review mode. After a
 * successful join request, the content area is swapped for the review view and the other
 * activities are closed. From that view, the cancel button opens a confirm dialog whose yes choice
 * withdraws the request and, on success, goes to MainActivity.
 */
package com.fenvitro.beework.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.fenvitro.beework.R;
import com.fenvitro.beework.info.UserInfo2;
import com.fenvitro.beework.main.AppManager;
import com.fenvitro.beework.main.BaseActivity;
import com.fenvitro.beework.main.MainActivity;
import com.fenvitro.beework.net.HttpClient;
import com.fenvitro.beework.views.Clear_EditText;
import com.fenvitro.beework.views.CommonDialog;

import okhttp3.FormBody;

/**
 * 加入公司审核
 */
public class VerifyActivity extends BaseActivity {

    /**
     * Titles for the two modes: entering the join message and waiting on the review.
     */
    private static final String verifyTitle = "验证信息", auditingTitle = "审核中";
    private LinearLayout contentContainer;
    private View auditView;
    private Clear_EditText joinWordEdit;
    /**
     * Set by showAuditing and never reset; while true, onKeyDown bypasses the default back
     * handling.
     */
    private boolean auditing;
    private CommonDialog cancelDialog;
    /**
     * Stays null when the screen opens in review mode, which is what hides the send item.
     */
    private String companyId;
    /**
     * Null until onCreateOptionsMenu runs, so showAuditing checks it before hiding it.
     */
    private MenuItem sendMenuItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify);
        setTitle(verifyTitle);
        // httpClient is not declared here; the field is inherited from BaseActivity.
        httpClient = new HttpClient(this);
        contentContainer = (LinearLayout) findViewById(R.id.activity_verify_container);
        joinWordEdit = (Clear_EditText) findViewById(R.id.activity_verify_edit);
        // The review view and dialog are built before the extras check, because showAuditing adds
        // auditView right away.
        initAuditView();
        initCancelDialog();
        if (getIntent().getExtras() != null) {
            // cid takes precedence; only without it is enterVerifyView read and compared with
            // "true".
            if (getIntent().getExtras().getString("cid") != null) {
                companyId = getIntent().getExtras().getString("cid");
            } else if (getIntent().getExtras().getString("enterVerifyView")
                    .equals("true")) {
                //进入此页面为查看状态
                showAuditing();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        sendMenuItem = menu.add("发送");
        sendMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // In review-on-open mode, showAuditing ran before this menu existed, so the item is hidden
        // here instead.
        if (companyId == null) {
            sendMenuItem.setVisible(false);
        }
        sendMenuItem
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem arg0) {
                        // 发送加公司申请状态
                        if (joinWordEdit.getText().toString().length() >= 10) {
                            // length() counts chars, so ten Chinese characters meet the minimum of
                            // 10; shorter text only shows a toast.
                            joinCompany();
                        } else {
                            Toast.makeText(VerifyActivity.this, "最少输入10个字",
                                    Toast.LENGTH_SHORT).show();
                        }
                        return false;
                    }
                });
        return true;
    }

    /**
     * 显示审核状态
     */
    private void showAuditing() {
        auditing = true;
        // removeAllViews also detaches auditView if an earlier call added it, so a second call
        // does not break the one-parent rule for views.
        contentContainer.removeAllViews();
        contentContainer.addView(auditView);
        isShowBack(false);
        setTitle(auditingTitle);
        if (sendMenuItem != null) {
            sendMenuItem.setVisible(false);
        }
        // This leaves this screen as the only open activity, with isShowBack(false) set.
        AppManager.getInstance().finishActivityExcept(VerifyActivity.class);
    }

    private void initAuditView() {
        auditView = LayoutInflater.from(this)
                .inflate(R.layout.view_audit, null);
        Button cancelButton = (Button) auditView
                .findViewById(R.id.view_audit_btn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelDialog.show();
            }
        });
    }

    private void initCancelDialog() {
        cancelDialog = new CommonDialog(this)
                .setContent("是否取消申请加入该公司？")
                .setButton2("是", "#d91e17", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog closes at once; the HTTP result decides later whether
                        // MainActivity opens.
                        unjoinCompany();
                        cancelDialog.dismiss();
                    }
                })
                .setButton1("否", null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelDialog.dismiss();
                    }
                });
    }

    /**
     * 申请加入公司
     */
    private void joinCompany() {
        FormBody.Builder params =
                new FormBody.Builder();
        params.add("user_id", UserInfo2.getInstance().getUesr_id());
        params.add("cid", companyId);
        params.add("join_word", joinWordEdit.getText().toString());
        // On success, the view swap is posted to the UI thread; on failure nothing changes and the
        // user can send again.
        httpClient.HttpAsynPostRequest("http://app.example/index.php?g=Company&m=company&a=joincompany", params,
                true, new HttpClient.HttpCallback() {
                    @Override
                    public void onSuccess(JSONObject _response) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showAuditing();
                            }
                        });
                    }

                    @Override
                    public void onFailure(int _status) {

                    }
                });
    }

    /**
     * 取消加入公司
     */
    private void unjoinCompany() {
        FormBody.Builder params =
                new FormBody.Builder();
        params.add("user_id", UserInfo2.getInstance().getUesr_id());
        httpClient.HttpAsynPostRequest("http://app.example/index.php?g=Company&m=company&a=unjoincompany", params,
                true, new HttpClient.HttpCallback() {
                    @Override
                    public void onSuccess(JSONObject _response) {
                        // A successful withdrawal opens MainActivity and closes this screen; a
                        // failure leaves the review view shown.
                        Intent _intent = new Intent(VerifyActivity.this,
                                MainActivity.class);
                        startActivity(_intent);
                        finish();
                    }

                    @Override
                    public void onFailure(int _status) {

                    }
                });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean _return = false;
        // Only review mode intercepts back; in input mode, keys go to BaseActivity's handling and
        // its result is returned.
        if (auditing) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                exitBy2Click();
            }
        } else {
            _return = super.onKeyDown(keyCode, event);
        }
        return _return;
    }
}
