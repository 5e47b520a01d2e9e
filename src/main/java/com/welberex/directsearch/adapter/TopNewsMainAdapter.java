package com.welberex.directsearch.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welberex.directsearch.R;
import com.welberex.directsearch.module.TopNews;

import java.util.List;

/**
 * The hot entries of the search screen's grid: rank and name; a tap reports the row and its view.
 */
public class TopNewsMainAdapter extends RecyclerView.Adapter<TopNewsMainAdapter.ViewHolder> {
    private final List<TopNews.data> items;
    private final LayoutInflater inflater;
    private OnItemViewClickListener listener;

    public TopNewsMainAdapter(Context context, List<TopNews.data> items) {
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.item_top_news_main, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        holder.rank.setText(String.valueOf(position + 1));
        holder.title.setText(items.get(position).getName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onItemClick(position, v);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setListener(OnItemViewClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemViewClickListener {
        void onItemClick(int position, View view);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView rank;
        public TextView title;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            rank = itemView.findViewById(R.id.tv_top_news_main_rank);
            title = itemView.findViewById(R.id.tv_top_news_main_title);
        }
    }
}
