/*
 * Screen for binding or replacing an Alipay account. An "account" extra picks the mode: empty or
 * missing means a first bind, otherwise the old account is shown and the title changes. On
 * confirm, both inputs must match. A first bind posts straight to bind_alipay, while a replacement
 * first shows a fee warning and posts to rebind_alipay only if the user accepts. Success returns
 * result code 200 and closes the screen, while failures leave it open with no message.
 */
package com.fenvitro.beework.wsd.wz;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.fenvitro.beework.R;
import com.fenvitro.beework.info.UserInfo2;
import com.fenvitro.beework.main.BaseActivity;
import com.fenvitro.beework.net.HttpClient;
import com.fenvitro.beework.views.Clear_EditText;
import com.fenvitro.beework.views.CommonDialog;

import okhttp3.FormBody;

/**
 * 绑定  更换 账户
 */
public class WZBindAccountActivity extends BaseActivity
{
    private final static String TITLE_TEXT = "绑定账户";
    private LinearLayout oldAccountLayout;
    private TextView oldAccountText;
    private Clear_EditText accountInput, reAccountInput;
    private Button confirmButton;
    /**
     * Decides the mode for the whole screen: it is set once in `initViews` and read again on every
     * confirm click.
     */
    private String oldAccount;
    private CommonDialog dialog;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wzbind_account);
        setTitle(TITLE_TEXT);
        initViews();
    }

    private void initViews()
    {
        oldAccountLayout = (LinearLayout)findViewById(R.id.activity_wzbind_account_linear_oldaccount);
        oldAccountText = (TextView)findViewById(R.id.activity_wzbind_account_oldaccount);
        accountInput = (Clear_EditText)findViewById(R.id.activity_wzbind_account_account);
        reAccountInput = (Clear_EditText)findViewById(R.id.activity_wzbind_account_reaccount);
        confirmButton = (Button)findViewById(R.id.activity_wzbind_account_confirm);
        Bundle bundle = this.getIntent().getExtras();
        oldAccount = bundle.getString("account"); //获取旧账户  若为空 则是绑定新账户  否则是更改账户


        // `TextUtils.isEmpty` treats null and "" alike, so a launch without an "account" value
        // lands in first-bind mode.
        if(TextUtils.isEmpty(oldAccount))
        {
            oldAccountLayout.setVisibility(View.GONE);
        }else {
            oldAccountLayout.setVisibility(View.VISIBLE);
            setTitle("更换账户");
            oldAccountText.setText(oldAccount);
        }


        confirmButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Exact text comparison with no trimming, so "abc " and "abc" count as different
                // accounts.
                if(accountInput.getText().toString().equals(reAccountInput.getText().toString()))
                {
                    if(TextUtils.isEmpty(oldAccount))
                    {
                        bindAlipay();

                    }else {

                               // Kept in a field so the inner confirm listener can reach and
                               // dismiss this same dialog.
                               dialog = new CommonDialog(context);   //更换账号前给出扣费提示
                               dialog.setContent("绑定支付宝后再次修改需要扣除100微转金额，是否继续？")
                                       .setDismissOutside(false)
                                       .setButton1("取消", null, null)
                                       .setButton2("确定", "#fd6900", new View.OnClickListener()
                                       {
                                           @Override
                                           public void onClick(View v)
                                           {
                                               // The request is asynchronous, so the dialog closes
                                               // at once. The activity finishes later, in the
                                               // request's success callback.
                                               rebindAlipay();
                                               dialog.dismiss();
                                           }
                                       })
                                       .show();
                    }

                }else {
                    showToastMessage("两次输入的支付宝账号不一致");
                }
            }
        });
    }

    /**
     * Sends `vid`, the new `alipay` text and `user_id` from the `UserInfo2` singleton as a form
     * post. On success it reports code 200 to the caller and finishes.
     */
    private void bindAlipay()    //绑定第一次账号
    {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("vid", UserInfo2.getInstance().getVid());
        builder.add("alipay", accountInput.getText().toString());
        builder.add("user_id", UserInfo2.getInstance().getUesr_id());
        httpClient.HttpAsynPostRequest("https://backend.example/index.php?g=vsd&m=tackcash&a=bind_alipay", builder, true, new HttpClient.HttpCallback()
        {
            @Override
            public void onFailure(int errorType)
            {

            }

            @Override
            public void onSuccess(JSONObject obj)
            {
                // Code 200 is the only result this screen sets, so a caller can treat it as a
                // completed bind.
                setResult(200);
                finish();

            }
        });

    }

    /**
     * Same form fields and success handling as `bindAlipay`; only the endpoint action differs
     * (`rebind_alipay`).
     */
    private void rebindAlipay()   //设置非第一次进行的修改账号
    {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("vid", UserInfo2.getInstance().getVid());
        builder.add("alipay", accountInput.getText().toString());
        builder.add("user_id", UserInfo2.getInstance().getUesr_id());
        httpClient.HttpAsynPostRequest("https://backend.example/index.php?g=vsd&m=tackcash&a=rebind_alipay", builder, true, new HttpClient.HttpCallback()
        {
            @Override
            public void onFailure(int errorType)
            {

            }

            @Override
            public void onSuccess(JSONObject obj)
            {
                setResult(200);
                finish();
            }
        });
    }


}
