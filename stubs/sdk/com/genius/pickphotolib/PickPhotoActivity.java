// Replacement for the genius pick-photo library: PickPhotoActivity, a grid of the device's images (from MediaStore)
// where the user ticks at most PickPhotoConfig.getMax() and "完成" hands the paths to PhotoPicker. Views are built in code.
package com.genius.pickphotolib;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

public class PickPhotoActivity extends Activity {

    private final ArrayList<String> photos = new ArrayList<>();
    private final ArrayList<String> selected = new ArrayList<>();

    private TextView doneText;
    private PhotoAdapter adapter;
    private int cellSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        float density = getResources().getDisplayMetrics().density;
        cellSize = getResources().getDisplayMetrics().widthPixels / 3;

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        LinearLayout bar = new LinearLayout(this);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(Color.parseColor("#333333"));
        int padding = (int) (12 * density);
        bar.setPadding(padding, padding, padding, padding);

        TextView titleText = new TextView(this);
        titleText.setText("选择图片");
        titleText.setTextColor(Color.WHITE);
        titleText.setTextSize(18);
        bar.addView(titleText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        doneText = new TextView(this);
        doneText.setTextColor(Color.WHITE);
        doneText.setTextSize(16);
        doneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotoPicker.getInstance().finishSelect(new ArrayList<>(selected));
                finish();
            }
        });
        bar.addView(doneText);
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        GridView gridView = new GridView(this);
        gridView.setNumColumns(3);
        adapter = new PhotoAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = photos.get(position);
                if (selected.contains(path)) {
                    selected.remove(path);
                } else if (selected.size() >= PickPhotoConfig.getInstance().getMax()) {
                    Toast.makeText(PickPhotoActivity.this, "最多只能选择" + PickPhotoConfig.getInstance().getMax() + "张图片", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    selected.add(path);
                }
                updateDoneText();
                adapter.notifyDataSetChanged();
            }
        });
        root.addView(gridView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        TextView emptyText = new TextView(this);
        emptyText.setText("没有找到图片");
        emptyText.setGravity(Gravity.CENTER);
        root.addView(emptyText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        gridView.setEmptyView(emptyText);

        setContentView(root);
        loadPhotos();
        updateDoneText();
    }

    /**
     * 从媒体库读出全部图片，新的在前
     */
    private void loadPhotos() {
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (path != null && new File(path).exists()) {
                    photos.add(path);
                }
            }
            cursor.close();
        }
        adapter.notifyDataSetChanged();
    }

    private void updateDoneText() {
        doneText.setText("完成(" + selected.size() + "/" + PickPhotoConfig.getInstance().getMax() + ")");
    }

    private class PhotoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Object getItem(int position) {
            return photos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FrameLayout cell = (FrameLayout) convertView;
            if (cell == null) {
                cell = new FrameLayout(PickPhotoActivity.this);
                cell.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
                ImageView imageView = new ImageView(PickPhotoActivity.this);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setId(android.R.id.icon);
                cell.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                TextView checkText = new TextView(PickPhotoActivity.this);
                checkText.setText("已选");
                checkText.setTextColor(Color.WHITE);
                checkText.setBackgroundColor(Color.parseColor("#8800AA00"));
                checkText.setGravity(Gravity.CENTER);
                cell.addView(checkText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            String path = photos.get(position);
            Glide.with(PickPhotoActivity.this).load(new File(path)).into((ImageView) cell.getChildAt(0));
            cell.getChildAt(1).setVisibility(selected.contains(path) ? View.VISIBLE : View.GONE);
            return cell;
        }
    }
}
