/*
 * Withdrawal screen: loads the user's balance from the server and lets the user choose 100 or 200
 * only when the balance covers it. It then checks the entered account, its repeat and the
 * password, and posts the request together with the device IMEI. A successful withdrawal reloads
 * the balance. The chosen amount is kept in selectedAmount as the exact string that is sent, and
 * balance is the number the amount buttons are checked against.
 */
package com.fenvitro.beework.mine.certification;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.genius.tools.Logger;
import com.fenvitro.beework.R;
import com.fenvitro.beework.info.UserInfo2;
import com.fenvitro.beework.main.App;
import com.fenvitro.beework.main.BaseActivity;
import com.fenvitro.beework.net.HttpClient;
import com.fenvitro.beework.views.Clear_EditText;

import okhttp3.FormBody;

/**
 * 我要提现页面
 */
public class WithdrawalActivity extends BaseActivity {

    private static final String TITLE_WITHDRAW = "我要提现";

    /**
     * Stays 0 until loadBalance succeeds, so both amount buttons report an insufficient balance
     * before that; a balance of 150, for example, allows 100 but rejects 200.
     */
    private double balance;
    /**
     * Null until an amount is chosen, and the confirm check treats that as no selection.
     */
    private String selectedAmount;

    private TextView moneyText; // 显示余额
    private TextView amount100Text; // 100块
    private TextView amount200Text; // 200块
    private LinearLayout recordLayout;
    private Clear_EditText accountEdit; // 提现账号
    private TextView accountConfirmEdit; // 确认提现账号
    private TextView passwordEdit; // 提现密码
    private Button confirmButton; // 确认提现

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdrawal);
        initViews();
    }

    private void initViews() {
        setTitle(TITLE_WITHDRAW);

        amount100Text = (TextView) findViewById(R.id.activity_withdrawal_text_100);
        amount200Text = (TextView) findViewById(R.id.activity_withdrawal_text_200);

        amount100Text.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choosing an amount highlights it in the accent color and resets the other to
                // grey, so only one looks selected at a time.
                if (balance >= 100) {
                    selectedAmount = "100";
                    amount100Text.setBackgroundResource(R.drawable.btn_shape_white_blue);
                    amount100Text.setTextColor(getResources().getColor(R.color.colorAccent));
                    amount200Text.setTextColor(Color.parseColor("#777777"));
                    amount200Text.setBackgroundResource(R.drawable.btn_shape_white_grey);
                } else {
                    showToastMessage("金额不足");
                }
            }
        });

        amount200Text.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (balance >= 200) {
                    selectedAmount = "200";
                    amount200Text.setBackgroundResource(R.drawable.btn_shape_white_blue);
                    amount200Text.setTextColor(getResources().getColor(R.color.colorAccent));
                    amount100Text.setTextColor(Color.parseColor("#777777"));
                    amount100Text.setBackgroundResource(R.drawable.btn_shape_white_grey);
                } else {
                    showToastMessage("金额不足");
                }
            }
        });

        recordLayout = (LinearLayout) findViewById(R.id.activity_withdrawal_withdrawal_record);
        recordLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, WithdrawalRecordActivity.class);
                startActivity(intent);
            }
        });

        moneyText = (TextView) findViewById(R.id.activity_withdrawal_money);

        accountEdit = (Clear_EditText) findViewById(R.id.edit_account);
        accountConfirmEdit = (Clear_EditText) findViewById(R.id.edit_account_ensure);
        passwordEdit = (Clear_EditText) findViewById(R.id.edit_pwd_beework);

        confirmButton = (Button) findViewById(R.id.activity_withdrawal_confirm);
        confirmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order and only the first failing one shows a toast: an amount
                // is chosen, the account is not empty, the account equals its repeat, and the
                // password is not empty.
                if (TextUtils.isEmpty(selectedAmount)) {
                    showToastMessage("请选择提现金额");
                } else if (TextUtils.isEmpty(accountEdit.getText().toString())) {
                    showToastMessage("提现账号不能为空");
                } else if (!accountEdit.getText().toString().equals(accountConfirmEdit.getText().toString())) {
                    showToastMessage("两次账号不一致");
                } else if (TextUtils.isEmpty(passwordEdit.getText().toString())) {
                    showToastMessage("密码不能为空");
                } else {
                    submitWithdrawal();
                }
            }
        });

        loadBalance();
    }

    /**
     * 加载余额
     */
    private void loadBalance() {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("user_id", UserInfo2.getInstance().getUesr_id());
        httpClient.HttpAsynPostRequest("http://api.taskhub.example/index.php?g=onesend&m=tackcash&a=get_money", builder, false, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                // Views are changed through runOnUiThread because the callback cannot be assumed
                // to run on the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A reply without money leaves both the shown and the stored balance
                        // unchanged; the value must parse as a double, or parseDouble throws.
                        if (result.containsKey("money")) {
                            moneyText.setText("\u00a5 " + result.getString("money"));
                            balance = Double.parseDouble(result.getString("money"));
                        }
                    }
                });
            }

            @Override
            public void onFailure(int code) {

            }
        });
    }

    /**
     * 提交提现申请
     */
    private void submitWithdrawal() {
        // The form sends the account, the password, the chosen amount, the device IMEI as
        // deviceid, and the user id.
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("alipay", accountEdit.getText().toString());
        builder.add("pass", passwordEdit.getText().toString());
        builder.add("money", selectedAmount);
        Logger.d("App.easyDeviceInfo.getIMEI() :" +App.easyDeviceInfo.getIMEI());
        builder.add("deviceid", App.easyDeviceInfo.getIMEI());
        builder.add("user_id", UserInfo2.getInstance().getUesr_id());
        httpClient.HttpAsynPostRequest("https://api.taskhub.example/index.php?g=onesend&m=tackcash&a=tackcash", builder, true, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                showToastMessage("提现成功");
                // Reloading after a success refreshes the shown balance and the value that later
                // amount checks use.
                loadBalance();
            }

            @Override
            public void onFailure(int code) {

            }
        });
    }
}
