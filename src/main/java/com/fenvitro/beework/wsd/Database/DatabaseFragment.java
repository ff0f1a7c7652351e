/*
 * Base for the material lists. It fetches pages of items over HTTP, turns each JSON entry into a
 * MaterialItem with a derived file name and a download status, and runs downloads with at most
 * three tasks at once. Network callbacks post to a Handler that appends to items and refreshes the
 * list; subclasses build the views and call loadData. downloadTasks and taskPositions, both keyed
 * by item id, tie a running DownloadTask to the row it updates. The activity's private preferences
 * hold a paused file's progress under its file name, so a later load can offer to resume it.
 */
package com.fenvitro.beework.wsd.Database;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.genius.tools.FileUtils;
import com.fenvitro.beework.R;
import com.fenvitro.beework.net.HttpClient;
import com.fenvitro.beework.utils.MediaStoreUtils;
import com.fenvitro.beework.util.ToastUtils;
import com.fenvitro.beework.main.App;
import com.fenvitro.beework.views.RefreshRecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

/**
 * 素材库
 */
public class DatabaseFragment extends Fragment {

    /**
     * Set by each subclass's onCreateView before it calls loadData; the handler uses both views
     * when a response arrives.
     */
    protected SwipeRefreshLayout refreshLayout;

    protected RefreshRecyclerView recyclerView;

    protected ItemAdapter adapter;
    /**
     * Rows in display order; a row's index here is the position stored in taskPositions and passed
     * to startDownload.
     */
    protected List<MaterialItem> items;

    /**
     * Two distinct codes let handleMessage tell a page to parse apart from a plain refresh.
     */
    private static final int MSG_LOAD_DATA = 0x3cf;
    private static final int MSG_NOTIFY = 0x1ba;

    // 保存下载任务
    protected HashMap<String,DownloadTask> downloadTasks;
    /**
     * Item id to its row index in items. Download callbacks read it to find the row to update, and
     * a reload rewrites it when a new row matches an id that still has a task.
     */
    private HashMap<String,Integer> taskPositions;

    private HttpClient http;
    private OkHttpClient httpClient;

    // 状态：0 已下载，1 未下载，2 下载中，3 已暂停，4 需重新下载
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Handler() binds to the looper of the thread that creates the fragment, so both cases
            // change items and views on that thread.
            switch (msg.what){
                case MSG_LOAD_DATA:
                    JSONObject json = (JSONObject)msg.obj;
                    // A response without a result key ends paging: load-more is turned off and the
                    // list is only refreshed.
                    if (json.containsKey("result")){
                        JSONArray array = json.getJSONArray("result");
                        for (int i = 0; i < array.size(); i++) {
                            MaterialItem item = new MaterialItem();
                            JSONObject object = array.getJSONObject(i);
                            // A missing key leaves that field at its default; downlink is read
                            // without a check below, so each entry needs one.
                            if (object.containsKey("thumb")) item.setThumb(object.getString("thumb"));
                            if (object.containsKey("downlink")) item.setDownlink(object.getString("downlink"));
                            if (object.containsKey("name")) item.setName(object.getString("name"));
                            if (object.containsKey("date")) item.setDate(object.getString("date"));
                            if (object.containsKey("filesize")) item.setFilesize(object.getString("filesize"));

                            // The name runs from the last slash up to the first dot after it, plus
                            // the extension of the whole link. Example: "a/b/clip.mp4" has its
                            // last slash before "clip", so the stem is "/clip" and the name is
                            // "/clip" + "." + "mp4" = "/clip.mp4", slash included. With no dot
                            // after the last slash, the whole tail from the slash is used as the
                            // stem.
                            item.setFileName(item.getDownlink().indexOf(".",item.getDownlink().lastIndexOf("/")) > 0 ?
                                    item.getDownlink().substring(item.getDownlink().lastIndexOf("/"),item.getDownlink().indexOf(".",item.getDownlink().lastIndexOf("/"))) + "." + MimeTypeMap.getFileExtensionFromUrl(item.getDownlink()) :
                                    item.getDownlink().substring(item.getDownlink().lastIndexOf("/")) + "." +MimeTypeMap.getFileExtensionFromUrl(item.getDownlink()));
                            // Saved progress is looked up by file name, the key the pause branch
                            // writes; it stays 0 when nothing was saved or no activity is
                            // attached.
                            if (getActivity() != null) item.setProcess(getActivity().getPreferences(Context.MODE_PRIVATE).getInt(item.getFileName(),0));
                            File file = new File(App.downloadPath + File.separator + item.getFileName());
                            // 进度为0时，二次确认
                            if (item.getProcess() == 0){
                                // With no saved progress, a file already on disk counts as
                                // downloaded (0), otherwise as new (1).
                                if (file.exists()){
                                    item.setStatus(0);
                                }else {
                                    item.setStatus(1);
                                }
                            }else if (file.exists()){
                                item.setStatus(3);
                            }else {
                                item.setStatus(4);
                                if (getActivity() != null) getActivity().getPreferences(Context.MODE_PRIVATE).edit().remove(item.getFileName()).apply();
                                item.setProcess(0);
                            }
                            // 当前正在下载的文件
                            if (object.containsKey("id")) {
                                item.setId(object.getString("id"));
                                // An item whose id still has a live task shows as 2, and its index
                                // in the whole list is recorded for the task's callbacks.
                                for (String id : downloadTasks.keySet()){
                                    if (id.equals(item.getId())){
                                        item.setStatus(2);
                                        // items.size() is this row's index, because the item is
                                        // appended just below.
                                        taskPositions.put(id,items.size());
                                    }
                                }
                            }
                            items.add(item);
                        }
                        // An empty page means the end was reached; load-more stays off until a
                        // pull-to-refresh turns it back on.
                        if (array.size() < 1){
                            recyclerView.setLoadMoreEnable(false);
                        }
                    }else {
                        recyclerView.setLoadMoreEnable(false);
                    }
                    // Runs in both branches, so the spinner stops whether or not the page carried
                    // data.
                    refreshLayout.setRefreshing(false);
                    recyclerView.notifyData();
                    break;
                case MSG_NOTIFY:
                    // Also ends a failed load: the spinner stops and load-more may ask again.
                    refreshLayout.setRefreshing(false);
                    recyclerView.notifyData();
                    break;
            }
        }
    };

    /**
     * Everything the adapter and handler share is created here, before the subclass's onCreateView
     * binds the adapter and starts the first load.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        http = new HttpClient(getContext());
        httpClient = new OkHttpClient();
        items = new ArrayList<>();
        adapter = new ItemAdapter();
        downloadTasks = new HashMap<>();
        taskPositions = new HashMap<>();
    }

    /**
     * Posts type and lastid as a form. The subclasses pass "0" on a fresh load and the last row's
     * id when paging. Both callbacks only post to the handler, so parsing and list changes happen
     * on the handler's thread.
     */
    protected void loadData(final String type,String last){
        FormBody.Builder requestBody = new FormBody.Builder();
        requestBody.add("type",type);
        requestBody.add("lastid",last);
        http.HttpAsynPostRequest("http://materials.example/index.php?g=material&m=material&a=lists", requestBody, false, new HttpClient.HttpCallback() {
            @Override
            public void onFailure(int error) {
                handler.sendEmptyMessage(MSG_NOTIFY);
            }

            @Override
            public void onSuccess(JSONObject json) {
                Message msg = new Message();
                msg.obj = json;
                msg.what = MSG_LOAD_DATA;
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Binds rows from items: the status picks the action label, and a tap reads it again to choose
     * between starting, pausing or doing nothing.
     */
    protected class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemHolder>{

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.item_recyclerview_activity_database,parent,false);
            return new ItemHolder(view);
        }

        @Override
        public void onBindViewHolder(final ItemHolder holder, final int position) {
            final MaterialItem item = items.get(position);
            // A live task's own progress overrides the stored value, so a rebind from the progress
            // callback shows the latest count.
            if (downloadTasks.get(item.getId()) != null) item.setProcess(downloadTasks.get(item.getId()).getProgress());
            Glide.with(getContext()).load(item.getThumb()).placeholder(R.mipmap.activity_database_image).into(holder.thumbView);
            holder.timeView.setText(item.getDate());
            holder.titleView.setText(item.getName());
            // filesize must be a numeric string: it is parsed as a double for the size label here
            // and as an int for the bar's maximum below.
            holder.sizeView.setText(FileUtils.getFormatSize(Double.parseDouble(item.getFilesize())));
            // Reset on every bind, because a recycled holder may come from a downloaded row whose
            // bar was hidden.
            holder.progressView.setVisibility(View.VISIBLE);
            switch (item.getStatus()){
                case 0:
                    holder.progressView.setVisibility(View.INVISIBLE);
                    holder.actionView.setText("已下载");
                    break;
                case 1:
                    holder.actionView.setText("下载");
                    break;
                case 2:
                    holder.actionView.setText("暂停");
                    break;
                case 3:
                    holder.actionView.setText("继续");
                    break;
                case 4:
                    holder.actionView.setText("重新下载");
                    break;
            }
            // The bar's maximum is filesize, so progress is on the same scale: filesize "2048"
            // with progress 512 fills a quarter of the bar.
            holder.progressView.setMax(Integer.parseInt(item.getFilesize()));
            holder.progressView.setProgress(item.getProcess());
            holder.actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The status is read when the tap happens, not at bind time, so the tap acts
                    // on whatever state the item has reached since.
                    switch (item.getStatus()){
                        case 1:
                            holder.actionView.setText("暂停");
                            startDownload(item,position);
                            break;
                        case 3:
                            holder.actionView.setText("暂停");
                            startDownload(item,position);
                            break;
                        case 4:
                            holder.actionView.setText("暂停");
                            startDownload(item,position);
                            break;
                        case 0:
                            holder.progressView.setVisibility(View.INVISIBLE);
                            holder.actionView.setText("已下载");
                            break;
                        case 2:
                            holder.actionView.setText("继续");
                            // Pausing cancels and forgets the task, then stores its progress under
                            // the file name; the next load finds both the key and the file and
                            // marks the row resumable (3).
                            if (downloadTasks.get(item.getId()) != null){
                                downloadTasks.get(item.getId()).cancelDownload();
                                downloadTasks.remove(item.getId());
                            }
                            SharedPreferences.Editor editor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
                            editor.putInt(item.getFileName(),item.getProcess());
                            editor.apply();
                            item.setStatus(3);
                            break;
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        class ItemHolder extends RecyclerView.ViewHolder {

            private ImageView thumbView;
            private TextView titleView,sizeView,timeView,actionView;
            private ProgressBar progressView;

            public ItemHolder(View itemView) {
                super(itemView);
                thumbView = (ImageView) itemView.findViewById(R.id.image);
                titleView = (TextView) itemView.findViewById(R.id.text_title);
                sizeView = (TextView) itemView.findViewById(R.id.text_size);
                timeView = (TextView) itemView.findViewById(R.id.text_time);
                actionView = (TextView) itemView.findViewById(R.id.text_download);
                progressView = (ProgressBar) itemView.findViewById(R.id.progressbar);
            }
        }
    }

    // 开始下载
    private void startDownload(final MaterialItem item, final int position){
        // With three tasks already in the map the request is refused, and the rebind turns the
        // "暂停" label set on tap back to the item's unchanged status.
        if (downloadTasks.size() > 2){
            ToastUtils.showToast(getContext(),"当前已达最大下载队列");
            recyclerView.notifyItemChanged(position);
            return;
        }
        // Status 2 is set before the rebind so the row shows its pause label at once.
        item.setStatus(2);
        recyclerView.notifyItemChanged(position);
        // The item's current progress is passed along with the link and file name; for a new (1)
        // or restarted (4) item it is 0.
        DownloadTask downloadTask = new DownloadTask(item.getDownlink(), item.getProcess(), item.getFileName(),new DownloadTask.DownloadListener() {
            @Override
            public void success(MediaType e) {
                // 下载完成
                if (getActivity() != null){
                    // Dropping the saved progress means a later load sees 0 and, finding the file,
                    // marks the row downloaded.
                    SharedPreferences.Editor editor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
                    editor.remove(item.getFileName());
                    editor.apply();
                    downloadTasks.remove(item.getId());
                    // The row is found through taskPositions, not the captured position, since a
                    // reload may have moved it; the size check skips the update when the list is
                    // now shorter.
                    final int pos = taskPositions.get(item.getId());
                    if (items.size() > pos){
                        items.get(pos).setProcess(0);
                        items.get(pos).setStatus(0);
                        File file = new File(App.downloadPath + File.separator + item.getFileName());
                        // An image whose name lacks the reported subtype is copied under a longer
                        // name, and the copy is registered: "pic.jpg" reported as image/jpeg
                        // becomes "pic.jpg.jpeg", since "jpg" does not end with "jpeg".
                        if (e.type().equals("image")){
                            if ( !(file.getName().endsWith(e.subtype()))){
                                FileUtils.copyFile(file.getPath(),file.getPath() + "." + e.subtype());
                                file = new File(file.getPath() + "." + e.subtype());
                            }
                            MediaStoreUtils.insertImageToMediaStore(getContext(),file.getPath(),file.lastModified(),e.toString());
                        }else if (e.type().equals("video")){
                            MediaStoreUtils.insertVideoToMediaStore(getContext(),file.getPath(),file.lastModified(),0,e.toString());
                        }
                        // Scanning runs for every finished file, whatever its type.
                        MediaStoreUtils.scanFile(getContext(),file.getPath());
                        // The row refresh and the toast touch views, so they are posted to the UI
                        // thread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                recyclerView.notifyItemChanged(taskPositions.get(item.getId()));
                                ToastUtils.showToast(getContext(),"文件已下载到 " + App.downloadPath + File.separator + items.get(pos).getFileName());
                            }
                        });
                    }
                }
            }

            @Override
            public void progress(int progress) {
                // 列表滑动时不刷新条目
                if (items.size() > position){
                    if (getActivity() != null){
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!recyclerView.isScrolling){
                                    // The row is looked up by id when the runnable runs, so
                                    // progress lands on the right row even after a reload has
                                    // changed its index.
                                    recyclerView.notifyItemChanged(taskPositions.get(item.getId()));
                                }
                            }
                        });
                    }
                }
            }
        });
        // Both maps are filled by id here; the callbacks find the row through taskPositions and
        // the binder reads progress through downloadTasks.
        downloadTasks.put(item.getId(),downloadTask);
        taskPositions.put(item.getId(),position);
    }
}
