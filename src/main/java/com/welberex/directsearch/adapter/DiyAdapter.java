/*
 * Serves a list of fragments to a ViewPager by position under three fixed tab titles held in this
 * class.
 */
package com.welberex.directsearch.adapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public class DiyAdapter extends FragmentPagerAdapter {
    private List<Fragment> fragments;
    /**
     * Titles are matched to fragments by index. With more than three fragments, getPageTitle for
     * position 3 or later throws ArrayIndexOutOfBoundsException.
     */
    private String [] titles = {"站点","书签","历史"};
    public DiyAdapter(@NonNull FragmentManager fm, List<Fragment> fragments ) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    @Nullable
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
    @Override
    @NonNull
    public Fragment getItem(int position) {
        return fragments.get(position);
    }
}
