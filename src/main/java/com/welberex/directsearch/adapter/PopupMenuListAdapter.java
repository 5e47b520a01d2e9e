/*
 * Shows the popup menu's strings through TextRowAdapter with the popup item layout. A row tap is
 * passed on as a position to the listener set with setListener.
 */
package com.welberex.directsearch.adapter;

import android.content.Context;
import android.view.View;

import com.welberex.directsearch.R;

import java.util.List;

/**
 * The entries of a long-press popup menu; a tap reports the entry's position.
 */
public class PopupMenuListAdapter extends TextRowAdapter<String> {
    private OnItemClickListener listener;

    public PopupMenuListAdapter(Context context, List<String> items) {
        super(context, items, R.layout.item_popup_menu);
    }

    @Override
    CharSequence textOf(String item) {
        return item;
    }

    @Override
    void onRowClick(int position, View view) {
        // Taps before a listener is set are dropped.
        if (listener != null) listener.onItemClick(position);
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
