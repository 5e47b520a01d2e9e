/*
 * Base adapter for RecyclerView lists whose rows show one line of text. Subclasses pick the
 * layout, the text of each item and what a tap does. onCreateViewHolder inflates the layout,
 * ViewHolder looks up the two text views once per inflated row, and onBindViewHolder fills them
 * and sends the row's click to onRowClick.
 */
package com.welberex.directsearch.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welberex.directsearch.R;

import java.util.List;

/**
 * One-line text rows inflated from a row layout (tv_text, and tv_rank where the layout has one); a tap is handed
 * to the subclass with the row's position and view.
 */
abstract class TextRowAdapter<T> extends RecyclerView.Adapter<TextRowAdapter.ViewHolder> {
    /**
     * The caller's list is held, not copied, so the adapter always reads its current contents.
     */
    private final List<T> items;
    private final LayoutInflater inflater;
    private final int layout;

    TextRowAdapter(Context context, List<T> items, int layout) {
        this.items = items;
        this.layout = layout;
        inflater = LayoutInflater.from(context);
    }

    abstract CharSequence textOf(T item);

    abstract void onRowClick(int position, View view);

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        // Layouts without tv_rank leave rank null. When a layout has it, the rank is the 1-based
        // position, so item 0 shows 1 and item 9 shows 10.
        if (holder.rank != null) {
            holder.rank.setText(String.valueOf(position + 1));
        }
        holder.text.setText(textOf(items.get(position)));
        // Each bind sets a new listener that replaces the old one, so a recycled row view never
        // reports the item it showed before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRowClick(position, v);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView rank;
        final TextView text;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            rank = itemView.findViewById(R.id.tv_rank);
            text = itemView.findViewById(R.id.tv_text);
        }
    }
}
