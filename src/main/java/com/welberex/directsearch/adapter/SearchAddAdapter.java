/*
 * Shows suggestion strings through TextRowAdapter with the search suggestion item layout. A tap
 * passes the position and the tapped view to the listener set with setListener, and is dropped
 * while none is set.
 */
package com.welberex.directsearch.adapter;

import android.content.Context;
import android.view.View;

import com.welberex.directsearch.R;

import java.util.List;

/**
 * Live search suggestions, one text row each; a tap reports the row and its view.
 */
public class SearchAddAdapter extends TextRowAdapter<String> {
    private OnItemViewClickListener listener;

    public SearchAddAdapter(Context context, List<String> items) {
        super(context, items, R.layout.item_search_add);
    }

    @Override
    CharSequence textOf(String item) {
        return item;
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
