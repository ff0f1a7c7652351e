/*
 * Lets the user set or reset a custom chat background picture and clear the app cache folder. The
 * background file's name is kept in App.infoPrefs under conversationbg_name and looked up inside
 * the app's files directory, both when the screen loads and when it is reset. Tapping the chooser
 * row opens a full-screen popup whose buttons reset to the default colour, launch pickImage, or
 * cancel. The picked image comes back through onActivityResult, is compressed into the files
 * directory, and its name is saved to the preferences. The cache label shows the folder size and
 * is refreshed after each clear.
 */
package com.fenvitro.beework.mine;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.genius.tools.FileUtils;
import com.genius.tools.FolderUtils;
import com.fenvitro.beework.R;
import com.fenvitro.beework.main.App;
import com.fenvitro.beework.main.BaseActivity;

import java.io.File;

public class GeneralActivity extends BaseActivity {
    private final String title = "通用";
    private LinearLayout topLayout, chooseBgLayout;
    private ImageView bgImage;
    /**
     * Background file resolved once in initViews from the stored name; onActivityResult deletes it
     * before writing a new picture.
     */
    private File bgFile;
    /**
     * Activity reference kept for use inside the popup's click listeners.
     */
    private Context activityContext;
    private PopupWindow bgPopup;
    private View popupView;
    private TextView clearCacheText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general);
        isShowBack(true);
        setTitle(title);
        activityContext = this;
        initViews();
        initPopup();
    }

    private void initViews() {
        topLayout = (LinearLayout) findViewById(R.id.activity_general_linear1);
        chooseBgLayout = (LinearLayout) findViewById(R.id.activity_general_linear2);
        bgImage = (ImageView) findViewById(R.id.activity_general_img);
        clearCacheText = (TextView) findViewById(R.id.activity_general_clear);


        bgFile = new File(getFilesDir().getPath() + File.separator + App.infoPrefs.getString("conversationbg_name", ""));
        // Glide loads the saved background only if the file exists; otherwise the layout's default
        // stays.
        if (bgFile.exists()) {
            Glide.with(GeneralActivity.this).load(bgFile).into(bgImage);
        }
        chooseBgLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bgPopup.showAtLocation(view, Gravity.CENTER, 0, 0);
            }
        });

        clearCacheText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                File cacheFolder = new File(App.cacheDir);
                // Clears only when the folder exists and holds entries; afterwards the folder is
                // checked again, and if entries remain the label shows their remaining size
                // instead of the bare text.
                if (cacheFolder.exists() && cacheFolder.listFiles().length > 0) {
                    FolderUtils.deleteFolderFile(App.cacheDir, false);
                    if (cacheFolder.exists() && cacheFolder.listFiles().length > 0) {
                        long folderSize = FolderUtils.getFolderSize(cacheFolder);
                        clearCacheText.setText("清除缓存(" + FolderUtils.getFormatSize(folderSize) + ")");
                    } else {
                        clearCacheText.setText("清除缓存");
                    }
                    Toast.makeText(GeneralActivity.this, "清除成功", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(GeneralActivity.this, "已经很干净了", Toast.LENGTH_SHORT).show();
                }
            }
        });
        File cacheFolder = new File(App.cacheDir);
        // Initial label: the formatted cache size is appended only when the folder has entries;
        // otherwise the layout's text is kept.
        if (cacheFolder.exists() && cacheFolder.listFiles().length > 0) {
            long folderSize = FolderUtils.getFolderSize(cacheFolder);
            clearCacheText.setText("清除缓存（" + FolderUtils.getFormatSize(folderSize) + ")");
        }
    }

    private void initPopup() {
        popupView = getLayoutInflater().inflate(R.layout.view_pop_select_header, null);
        // The popup fills the whole screen; tapping its background layout dismisses it, as does
        // touching outside it.
        bgPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        bgPopup.setOutsideTouchable(true);
        LinearLayout popupLayout = (LinearLayout) popupView.findViewById(R.id.view_pop_select_header_linear);
        popupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bgPopup.dismiss();
            }
        });
        TextView resetBtn = (TextView) popupView.findViewById(R.id.view_pop_select_header_textView2);
        TextView pickImageBtn = (TextView) popupView.findViewById(R.id.view_pop_select_header_textView3);
        TextView cancelBtn = (TextView) popupView.findViewById(R.id.view_pop_select_header_textView4);
        resetBtn.setText("恢复默认");
        resetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The path is rebuilt from the preference on each tap, so it matches the name last
                // saved in onActivityResult; the stored name is left unchanged and the view falls
                // back to the conversation_bg colour.
                File bgFile = new File(activityContext.getFilesDir().getPath() + File.separator + App.infoPrefs.getString("conversationbg_name", ""));
                if (bgFile.exists()) {
                    bgFile.delete();
                    bgImage.setImageResource(R.color.conversation_bg);
                }
                bgPopup.dismiss();
            }
        });
        pickImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickImage();
                bgPopup.dismiss();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bgPopup.dismiss();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results carrying request code 1212 with non-null data are handled;
        // FileUtils.getRealFilePath turns the returned content Uri into a file path.
        if (requestCode == 1212 && data != null) {
            Uri dataUri = data.getData();
            File originFile = new File(FileUtils.getRealFilePath(this, dataUri));
            if (originFile.exists()) {
                // The current background file is removed before the new one is written.
                if (bgFile.exists()) {
                    bgFile.delete();
                }
                // The compressed copy is written to the files directory under the source file's
                // name, and that name is what gets stored in the preferences; a null bitmap means
                // compression failed and nothing is saved.
                Bitmap bitmap = FileUtils.compByPath(originFile.getPath(), getFilesDir().getPath() + File.separator + originFile.getName());
                if (bitmap != null) {
                    Toast.makeText(GeneralActivity.this, "设置成功", Toast.LENGTH_SHORT).show();
                    bgImage.setImageBitmap(bitmap);
                    App.prefsEditor.putString("conversationbg_name", originFile.getName());
                    App.prefsEditor.commit();
                } else {
                    Toast.makeText(GeneralActivity.this, "设置失败", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(GeneralActivity.this, "背景图片不存在", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
