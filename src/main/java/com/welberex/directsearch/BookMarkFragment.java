/*
 * Shows the bookmark list, merged from the database's favorites and collections, and lets each row
 * be added to or removed from the navigation bar. refreshBookMarks rebuilds the list and is
 * triggered on view creation, on resume, when the page becomes visible, and through the listener
 * handed to MainActivity. After any add or remove, every fragment in FragmentRegistry.webFragments
 * is told to refresh its navigation so each bar matches the database.
 */
package com.welberex.directsearch;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.data.FragmentRegistry;
import app.data.RecordDatabase;

import com.welberex.directsearch.adapter.BookMarkFAdapter;
import com.welberex.directsearch.utils.CommonUtil;

import java.util.ArrayList;
import java.util.Map;

public class BookMarkFragment extends Fragment {


    private RecyclerView recyclerView;
    private BookMarkFAdapter adapter;
    /**
     * The adapter holds this same list object, so it is cleared and refilled rather than replaced.
     */
    private ArrayList<Map<String, Object>> bookMarks = new ArrayList<>();
    private LinearLayout emptyView;
    private int navItemCount = 0;

    public void refreshBookMarks() {
        ArrayList<Map<String, Object>> collections = RecordDatabase.getInstance(getActivity()).getAllCollections();
        bookMarks.clear();
        ArrayList<Map<String, Object>> navigations = RecordDatabase.getInstance(getActivity()).queryFavorites();
        // navItemCount is the number of favorites, not bookmarks, and it gates the six-slot limit
        // below.
        navItemCount = navigations.size();
        bookMarks.addAll(RecordDatabase.getInstance(getActivity()).mergeFavorites(navigations, collections));
        if (bookMarks.size() != 0) {
            emptyView.setVisibility(View.INVISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
        // The empty view is switched on the calling thread, while the adapter refresh is posted to
        // the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_book_mark, container, false);
        recyclerView = view.findViewById(R.id.rv_bookmark);
        emptyView = view.findViewById(R.id.bookmark_empty);
        adapter = new BookMarkFAdapter(getActivity(), bookMarks);
        adapter.setAddListener(new BookMarkFAdapter.OnAddListener() {
            @Override
            public void onAddChanged(int pos, boolean remove) {
                if (remove) {
                    // quotes are doubled so the URL stays inside the SQL string literal
                    RecordDatabase.getInstance(getActivity()).delete("favoriteTB","where favoriteURL='"+String.valueOf((String)bookMarks.get(pos).get("url")).replace("'", "''") +"'");
                    CommonUtil.showToast(getActivity(), "已从导航栏删除");
                    refreshBookMarks();
                    for (int i = 0; i < FragmentRegistry.webFragments.size(); i++) {
                        FragmentRegistry.webFragments.get(i).refreshNavigation();
                    }
                } else if (navItemCount < 6) {

                    // The row's icon bytes, name and url are copied into a new navigation entry.
                    RecordDatabase.getInstance(getActivity()).addNavigationItem((byte[])bookMarks.get(pos).get("icon"),(String)bookMarks.get(pos).get("name"),(String)bookMarks.get(pos).get("url"),1);
                    CommonUtil.showToast(getActivity(), "已添加至导航栏");
                    refreshBookMarks();
                    for (int i = 0; i < FragmentRegistry.webFragments.size(); i++) {
                        FragmentRegistry.webFragments.get(i).refreshNavigation();
                    }

                } else {
                    CommonUtil.showToast(getActivity(), "导航栏已满，无法添加");
                }
            }
        });

        adapter.setItemClickListener(new BookMarkFAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int pos) {

            }

        });
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        refreshBookMarks();
        ((MainActivity) getActivity()).setOnRefreshBM(new MainActivity.BookmarkRefreshListener() {
            @Override
            public void onRefresh() {
                refreshBookMarks();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshBookMarks();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This hint can arrive before onCreateView; a null emptyView means no view or adapter
        // exists yet to refresh.
        if (emptyView != null) {
            refreshBookMarks();
        }
    }
}
