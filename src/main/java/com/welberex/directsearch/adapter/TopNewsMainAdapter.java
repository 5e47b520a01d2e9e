/*
 * Shows the same hot-search entries with the item_top_news_main layout. Unlike the list-screen
 * adapter, it also hands the tapped row view to the listener, so the listener can act on that
 * view.
 */
package com.welberex.directsearch.adapter;

import android.content.Context;
import android.view.View;

import com.welberex.directsearch.R;
import com.welberex.directsearch.module.TopNews;

import java.util.List;

/**
 * The hot entries of the search screen's grid: rank and name; a tap reports the row and its view.
 */
public class TopNewsMainAdapter extends TextRowAdapter<TopNews.data> {
    private OnItemViewClickListener listener;

    public TopNewsMainAdapter(Context context, List<TopNews.data> items) {
        super(context, items, R.layout.item_top_news_main);
    }

    @Override
    CharSequence textOf(TopNews.data item) {
        return item.getName();
    }

    @Override
    void onRowClick(int position, View view) {
        // The view passed on is the row's itemView from TextRowAdapter's click handler. With no
        // listener set, nothing happens.
        if (listener != null) listener.onItemClick(position, view);
    }

    public void setListener(OnItemViewClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemViewClickListener {
        void onItemClick(int position, View view);
    }
}
