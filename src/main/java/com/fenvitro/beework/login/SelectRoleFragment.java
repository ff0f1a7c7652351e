/*
 * Builds a role-choice screen whose three buttons open EnterpriseInfoActivity, JoinFirmActivity
 * and NoticeActivity. onCreateView inflates the layout, and checkLogin binds the views and
 * listeners. For a user with an id whose status is not "1", it then posts a request that counts
 * invitations with status "0" and writes that count onto the invite button. When the user has no
 * nickname, a dialog appears whose button opens EmployeeActivity and finishes the host activity.
 */
package com.fenvitro.beework.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fenvitro.beework.R;
import com.fenvitro.beework.info.UserInfo2;
import com.fenvitro.beework.main.BaseFragment;
import com.fenvitro.beework.net.HttpClient;
import com.fenvitro.beework.views.CommonDialog;

import okhttp3.FormBody;

/**
 * 选择角色的界面
 *
 */
public class SelectRoleFragment extends BaseFragment {
    private View rootView;
    private ImageView headerImage;
    private Button enterpriseButton, joinFirmButton, inviteButton;
    private CommonDialog tipDialog;
    /**
     * Count of invitations with status "0". Only loadInviteCount adds to it, and nothing resets
     * it.
     */
    private int inviteCount;

    private HttpClient httpHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_select_role, container, false);
        // checkLogin looks views up through rootView, so the layout must be inflated first.
        checkLogin();
        httpHelper = new HttpClient(getActivity());
        if (UserInfo2.getInstance().getUesr_id() != null && !UserInfo2.getInstance().getUser_status().equals("1")) {
            // httpHelper is assigned just above because loadInviteCount posts through it.
            loadInviteCount();
        }
        return rootView;
    }

    @Override
    protected void checkLogin() {
        super.checkLogin();
        headerImage = (ImageView) rootView
                .findViewById(R.id.fragment_select_role_imageView);
        enterpriseButton = (Button) rootView
                .findViewById(R.id.fragment_select_role_btn1);
        joinFirmButton = (Button) rootView
                .findViewById(R.id.fragment_select_role_btn2);
        inviteButton = (Button) rootView
                .findViewById(R.id.fragment_select_role_btn3);

        // The dialog button opens EmployeeActivity, dismisses the dialog and finishes the activity
        // hosting this fragment.
        tipDialog = new CommonDialog(getContext()).setContent("先来填写个人资料吧，让别人一眼就认出你吧~").setButton1("确定", "#2b98f0", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(getActivity(),
                        EmployeeActivity.class);
                startActivity(intent);
                tipDialog.dismiss();
                getActivity().finish();
            }
        });
        tipDialog.setDismissOutside(false);

        enterpriseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(getActivity(),
                        EnterpriseInfoActivity.class);
                startActivity(intent);
            }
        });
        joinFirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(getActivity(),
                        JoinFirmActivity.class);
                startActivity(intent);
            }
        });

        // A null or whitespace-only nickname shows the dialog each time the view is created.
        if (UserInfo2.getInstance().getUser_nicename() == null || UserInfo2.getInstance().getUser_nicename().trim().isEmpty()) {
            tipDialog.show();
        }
        inviteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(getActivity(),
                        NoticeActivity.class);
                startActivity(intent);
            }
        });
    }

    private void loadInviteCount() {
        final FormBody.Builder builder = new FormBody.Builder();
        builder.add("user_id", UserInfo2.getInstance().getUesr_id());
        httpHelper.HttpAsynPostRequest("http://app.example/index.php?g=Company&m=company&a=invite_lists", builder, true, new HttpClient.HttpCallback() {

            @Override
            public void onSuccess(JSONObject data) {
                // Counts result entries whose status is "0". For statuses "0", "1", "0",
                // inviteCount becomes 2 and the button reads 我收到的邀请（2）.
                JSONArray array = data.getJSONArray("result");
                for (int i = 0; i < array.size(); i++) {
                    if (array.getJSONObject(i).getString("status").equals("0")) {
                        inviteCount++;
                    }
                }
                // If the fragment has no activity when the response arrives, the label is left
                // unchanged.
                if (getActivity() == null) {
                    return;
                }
                // The label change is posted to the UI thread. A count of 0 shows the plain label
                // without brackets.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (inviteCount > 0) {
                            inviteButton.setText("我收到的邀请（" + inviteCount + "）");
                        } else {
                            inviteButton.setText("我收到的邀请");
                        }
                    }
                });

            }

            @Override
            public void onFailure(int errCode) {

            }
        });
    }

    @Override
    public void onDestroy() {
        // Dismisses a dialog that is still showing before the fragment is destroyed.
        if (tipDialog != null && tipDialog.isShow()) {
            tipDialog.dismiss();
        }
        super.onDestroy();
    }
}
