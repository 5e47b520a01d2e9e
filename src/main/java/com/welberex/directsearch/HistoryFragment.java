/*
 * Shows history merged with navigation favorites in an expandable list grouped by date, and lets
 * each entry's check toggle add it to or remove it from the navigation bar. updateHistory reads
 * history and favorites synchronously, merges them through RecordDatabase, and refills the map and
 * list shared with BookmarkAdapter in place. dates mirrors the map's key order, so group indexes
 * resolve to items. After each add or remove, the fragment refreshes itself and every web fragment
 * in FragmentRegistry so the count and the bar follow the database. MainActivity can also trigger
 * a refresh through the listener registered in onCreateView.
 */
package com.welberex.directsearch;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import directsearch.adapter.BookmarkAdapter;
import app.data.FragmentRegistry;
import app.data.RecordDatabase;
import app.data.ViewStateListener;

import com.welberex.directsearch.module.HistoryItem;
import com.welberex.directsearch.utils.CommonUtil;
import com.welberex.directsearch.widget.HistoryListView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HistoryFragment extends Fragment {

    private HistoryListView historyList;
    private BookmarkAdapter adapter;
    private Map<String, List<HistoryItem>> groups;
    private List<String> dates;
    private LinearLayout emptyView;

    private int navItemCount = 0;

    public static List getDates(HistoryFragment fragment) {
        return fragment.dates;
    }

    public static Map getGroups(HistoryFragment fragment) {
        return fragment.groups;
    }

    public static void refreshHistory(HistoryFragment fragment) {
        fragment.updateHistory();
    }

    public static int getNavItemCount(HistoryFragment fragment) {
        return fragment.navItemCount;
    }

    /**
     * The empty view is decided from the raw history alone, before favorites are merged; a null
     * map counts as empty.
     */
    private void updateHistory() {
        Map<String, List<HistoryItem>> history = RecordDatabase.getInstance(HistoryFragment.this.getActivity()).getHistoryMap();
        dates.clear();
        groups.clear();
        if (history == null || history.size() == 0)
            emptyView.setVisibility(View.VISIBLE);
        else
            emptyView.setVisibility(View.INVISIBLE);

        ArrayList<Map<String, Object>> navigations = RecordDatabase.getInstance(getActivity()).queryFavorites();
        // navItemCount is the number of navigation records. The six-entry limit below is checked
        // against it.
        navItemCount = navigations.size();
        // The merged result, not the raw history, fills groups, and its key order becomes the
        // group order through dates.
        Map<String, List<HistoryItem>> result = RecordDatabase.getInstance(getActivity()).mergeFavorites(navigations, history);
        groups.putAll(result);
        dates.addAll(groups.keySet());
        adapter.notifyDataSetChanged();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            historyList.expandGroup(i);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history, container, false);
        historyList = (HistoryListView) view.findViewById(R.id.lv_history);
        groups = new LinkedHashMap<>();
        dates = new ArrayList<>();
        adapter = new BookmarkAdapter(getActivity(), historyList, dates, groups);
        emptyView = (LinearLayout) view.findViewById(R.id.history_empty);
        adapter.setClickListener(new BookmarkAdapter.OnBookmarkClickListener() {
            @Override
            public void onItemClick(int groupPosition, int childPosition, View view) {
            }
        });

        adapter.setCheckListener(new BookmarkAdapter.OnBookmarkCheckListener() {
            @Override
            public void onCheckChanged(int groupPosition, int childPosition, boolean checked) {
                // A true check removes the entry from the favorites table, and a false one tries
                // to add it.
                if (checked) {
                    // Each single quote is doubled so it stays inside the quoted literal, so it's
                    // becomes it''s; String.valueOf turns a null URI into the text null.
                    String url = String.valueOf(groups.get(dates.get(groupPosition)).get(childPosition).getHistoryURI());
                    RecordDatabase.getInstance(HistoryFragment.this.getActivity())
                            .delete("favoriteTB", "where favoriteURL='" + url.replace("'", "''") + "'");
                    CommonUtil.showToast(HistoryFragment.this.getActivity(), "已从导航栏删除");
                    refreshHistory(HistoryFragment.this);
                    for (int i = 0; i < FragmentRegistry.webFragments.size(); i++) {
                        FragmentRegistry.webFragments.get(i).refreshNavigation();
                    }
                } else {
                    // the navigation bar holds at most six entries
                    if (getNavItemCount(HistoryFragment.this) < 6) {
                        // Adds the item's icon, name and URI. The refresh that follows re-reads
                        // navItemCount, so the next check sees the new count: five records become
                        // six, and later adds are refused.
                        RecordDatabase.getInstance(HistoryFragment.this.getActivity())
                                .addNavigationItem(groups.get(dates.get(groupPosition)).get(childPosition).getHistoryIcon(), groups.get(dates.get(groupPosition)).get(childPosition).getHistoryNAME(), groups.get(dates.get(groupPosition)).get(childPosition).getHistoryURI(), 1);
                        CommonUtil.showToast(HistoryFragment.this.getActivity(), "已添加至导航栏");
                        refreshHistory(HistoryFragment.this);
                        for (int i = 0; i < FragmentRegistry.webFragments.size(); i++) {
                            FragmentRegistry.webFragments.get(i).refreshNavigation();
                        }
                    } else {
                        CommonUtil.showToast(HistoryFragment.this.getActivity(), "导航栏已满，无法添加");
                    }
                }
            }
        });

        historyList.setAdapter(adapter);

        // Same header setup as the history screen: the listener writes the date of group pos into
        // the header's history_date text.
        View header = getLayoutInflater().inflate(R.layout.history_of_date, historyList, false);
        historyList.setHeader(header, new ViewStateListener() {
            @Override
            public void onViewStateChanged(View view, int pos, boolean state) {
                String title = dates.get(pos);
                TextView text = (TextView) view.findViewById(R.id.history_date);
                text.setText(title);
            }
        });
        ((MainActivity) getActivity()).setOnRefreshHT(new MainActivity.HistoryRefreshListener() {
            @Override
            public void onRefresh() {
                refreshHistory(HistoryFragment.this);
            }
        });
        // First fill, run after the adapter and header are set up; it needs emptyView to exist.
        updateHistory();
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // emptyView stays null until onCreateView has run, so the guard keeps updateHistory from
        // running before the views exist.
        if (emptyView != null)
            updateHistory();
    }


}
