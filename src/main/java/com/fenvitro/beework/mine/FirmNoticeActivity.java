/*
 * Marked deprecated, this screen shows an auto-scrolling image banner with indicator dots and a
 * caption, plus a row of notice title tabs. initViews fills parallel lists of image URLs, captions
 * and dot views with three sample entries. It builds one ImageView per URL into pageViews, and
 * BannerPagerAdapter is backed by that list. A page-change listener keeps the dots and caption in
 * step with the selected page, while a Timer advances the page every three seconds until onDestroy
 * cancels it. The tab row inflates eight title views and reveals an arrow once any of them lies
 * near the right screen edge.
 */
package com.fenvitro.beework.mine;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fenvitro.beework.R;
import com.fenvitro.beework.main.App;
import com.fenvitro.beework.main.BaseActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

@Deprecated
public class FirmNoticeActivity extends BaseActivity {
    private final String title = "公司公告";
    private ViewPager imagePager, noticePager;
    private LinearLayout dotsLayout, titleLayout;
    private ArrayList<String> imageUrls, titles;
    private ArrayList<View> pageViews;
    private ArrayList<ImageView> dots;
    private BannerPagerAdapter pagerAdapter;
    /**
     * Index of the page the next timer tick will select; wraps back to 0 after the last page.
     */
    private int currentPage;
    private Timer autoScrollTimer;

    private TextView titleText;
    private ImageView arrowImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firm_notice);
        setTitle(title);
        isShowBack(true);
        initViews();
    }

    @Override
    protected void onDestroy() {
        // The timer's thread keeps running after the activity is gone unless cancelled; initViews
        // always creates it during onCreate, so it is non-null here.
        autoScrollTimer.cancel();
        super.onDestroy();
    }

    private void initViews() {
        imagePager = (ViewPager) findViewById(R.id.activity_firm_notice_viewpager1);
        imageUrls = new ArrayList<>();
        pageViews = new ArrayList<>();
        dots = new ArrayList<>();
        titles = new ArrayList<>();
        dotsLayout = (LinearLayout) findViewById(R.id.activity_firm_notice_linear);
        titleLayout = (LinearLayout) findViewById(R.id.activity_firm_notice_title_linear);
        titleText = (TextView) findViewById(R.id.activity_firm_notice_text);
        noticePager = (ViewPager) findViewById(R.id.activity_firm_notice_viewpager2);
        arrowImage = (ImageView) findViewById(R.id.activity_firm_notice_arrow);
        // Three sample entries share one image URL and have captions numbered 0 to 2; imageUrls,
        // titles and dots grow together, so one index addresses the same page in each, and the
        // first dot starts blue for the page shown first.
        for (int i = 0; i < 3; i++) {
            imageUrls.add("http://img02.tooopen.com/images/20140703/sy_64556099284.jpg");
            titles.add("Beautiful Girl" + i);
            ImageView dot = new ImageView(this);
            if (i == 0) {
                dot.setImageResource(R.mipmap.activity_firm_notice_blue_circle);
            } else {
                dot.setImageResource(R.mipmap.activity_firm_notice_white_circle);
            }
            dots.add(dot);
            dotsLayout.addView(dot);
        }
        // One ImageView per URL, loaded by Glide; pageViews is the list the adapters read, so its
        // size sets the page count.
        for (int i = 0; i < imageUrls.size(); i++) {
            ImageView img = new ImageView(this);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Glide.with(this).load(imageUrls.get(i)).into(img);
            pageViews.add(img);
        }
        pagerAdapter = new BannerPagerAdapter();
        imagePager.setAdapter(pagerAdapter);
        imagePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Every dot is reset to white before the selected one turns blue, so exactly one
                // dot is highlighted; dots and titles are indexed by page position.
                resetDots();
                dots.get(position).setImageResource(R.mipmap.activity_firm_notice_blue_circle);
                titleText.setText(titles.get(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        autoScrollTimer = new Timer();
        // Starts after 1 s and repeats every 3 s; the work is posted with runOnUiThread because a
        // TimerTask runs on the timer's own thread and the ViewPager must be changed on the UI
        // thread.
        autoScrollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // With 3 pages, ticks select pages 0, 1 and 2; after page 2, currentPage
                        // reaches 3, exceeds the last index 2 and wraps to 0 for the next tick.
                        // Manual swipes do not change currentPage.
                        imagePager.setCurrentItem(currentPage);
                        currentPage++;
                        if (currentPage > pageViews.size() - 1) {
                            currentPage = 0;
                        }
                    }
                });
            }
        }, 1000, 3000);


        // Eight tab views are added to titleLayout; each position check is posted to its view so
        // it runs after layout, when getLocationOnScreen returns real coordinates.
        for (int i = 0; i < 8; i++) {
            View view = LayoutInflater.from(this).inflate(R.layout.view_title_activity_firm_notice, null);
            final TextView titleView = (TextView) view.findViewById(R.id.view_title_activity_firm_notice_title);
            final TextView underlineView = (TextView) view.findViewById(R.id.view_title_activity_firm_notice_underline);
            titleLayout.addView(view);
            titleView.post(new Runnable() {
                @Override
                public void run() {
                    int[] location = new int[2];
                    titleView.getLocationOnScreen(location);
                    int x = location[0];
                    // show the arrow once a title runs past the screen edge
                    if (x > App.easyDeviceInfo.getScreenWidth() - 30) {
                        // E.g. on a 1080-px-wide screen a title starting at x = 1060 passes the
                        // 1050 threshold; once shown, the arrow is not hidden again here.
                        arrowImage.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    private void resetDots() {
        for (int i = 0; i < dots.size(); i++) {
            dots.get(i).setImageResource(R.mipmap.activity_firm_notice_white_circle);
        }
    }

    /**
     * instantiateItem adds the cached view from pageViews and returns that view as the page key,
     * so isViewFromObject can match by identity; destroyItem only detaches the view, which stays
     * in pageViews for reuse.
     */
    class BannerPagerAdapter extends PagerAdapter {
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pageViews.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pageViews.get(position));
            return pageViews.get(position);
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Same logic as BannerPagerAdapter, also backed by pageViews.
     */
    class NoticePagerAdapter extends PagerAdapter {
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pageViews.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pageViews.get(position));
            return pageViews.get(position);
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Holds one notice's title and numeric id, exposed through getTitle/setTitle and getId/setId.
     */
    class NoticeItem {
        String noticeTitle;
        int noticeId;

        public int getId() {
            return noticeId;
        }

        public void setId(int id) {
            this.noticeId = id;
        }

        public String getTitle() {
            return noticeTitle;
        }

        public void setTitle(String title) {
            this.noticeTitle = title;
        }
    }
}
