/*
 * Shows hot-search entries by name with their rank through TextRowAdapter and the item_top_news
 * layout, and passes each tap on as a bare position to the listener given to setListener.
 */
package com.welberex.directsearch.adapter;

import android.content.Context;
import android.view.View;

import com.welberex.directsearch.R;
import com.welberex.directsearch.module.TopNews;

import java.util.List;

/**
 * The hot list screen: one row per entry with its rank and name; a tap reports the row.
 */
public class TopNewsAdapter extends TextRowAdapter<TopNews.data> {
    private OnItemClickListener listener;

    public TopNewsAdapter(Context context, List<TopNews.data> items) {
        super(context, items, R.layout.item_top_news);
    }

    @Override
    CharSequence textOf(TopNews.data item) {
        return item.getName();
    }

    @Override
    void onRowClick(int position, View view) {
        // With no listener set, or one set to null, a tap is dropped.
        if (listener != null) listener.onItemClick(position);
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
