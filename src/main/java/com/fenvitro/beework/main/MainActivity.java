/*
 * Main screen that branches on whether the user has a company. With user_company "0" it shows only
 * the role-selection fragment and skips all tab wiring; otherwise it hosts ToolFragment in the
 * container with a "我" page shown or hidden over it. hasCompany, set once in onCreate, also gates
 * onResume, which refreshes the tool page, its unread badge and the profile header each time the
 * screen returns. showPage keeps the visible page, the tab colours and the title in step.
 */
package com.fenvitro.beework.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fenvitro.beework.R;
import com.fenvitro.beework.info.UserInfo2;
import com.fenvitro.beework.login.SelectRoleFragment;
import com.fenvitro.beework.mine.AboutActivity;
import com.fenvitro.beework.mine.AccountBindActivity;
import com.fenvitro.beework.mine.FeedBackActivity;
import com.fenvitro.beework.mine.GeneralActivity;
import com.fenvitro.beework.mine.MyCompanyActivity;
import com.fenvitro.beework.mine.NewMessageSetActivity;
import com.fenvitro.beework.mine.PersonInfoActivity;
import com.fenvitro.beework.mine.SystemMessageActivity;

/**
 * 主界面：没有公司的用户选择角色；其他用户有"工作"和"我"两页
 */
public class MainActivity extends BaseActivity {
    private View mePage, toolBadge;
    private TextView toolTab, meTab;
    private ImageView avatarImage;
    private TextView nameText;
    /**
     * Set once per onCreate; onResume uses it to skip the tool and profile refresh in the
     * role-selection branch.
     */
    private boolean hasCompany;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mePage = findViewById(R.id.activity_main_me);
        toolBadge = findViewById(R.id.activity_main_tab_tool_badge);
        toolTab = (TextView) findViewById(R.id.activity_main_tab_tool_text);
        meTab = (TextView) findViewById(R.id.activity_main_tab_me);
        avatarImage = (ImageView) findViewById(R.id.activity_main_me_avatar);
        nameText = (TextView) findViewById(R.id.activity_main_me_name);

        // Any value other than the string "0", including null, counts as having a company.
        hasCompany = !"0".equals(UserInfo2.getInstance().getUser_company());
        if (!hasCompany) {
            // 还没有加入公司，先选择角色
            setTitle("选择角色");
            findViewById(R.id.activity_main_tabs).setVisibility(View.GONE);
            // Added only on a fresh start; after recreation the fragment manager restores the
            // fragment, and adding it again would stack a second one.
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction().add(R.id.activity_main_container, new SelectRoleFragment()).commit();
            }
            // Returning here leaves the tab and profile click listeners unset.
            return;
        }
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.activity_main_container, new ToolFragment()).commit();
        }
        findViewById(R.id.activity_main_tab_tool).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(false);
            }
        });
        meTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(true);
            }
        });
        openOnClick(R.id.activity_main_me_person, PersonInfoActivity.class);
        openOnClick(R.id.activity_main_me_company, MyCompanyActivity.class);
        openOnClick(R.id.activity_main_me_system_message, SystemMessageActivity.class);
        openOnClick(R.id.activity_main_me_account, AccountBindActivity.class);
        openOnClick(R.id.activity_main_me_new_message, NewMessageSetActivity.class);
        openOnClick(R.id.activity_main_me_general, GeneralActivity.class);
        openOnClick(R.id.activity_main_me_feedback, FeedBackActivity.class);
        openOnClick(R.id.activity_main_me_about, AboutActivity.class);
        // Starts on the work tab, which also sets the initial title.
        showPage(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (hasCompany) {
            // 转发助手的未读任务数可能已变化
            ToolFragment tool = (ToolFragment) getSupportFragmentManager().findFragmentById(R.id.activity_main_container);
            if (tool != null) {
                tool.refresh();
                // The unread count is stored per user under "unread_sharetask_num-" plus the user
                // id; any value above 0 shows the badge.
                showNotice_weishidai(App.infoPrefs.getInt("unread_sharetask_num-" + UserInfo2.getInstance().getUesr_id(), 0) > 0);
            }
            // 个人信息可能已修改
            nameText.setText(UserInfo2.getInstance().getUser_nicename());
            Glide.with(this).load(UserInfo2.getInstance().getAvatar()).placeholder(R.mipmap.icon).into(avatarImage);
        }
    }

    // "工作"页的小红点
    public void showNotice_weishidai(boolean show) {
        toolBadge.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Switches pages by toggling only the me page's visibility; the tool fragment stays in place
     * underneath.
     */
    private void showPage(boolean me) {
        mePage.setVisibility(me ? View.VISIBLE : View.GONE);
        int selected = getResources().getColor(R.color.colorPrimary);
        int normal = getResources().getColor(R.color.text_grey);
        toolTab.setTextColor(me ? normal : selected);
        meTab.setTextColor(me ? selected : normal);
        setTitle(me ? "我" : "工作");
    }

    /**
     * Makes a tap on the view start the given activity class, with no extras.
     */
    private void openOnClick(int viewId, final Class<?> activity) {
        findViewById(viewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, activity));
            }
        });
    }
}
