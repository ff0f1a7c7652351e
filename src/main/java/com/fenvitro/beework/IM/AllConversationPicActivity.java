/*
 * Shows a grid of the images carried as image messages in the "datas" extra, and opens a full
 * preview on tap. onCreate copies each message's remote URI string into imageUrls, which both the
 * adapter and the click handler read. The adapter is attached only after the list is filled, so no
 * refresh call is needed. An empty list shows the placeholder view instead of images.
 */
package com.fenvitro.beework.IM;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.fenvitro.beework.R;
import com.fenvitro.beework.main.BaseActivity;
import com.fenvitro.beework.other.ImagePreviewActivity;

import java.util.ArrayList;

import io.rong.message.ImageMessage;

/**
 * 群聊中的全部图片，extra "datas" 为 ImageMessage 列表，点击进入大图预览
 */
public class AllConversationPicActivity extends BaseActivity {
    /**
     * Holds one URL per message that has a remote URI; grid positions index into it directly.
     */
    private ArrayList<String> imageUrls = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_conversation_pic);
        setTitle("聊天图片");
        isShowBack(true);

        ArrayList<ImageMessage> messages = getIntent().getParcelableArrayListExtra("datas");
        if (messages != null) {
            for (ImageMessage message : messages) {
                // Messages without a remote URI are skipped, so a grid position may differ from
                // the message's index in the extra.
                if (message.getRemoteUri() != null) {
                    imageUrls.add(message.getRemoteUri().toString());
                }
            }
        }
        findViewById(R.id.activity_all_conversation_pic_empty).setVisibility(imageUrls.isEmpty() ? View.VISIBLE : View.GONE);

        GridView gridView = (GridView) findViewById(R.id.activity_all_conversation_pic_gridview);
        gridView.setAdapter(new PicAdapter());
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(AllConversationPicActivity.this, ImagePreviewActivity.class);
                intent.putStringArrayListExtra("datas", imageUrls);
                // The preview gets the whole list plus the tapped URL itself as "index", not a
                // number; e.g. tapping position 2 passes imageUrls.get(2).
                intent.putExtra("index", imageUrls.get(position));
                startActivity(intent);
            }
        });
    }

    private class PicAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return imageUrls.size();
        }

        @Override
        public Object getItem(int position) {
            return imageUrls.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(AllConversationPicActivity.this).inflate(R.layout.item_gridview_activity_all_conversation_pic, parent, false);
            }
            // The item layout's root is cast straight to ImageView, so a recycled view is reused
            // as is and Glide replaces its image.
            Glide.with(AllConversationPicActivity.this).load(imageUrls.get(position)).into((ImageView) convertView);
            return convertView;
        }
    }
}
