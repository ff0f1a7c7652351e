/*
 * Wraps OkHttp for the app's server calls: async and sync form POSTs that decode the {code, msg,
 * data} JSON reply, a file download, a single image upload, and a chained upload of several files
 * to Qiniu. Each Qiniu file first fetches a token with the sync POST. OkHttp and the upload
 * threads report back off the main thread, so toasts and the shared progressDialog are driven
 * through messages to handler, which runs on the constructing thread's Looper. The Qiniu chain
 * keeps its position in uploadedCount and files, which the handler also reads for its progress
 * text. Callbacks are invoked on the worker thread that finished the work.
 */
package com.fenvitro.beework.net;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.genius.tools.FileUtils;
import com.genius.tools.Logger;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.fenvitro.beework.info.UserInfo2;
import com.fenvitro.beework.login.StartActivity;
import com.fenvitro.beework.login.VerifyActivity;
import com.fenvitro.beework.login.WaitAllocateActivity;
import com.fenvitro.beework.main.App;
import com.fenvitro.beework.main.AppManager;
import com.fenvitro.beework.util.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 该类是以OkHttp开源框架为基础的HTTP请求类
 */
public class HttpClient {
    /**
     * onFailure gets FAILURE, NO_NETWORK or the server's own code. onSuccess gets the reply's
     * "data" object, null after a download, or an object built here for Qiniu uploads.
     */
    public interface HttpCallback {
        void onFailure(int code);
        void onSuccess(JSONObject data);
    }
    /**
     * Shared by both POST methods with 10 s connect and write timeouts and a 30 s read timeout.
     * The download and image upload build default clients of their own instead.
     */
    private OkHttpClient client;
    private Request request;
    private Context context;
    /**
     * One dialog shared by the POST, upload and handler code. Showing a new one replaces the
     * reference, and any MSG_TOAST cancels it.
     */
    private ProgressDialog progressDialog;
    private final int MSG_SHOW_PROGRESS = 0;
    private final int MSG_TOAST = 1;
    private final int MSG_DISMISS_PROGRESS = 2;
    private final int MSG_UPDATE_PROGRESS = 3;
    /**
     * These negative values are kept apart from the server codes 0, 99, 101, 112 and 113 handled
     * below.
     */
    private static final int FAILURE = -1;
    private static final int NO_NETWORK = -2;
    /**
     * Serves as the index of the next Qiniu file and the number of files already finished, and is
     * read again by MSG_UPDATE_PROGRESS.
     */
    private int uploadedCount;
    private List<File> files;
    public HttpClient(Context context) {
        this.context = context;

        //设置连接、写入和读取超时
        client =  new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
    }
    //以异步的方式请求数据,可选带上进度对话框
    public void HttpAsynPostRequest(String url ,FormBody.Builder fields,boolean isDialog,final HttpCallback callback){
        // With no network, the method shows a toast and calls onFailure(NO_NETWORK) on the
        // caller's thread. No dialog is shown and no request is sent.
        if (!App.easyDeviceInfo.isNetworkAvailable()){
            ToastUtils.showToast(App.appContext,"当前网络不可用");
            callback.onFailure(NO_NETWORK);
            return;
        }
        Logger.d("请求的接口地址："+url);
        if (isDialog){
            // The dialog is requested through the handler so that this method does not have to run
            // on the main thread.
            handler.sendEmptyMessage(MSG_SHOW_PROGRESS);
        }

        //给请求参数带上当前用户的身份标识
        if (UserInfo2.getInstance().getUtoken() != null) {
            // Fields are appended to the caller's builder, so utoken is sent only while the user
            // has one, and android-version is always sent.
            fields.add("utoken",UserInfo2.getInstance().getUtoken());
        }
        //给请求参数带上APP版本信息
        fields.add("android-version", App.easyDeviceInfo.getAppVersion());

        request = new Request.Builder()
                .url(url)
                .post(fields.build())
                .build( );

        // Enqueued calls report on an OkHttp worker thread. UI changes therefore go through
        // handler, while callbacks and activity starts run directly on that thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The toast includes the exception text. MSG_TOAST also closes the dialog opened
                // above.
                Message message = new Message();
                message.obj = "请求服务器失败"+e.getMessage();
                message.what = MSG_TOAST;
                handler.sendMessage(message);
                Logger.d("请求服务器失败:"+e.getMessage());
                callback.onFailure(FAILURE);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()){
                    String result = response.body().string();
                    Logger.d("服务器返回的数据（未解析）："+ result);
                    //将请求得到的字符串转JSONObject对象
                    JSONObject jsonObject = parseJson(result);
                    if (jsonObject!=null){
                        Logger.d("请求服务器成功："+jsonObject.toJSONString());
                        String msg = jsonObject.getString("msg");

                        int code = jsonObject.getInteger("code");
                        // This toast message is built for every code, but code 0 never sends it.
                        Message message = new Message();
                        message.obj = msg;
                        message.what = MSG_TOAST;
                        if (code==0){
                            // On success the callback gets "data", which may be null, and the
                            // dialog is closed only after it returns.
                            callback.onSuccess(jsonObject.getJSONObject("data"));
                            cancelDialog();
                        }else if (code==99){//跳转到登录界面重新登录
                            // Codes 99 and 101 both show the server message, close all tracked
                            // activities and restart at StartActivity. Neither calls the callback.
                            handler.sendMessage(message);
                            AppManager.getInstance().closeAllActivity();
                            Intent intent = new Intent(context, StartActivity.class);
                            context.startActivity(intent);
                        }else if (code==101){
                            AppManager.getInstance().closeAllActivity();
                            handler.sendMessage(message);

                            Intent intent = new Intent(context, StartActivity.class);
                            context.startActivity(intent);
                        }else if (code==112){
                            //保存返回的用户数据，进入验证界面
                            UserInfo2.getInstance().setData(jsonObject.getJSONObject("data"));

                            handler.sendMessage(message);

                            Intent intent = new Intent(context, VerifyActivity.class);
                            intent.putExtra("enterVerifyView","true");
                            context.startActivity(intent);
                            AppManager.getInstance().closeAllActivity();
                        }else if (code==113){
                            //进入等待分配界面
                            handler.sendMessage(message);

                            // Code 113 moves to WaitAllocateActivity. Like codes 99, 101 and 112,
                            // it calls neither callback method.
                            Intent intent = new Intent(context, WaitAllocateActivity.class);
                            context.startActivity(intent);
                            AppManager.getInstance().closeAllActivity();
                        }else{ //其他错误
                            // Any other code goes to the caller as onFailure(code) and shows the
                            // server's msg.
                            callback.onFailure(code);
                            handler.sendMessage(message);
                        }
                    }else {
                        Message message = new Message();
                        message.obj = "返回的数据类型有误";
                        message.what = MSG_TOAST;
                        handler.sendMessage(message);
                        Logger.d("返回的数据类型有误");
                        callback.onFailure(FAILURE);
                    }
                }else {
                    // On a non-2xx status, the body is only logged and the caller gets FAILURE.
                    Logger.d(response.body().string());
                    Message message = new Message();
                    message.obj = "请求服务器失败";
                    message.what = MSG_TOAST;
                    handler.sendMessage(message);
                    callback.onFailure(FAILURE);
                    Logger.d("请求服务器失败");
                }
            }
        });
    }
    //以同步的方式请求数据，不带上进度对话框
    public  JSONObject httpSynPostRequest(String url , FormBody.Builder fields){

        //给请求参数带上当前用户的身份标识
        if (UserInfo2.getInstance().getUtoken() != null) {
            // This method blocks on execute(), so call it from a background thread, as
            // uploadQiniuFile does. Unlike the async form, it adds no android-version, shows no
            // dialog and does not act on codes such as 99 or 112.
            fields.add("utoken",UserInfo2.getInstance().getUtoken());
        }

        request = new Request.Builder()
                .url(url)
                .post(fields.build())
                .build( );
        try {
            Response response = client.newCall(request).execute();
            if(response.isSuccessful()){
                String result = response.body().string();
                Logger.d("服务器返回的数据（未解析）："+ result);
                JSONObject ret = parseJson(result);
                // The code is read as a string, so both a numeric 0 and "0" count as success.
                if (ret != null && "0".equals(ret.getString("code"))){
                    return ret.getJSONObject("data");
                }else{
                    // On failure the toast shows the server's msg, or a fixed text when the body
                    // was not JSON. Either toast also closes any open dialog.
                    String msg = ret == null ? "返回的数据类型有误" : ret.getString("msg");
                    Message message = new Message();
                    message.obj = msg;
                    message.what = MSG_TOAST;
                    handler.sendMessage(message);
                }
            }else {
                Message message = new Message();
                message.obj = "请求服务器失败";
                message.what = MSG_TOAST;
                handler.sendMessage(message);
                Logger.d("请求服务器失败");
            }
        } catch (IOException e) {
            // Network errors and timeouts end here, and the method returns null like every other
            // failure.
            e.printStackTrace();
            Message message = new Message();
            message.obj = "请求服务器失败";
            message.what = MSG_TOAST;
            handler.sendMessage(message);
        }
        return null;
    }
    //返回的不是JSON对象（如错误页面）时得到null
    private static JSONObject parseJson(String result){
        try {
            // fastjson throws JSONException on text that is not JSON, which becomes null for the
            // caller.
            return JSON.parseObject(result);
        } catch (JSONException e) {
            return null;
        }
    }
    public  void cancelDialog(){
        // Only posts a message, so it can be called from any thread, and it does nothing if no
        // dialog is showing.
        handler.sendEmptyMessage(MSG_DISMISS_PROGRESS);
    }
    /*下载网络上的文件到指定路径*/
    public void downloadFile(String url,String savePath,final HttpCallback callback ){

        // The dialog is built and shown right away, so this method must be called on the main
        // thread.
        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMessage("正在下载...");
        dialog.setProgress(0);
        dialog.setCancelable(false);
        // Both progress and max are set in KB, which the format prints as "done kb/total kb".
        dialog.setProgressNumberFormat("%1d kb/%2d kb");
        dialog.show();

        OkHttpClient upclient = new OkHttpClient();
        upclient.connectTimeoutMillis();
        Request request1 = new Request.Builder()
                .url(url)
                .build( );
        upclient.newCall(request1).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                dialog.cancel();
                callback.onFailure(FAILURE);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()){
                    File saveFile = new File(savePath);
                    // contentLength is -1 when the size is unknown, and -1/1024 makes the max 0. A
                    // 3,145,728-byte body gives a max of 3072.
                    int totalSize = (int) response.body().contentLength();
                    dialog.setMax(totalSize/1024);
                    InputStream is = response.body().byteStream();
                    byte[] buffer = new byte[1024];
                    int len = 0,progressLen = 0;
                    FileOutputStream fos = new FileOutputStream(saveFile);
                    try {
                        while ((len = is.read(buffer))!=-1){
                            fos.write(buffer,0,len);
                            progressLen += len;
                            // Progress counts whole KB, so after 1,536 bytes it shows 1.
                            dialog.setProgress(progressLen/1024);
                        }
                    } catch (IOException e) {
                        //下载中断：删掉不完整的文件
                        fos.close();
                        // The partial file is removed, and failure is handled through onFailure,
                        // which cancels the dialog and reports FAILURE.
                        saveFile.delete();
                        onFailure(call, e);
                        return;
                    }
                    fos.close();
                    Logger.d("文件下载完成……");
                    dialog.cancel();
                    // A finished download calls onSuccess with null, since there is no JSON to
                    // pass on.
                    callback.onSuccess(null);
                }else {
                    response.close();
                    // The response is closed first, then a non-2xx status goes down the same
                    // failure path.
                    onFailure(call, new IOException("HTTP " + response.code()));
                }
            }
        });
    }
    //上传单张图片
    public void uploadFile(final File file, final String url, final MultipartBody.Builder builder, final HttpCallback callback ){
        // A null file only shows a toast and returns; neither callback method is called.
        if (file ==null){
            ToastUtils.showToast(App.appContext,"获取文件失败");
            return;
        }
        progressDialog = ProgressDialog.show(context, "", "正在上传中……", false, false);
        // Compression and the multipart build run off the caller's thread, while the dialog above
        // is shown on it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The compressed copy is written into the cache directory under the original name,
                // and f points at that copy for the upload.
                FileUtils.compByPath(file.getPath(),App.cacheDir+File.separator+file.getName());
                //采用压缩存储
                File f = new File(App.cacheDir,file.getName());

                OkHttpClient client = new OkHttpClient();
                MediaType mediaType = MediaType.parse("image/*; charset=utf-8");
                builder.setType( MultipartBody.FORM); //使用表单的方式提交数据
                // Each call appends utoken and user_id to the caller's builder.
                builder.addFormDataPart("utoken", UserInfo2.getInstance().getUtoken()); //添加服务器必要的参数 utoken
                builder.addFormDataPart("user_id", UserInfo2.getInstance().getUesr_id()); //添加服务器必要的参数 user_id
                builder.addFormDataPart("img", f.getName(), RequestBody.create(mediaType,f)); //上传的表单字段名为 img
                MultipartBody body = builder.build();

                client.newCall(new Request.Builder().url(url).post(body)
                        .build()).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message message = new Message();
                        message.obj = "请求服务器失败";
                        message.what = MSG_TOAST;
                        handler.sendMessage(message);
                        progressDialog.cancel();
                        callback.onFailure(FAILURE);
                    }
                    @Override
                    public void onResponse(Call call, Response res) throws IOException {
                        String result =  res.body().string();
                        //将请求得到的字符串转JSONObject对象，错误页面按请求失败处理
                        JSONObject jsonObject = res.isSuccessful() ? parseJson(result) : null;
                        if (jsonObject == null) {
                            onFailure(call, new IOException("返回的数据类型有误"));
                            return;
                        }
                        Logger.d("请求服务器成功："+jsonObject.toJSONString());
                        String msg = jsonObject.getString("msg");
                        int code = jsonObject.getInteger("code");
                        if (code==0){
                            //请求成功
                            if (jsonObject.getJSONObject("data")!=null){
                                callback.onSuccess(jsonObject.getJSONObject("data"));
                            }
                        }else { //其他错误
                            Message message = new Message();
                            message.obj = msg;
                            message.what = MSG_TOAST;
                            handler.sendMessage(message);
                            callback.onFailure(code);
                        }
                        progressDialog.cancel();
                    }
                });
            }
        }).start();
    }

    public void uploadFilesToQiniu(List<File> files, final FormBody.Builder builder, boolean isDialog, final HttpCallback callback){
        // The count is reset so that the chain and the dialog text both start at 0, for example
        // "0/3".
        uploadedCount = 0;
        if (isDialog){
            progressDialog = ProgressDialog.show(context, "", "正在上传中（"+uploadedCount+"/"+files.size()+"）", false, false);
        }
        this.files = files;
        // Only the first file is checked for existence. An empty list, or a missing first file,
        // reports completion at once without uploading anything.
        if (files.size() > 0 && files.get(uploadedCount).exists()){
            uploadQiniuFile(files.get(uploadedCount), builder, callback);
        }else{
            // Built by hand to give the caller the same "isover" flag a finished chain reports.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("isover","ok");
            cancelDialog();
            callback.onSuccess(jsonObject);
        }
    }
    private void uploadQiniuFile(final File file, final FormBody.Builder builder, final HttpCallback callback){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The token request sends clear=1 for the first file of a batch and clear=0 for
                // each later one.
                if (uploadedCount==0){
                    builder.add("clear","1");
                }else{
                    builder.add("clear","0");
                }
                // The token reply's data is expected to hold "uptoken" and "name", and "name"
                // becomes the storage key.
                final JSONObject jsonObject = httpSynPostRequest("http://api.example/index.php?g=upload&m=upload&a=qiniu_uptoken",builder);
                if (jsonObject!=null){
                    FileUtils.compByPath(file.getPath(),App.cacheDir+File.separator+file.getName());
                    File f = new File(App.cacheDir,file.getName());
                    // The compressed cache copy is uploaded, and the last null means no extra
                    // upload options are given.
                    App.uploadManager.put(f, jsonObject.getString("name"), jsonObject.getString("uptoken"),
                            new UpCompletionHandler() {
                                @Override
                                public void complete(String key, ResponseInfo info, org.json.JSONObject response) {
                                    Logger.d(key + ",\r\n info =" + info + ",\r\n response = " + response);
                                    if (info.isOK()){
                                        final JSONObject jsonObject=new JSONObject();
                                        // Each finished file gets its own onSuccess with its CDN
                                        // URL. With three files, the first two report isover "no"
                                        // and the third reports "ok".
                                        jsonObject.put("url","http://cdn.example/"+key);
                                        jsonObject.put("isover","no");
                                        Logger.d("url = "+jsonObject.getString("url"));
                                        // The count is bumped before the next upload starts, so
                                        // each file is uploaded only after the previous one has
                                        // finished.
                                        uploadedCount ++;
                                        if (uploadedCount < files.size()){
                                            uploadQiniuFile(files.get(uploadedCount),builder,callback);
                                            // The handler reads uploadedCount only when it handles
                                            // this message, so after the first of three files it
                                            // shows "1/3".
                                            handler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
                                        }else{
                                            cancelDialog();
                                            jsonObject.put("isover","ok");
                                        }
                                        callback.onSuccess(jsonObject);

                                    }else { //上传失败
                                        // A failed file ends the chain, and later files are not
                                        // tried. The toast also closes the dialog.
                                        Message message = new Message();
                                        message.obj = "上传图片失败";
                                        message.what = MSG_TOAST;
                                        handler.sendMessage(message);
                                        Logger.d("上传图片失败");
                                        callback.onFailure(FAILURE);
                                    }
                                }
                            }, null);
                }else{
                    // httpSynPostRequest has already shown its own toast, so the chain only
                    // reports FAILURE and stops.
                    callback.onFailure(FAILURE);
                }
            }
        }).start();
    }
    /**
     * The field is initialised before the constructor body runs. new Handler() binds to the Looper
     * of the constructing thread, so HttpClient must be created on a thread that has one.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MSG_TOAST:
                    // Every toast first closes any showing dialog, which is how the error paths
                    // end their progress display.
                    if (progressDialog!=null&&progressDialog.isShowing()){
                        progressDialog.cancel();
                    }
                    ToastUtils.showToast(App.appContext,msg.obj.toString());
                    break;

                case MSG_SHOW_PROGRESS:
                    //已有对话框在显示时沿用它，免得前一个再也关不掉
                    if (progressDialog!=null&&progressDialog.isShowing()){
                        // An already-showing dialog is reused, so the reference is never
                        // overwritten while that dialog is still on screen.
                        break;
                    }
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setCancelable(false);
                    progressDialog.setMessage("正在请求服务器……");
                    progressDialog.show();
                    break;

                case MSG_DISMISS_PROGRESS:
                    if (progressDialog!=null&&progressDialog.isShowing()){
                        progressDialog.cancel();
                    }
                    break;

                case MSG_UPDATE_PROGRESS:
                    if (progressDialog!=null&&progressDialog.isShowing()){
                        // The text is rebuilt from the shared uploadedCount and files fields at
                        // the moment the message is handled.
                        progressDialog.setMessage("正在上传中（"+uploadedCount+"/"+files.size()+"）");
                    }
                    break;
            }
        }
    };
}
