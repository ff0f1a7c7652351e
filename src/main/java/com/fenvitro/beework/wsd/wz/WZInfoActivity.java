/*
 * Shows the signed-in account's profile screen: nickname, avatar, region, two money figures and a
 * blurred copy of the avatar as the header background. onCreate sets up the window and layout,
 * then initViews wires the three tiles, starts a worker thread that downloads and blurs the
 * avatar, and sends the first user-info request. Both background paths hand their results to the
 * main thread through the shared handler, which makes every view change they cause. The agency
 * value decides where the withdrawal tile leads, and it is only filled in once the user-info reply
 * arrives. The upgrade screen is opened for a result so the figures can be reloaded after it.
 */
package com.fenvitro.beework.wsd.wz;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.fenvitro.beework.R;
import com.fenvitro.beework.net.HttpClient;
import com.fenvitro.beework.util.BlurUtils;
import com.fenvitro.beework.info.UserInfo2;
import com.fenvitro.beework.main.BaseActivity;

import java.io.File;
import java.util.concurrent.ExecutionException;

import okhttp3.FormBody;

public class WZInfoActivity extends BaseActivity {
       private ImageView backgroundView,headImage;
       private Toolbar toolbar;
       private TextView locationText,accountText,incomeText,nameText;
    private LinearLayout incomeLayout,withdrawalLayout,discipleLayout;
    private  String agency;

    private ProgressBar accountProgress,incomeProgress;

        /**
         * Both screens the withdrawal tile can open are started with this code, so
         * onActivityResult cannot tell which one returned; it only looks at the result code.
         */
        private static final int REQUEST_CODE_UPDATE = 543;
       private static final String BACK_LABEL="返回";
       private Bitmap blurBitmap;
       /**
        * MSG_BLUR_READY tells the handler that blurBitmap has already been set by the worker
        * thread; MSG_USER_INFO carries the parsed reply in msg.obj.
        */
       private static final int MSG_BLUR_READY = 760;
  private static final  int MSG_USER_INFO=234;

              /**
               * Created with the no-argument constructor while the activity is being built, so it
               * is bound to the main looper; the network callback and the blur thread post here
               * instead of touching views themselves.
               */
              private Handler handler=new Handler(){
                  @Override
                  public void handleMessage(Message msg) {
                      switch (msg.what){
                          case MSG_USER_INFO:
                              // Any key may be missing from the reply, and each field is applied
                              // only when its key returns non-null. For example, a reply holding
                              // only "count" updates incomeText and hides incomeProgress, while
                              // accountText keeps its old text and accountProgress keeps spinning.
                              JSONObject jsonObject= (JSONObject) msg.obj;
                          if(jsonObject.getString("count")!=null){

                              incomeText.setText("¥ "+jsonObject.getString("count"));
                              incomeProgress.setVisibility(View.GONE);
                          }
                          if(jsonObject.getString("mone")!=null){

                              accountText.setText("¥ "+jsonObject.getString("mone"));

                              accountProgress.setVisibility(View.GONE);
                          }

                              // Until this is set, clicks on the withdrawal tile do nothing,
                              // because its listener needs a non-empty agency.
                              if(jsonObject.getString("agency")!=null){

                                  agency=jsonObject.getString("agency");

                              }

                              break;
                          case MSG_BLUR_READY:
                              backgroundView.setImageBitmap(blurBitmap);
                              break;
                      }


                  }
              };


       @Override
       protected void onCreate(Bundle savedInstanceState) {
           super.onCreate(savedInstanceState);


           // The translucent status bar flag is only available from API 19, so older devices keep
           // the default status bar.
           if (Build.VERSION.SDK_INT >= 19) { // android 4.4 and above
               getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
           }
           setContentView(R.layout.activity_wzinfo);
           initViews();
       }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode){
            case REQUEST_CODE_UPDATE:
                // WZUserUpdateActivity returns 200 after a successful upgrade, and that triggers a
                // fresh request for the figures; any other result code, including a plain back
                // press, leaves the screen as it is.
                if(resultCode==200){
                  requestUserInfo();
                }
        }
    }

    private void initViews() {
              // httpClient must be created before requestUserInfo runs at the end of this method.
              httpClient=new HttpClient(context);


              backgroundView= (ImageView) findViewById(R.id.activity_wzinfo_bg);
              headImage= (ImageView) findViewById(R.id.activity_wzinfo_head);
              toolbar= (Toolbar) findViewById(R.id.activity_wzinfo_toolbar);
              locationText= (TextView) findViewById(R.id.activity_wzinfo_location);
              accountText= (TextView) findViewById(R.id.activity_wzinfo_account);
              incomeText= (TextView) findViewById(R.id.activity_wzinfo_income);
               incomeLayout= (LinearLayout) findViewById(R.id.activity_wzinfo_linear_income);
               withdrawalLayout= (LinearLayout) findViewById(R.id.activity_wzinfo_linear_withdrawal);
          discipleLayout= (LinearLayout) findViewById(R.id.activity_wzinfo_linear_disciple);

                nameText= (TextView) findViewById(R.id.activity_wzinfo_name);
             accountProgress= (ProgressBar) findViewById(R.id.activity_wzinfo_progress1);
            incomeProgress= (ProgressBar) findViewById(R.id.activity_wzinfo_progress2);


              // Nickname, region and avatar URL are read from the UserInfo2 singleton as they
              // stand; no request is made for them.
              nameText.setText(UserInfo2.getInstance().getUser_nicename());
              setSupportActionBar(toolbar);
                setTitle(BACK_LABEL);
              getSupportActionBar().setDisplayHomeAsUpEnabled(true);
         withdrawalLayout.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 // An agency of exactly "ty" opens the upgrade screen, and any other non-empty
                 // value opens the withdrawal screen. Both are opened for a result with the same
                 // request code.
                 if(!TextUtils.isEmpty(agency)){
                     if(agency.equals("ty")){
                         Intent intent=new Intent(context, WZUserUpdateActivity.class);
                         startActivityForResult(intent, REQUEST_CODE_UPDATE);
                     }else{
                         Intent intent=new Intent(context, WZWithdrawalActivity.class);
                         startActivityForResult(intent, REQUEST_CODE_UPDATE);
                     }
                 }



             }
         });

          discipleLayout.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {

                  Intent intent=new Intent(context, WZDiscipleActivity.class);
                  startActivity(intent);
              }
          });
         incomeLayout.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {

                 Intent intent=new Intent(context, WZIncomeDetailActivity.class);
                 startActivity(intent);
             }
         });
        // The head view loads the avatar through Glide's normal pipeline; the thread below fetches
        // the same URL again as a file so it can be decoded and blurred.
        Glide.with(context).load(UserInfo2.getInstance().getAvatar()).into(headImage);

              locationText.setText(UserInfo2.getInstance().getRegion());


         // download the avatar and blur a scaled-down copy for the header background
         new Thread(new Runnable() {
             @Override
             public void run() {
                 File file;
                 try {
                  // get() blocks until the download finishes, which is why this runs off the main
                  // thread. If the wait is interrupted or the download fails, file becomes null,
                  // the thread exits without posting, and the background stays as the layout set
                  // it.
                  file=    Glide.with(context)
                             .load(UserInfo2.getInstance().getAvatar())
                             .downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                             .get();
                 } catch (InterruptedException e) {
                     e.printStackTrace();
                     file=null;
                 } catch (ExecutionException e) {
                     e.printStackTrace();
                     file=null;
                 }
                 if(file==null){

                     return;
                 }
                 if(file.getPath()==null){

                     return;
                 }
                 try {
                     Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                     if(bitmap!=null){
                     // Each side is cut to a tenth before blurring, so the blur works on far fewer
                     // pixels; for example, a 1080x720 avatar becomes 108x72. An image under 10
                     // pixels on a side gives a 0 dimension, createScaledBitmap throws
                     // IllegalArgumentException, and the catch below swallows it, so no message is
                     // sent.
                     int width = bitmap.getWidth() / 10;
                     int height = bitmap.getHeight() / 10;
                     Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);

                     // blurBitmap is written here, before the message is sent, and is read only by
                     // the handler when it gets MSG_BLUR_READY.
                     blurBitmap = BlurUtils.doBlur(scaledBitmap, 8, true);

                     handler.sendEmptyMessage(MSG_BLUR_READY);

                     }

                 }catch (Exception e){
                     e.printStackTrace();
                 }

             }
         }).start();

          // This first load runs while the blur thread may still be working; the two replies can
          // reach the handler in either order.
          requestUserInfo();
       }

    /**
     * Sends vid and user id. If no vid is stored yet, it returns without making a request;
     * WZLoginActivity stores the vid on a successful login.
     */
    private void requestUserInfo() {
        FormBody.Builder requestBody=new FormBody.Builder();
        if(UserInfo2.getInstance().getVid()==null){
            return;

        }
        requestBody.add("vid",UserInfo2.getInstance().getVid());
        requestBody.add("user_id",UserInfo2.getInstance().getUesr_id());
        httpClient.HttpAsynPostRequest("http://api.example/index.php?g=vsd&m=user&a=user_info", requestBody, false,new HttpClient.HttpCallback() {
            @Override
            public void onFailure(int status) {

            }

            @Override
            public void onSuccess(JSONObject result) {
                // A null reply is dropped, and onFailure is empty, so on either path the progress
                // spinners keep showing.
                if(result!=null){
                    Message message=new Message();
                    message.what=MSG_USER_INFO;
                    message.obj=result;
                    handler.sendMessage(message);
                }

            }
        });
    }



}
