/*
 * Builds a three-page welcome pager. Each page is a WelcomeFragment whose "status" argument is its
 * index, 0 to 2. A FragmentPagerAdapter serves the pages straight from mFragments, so the list
 * must be filled before the adapter is set.
 */
package com.sl.aomber.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Window;

import com.sl.aomber.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 欢迎界面
 */
public class WelcomeActivity extends FragmentActivity {

    private List<Fragment> mFragments = new ArrayList<Fragment>();
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_welcome);
        initViewPager();
    }

    private void initViewPager() {
        // The index becomes the fragment's "status" argument, which lets one fragment class render
        // a different page per position.
        for (int i = 0; i < 3; i++) {
            Bundle bundle = new Bundle();
            bundle.putInt("status", i);
            Fragment fragment = new WelcomeFragment();
            fragment.setArguments(bundle);
            mFragments.add(fragment);
        }
        viewPager = (ViewPager) findViewById(R.id.viewPager_welcome_vp);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

            @Override
            public int getCount() {
                return mFragments.size();
            }

            @Override
            public Fragment getItem(int position) {
                return mFragments.get(position);
            }
        });
    }
}
