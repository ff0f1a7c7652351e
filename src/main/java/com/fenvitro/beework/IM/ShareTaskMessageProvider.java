/*
 * Renders share-task cards in RongIM chats and, on tap, downloads the card's images one after
 * another into the app cache and hands them to an external share activity. newView inflates the
 * layout and stores the context that the later methods use. bindView fills in the title, end time,
 * text, thumbnails and a done or not-done label read from the "sharetask" preferences. onItemClick
 * keeps the tapped message in fields and chooses by network type whether to start at once, ask
 * first, or report that there is no network; when it starts, it also posts a log request to the
 * server. downloadImage chains itself through its callback until every image is saved, and then
 * the share method launches the share and marks the message done. The state fields are shared by
 * all cards, so they only describe the most recent tap.
 */
package com.fenvitro.beework.IM;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.genius.tools.DensityUtil;
import com.genius.tools.Logger;
import com.genius.tools.ShareUtils;
import com.fenvitro.beework.R;
import com.fenvitro.beework.main.App;
import com.fenvitro.beework.net.HttpClient;
import com.fenvitro.beework.util.ToastUtils;
import com.fenvitro.beework.info.UserInfo2;
import com.fenvitro.beework.views.CommonDialog;

import io.rong.imkit.RongContext;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 注: @ProviderTag 不能丢
 * 这个类是用来显示消息内容的 根据自定义消息类型来的
 */
@ProviderTag(messageContent = ShareTaskMessage.class, showPortrait = false, showWarning = false, centerInHorizontal = true, hide = false, showSummaryWithName = false)
public class ShareTaskMessageProvider extends IContainerItemProvider.MessageProvider<ShareTaskMessage> {

    /**
     * Set in newView. bindView, onItemClick and the download callbacks all depend on newView
     * having run first.
     */
    private Context context;
    /**
     * Replaced by a fresh client on every downloadImage call.
     */
    private OkHttpClient httpClient;
    /**
     * Created anew on each tap that has images. The callbacks null-check it because it stays null
     * until such a tap happens.
     */
    private ProgressDialog progressDialog;
    /**
     * File URIs of the saved images, in download order. Each tap clears the list before
     * downloading.
     */
    private ArrayList<Uri> imageUris = new ArrayList<Uri>();
    /**
     * Index of the next image to fetch, which also serves as the dialog's progress value. It goes
     * back to 0 when a tap starts and after a finished batch.
     */
    private int downloadIndex = 0;
    private ShareTaskMessage shareTaskMessage;
    /**
     * Its message ID is the key for the done flag that the share method writes.
     */
    private UIMessage uiMessage;
    private CommonDialog shareDialog;

    /**
     * newView stores this holder as the view's tag, and bindView reads it back, so the views are
     * looked up only once.
     */
    class ViewHolder {
        TextView titleView;
        TextView timeView;
        TextView contentView;
        LinearLayout imagesLayout;
        TextView progressView;
    }

    @Override
    public void bindView(View view, int i, ShareTaskMessage shareTaskMessage, UIMessage uiMessage) {
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        viewHolder.titleView.setText(shareTaskMessage.getTitle());
        viewHolder.timeView.setText("结束时间：" + shareTaskMessage.getEndtime());
        viewHolder.contentView.setText(shareTaskMessage.getContent());
        // Recycled views still hold the previous card's thumbnails, so the layout is emptied
        // before new ones are added.
        viewHolder.imagesLayout.removeAllViews();
        // A null image list is treated as empty and adds no thumbnails.
        for (int j = 0; shareTaskMessage.getImgs() != null && j < shareTaskMessage.getImgs().size(); j++) {
            ImageView imageView = new ImageView(context);
            // Thumbnails are 28dp squares. setMargins takes pixels, so the 3-pixel gap does not
            // scale with screen density.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DensityUtil.dip2px(context, 28), DensityUtil.dip2px(context, 28));
            params.setMargins(3, 3, 3, 3);
            imageView.setLayoutParams(params);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Glide.with(context).load(shareTaskMessage.getImgs().get(j)).placeholder(R.mipmap.icon).into(imageView);
            viewHolder.imagesLayout.addView(imageView);
        }
        // The flag key is the message ID as a string, for example "15". A missing key counts as
        // false and shows 未完成.
        if (context.getSharedPreferences("sharetask", Context.MODE_PRIVATE).getBoolean("" + uiMessage.getMessageId(), false)) {
            viewHolder.progressView.setText("已完成");
            viewHolder.progressView.setTextColor(Color.parseColor("#2ddd5a"));
        } else {
            viewHolder.progressView.setText("未完成");
            viewHolder.progressView.setTextColor(Color.parseColor("#e2241b"));
        }


    }


    @Override
    public Spannable getContentSummary(ShareTaskMessage shareTaskMessage) {
        // The card's title is what appears as its summary.
        return new SpannableString(shareTaskMessage.getTitle());
    }

    @Override
    public void onItemClick(final View view, int i, ShareTaskMessage shareTaskMessage, UIMessage uiMessage) {
        // The message is stored before the empty-image check, so even a card without images
        // replaces the previous tap's state.
        this.uiMessage = uiMessage;
        this.shareTaskMessage = shareTaskMessage;
        imageUris.clear();
        downloadIndex = 0;
        // A card without pictures has nothing to download and share.
        if (shareTaskMessage.getImgs() == null || shareTaskMessage.getImgs().isEmpty()) {
            return;
        }
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.setMax(shareTaskMessage.getImgs().size());
        progressDialog.setProgress(0);
        progressDialog.setMessage("正在下载图片……");
        // Only the exact network-type string "Wifi/WifiMax" counts as Wi-Fi. Any other connected
        // type falls to the confirmation branch.
        if (App.easyDeviceInfo.getNetworkType().equals("Wifi/WifiMax")) {//如果是WIFI网络
            progressDialog.show();
            // The first image is fetched here and the rest follow from the callback.
            downloadImage(shareTaskMessage.getImgs().get(downloadIndex));

            //分享朋友圈消息
            HttpClient netClient = new HttpClient(RongContext.getInstance());
            FormBody.Builder formBody = new FormBody.Builder();
            formBody.add("oid", shareTaskMessage.getOid());
            formBody.add("user_id", UserInfo2.getInstance().getUesr_id());
            // The log request is sent when the download starts, and its outcome is ignored either
            // way.
            netClient.HttpAsynPostRequest("http://api.example/index.php?g=message&m=send&a=do_log", formBody, false, new HttpClient.HttpCallback() {
                @Override
                public void onSuccess(JSONObject obj) {
                }

                @Override
                public void onFailure(int code) {
                }
            });
        } else if (!App.easyDeviceInfo.isNetworkAvailable()) {//如果无网络
            // ToastUtils is called from a new thread, so that thread needs its own Looper,
            // prepared before the toast and then run.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Looper.prepare();
                    ToastUtils.showToast(context, "当前无网络");
                    Looper.loop();
                }
            }).start();

        } else {//如果是数据网络
            // On mobile data the user must confirm first. "是" runs the same steps as the Wi-Fi
            // branch and reads the message from the fields set at tap time; "否" only closes the
            // dialog.
            shareDialog = new CommonDialog(context).setContent("当前为非WIFI网络链接，加载图片会消耗流量，是否继续？").setButton2("是", "#d91e17", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    progressDialog.show();
                    // downloadIndex is still 0 here, because onItemClick reset it before building
                    // the dialog.
                    downloadImage(ShareTaskMessageProvider.this.shareTaskMessage.getImgs().get(downloadIndex));
                    //分享朋友圈消息
                    HttpClient netClient = new HttpClient(RongContext.getInstance());
                    FormBody.Builder formBody = new FormBody.Builder();
                    formBody.add("oid", ShareTaskMessageProvider.this.shareTaskMessage.getOid());
                    formBody.add("user_id", UserInfo2.getInstance().getUesr_id());
                    netClient.HttpAsynPostRequest("http://api.example/index.php?g=message&m=send&a=do_log", formBody, false, new HttpClient.HttpCallback() {
                        @Override
                        public void onSuccess(JSONObject obj) {
                        }

                        @Override
                        public void onFailure(int code) {
                        }
                    });
                    shareDialog.dismiss();
                }
            }).setButton1("否", null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareDialog.dismiss();
                }
            });
            shareDialog.show();

        }

    }

    /**
     * A long press on a share-task card does nothing.
     */
    @Override
    public void onItemLongClick(View view, int i, ShareTaskMessage shareTaskMessage, UIMessage uiMessage) {

    }

    @Override
    public View newView(Context context, ViewGroup viewGroup) {
        this.context = context;
        // The layout is inflated without a parent, so it gets no layout params from a container.
        View view = LayoutInflater.from(context).inflate(R.layout.view_messageprovider_stmsg, null);
        ViewHolder holder = new ViewHolder();
        holder.titleView = (TextView) view.findViewById(R.id.view_msgprovider_stmsg_title);
        holder.timeView = (TextView) view.findViewById(R.id.view_msgprovider_stmsg_time);
        holder.contentView = (TextView) view.findViewById(R.id.view_msgprovider_stmsg_content);
        holder.imagesLayout = (LinearLayout) view.findViewById(R.id.view_msgprovider_stmsg_linear);
        holder.progressView = (TextView) view.findViewById(R.id.view_msgprovider_stmsg_progress);
        view.setTag(holder);
        return view;
    }

    //使用OKhttp依次下载图片，全部下载完成后分享
    private void downloadImage(final String url) {
        Logger.d(url);
        httpClient = new OkHttpClient();// 创建OkHttpClient对象。
        Request request = new Request.Builder().url(url).build();// 创建一个Request
        Call call = httpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failed download cancels the dialog and ends the chain, and the images saved so
                // far are not shared. The next tap clears them.
                if (progressDialog != null) {
                    progressDialog.cancel();
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                InputStream is = null;
                is = response.body().byteStream();
                try {
                    // The cache file name is the text between the first and last '-', so
                    // "x-abc-1.jpg" gives "abc"; a URL with fewer than two '-' keeps its last segment.
                    String name = url.indexOf("-") < url.lastIndexOf("-") ? url.substring(url.indexOf("-") + 1, url.lastIndexOf("-")) : url.substring(url.lastIndexOf("/") + 1);
                    Logger.d(name);
                    File file = cacheFile(name);
                    // An existing file with the same name is overwritten.
                    FileOutputStream fos = new FileOutputStream(file);
                    byte[] buffer = new byte[2048];
                    int len = 0;
                    while ((len = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                    }
                    fos.flush();
                    fos.close();
                    // The URI is added before the index moves on, so the list order matches the
                    // order of the image URLs.
                    imageUris.add(Uri.fromFile(file));
                    downloadIndex++;
                    if (progressDialog != null) progressDialog.setProgress(downloadIndex);
                    // With 3 images, indices 0, 1 and 2 are fetched in turn. After the third save,
                    // downloadIndex is 3, which is greater than 2, so the batch is finished.
                    if (downloadIndex > shareTaskMessage.getImgs().size() - 1) {//下载完成
                        //判断是否安装了微信客户端
                        if (ShareUtils.isWeixinAvilible(context)) {
                            //分享朋友圈
                            shareToWeChat(shareTaskMessage.getContent(), imageUris);
                        } else {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    Looper.prepare();
                                    ToastUtils.showToast(context, "未检测到微信应用");
                                    Looper.loop();
                                }
                            }).start();

                        }
                        // The dialog is cancelled and the index reset after the share is launched,
                        // whichever branch ran.
                        progressDialog.cancel();
                        downloadIndex = 0;
                    } else {//继续下载下一张图片
                        // Each response requests the next URL, so at most one download is in
                        // flight at a time.
                        downloadImage(shareTaskMessage.getImgs().get(downloadIndex));
                    }
                } catch (IOException e) {
                    // This catch also receives the rejection thrown by cacheFile for a name that
                    // leaves the cache directory.
                    Log.i("beework", "IOException");
                    e.printStackTrace();
                    if (progressDialog != null) {
                        progressDialog.cancel();
                    }
                }
            }
        });
    }

    /**
     * Resolves a name inside App.cacheDir and throws IOException for any name that leaves it,
     * such as "../x". onResponse catches this and cancels the dialog.
     */
    private File cacheFile(String name) throws IOException {
        // The canonical form resolves any ".." or symbolic links in the configured cache path
        // before the comparison.
        String basePath = new File(App.cacheDir + File.separator).getCanonicalPath();
        // The trailing separator stops a sibling such as "/data/cache2" from passing as inside
        // "/data/cache".
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        File file = new File(App.cacheDir + File.separator + name);
        // With base "/data/cache/", the name "../x" resolves to "/data/x", which fails the prefix
        // test and throws.
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }

    //通过Uri分享到微信朋友圈
    private void shareToWeChat(String title, ArrayList<Uri> imageUris) {
        // The intent names its target component explicitly, so no chooser appears.
        Intent shareIntent = new Intent();
        ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
        shareIntent.setComponent(comp);
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.setType("image/*");
        // The card's text is passed in the "Kdescription" extra next to the images.
        shareIntent.putExtra("Kdescription", title);
        // The file URIs are sent as a list in EXTRA_STREAM, which ACTION_SEND_MULTIPLE expects.
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
        context.startActivity(shareIntent);
        // The done flag is written as soon as startActivity returns, and bindView shows 已完成 for
        // this message from then on.
        context.getSharedPreferences("sharetask", Context.MODE_PRIVATE).edit().putBoolean("" + uiMessage.getMessageId(), true).commit();
    }
}
