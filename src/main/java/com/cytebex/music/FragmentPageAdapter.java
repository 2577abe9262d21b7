/*
 * Supplies the pages of a ViewPager from a public, growable list of fragments, and on construction
 * installs itself as that pager's adapter and page-change listener; pages are appended with
 * addFragment, which notifies the pager, and the three listener callbacks do nothing.
 */
package com.cytebex.music;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;

public class FragmentPageAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener{

    public ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    private final ViewPager pager;

    public FragmentPageAdapter(FragmentManager fm, ViewPager pager){
        this(fm, pager, false);
    }

    public FragmentPageAdapter(FragmentActivity activity, ViewPager pager){
        this(activity.getSupportFragmentManager(), pager);
    }

    public FragmentPageAdapter(FragmentManager fm, ViewPager pager, boolean flag){
        super(fm);
        this.pager = pager;
        // The two shorter constructors both end here, so every instance is bound to its pager at
        // once; the flag argument is not read.
        this.pager.setAdapter(this);
        this.pager.setOnPageChangeListener(this);
    }

    public void addFragment(Fragment fragment){
        fragments.add(fragment);
        notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page is reported as unchanged, so notifyDataSetChanged after an append only adds
        // the new page and never moves or re-creates the pages already shown.
        return POSITION_UNCHANGED;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
