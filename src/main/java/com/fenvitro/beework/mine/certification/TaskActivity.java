/*
 * Shows the user's task list with paging and a blurred copy of the avatar as the header
 * background. A tapped task's images can be downloaded one after another and handed, with the
 * task's text, to an external share screen. Task pages come from a POST keyed by the id of the
 * last loaded task, and each JSON answer goes through a main-thread Handler that fills the header
 * texts and appends rows. Downloading is a chain: each stored image advances imageIndex and
 * requests the next. After the last one the share intent starts and the task is reported as sent;
 * when that report succeeds, the list reloads from the start. taskList, downloadedUris, imageIndex
 * and selectedTask are shared between UI callbacks and OkHttp callback threads.
 */
package com.fenvitro.beework.mine.certification;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.genius.tools.Logger;
import com.genius.tools.ShareUtils;
import com.fenvitro.beework.R;
import com.fenvitro.beework.net.HttpClient;
import com.fenvitro.beework.info.UserInfo2;
import com.fenvitro.beework.main.App;
import com.fenvitro.beework.main.BaseActivity;
import com.fenvitro.beework.util.BlurUtils;
import com.fenvitro.beework.views.CommonDialog;
import com.fenvitro.beework.views.RefreshRecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 我的任务Activity
 */

public class TaskActivity extends BaseActivity {

    /**
     * These are the message codes for handler. MSG_LOAD_TASKS carries the task-list JSONObject in
     * msg.obj. MSG_SET_BACKGROUND carries nothing, and the handler reads blurredBitmap instead.
     */
    private static final int MSG_LOAD_TASKS = 0xBB;
    private static final int MSG_SET_BACKGROUND = 0x2F8;
    private static final String SHARE_TITLE = "朋友圈广告";

    private ImageView headerImage;
    private TextView authTimeText;
    private TextView authNumText;
    private AppBarLayout appBarLayout;
    private ImageView backgroundImage;
    private RefreshRecyclerView recyclerView;
    private Toolbar toolbar;
    private TextView detailText;
    private TextView updateNumText;
    private TextView withdrawalText;

    /**
     * The avatar thread writes this before it sends MSG_SET_BACKGROUND. If the avatar file cannot
     * be decoded, it stays null and that message is never sent.
     */
    private Bitmap blurredBitmap;
    /**
     * Holds the file URIs of selectedTask's images in download order. It is cleared at the start
     * of each run and passed to the share intent once every image is stored.
     */
    private ArrayList downloadedUris;
    /**
     * Index of the next image of selectedTask to fetch; it also serves as the progress value. It
     * is reset to 0 when a run starts and again after the last image.
     */
    private int imageIndex = 0;
    private List<WithdrawalDetail> taskList;
    /**
     * Set on an item tap and read later by the download callbacks and by sendTask, which runs
     * after the share intent is started.
     */
    private WithdrawalDetail selectedTask;
    private TaskAdapter adapter;
    private ProgressDialog progressDialog;
    private CommonDialog confirmDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task);
        // FLAG_TRANSLUCENT_STATUS exists only from API 19, so older devices keep an opaque status
        // bar.
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        // Must exist before any download run, because downloadImages clears it and every stored
        // image is added to it.
        downloadedUris = new ArrayList<>();
        initViews();
    }

    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(SHARE_TITLE);

        headerImage = (ImageView) findViewById(R.id.header);
        authTimeText = (TextView) findViewById(R.id.text_time);
        authNumText = (TextView) findViewById(R.id.text_num);
        appBarLayout = (AppBarLayout) findViewById(R.id.appbarlayout);
        backgroundImage = (ImageView) findViewById(R.id.bg);
        taskList = new ArrayList<>();
        adapter = new TaskAdapter();
        recyclerView = (RefreshRecyclerView) findViewById(R.id.recyclerview);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setLoadMoreEnable(true);
        recyclerView.setFooterResource(R.layout.view_footer_list);
        recyclerView.setOnLoadMoreListener(new RefreshRecyclerView.OnLoadMoreListener() {
            @Override
            public void loadMoreListener() {
                // Pages by the id of the last loaded row, sent as lastid, so each request asks for
                // what follows the rows already shown.
                loadTaskList(taskList.get(taskList.size() - 1).getId());
            }
        });
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // The position comes from getAdapterPosition at click time. The chosen task is
                // kept for the whole download chain that follows.
                selectedTask = taskList.get(position);
                downloadImages();
            }
        });

        detailText = (TextView) findViewById(R.id.text_detail);
        detailText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, IncomeDetailActivity.class);
                startActivity(intent);
            }
        });
        updateNumText = (TextView) findViewById(R.id.text_updatenum);
        updateNumText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAuthStatus();
            }
        });

        withdrawalText = (TextView) findViewById(R.id.text_withdrawal);
        withdrawalText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, WithdrawalActivity.class);
                startActivity(intent);
            }
        });

        Glide.with(context).load(UserInfo2.getInstance().getAvatar()).into(headerImage);
        // Glide's downloadOnly(...).get() blocks until the avatar file is cached, so this work
        // runs on its own thread. The blurred result reaches the views only through the handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap b = BitmapFactory.decodeFile(Glide.with(context).load(UserInfo2.getInstance().getAvatar())
                            .downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get()
                            .getPath());
                    if (b != null) {
                        // Shrinking by 10 (640x480 becomes 64x48) leaves far fewer pixels to blur.
                        // Each side keeps at least 1 px, because createScaledBitmap needs a
                        // positive size.
                        b = Bitmap.createScaledBitmap(b, Math.max(1, b.getWidth() / 10), Math.max(1, b.getHeight() / 10), false);
                        // The result is stored in the field rather than in the message, so the
                        // handler reads blurredBitmap when MSG_SET_BACKGROUND arrives.
                        blurredBitmap = BlurUtils.doBlur(b, 8, true);
                        handler.sendEmptyMessage(MSG_SET_BACKGROUND);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }
        }).start();

        // "0" asks for the first page; load-more calls and the reload after sendTask pass other
        // values.
        loadTaskList("0");
    }

    /**
     * A Handler built without a Looper binds to the Looper of the creating thread. This field is
     * initialised while the activity is constructed on the main thread, so views are touched here
     * safely from background callbacks.
     */
    private Handler handler = new Handler() {
        @Override
        @TargetApi(16)
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_TASKS:
                    JSONObject jsonObject = (JSONObject) msg.obj;
                    // fastjson's getString returns null for a missing key, so each header text is
                    // updated only when its key is present. authnum is also stored in UserInfo2.
                    if (jsonObject.getString("authtime") != null) {
                        authTimeText.setText("认证时间：" + jsonObject.getString("authtime"));
                    }
                    if (jsonObject.getString("authnum") != null) {
                        authNumText.setText("人数：" + jsonObject.getString("authnum"));
                        UserInfo2.getInstance().setAuthnum(jsonObject.getString("authnum"));
                    }
                    // Rows are always appended, never replaced. A page whose result array is
                    // empty, or an answer with no result key, turns load-more off. For example, a
                    // first page of 10 rows followed by a page of 0 rows leaves 10 rows and no
                    // further paging.
                    if (jsonObject.containsKey("result")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("result");
                        // Serialising the array back to text and parsing it with
                        // WithdrawalDetail.class turns the generic JSON into typed rows.
                        taskList.addAll(JSONArray.parseArray(jsonArray.toJSONString(), WithdrawalDetail.class));
                        if (jsonArray.size() < 1) {
                            recyclerView.setLoadMoreEnable(false);
                        }
                    } else {
                        recyclerView.setLoadMoreEnable(false);
                    }
                    recyclerView.notifyData();
                    break;
                case MSG_SET_BACKGROUND:
                    // From API 21 the blurred image goes into the dedicated background ImageView;
                    // on older versions it becomes the AppBarLayout's background drawable instead.
                    if (Build.VERSION.SDK_INT >= 21) {
                        backgroundImage.setImageBitmap(blurredBitmap);
                    } else {
                        appBarLayout.setBackground(new BitmapDrawable(blurredBitmap));
                    }
                    break;
            }
        }
    };

    /**
     * Only the first image is requested here; downloadImage chains the rest. Setting the progress
     * maximum to the image count makes the bar read, for example, 2 of 3 after two images.
     */
    private void downloadImages() {
        downloadedUris.clear();
        imageIndex = 0;
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.setMax(selectedTask.getImgs().size());
        progressDialog.setProgress(0);
        progressDialog.setMessage("正在下载图片……");
        // On Wi-Fi the run starts at once and no network gives a toast. On any other connection it
        // waits for the user to confirm.
        if (App.easyDeviceInfo.getNetworkType().equals("Wifi/WifiMax"))
        {
            progressDialog.show();
            downloadImage(selectedTask.getImgs().get(imageIndex));

        } else if (!App.easyDeviceInfo.isNetworkAvailable()) {
            showToastMessage("当前无网络");
        } else {
            // The dialog is kept in a field so that its own button listeners can dismiss it.
            confirmDialog = new CommonDialog(context)
                    .setContent("当前为非WIFI网络链接，加载图片会消耗流量，是否继续？")
                    .setButton2("是", "#d91e17", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The progress dialog appears only after the user agrees; choosing the
                            // other button leaves nothing downloaded.
                            progressDialog.show();
                            downloadImage(selectedTask.getImgs().get(imageIndex));
                            confirmDialog.dismiss();
                        }
                    })
                    .setButton1("否", null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            confirmDialog.dismiss();
                        }
                    });
            confirmDialog.show();
        }
    }

    /**
     * Asks the server for this user's authorisation status and opens a different screen for each
     * result.
     */
    private void checkAuthStatus() {
        FormBody.Builder body = new FormBody.Builder();
        body.add("user_id", UserInfo2.getInstance().getUesr_id());
        httpClient.HttpAsynPostRequest("http://api.example/index.php?g=Vsd&m=wxauth&a=get_auth_status", body, false, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                // Status "3" opens FailureActivity and "2" opens CancelActivity. Any other
                // non-null value opens UploadActivity with isFirst set to false. A missing status
                // opens nothing, and onFailure does nothing.
                if (jsonObject.getString("status") != null) {
                    if (jsonObject.getString("status").equals("3")) {
                        Intent intent = new Intent(context, FailureActivity.class);
                        startActivity(intent);
                    } else if (jsonObject.getString("status").equals("2")) {
                        Intent intent = new Intent(context, CancelActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(context, UploadActivity.class);
                        intent.putExtra("isFirst", false);
                        startActivity(intent);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode) {

            }
        });
    }

    /**
     * Fetches one URL asynchronously with a new OkHttpClient. On success, the callback stores the
     * file and either requests the next image or, after the last one, shares. On failure, the
     * progress dialog is cancelled and the chain stops; imageIndex keeps its value until the next
     * run resets it.
     */
    private void downloadImage(final String url) {
        Logger.d(url);
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (progressDialog != null)
                    progressDialog.cancel();
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Closing the stream closes the response body, read or not.
                try (InputStream is = response.body().byteStream()) {
                    // the local file name is the part of the URL between the first and the last '-'
                    Logger.d(url.substring(url.indexOf("-") + 1, url.lastIndexOf("-")));
                    // For example, a URL ending in ".../img-abc123-1.jpg" gives the file name
                    // "abc123" inside App.cacheDir.
                    File file = new File(App.cacheDir + File.separator +
                            url.substring(url.indexOf("-") + 1, url.lastIndexOf("-")));
                    // A name that leaves the cache directory is rejected through the same
                    // IOException path as a failed download.
                    if (!isInsideCacheDir(file)) {
                        throw new IOException("Image file name resolves outside the cache directory");
                    }
                    // A file already in the cache is reused without writing. The response body is
                    // then not read. An error answer is handled like a failed download; an image is
                    // written to a ".part" file first and takes its name only when complete, so a
                    // broken one is never reused.
                    if (!file.exists()) {
                        if (!response.isSuccessful()) {
                            throw new IOException("Image download failed: HTTP " + response.code());
                        }
                        File part = new File(file.getPath() + ".part");
                        try (FileOutputStream fos = new FileOutputStream(part)) {
                            byte[] buffer = new byte[2048];
                            int len;
                            while ((len = is.read(buffer)) != -1) {
                                fos.write(buffer, 0, len);
                            }
                            fos.flush();
                        }
                        // renameTo reports failure by returning false rather than by throwing, so
                        // the result has to be checked here.
                        if (!part.renameTo(file)) {
                            throw new IOException("Cannot store the image " + file);
                        }
                    }
                    // Reused cached files and freshly written files are both added, so each image
                    // of the task counts once per run.
                    downloadedUris.add(Uri.fromFile(file));
                    imageIndex++;
                    if (progressDialog != null)
                        progressDialog.setProgress(imageIndex);
                    // The last image is reached when imageIndex equals the image count, for
                    // example 3 of 3. Sharing then happens only if the app is installed, after
                    // which the dialog closes and the index resets. Otherwise the next URL is
                    // requested from this callback thread.
                    if (imageIndex > selectedTask.getImgs().size() - 1) {
                        if (ShareUtils.isWeixinAvilible(context)) {
                            shareToMoments(selectedTask.getContent(), downloadedUris);
                        } else {
                            showToastMessage("未检测到微信应用");
                        }
                        progressDialog.cancel();
                        imageIndex = 0;
                    } else {
                        downloadImage(selectedTask.getImgs().get(imageIndex));
                    }
                } catch (IOException e) {
                    Log.i("beework", "IOException");
                    e.printStackTrace();
                    if (progressDialog != null)
                        progressDialog.cancel();
                }
            }
        });
    }

    /**
     * Canonical paths resolve ".." and symbolic links, so a name such as "../x" fails the check.
     * The trailing separator in the prefix also rejects a sibling such as "cache2/x", which a bare
     * "cache" prefix would match.
     */
    private static boolean isInsideCacheDir(File file) throws IOException {
        String base = new File(App.cacheDir + File.separator).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return file.getCanonicalPath().startsWith(prefix);
    }

    /**
     * Sends all image URIs with ACTION_SEND_MULTIPLE to one fixed component of another app, with
     * the task text in the "Kdescription" extra. startActivity returns at once, so the task is
     * reported as sent without waiting for the share.
     */
    private void shareToMoments(String title, ArrayList<Uri> uris) {
        Intent intent = new Intent();
        ComponentName comp = new ComponentName("com.tencent.mm",
                "com.tencent.mm.ui.tools.ShareToTimeLineUI");
        intent.setComponent(comp);
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("image/*");
        intent.putExtra("Kdescription", title);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        startActivity(intent);

        sendTask();
    }

    /**
     * Reports selectedTask's id for this user. On success, the list is cleared and reloaded from
     * page "0", and paging is turned back on because an earlier empty page may have switched it
     * off.
     */
    private void sendTask() {
        FormBody.Builder body = new FormBody.Builder();
        body.add("tid", selectedTask.getId());
        body.add("user_id", UserInfo2.getInstance().getUesr_id());
        httpClient.HttpAsynPostRequest("http://api.example/index.php?g=Onesend&m=user&a=do_send", body, false, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                taskList.clear();
                loadTaskList("0");
                recyclerView.setLoadMoreEnable(true);
            }

            @Override
            public void onFailure(int statusCode) {

            }
        });
    }

    /**
     * The answer is handed to handler, so rows are added on the main thread whatever thread the
     * callback runs on. A failed request leaves the list unchanged.
     */
    private void loadTaskList(String lastId) {
        FormBody.Builder body = new FormBody.Builder();
        body.add("user_id", UserInfo2.getInstance().getUesr_id());
        body.add("lastid", lastId);
        httpClient.HttpAsynPostRequest("http://api.example/index.php?g=Onesend&m=user&a=task_list", body, false, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                Message message = new Message();
                message.what = MSG_LOAD_TASKS;
                message.obj = jsonObject;
                handler.sendMessage(message);
            }

            @Override
            public void onFailure(int statusCode) {

            }
        });
    }

    /**
     * Reads taskList directly, so rows reflect the list only after the handler calls
     * recyclerView.notifyData.
     */
    private class TaskAdapter extends RecyclerView.Adapter<TaskAdapter.TaskViewHolder> {

        private OnItemClickListener itemClickListener;

        @Override
        public TaskViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_activity_task, parent, false);
            return new TaskViewHolder(view);
        }

        @Override
        public void onBindViewHolder(TaskViewHolder holder, int position) {
            WithdrawalDetail detail = taskList.get(position);
            Glide.with(context).load(detail.getAvatar()).into(holder.avatarImage);
            holder.incomeText.setText("收益：" + detail.getIncome());
            holder.dateFromText.setText("开始日期：" + detail.getStartdate());
            holder.dateToText.setText("结束日期：" + detail.getEnddate());
            holder.timeText.setText("转发时间：" + detail.getSendtime());
            // Status "0" shows as not forwarded in red, and every other value shows as forwarded
            // in green.
            if (detail.getStatus().equals("0")) {
                holder.statusText.setText("未转发");
                holder.statusText.setTextColor(ContextCompat.getColor(context, R.color.bg_red));
            } else {
                holder.statusText.setText("已转发");
                holder.statusText.setTextColor(Color.parseColor("#40e276"));
            }
        }

        @Override
        public int getItemCount() {
            return taskList.size();
        }

        public void setOnItemClickListener(OnItemClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;
        }

        class TaskViewHolder extends RecyclerView.ViewHolder {
            ImageView avatarImage;
            TextView incomeText;
            TextView dateFromText;
            TextView dateToText;
            TextView timeText;
            TextView statusText;

            public TaskViewHolder(View itemView) {
                super(itemView);
                avatarImage = (ImageView) itemView.findViewById(R.id.head);
                incomeText = (TextView) itemView.findViewById(R.id.income);
                timeText = (TextView) itemView.findViewById(R.id.time);
                statusText = (TextView) itemView.findViewById(R.id.status);
                dateFromText = (TextView) itemView.findViewById(R.id.date_from);
                dateToText = (TextView) itemView.findViewById(R.id.date_to);
                // The position is read when the tap happens, so it follows later inserts. While no
                // listener is set, taps do nothing.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (itemClickListener != null)
                            itemClickListener.onItemClick(v, getAdapterPosition());
                    }
                });
            }
        }
    }

    /**
     * Carries the tapped row's position from TaskAdapter to the activity.
     */
    private interface OnItemClickListener {
        void onItemClick(View v, int position);
    }
}
