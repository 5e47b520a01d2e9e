/*
 * Shows each QueryItem's query text through TextRowAdapter with the query history item layout. A
 * tap passes the position and the tapped view to the listener set with setListener, and is dropped
 * while none is set. The caller maps the position back to its own list of items.
 */
package com.welberex.directsearch.adapter;

import android.content.Context;
import android.view.View;

import com.welberex.directsearch.R;
import com.welberex.directsearch.module.QueryItem;

import java.util.List;

/**
 * Query history entries as short chips for the flow layout; a tap reports the entry and its view.
 */
public class QueryHistoryAdapter extends TextRowAdapter<QueryItem> {
    private OnItemViewClickListener listener;

    public QueryHistoryAdapter(Context context, List<QueryItem> items) {
        super(context, items, R.layout.item_query_history);
    }

    @Override
    CharSequence textOf(QueryItem item) {
        return item.getQuery();
    }

    @Override
    void onRowClick(int position, View view) {
        if (listener != null) listener.onItemClick(position, view);
    }

    public void setListener(OnItemViewClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemViewClickListener {
        void onItemClick(int position, View view);
    }
}
