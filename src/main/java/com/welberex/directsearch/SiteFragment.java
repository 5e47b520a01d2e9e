/*
 * Shows grouped sites in an expandable list and lets each site be added to or removed from the
 * navigation bar. loadSites builds two fixed groups and reads favorites from RecordDatabase. It
 * then merges the two and copies the result into groupMap and groupNames, which SiteAdapter also
 * holds, and expands every group. A check change deletes or adds a favorite, reloads, and tells
 * every fragment in FragmentRegistry.webFragments to refresh its navigation. loadSites needs
 * onCreateView to have created the views and collections first.
 */
package com.welberex.directsearch;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import directsearch.adapter.SiteAdapter;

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

public class SiteFragment extends Fragment {
    private HistoryListView historyListView;
    /**
     * The map and list are created once in onCreateView and filled in place, because the adapter
     * keeps these same references.
     */
    private Map<String, List<HistoryItem>> groupMap;
    private List<String> groupNames;
    private SiteAdapter adapter;

    /**
     * Number of favorite rows read by the last loadSites; adding is allowed only while it is below
     * 6.
     */
    private int navItemCount = 0;

    public void loadSites(){
        Map<String, List<HistoryItem>> GMap = new LinkedHashMap<>();
        List<String> GNames = new ArrayList<>();
        GNames.add("科技");
        GNames.add("生活");
        int group_Len = GNames.size();
        // One list per group name, filled by index, so Hitems[0] and Hitems[1] match the first and
        // second names above.
        List<HistoryItem>[] Hitems = new List[group_Len];
        for (int i = 0; i < GNames.size(); i++) {
            Hitems[i]=new ArrayList<>();
        }
        // Built-in entries use fixed ids 111 to 115 and drawable icons encoded to bytes, with the
        // final flag set to false.
        Hitems[0].add(new HistoryItem(111,"虎嗅网","https://www.huxiu.com/", CommonUtil.bitmapToBytes(BitmapFactory.decodeResource(getResources(), R.drawable.huxiu)),false));
        Hitems[0].add(new HistoryItem(112,"简书","https://www.jianshu.com/", CommonUtil.bitmapToBytes(BitmapFactory.decodeResource(getResources(), R.drawable.jianshu)),false));
        Hitems[0].add(new HistoryItem(113,"36氪","https://36kr.com/", CommonUtil.bitmapToBytes(BitmapFactory.decodeResource(getResources(), R.drawable.jk36)),false));

        Hitems[1].add(new HistoryItem(114,"小红书","https://www.xiaohongshu.com/", CommonUtil.bitmapToBytes(BitmapFactory.decodeResource(getResources(), R.drawable.xiaohongshu)),false));
        Hitems[1].add(new HistoryItem(115,"58同城","https://www.58.com/", CommonUtil.bitmapToBytes(BitmapFactory.decodeResource(getResources(), R.drawable.tc58)),false));

        // LinkedHashMap keeps the groups in the order the names were added.
        for (int i = 0; i < group_Len; i++) {
            GMap.put(GNames.get(i), Hitems[i]);
        }
        ArrayList<Map<String, Object>> NaviTableData
                = RecordDatabase.getInstance(SiteFragment.this.getActivity()).queryFavorites();
        navItemCount=NaviTableData.size();
        // The fixed groups and the stored favorites are combined by mergeFavorites into the map
        // that is shown.
        Map<String, List<HistoryItem>> groupSet = RecordDatabase.getInstance(SiteFragment.this.getActivity())
                .mergeFavorites(NaviTableData,GMap);
        // putAll does not clear the map first, so groups from earlier loads stay unless a key with
        // the same name replaces them.
        groupMap.putAll(groupSet);
        groupNames.clear();
        // Names are rebuilt from the map's key order so group positions match the map.
        groupNames.addAll(groupMap.keySet());
        adapter.notifyDataSetChanged();
        //该循环实现列表的自动展开
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            historyListView.expandGroup(i);
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_site, container, false);
        historyListView = view.findViewById(R.id.lv_site);
        groupMap = new LinkedHashMap<>();
        groupNames = new ArrayList<>();
        adapter = new SiteAdapter(getActivity(),historyListView,groupNames, groupMap);

        adapter.setClickListener(new SiteAdapter.OnSiteClickListener() {
            @Override
            public void onItemClick(int groupPosition, int childPosition, View view) {
            }
        });
        adapter.setCheckListener(new SiteAdapter.OnSiteCheckListener() {
            @Override
            public void onCheckChanged(int groupPosition, int childPosition, boolean isChecked) {
                // When the callback reports true, the favorite with that URL is deleted; single
                // quotes in the URL are doubled so they stay inside the quoted text.
                if(isChecked){
                    RecordDatabase.getInstance(SiteFragment.this.getActivity()).delete("favoriteTB"
                            ,"where favoriteURL="+"'"+String.valueOf(groupMap.get(groupNames.get(groupPosition)).get(childPosition).getHistoryURI()).replace("'", "''")+"'");
                    CommonUtil.showToast(SiteFragment.this.getActivity(),"已从导航栏删除");
                    // Reloading updates navItemCount and the check states before the web fragments
                    // rebuild their navigation.
                    loadSites();
                    for (int j = 0; j < FragmentRegistry.webFragments.size(); j++) {
                        FragmentRegistry.webFragments.get(j).refreshNavigation();
                    }
                }else {
                    // The limit uses the count from the last load, which every add and delete
                    // refreshes through loadSites.
                    if (navItemCount <6){
                        RecordDatabase.getInstance(SiteFragment.this.getActivity()).addNavigationItem(groupMap.get(groupNames.get(groupPosition))
                                .get(childPosition).getHistoryIcon(),groupMap.get(groupNames.get(groupPosition))
                                        .get(childPosition).getHistoryNAME(),groupMap.get(groupNames.get(groupPosition))
                                        .get(childPosition).getHistoryURI(),4);
                        CommonUtil.showToast(SiteFragment.this.getActivity(),"已添加至导航栏");
                        loadSites();
                        for (int j = 0; j < FragmentRegistry.webFragments.size(); j++) {
                            FragmentRegistry.webFragments.get(j).refreshNavigation();
                        }
                    }else CommonUtil.showToast(SiteFragment.this.getActivity(),"导航栏已满，无法添加");
                }
            }
        });

        historyListView.setAdapter(adapter);

        View header = getLayoutInflater().inflate(R.layout.group_site, historyListView, false);
        // The pinned header is rebound for each group by setting its title from groupNames at the
        // given position.
        historyListView.setHeader(header, new ViewStateListener() {
            @Override
            public void onViewStateChanged(View groupView, int groupPosition, boolean isExpand) {
                String groupName = groupNames.get(groupPosition);
                TextView groupTitle = groupView.findViewById(R.id.tv_sitegroup);
                groupTitle.setText(groupName);
            }
        });
        // The first load runs after the adapter is attached to the list, so the expandGroup calls
        // work on populated groups.
        loadSites();
        ((MainActivity)getActivity())
                .setOnRefreshData(new MainActivity.DataRefreshListener() {
                    // MainActivity's refresh callback reloads the list from the database.
                    @Override
                    public void onRefresh() {
                        loadSites();
                    }
                });
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {//布局每次切换屏幕时都会被调用
        super.setUserVisibleHint(isVisibleToUser);
        // This can be called before onCreateView, when the list and collections do not exist yet,
        // so loading waits until the view is built.
        if (historyListView != null) {
            loadSites();
        }
    }
}
