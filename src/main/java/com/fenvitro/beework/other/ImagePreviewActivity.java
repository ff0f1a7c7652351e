/*
 * Full-screen pager preview for a list of image URLs from the intent, opening at the image whose
 * URL equals the "index" extra. One TouchImageView is built per URL in onCreate and reused as that
 * page's view. ImagePagerAdapter loads the image with Glide when a page is instantiated and clears
 * it when the page is destroyed, so only pages near the current one hold images. A menu item shows
 * the 1-based position over the total and is updated on each page change. Glide's memory cache is
 * cleared on creation and again in onDestroy.
 */
package com.fenvitro.beework.other;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.genius.pickphotolib.TouchImageView;
import com.fenvitro.beework.R;
import com.fenvitro.beework.main.BaseActivity;

import java.util.ArrayList;

/*
from intent:
"datas"         ArrayList<String>
"index"         String (url of the image shown first)
 */

public class ImagePreviewActivity extends BaseActivity {

    private final String pageTitle = "预览图像";

    private ViewPager viewPager;
    private MenuItem menuItem;

    private ImagePagerAdapter pagerAdapter;
    /**
     * Views are indexed exactly like imageUrls; the adapter relies on that to pair each view with
     * its URL.
     */
    private ArrayList<TouchImageView> touchImages;
    private int currentIndex;

    private ArrayList<String> imageUrls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview);
        setTitle(pageTitle);
        isShowBack(true);

        // Clears Glide's memory cache before any image is loaded.
        Glide.get(ImagePreviewActivity.this).clearMemory();

        viewPager = (ViewPager)findViewById(R.id.activity_iamge_preview_viewpager);
        pagerAdapter = new ImagePagerAdapter();
        touchImages = new ArrayList<>();

        // getExtras() must not be null here. Without "datas" the pager stays empty, currentIndex
        // stays 0 and the menu shows "1/0".
        if (getIntent().getExtras().getStringArrayList("datas") != null) {
            imageUrls = getIntent().getExtras().getStringArrayList("datas");
            // When "datas" is present, "index" must be non-null. With no matching URL,
            // currentIndex stays 0; with duplicate URLs, the last match wins.
            String index = getIntent().getExtras().getString("index");

            for (int i = 0; i < imageUrls.size(); i++) {
                TouchImageView imageView = new TouchImageView(this);
                imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                touchImages.add(imageView);

                if (index.equals(imageUrls.get(i))) {
                    currentIndex = i;
                    Glide.with(ImagePreviewActivity.this).load(imageUrls.get(i)).into(imageView);
                }
            }
        }

        viewPager.setAdapter(pagerAdapter);
        // This runs before the listener is added, so onPageSelected does not fire for the first
        // page; onCreateOptionsMenu sets the initial title from currentIndex instead.
        viewPager.setCurrentItem(currentIndex);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The 0-based position becomes 1-based, so position 2 of 5 shows "3/5"; menuItem
                // must already exist when the page changes.
                menuItem.setTitle((position + 1)+ "/" + touchImages.size());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        // Drops cached bitmaps and requests a garbage collection before the activity goes away.
        Glide.get(this).clearMemory();
        System.gc();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reads currentIndex and touchImages, which onCreate fills.
        menuItem = menu.add((currentIndex + 1)+ "/" + touchImages.size());
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    class ImagePagerAdapter extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Cancels the view's Glide request and frees its image before detaching it, so
            // off-screen pages hold no bitmap.
            Glide.clear(touchImages.get(position));
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Clears any earlier request tied to this reused view before loading its URL again.
            Glide.clear(touchImages.get(position));

            Glide.with(ImagePreviewActivity.this).load(imageUrls.get(position)).into(touchImages.get(position));
            container.addView(touchImages.get(position));

            return touchImages.get(position);
        }

        @Override
        public int getCount() {
            return touchImages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the page key, so identity comparison
            // matches them.
            return view == object;
        }
    }
}
