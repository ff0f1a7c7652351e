/*
 * Lets a user search for companies by keyword and ask to join the first match. searchFirms posts
 * the keyword and rebuilds firms from the result array. Then, on the UI thread, it shows the first
 * entry's avatar, founder, name and scale, or a red no-result notice. The join button opens
 * VerifyActivity with the first company's cid and does nothing while firms is empty; its
 * background turns blue or grey to match.
 */
package com.fenvitro.beework.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.fenvitro.beework.R;
import com.fenvitro.beework.info.UserInfo2;
import com.fenvitro.beework.main.BaseActivity;
import com.fenvitro.beework.net.HttpClient;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

/**
 * 加入企业
 */
public class JoinFirmActivity extends BaseActivity {
    // 标题
    private static final String TITLE = "加入企业";

    private EditText searchEdit;
    private ImageView searchImage;
    private RelativeLayout resultLayout;
    private ImageView firmAvatar;
    private TextView founderText;
    private TextView firmNameText;
    private TextView scaleText;
    private TextView noticeText;
    private Button joinButton;
    private RelativeLayout infoLayout;
    /**
     * Set to this activity in initViews and used for HttpClient and Glide.
     */
    private Context context;

    /**
     * Results of the latest search, cleared at the start of each one; only index 0 is ever shown
     * or joined.
     */
    private List<FirmInfo> firms;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_firm);
        setTitle(TITLE);

        // initViews also creates httpClient and the firms list, both of which the click handlers
        // need.
        initViews();
    }

    private void initViews() {
        context = JoinFirmActivity.this;
        httpClient = new HttpClient(context);
        resultLayout = (RelativeLayout) findViewById(R.id.activity_join_firm_rela1);
        firmAvatar = (ImageView) findViewById(R.id.activity_join_firm_image1);
        founderText = (TextView) findViewById(R.id.activity_join_firm_text1);
        firmNameText = (TextView) findViewById(R.id.activity_join_firm_text2);
        scaleText = (TextView) findViewById(R.id.activity_join_firm_text3);
        joinButton = (Button) findViewById(R.id.activity_join_firm_button);
        infoLayout = (RelativeLayout) findViewById(R.id.activity_join_firm_rela);
        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before any search, or after one with no results, firms is empty and the click is
                // ignored.
                if (firms.size() > 0) {
                    Intent intent = new Intent(JoinFirmActivity.this, VerifyActivity.class);
                    intent.putExtra("cid", firms.get(0).getCid());
                    startActivity(intent);
                }
            }
        });

        noticeText = (TextView) findViewById(R.id.activity_join_firm_notice);

        searchEdit = (EditText) findViewById(R.id.activity_join_firm_searchView);
        searchImage = (ImageView) findViewById(R.id.activity_join_firm_image);
        searchImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty keyword only shows a toast; text made only of spaces still counts as a
                // keyword.
                if (!searchEdit.getText().toString().isEmpty()) {
                    searchFirms();
                } else {
                    Toast.makeText(JoinFirmActivity.this, "请输入查询字段", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Assigned last in initViews, but the listeners can only fire after onCreate returns, so
        // firms exists by then.
        firms = new ArrayList<>();
    }

    private void searchFirms() {
        // The list is cleared before the request, so a failed request leaves the join button doing
        // nothing while the views still show the previous result.
        firms.clear();
        FormBody.Builder params = new FormBody.Builder();
        params.add("user_id", UserInfo2.getInstance().getUesr_id());
        params.add("word", searchEdit.getText().toString());

        httpClient.HttpAsynPostRequest("http://backend.example/index.php?g=Company&m=company&a=sel_company",
                params, true, new HttpClient.HttpCallback() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        // Each element of result becomes one FirmInfo in server order. Views are
                        // touched only inside the runOnUiThread block below, after the list is
                        // filled.
                        JSONArray jsonArray = jsonObject.getJSONArray("result");
                        for (int i = 0; i < jsonArray.size(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            FirmInfo firmInfo = new FirmInfo();
                            firmInfo.setName(object.getString("name"));
                            firmInfo.setAvatar(object.getString("avatar"));
                            firmInfo.setCid(object.getString("cid"));
                            firmInfo.setScale(object.getString("scale"));
                            firmInfo.setTruename(object.getString("truename"));
                            firms.add(firmInfo);
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (firms.size() > 0) {
                                    noticeText.setVisibility(View.GONE);
                                    resultLayout.setVisibility(View.VISIBLE);

                                    // Only the first match is displayed: with three results,
                                    // result[0] is shown and its cid is what the join button
                                    // sends.
                                    FirmInfo info = firms.get(0);
                                    Glide.with(context)
                                            .load(info.getAvatar())
                                            .into(firmAvatar);
                                    founderText.setText("创始人：" + info.getTruename());
                                    firmNameText.setText("企业名称：" + info.getName());
                                    scaleText.setText("企业规模：" + info.getScale());
                                    joinButton.setBackgroundResource(R.drawable.btn_selector_blue);
                                } else {
                                    resultLayout.setVisibility(View.GONE);
                                    noticeText.setVisibility(View.VISIBLE);
                                    noticeText.setText("未查询到结果");
                                    noticeText.setTextColor(getResources().getColor(R.color.bg_red));
                                    joinButton.setBackgroundResource(R.drawable.bg_shape_grey);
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
     * Holder for one search result, filled from the JSON keys cid, name, truename, avatar and
     * scale.
     */
    private class FirmInfo {
        private String cid;
        private String name;
        private String truename;
        private String avatar;
        private String scale;

        public String getCid() {
            return cid;
        }

        public void setCid(String cid) {
            this.cid = cid;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getTruename() {
            return truename;
        }

        public void setTruename(String truename) {
            this.truename = truename;
        }

        public String getAvatar() {
            return avatar;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        public String getScale() {
            return scale;
        }

        public void setScale(String scale) {
            this.scale = scale;
        }
    }
}
