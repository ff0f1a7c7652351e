/*
 * Shows the user's balance and payout account, lets them pick a fixed withdrawal amount of 100 or
 * 200, and submits it with a password. loadInfo posts the user ids, and its response is passed as
 * a message to handler. handler then sets balance and phone and updates the views. The tile
 * listeners read balance to decide whether a tap sets amount, and confirm needs phone, amount and
 * the password before submitWithdrawal runs. The bind screen and a successful withdrawal both lead
 * back to loadInfo, so the shown balance and account are refreshed from the server.
 */
package com.fenvitro.beework.wsd.wz;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.genius.tools.Logger;
import com.fenvitro.beework.R;
import com.fenvitro.beework.net.HttpClient;
import com.fenvitro.beework.info.UserInfo2;
import com.fenvitro.beework.main.App;
import com.fenvitro.beework.main.BaseActivity;
import com.fenvitro.beework.views.Clear_EditText;

import okhttp3.FormBody;

public class WZWithdrawalActivity extends BaseActivity {

    /**
     * Message code that handleMessage matches to apply the response of the account info request.
     */
    private static final int MSG_USER_INFO = 777;
    /**
     * Parsed from the server's "mone" field. Both amount tiles compare against it strictly, so a
     * balance of exactly 100 cannot pick 100.
     */
    private double balance;
    /**
     * Payout account from the server. It is handed to the bind screen, must be non-empty before
     * submitting, and is sent as the "alipay" field.
     */
    private String phone;
    /**
     * Becomes "100" or "200" once a tile is tapped and is sent unchanged as "money". It stays null
     * until then, which keeps confirm from submitting.
     */
    private String amount;
    /**
     * Request code that onActivityResult matches to know the bind screen has returned.
     */
    private static final int REQUEST_BIND_ACCOUNT = 720;

    private TextView text100;
    private TextView text200;
    private TextView money;
    private TextView account;
    private TextView accountBind;
    private Clear_EditText vpwdInput;
    private LinearLayout withdrawalRecord;
    private Button confirmButton;

    private static final String TITLE_WITHDRAW = "我要提现";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wzwithdrawal);
        setTitle(TITLE_WITHDRAW);
        initViews();
    }

    private void initViews() {
        text100 = (TextView) findViewById(R.id.activity_wzwithdrawal_text_100);
        text200 = (TextView) findViewById(R.id.activity_wzwithdrawal_text_200);
        money = (TextView) findViewById(R.id.activity_wzwithdrawal_money);
        account = (TextView) findViewById(R.id.activity_wzwithdrawal_account);
        accountBind = (TextView) findViewById(R.id.activity_wzwithdrawal_account_bind);
        vpwdInput = (Clear_EditText) findViewById(R.id.activity_wzwithdrawal_vpwd);
        withdrawalRecord = (LinearLayout) findViewById(R.id.activity_wzwithdrawal_withdrawal_record);
        confirmButton = (Button) findViewById(R.id.activity_wzwithdrawal_confirm);
        text100.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selectable only when the balance is above 100. With a balance of 150, this tile
                // works and the 200 tile ignores taps, leaving amount as it was. Selecting also
                // restyles the other tile as unselected.
                if (balance > 100) {
                    amount = "100";
                    text100.setBackgroundResource(R.drawable.btn_shape_white_blue);
                    text100.setTextColor(getResources().getColor(R.color.colorAccent));
                    text200.setTextColor(Color.parseColor("#777777"));
                    text200.setBackgroundResource(R.drawable.btn_shape_white_grey);
                }
            }
        });
        text200.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (balance > 200) {
                    amount = "200";
                    text200.setBackgroundResource(R.drawable.btn_shape_white_blue);
                    text200.setTextColor(getResources().getColor(R.color.colorAccent));
                    text100.setTextColor(Color.parseColor("#777777"));
                    text100.setBackgroundResource(R.drawable.btn_shape_white_grey);
                }
            }
        });
        accountBind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current account to the bind screen. Its result arrives in
                // onActivityResult under REQUEST_BIND_ACCOUNT.
                Intent intent = new Intent(context, WZBindAccountActivity.class);
                intent.putExtra("account", phone);
                startActivityForResult(intent, REQUEST_BIND_ACCOUNT);
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Password, amount and account must all be non-empty. Otherwise a toast asks the
                // user to complete the form and nothing is sent.
                if (!TextUtils.isEmpty(vpwdInput.getText().toString())
                        && !TextUtils.isEmpty(amount) && !TextUtils.isEmpty(phone)) {
                    submitWithdrawal();
                } else {
                    showToastMessage("请将信息填写完整");
                }

            }
        });

        withdrawalRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, WZWithdrawalRecordActivity.class);
                startActivity(intent);
            }
        });

        // Runs after every listener is set, so the first response fills balance and account for
        // them.
        loadInfo();
    }

    /**
     * Posts the user identifiers to the info endpoint. The response is not applied here; it is
     * handed to handler as a MSG_USER_INFO message, where the fields and views are updated.
     */
    private void loadInfo() {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("vid", UserInfo2.getInstance().getVid());
        builder.add("user_id", UserInfo2.getInstance().getUesr_id());
        httpClient.HttpAsynPostRequest("https://api.example/index.php?g=vsd&m=tackcash&a=get_info", builder, false, new HttpClient.HttpCallback() {
            @Override
            public void onFailure(int error) {

            }

            @Override
            public void onSuccess(JSONObject response) {
                Message message = new Message();
                message.what = MSG_USER_INFO;
                message.obj = response;
                handler.sendMessage(message);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            case REQUEST_BIND_ACCOUNT:
                // 200 is the result code the bind screen is expected to set when it succeeds. Only
                // then is info reloaded so the new account appears; any other result changes
                // nothing.
                if (resultCode == 200) {
                    loadInfo();
                }
                break;
        }
    }

    /**
     * Created with the no-argument constructor, so it delivers on the looper of the thread that
     * constructs the activity. That is the main thread, which lets handleMessage update views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {

                case MSG_USER_INFO:
                    JSONObject obj = (JSONObject) message.obj;
                    // Each key is applied only when present, so a missing key leaves the earlier
                    // value in place. parseDouble needs a numeric string here.
                    if (obj.getString("mone") != null) {
                        money.setText("¥ " + obj.getString("mone"));
                        balance = Double.parseDouble(obj.getString("mone"));
                    }
                    if (obj.getString("tackcash_phone") != null) {
                        phone = obj.getString("tackcash_phone");
                        // An empty account gets the bind label. A non-empty one is displayed, and
                        // the button offers to change it.
                        if (TextUtils.isEmpty(phone)) {
                            accountBind.setText("绑定");
                        } else {
                            accountBind.setText("更换");
                            account.setText(phone);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Reached only after the confirm checks pass. It sends the selected amount, the account, the
     * entered password and the device identifier along with the user ids.
     */
    private void submitWithdrawal() {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("vid", UserInfo2.getInstance().getVid());
        builder.add("alipay", phone);
        builder.add("vpass", vpwdInput.getText().toString());
        builder.add("money", amount);
        Logger.d("App.easyDeviceInfo.getIMEI() :" + App.easyDeviceInfo.getIMEI());
        builder.add("deviceid", App.easyDeviceInfo.getIMEI());
        builder.add("user_id", UserInfo2.getInstance().getUesr_id());

        httpClient.HttpAsynPostRequest("https://api.example/index.php?g=vsd&m=tackcash&a=tackcash", builder, true, new HttpClient.HttpCallback() {
            @Override
            public void onFailure(int error) {

            }

            @Override
            public void onSuccess(JSONObject response) {

                // After success, info is reloaded so the shown balance reflects the withdrawal.
                // Result 200 is set for whichever screen started this one.
                showToastMessage("提现成功");
                loadInfo();

                setResult(200);
            }
        });

    }
}
