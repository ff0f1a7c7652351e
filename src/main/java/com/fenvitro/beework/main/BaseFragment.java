/*
 * Base fragment with a login check: with no stored user id it opens the start screen and closes
 * the host activity, but only while attached to an activity.
 */
package com.fenvitro.beework.main;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.fenvitro.beework.info.UserInfo2;
import com.fenvitro.beework.login.StartActivity;

/**
 * 主界面各页面的基类
 */
public class BaseFragment extends Fragment {

    // 没有登录信息时回到启动页
    protected void checkLogin() {
        if (UserInfo2.getInstance().getUesr_id() == null && getActivity() != null) {
            startActivity(new Intent(getActivity(), StartActivity.class));
            getActivity().finish();
        }
    }
}
