/*
 * Hosts the material screen. Five list fragments are created up front, each added together with
 * its tab title, so titles.get(i) names fragments.get(i). A pager shows the fragments, and a tab
 * bar is bound to that pager. The adapter hands out these same instances rather than building new
 * ones.
 */
package com.fenvitro.beework.wsd.Database;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.fenvitro.beework.R;
import com.fenvitro.beework.main.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class DatabaseActivity extends BaseActivity {

    private ViewPager viewPager;

    private List<String> titles;
    private List<Fragment> fragments;

    private TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_database);
        titles = new ArrayList<>();
        fragments = new ArrayList<>();
        // Adding order decides tab order; each fragment and its title must be added as a pair to
        // keep the two lists aligned.
        FeedbackImageFragment feedbackImageFragment = new FeedbackImageFragment();
        fragments.add(feedbackImageFragment);
        titles.add("反馈图文");

        RenewImageFragment renewImageFragment = new RenewImageFragment();
        fragments.add(renewImageFragment);
        titles.add("打款/续费");

        FeedbackVideoFragment feedbackVideoFragment = new FeedbackVideoFragment();
        fragments.add(feedbackVideoFragment);
        titles.add("反馈视频");

        AddFansFragment addFansFragment = new AddFansFragment();
        fragments.add(addFansFragment);
        titles.add("增粉视频");

        LinkFragment linkFragment = new LinkFragment();
        fragments.add(linkFragment);
        titles.add("文案素材");

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        FragmentAdapter adapter = new FragmentAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);

        tabLayout = (TabLayout) findViewById(R.id.tablayout);
        // The tabs take their count and their labels from the adapter, one tab per page, using
        // getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * getItem returns a pre-built fragment by index, so the pager never creates pages of its own;
     * getCount and getPageTitle read the same two parallel lists.
     */
    private class FragmentAdapter extends FragmentPagerAdapter{

        public FragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        /**
         * Left empty, so a page that leaves the pager's offscreen range is not detached and keeps
         * its view and its loaded list.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}
