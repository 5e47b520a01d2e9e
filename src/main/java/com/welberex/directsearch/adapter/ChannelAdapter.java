/*
 * Serves a fixed list of fragments to a ViewPager by position, with each page's tab title taken
 * from the titles array at the same index.
 */
package com.welberex.directsearch.adapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public class ChannelAdapter extends FragmentPagerAdapter {
    private List<Fragment> fragments;
    private String [] titles;
    public ChannelAdapter(@NonNull FragmentManager fm, List<Fragment> fragments , String [] titles) {
        super(fm);
        this.fragments = fragments;
        this.titles = titles;
    }

    @Override
    @Nullable
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public int getCount() {
        // The page count comes from fragments alone, so titles needs at least that many entries or
        // getPageTitle throws for the extra pages.
        return fragments.size();
    }
    @Override
    @NonNull
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

}
