/*
 * Builds one news tab per channel in MainActivity's static channel list, pairing each NewsFragment
 * with its channel id and using the channel name as the tab title. With no channels loaded nothing
 * is attached, leaving the pager empty.
 */
package com.welberex.directsearch;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.welberex.directsearch.adapter.ChannelAdapter;
import com.welberex.directsearch.module.ChannelResponse;

import java.util.ArrayList;
import java.util.List;

public class ChannelActivity extends BaseActivity {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private List<Fragment> fragments;
    private List<String> titles = new ArrayList<>();
    private List<ChannelResponse.channel> channels;
    private ChannelAdapter adapter;

    @Override
    public void finish() {
        super.finish();
        MainActivity.from = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel);
        tabLayout = findViewById(R.id.tab_layout);
        viewPager = findViewById(R.id.vp_channel);
        // Titles are rebuilt in the same order as the fragments, so tab i names page i.
        titles.clear();
        if (MainActivity.channels != null && MainActivity.channels.size() != 0) {
            channels = MainActivity.channels;
            fragments = new ArrayList<>();
            for (int i = 0; i < channels.size(); i++) {
                fragments.add(new NewsFragment(channels.get(i).getId()));
                titles.add(channels.get(i).getName());
            }
            adapter = new ChannelAdapter(getSupportFragmentManager(), fragments, titles.toArray(new String[titles.size()]));
            // Keeps up to seven pages on each side alive, so swiping between channels does not
            // recreate their fragments.
            viewPager.setOffscreenPageLimit(7);
            viewPager.setAdapter(adapter);
            tabLayout.setupWithViewPager(viewPager);
        }
    }
}
