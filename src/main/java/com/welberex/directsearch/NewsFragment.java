/*
 * Loads a news feed for one channel over HTTP and shows it in a RecyclerView; tapping an item
 * brings MainActivity to the front and loads the item's share link there. The channel id travels
 * in the fragment arguments and is read in onCreate, before onCreateView starts the first request.
 * Responses with no items and network failures each lead to another request.
 */
package com.welberex.directsearch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonSyntaxException;

import app.data.HttpClient;

import com.welberex.directsearch.adapter.NewsAdapter;
import com.welberex.directsearch.module.NewsResponse;
import com.welberex.directsearch.module.WebLoad;
import com.welberex.directsearch.utils.CommonUtil;
import com.welberex.directsearch.utils.RecyclerViewNoBugLinearLayoutManager;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NewsFragment extends Fragment {

    private List<NewsResponse.databean> items = new ArrayList<>();
    private RecyclerView recyclerView;
    private NewsAdapter adapter;
    private String channelId;

    public static List getItems(NewsFragment fragment) {
        return fragment.items;
    }

    public static void reloadNews(NewsFragment fragment) {
        fragment.loadNews();
    }

    public static NewsAdapter getAdapter(NewsFragment fragment) {
        return fragment.adapter;
    }

    /** Used by the system when it recreates the fragment; the channel id comes back from the arguments. */
    public NewsFragment() {
    }

    /**
     * Stored in the arguments rather than the field, because onCreate reads it back from there.
     */
    public NewsFragment(String channelId) {
        Bundle args = new Bundle();
        args.putString("channelId", channelId);
        setArguments(args);
    }

    /**
     * The callback methods run off the UI thread. The items are therefore changed and the adapter
     * notified through runOnUiThread.
     */
    private void loadNews() {
        String url = "http://ipmapi.intbull.com/v1/wuli/message?channelId=" + channelId + "&userId=123";
        HttpClient.getAsync(url, new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string().trim();
                List<NewsResponse.databean> newsList = new ArrayList<>();
                // If parsing throws, the exception is dropped and result keeps this freshly built
                // object. If fromJson returns null, newsList stays the empty list. The check below
                // then decides whether to retry.
                NewsResponse result = new NewsResponse();
                try {
                    result = CommonUtil.fromJson(json, NewsResponse.class);
                } catch (JsonSyntaxException e) {
                }

                if (result != null)
                    newsList = result.getData();

                if (newsList == null || newsList.size() == 0) {
                    // request again until the feed returns items
                    reloadNews(NewsFragment.this);
                    return;
                }
                // A separate local is needed because newsList is reassigned above and cannot be
                // captured by the anonymous Runnable, while fresh is effectively final.
                List<NewsResponse.databean> fresh = newsList;

                Activity activity = getActivity();
                if (activity != null)
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Replaces the contents of the list the adapter was built with, then
                            // tells the adapter that everything changed.
                            getItems(NewsFragment.this).clear();
                            getItems(NewsFragment.this).addAll(fresh);
                            getAdapter(NewsFragment.this).notifyDataSetChanged();
                        }
                    });
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // On a network failure, a toast is shown and the request is repeated with no delay
                // or retry limit. Skipped when the fragment is no longer attached to an activity.
                Activity activity = getActivity();
                if (activity != null)
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CommonUtil.showToast(activity, "获取资讯失败");
                            reloadNews(NewsFragment.this);
                        }
                    });

            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        channelId = getArguments().getString("channelId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_news);
        recyclerView.setLayoutManager(new RecyclerViewNoBugLinearLayoutManager(getActivity()));
        adapter = new NewsAdapter(getActivity(), items);
        adapter.setListener(new NewsAdapter.OnNewsClickListener() {
            @Override
            public void onNewsClick(int pos, View view) {
                // The host is cast to ChannelActivity. REORDER_TO_FRONT brings an existing
                // MainActivity forward instead of stacking a new one, and the share link goes to
                // MainActivity.Webload after the start request.
                Activity activity = ((ChannelActivity)getActivity());
                Intent intent = new Intent();
                intent.putExtra("from", true);
                intent.setClass(activity, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                activity.startActivity(intent);
                MainActivity.Webload(new WebLoad(items.get(pos).getShareLink()));
            }
        });
        recyclerView.setAdapter(adapter);
        loadNews();
        return view;
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // adapter is null until onCreateView runs, so earlier visibility changes do nothing. After
        // that, a request is made only while the list is empty, so a tab that already shows news
        // is not fetched again.
        if (adapter != null) {
            if (items == null || items.size() == 0) {
                loadNews();
            }
        }
    }
}
