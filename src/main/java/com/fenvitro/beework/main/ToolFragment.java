/*
 * Shows the tools grid on the main screen and opens the screen behind each tile. checkLogin builds
 * the tile list in display order: the organization and group chat tiles, then tiles enabled by the
 * user's app_auth values, and last the forwarding assistant tile with an unread badge. It then
 * attaches the adapter and a click listener that dispatches on the tile's name. refresh updates
 * that badge later. The timeline ad tile asks for the phone-state permission and then fetches the
 * user's auth status over HTTP. The reply opens a certification screen or a region picker, and the
 * picker's result comes back through onActivityResult, which posts the chosen region to the
 * server.
 */
package com.fenvitro.beework.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.fenvitro.beework.R;
import com.fenvitro.beework.net.HttpClient;
import com.fenvitro.beework.util.ToastUtils;
import com.fenvitro.beework.info.UserInfo2;
import com.fenvitro.beework.mine.certification.CancelActivity;
import com.fenvitro.beework.mine.certification.FailureActivity;
import com.fenvitro.beework.mine.certification.SuccessActivity;
import com.fenvitro.beework.mine.certification.TaskActivity;
import com.fenvitro.beework.mine.certification.ToCertificationActivity;
import com.fenvitro.beework.region.SelectRegionActivity;
import com.fenvitro.beework.webview.WebviewActivity;
import com.fenvitro.beework.wsd.GroupListActivity;
import com.fenvitro.beework.wsd.GroupMassSend.GroupMassSendListActivity;
import com.fenvitro.beework.wsd.MassSend.MassSendListActivity;
import com.fenvitro.beework.wsd.TeamActivity;
import com.fenvitro.beework.wsd.wz.WZInfoActivity;
import com.fenvitro.beework.wsd.wz.WZLoginActivity;

import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

public class ToolFragment extends BaseFragment {
    private View rootView;
    private GridView gridView;
    /**
     * Tile order equals grid position. The forwarding assistant tile is always appended last, and
     * both refresh and the click handler find it through tools.size() - 1.
     */
    private List<ToolItem> tools;
    private ToolAdapter adapter;
    private HttpClient httpHelper;
    /**
     * Identifies the region picker's result in onActivityResult.
     */
    private final int requestCode = 5;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_tool, null);

        // checkLogin builds the whole grid here, not just a login check, so rootView must already
        // be inflated.
        checkLogin();

        return rootView;
    }

    @Override
    protected void checkLogin() {
        super.checkLogin();

        gridView = (GridView) rootView.findViewById(R.id.fragment_tool_gridview);
        // A fresh list on every call, so calling checkLogin again does not duplicate tiles.
        tools = new ArrayList<>();
        httpHelper = new HttpClient(getContext());

        tools.add(new ToolItem("组织", R.mipmap.fragment_tool_tongxunlu));
        tools.add(new ToolItem("群聊", R.mipmap.fragment_tool_qunliao));
        // When app_auth is null, only the organization, group chat and forwarding assistant tiles
        // are shown.
        if (UserInfo2.getInstance().getApp_auth() != null) {
            if (UserInfo2.getInstance().getApp_auth().contains("mass_send")) {
                tools.add(new ToolItem("群发", R.mipmap.fragment_tool_qunfa));
            }
            if (UserInfo2.getInstance().getApp_auth().contains("selfstudy")) {
                tools.add(new ToolItem("学习", R.mipmap.fragment_tool_study));
            }
            if (UserInfo2.getInstance().getApp_auth().contains("vsd")) {
                tools.add(new ToolItem("微转", R.mipmap.fragment_tool_wz));
            }
            if (UserInfo2.getInstance().getApp_auth().contains("group_mass_send")) {
                tools.add(new ToolItem("群聊群发", R.mipmap.fragment_tool_group_masssend));
            }
            if (UserInfo2.getInstance().getApp_auth().contains("friend_send")) {
                tools.add(new ToolItem("朋友圈广告", R.mipmap.fragment_tool_timelinead));
            }
        }
        // The unread count is stored per user under "unread_sharetask_num-" plus the user id and
        // defaults to 0.
        tools.add(new ToolItem("转发助手", R.mipmap.fragment_tool_zhuanfa, App.infoPrefs.getInt("unread_sharetask_num-" + UserInfo2.getInstance().getUesr_id(), 0)));
        // The same count drives the main activity's notice: it is shown for any count above 0 and
        // hidden otherwise.
        if (App.infoPrefs.getInt("unread_sharetask_num-" + UserInfo2.getInstance().getUesr_id(), 0) > 0) {
            ((MainActivity) getActivity()).showNotice_weishidai(true);
        } else {
            ((MainActivity) getActivity()).showNotice_weishidai(false);
        }
        adapter = new ToolAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position < tools.size()) {
                    // Dispatch compares display names, so a tile name changed above must be
                    // changed in the matching branch here too.
                    if (tools.get(position).getName().equals("组织")) {
                        //组织功能
                        Intent intent = new Intent(getActivity(), TeamActivity.class);
                        startActivity(intent);
                    } else if (tools.get(position).getName().equals("群聊")) {
                        Intent intent = new Intent(getActivity(), GroupListActivity.class);
                        startActivity(intent);
                    } else if (tools.get(position).getName().equals("群发")) {
                        Intent intent = new Intent(getActivity(), MassSendListActivity.class);
                        startActivity(intent);
                    } else if (tools.get(position).getName().equals("转发助手")) {
                        Intent intent = new Intent();
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Opens a private RongIM conversation through an implicit intent built
                        // from a rong scheme URI with the package name as host and the target id
                        // and title as query parameters.
                        Uri.Builder builder = Uri.parse("rong://" + getContext().getPackageName()).buildUpon();
                        builder.appendPath("conversation").appendPath(Conversation.ConversationType.PRIVATE.getName().toLowerCase()).appendQueryParameter("targetId", "12345").appendQueryParameter("title", "转发助手");
                        intent.setData(builder.build());
                        startActivity(intent);

                        // The stored count is removed first, so the read on the next line falls
                        // back to 0 and clears the badge.
                        App.prefsEditor.remove("unread_sharetask_num-" + UserInfo2.getInstance().getUesr_id()).commit();
                        // The last tile is the forwarding assistant, as built in checkLogin.
                        tools.get(tools.size() - 1).setNum(App.infoPrefs.getInt("unread_sharetask_num-" + UserInfo2.getInstance().getUesr_id(), 0));
                        adapter.notifyDataSetChanged();
                        ((MainActivity) getActivity()).showNotice_weishidai(false);
                    } else if (tools.get(position).getName().equals("学习")) {
                        //加载网页
                        Intent intent = new Intent(getActivity(), WebviewActivity.class);
                        intent.putExtra("url", "http://app-server.example/index.php?g=notice&m=selfstudy&a=index&type=and");
                        startActivity(intent);
                    } else if (tools.get(position).getName().equals("微转")) {
                        //微转
                        if (((MainActivity) getActivity()).requestPermission("android.permission.READ_PHONE_STATE", new BaseActivity.PermissionCallback() {
                            @Override
                            public void onGranted() {
                                // A non-empty vid opens the info screen; a missing or empty vid
                                // opens the login screen.
                                if (UserInfo2.getInstance().getVid() != null && !TextUtils.isEmpty(UserInfo2.getInstance().getVid())) {
                                    Intent intent = new Intent(getActivity(), WZInfoActivity.class);
                                    startActivity(intent);
                                } else {
                                    Intent intent = new Intent(getActivity(), WZLoginActivity.class);
                                    startActivity(intent);
                                }
                            }

                            @Override
                            public void onDenied() {
                                ToastUtils.showToast(getContext(), "申请获取手机状态权限失败");
                            }
                        })) {
                            if (UserInfo2.getInstance().getVid() != null && !TextUtils.isEmpty(UserInfo2.getInstance().getVid())) {
                                Intent intent = new Intent(getActivity(), WZInfoActivity.class);
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(getActivity(), WZLoginActivity.class);
                                startActivity(intent);
                            }
                        }
                    } else if (tools.get(position).getName().equals("群聊群发")) {
                        Intent intent = new Intent(getActivity(), GroupMassSendListActivity.class);
                        startActivity(intent);
                    } else if (tools.get(position).getName().equals("朋友圈广告")) {
                        // Uses the same permission pattern as the tile above, but both paths lead
                        // to the auth status request.
                        if (((MainActivity) getActivity()).requestPermission("android.permission.READ_PHONE_STATE", new BaseActivity.PermissionCallback() {
                            @Override
                            public void onGranted() {
                                checkAuthStatus();
                            }

                            @Override
                            public void onDenied() {
                                ToastUtils.showToast(getContext(), "申请获取手机状态权限失败");
                            }
                        })) {
                            checkAuthStatus();
                        }
                    }
                }
            }
        });
    }

    /**
     * Requires checkLogin to have built tools. The count is updated even when the fragment is
     * detached, but the grid is redrawn only while an activity is attached.
     */
    public void refresh() {
        tools.get(tools.size() - 1).setNum(App.infoPrefs.getInt("unread_sharetask_num-" + UserInfo2.getInstance().getUesr_id(), 0));
        if (getActivity() != null) {
            // The adapter is notified on the UI thread, so refresh can be called from any thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Asks the server for the user's auth status and opens the screen that matches the reply, or
     * the region picker if the reply calls for it.
     */
    private void checkAuthStatus() {
        FormBody.Builder body = new FormBody.Builder();
        body.add("user_id", UserInfo2.getInstance().getUesr_id());

        httpHelper.HttpAsynPostRequest("http://app-server.example/index.php?g=Vsd&m=wxauth&a=get_auth_status", body, true, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                //请求完成前已离开界面（如转屏重建）时不再跳转
                if (getActivity() == null) {
                    return;
                }
                // A reply without "set_region" does nothing.
                if (response.containsKey("set_region")) {
                    // Only "0" goes on to the allow check; any other value opens the region
                    // picker.
                    if (response.getString("set_region").equals("0")) {
                        if (response.getString("allow") != null) {
                            if (response.getString("allow").equals("1")) {
                                // With authnum "0", status picks the screen: "3" opens
                                // FailureActivity, "2" opens CancelActivity, "0" opens
                                // ToCertificationActivity, and any other status opens nothing.
                                if (UserInfo2.getInstance().getAuthnum().equals("0")) {
                                    if (response.getString("status") != null) {
                                        if (response.getString("status").equals("3")) {
                                            Intent intent = new Intent(App.appContext, FailureActivity.class);
                                            startActivity(intent);
                                        } else if (response.getString("status").equals("2")) {
                                            Intent intent = new Intent(App.appContext, CancelActivity.class);
                                            startActivity(intent);
                                        } else if (response.getString("status").equals("0")) {
                                            Intent intent = new Intent(App.appContext, ToCertificationActivity.class);
                                            startActivity(intent);
                                        }
                                    }
                                } else if (response.getString("showsuccess") != null) {
                                    if (response.getString("showsuccess").equals("0")) {
                                        Intent intent = new Intent(App.appContext, TaskActivity.class);
                                        startActivity(intent);
                                    } else {
                                        Intent intent = new Intent(App.appContext, SuccessActivity.class);
                                        startActivity(intent);
                                    }
                                }
                            } else if (response.getString("mes") != null) {
                                ((BaseActivity) getActivity()).showToastMessage(response.getString("mes"));
                            }
                        }
                    } else {
                        // The isOmit and level extras are passed to the region picker as they
                        // stand.
                        Intent intent = new Intent(App.appContext, SelectRegionActivity.class);
                        intent.putExtra("isOmit", true);
                        intent.putExtra("level", 1);
                        // Started for a result, so the choice returns to onActivityResult with
                        // requestCode 5.
                        startActivityForResult(intent, requestCode);
                    }
                }
            }

            // Request failures are ignored and nothing is opened.
            @Override
            public void onFailure(int error) {

            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 200 from the region picker is handled; other results are ignored.
        if (requestCode == this.requestCode && resultCode == 200) {
            // Both province and city must be non-empty, or nothing is sent.
            if (UserInfo2.getInstance().getSelectProvince() != null && UserInfo2.getInstance().getSelectCity() != null && !TextUtils.isEmpty(UserInfo2.getInstance().getSelectProvince()) && !TextUtils.isEmpty(UserInfo2.getInstance().getSelectCity())) {
                // Province and city are joined by one space, so a province "A" and city "B" are
                // sent as "A B".
                final String region = UserInfo2.getInstance().getSelectProvince() + " " + UserInfo2.getInstance().getSelectCity();
                FormBody.Builder body = new FormBody.Builder();
                body.add("user_id", UserInfo2.getInstance().getUesr_id());
                body.add("region", region);

                httpHelper.HttpAsynPostRequest("http://app-server.example/index.php?g=User&m=center&a=set_region", body, true, new HttpClient.HttpCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        //请求完成前可能已离开界面，不经由Activity回到主线程
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.showToast(App.appContext, "地区设置成功，请重新进入");
                                // Clears the stored selection so the next region pick starts
                                // empty.
                                UserInfo2.getInstance().setSelectCity("");
                                UserInfo2.getInstance().setSelectProvince("");
                            }
                        });
                    }

                    @Override
                    public void onFailure(int error) {
                    }
                });
            }
        }
    }

    /**
     * Reads the fragment's tools list directly, so any change to it must be followed by
     * notifyDataSetChanged.
     */
    private class ToolAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return tools.size();
        }

        @Override
        public Object getItem(int position) {
            return tools.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled view reuses its holder from the tag instead of looking up the child views
            // again.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_gridview_fragment_tool, null);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.item_gridview_fragment_tool_img);
                holder.nameView = (TextView) convertView.findViewById(R.id.item_gridview_fragment_tool_text);
                holder.numView = (TextView) convertView.findViewById(R.id.item_gridview_fragment_tool_num);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The badge shows only counts above 0; INVISIBLE hides it but keeps its space in the
            // cell layout.
            if (tools.get(position).num > 0) {
                holder.numView.setVisibility(View.VISIBLE);
                // The count is turned into a string first, because setText with an int would be
                // read as a resource id.
                holder.numView.setText("" + tools.get(position).num);
            } else {
                holder.numView.setVisibility(View.INVISIBLE);
            }
            holder.icon.setImageResource(tools.get(position).getResId());
            holder.nameView.setText(tools.get(position).getName());
            return convertView;
        }

        class ViewHolder {
            TextView nameView, numView;
            ImageView icon;
        }
    }

    /**
     * One grid tile: label, icon resource and badge count. The two-argument constructor leaves num
     * at 0, so the badge stays hidden.
     */
    private class ToolItem {
        String name;
        int resId;
        int num;

        public ToolItem(String name, int resId) {
            this.name = name;
            this.resId = resId;
        }

        public ToolItem(String name, int resId, int num) {
            this.resId = resId;
            this.name = name;
            this.num = num;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getResId() {
            return resId;
        }

        public void setResId(int resId) {
            this.resId = resId;
        }

        public int getNum() {
            return num;
        }

        public void setNum(int num) {
            this.num = num;
        }
    }
}
