/*
 * Upgrade screen opened from WZInfoActivity. Tapping the button shows a confirmation dialog that
 * cannot be closed by touching outside it. Confirming posts the stored vid and user id, and a
 * successful reply returns result code 200 so the info screen reloads its figures.
 */
package com.fenvitro.beework.wsd.wz;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.alibaba.fastjson.JSONObject;
import com.fenvitro.beework.R;
import com.fenvitro.beework.net.HttpClient;
import com.fenvitro.beework.info.UserInfo2;
import com.fenvitro.beework.main.BaseActivity;
import com.fenvitro.beework.views.CommonDialog;

import okhttp3.FormBody;

public class WZUserUpdateActivity extends BaseActivity {


    private static final String TITLE="微转升级";
    private Button updateButton;

    /**
     * Held in a field so the confirm listener, created inside the builder chain, can dismiss the
     * same dialog it belongs to.
     */
    private CommonDialog upgradeDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wzuser_update);
        setTitle(TITLE);

        updateButton= (Button) findViewById(R.id.activity_wzuser_update_update);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // A new dialog is built on every tap rather than reused.
                upgradeDialog=new CommonDialog(context);
                upgradeDialog.setContent("升级正式用户需扣除微转账户80元，是否继续？")
                        .setDismissOutside(false)
                        .setButton1("取消",null,null)
                        .setButton2("确定", "#fd6900", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The dialog is dismissed before the request is sent, so the
                                // request runs after the dialog has closed.
                                upgradeDialog.dismiss();
                              submitUpgrade();

                            }
                        })
                        .show();



            }
        });

    }

    private void submitUpgrade() {
        FormBody.Builder requestBody=new FormBody.Builder();
        requestBody.add("vid",UserInfo2.getInstance().getVid());
        requestBody.add("user_id",UserInfo2.getInstance().getUesr_id());
        
        httpClient.HttpAsynPostRequest("http://api.example/index.php?g=vsd&m=tackcash&a=tyupdate", requestBody, false,new HttpClient.HttpCallback() {
            @Override
            public void onFailure(int status) {

            }

            @Override
            public void onSuccess(JSONObject result) {

                // 200 is the value WZInfoActivity.onActivityResult checks for. onFailure is empty,
                // so on failure this screen stays open and no result is set.
                setResult(200);
                finish();



            }
        });
    }
}
