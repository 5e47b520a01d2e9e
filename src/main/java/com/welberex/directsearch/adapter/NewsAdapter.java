/*
 * Lists news entries as rows with either one image or three, choosing by the images in each
 * entry's layouts, and loads pictures with Glide. getItemViewType picks the row kind,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills the text and images
 * for that kind. Row taps go to OnNewsClickListener with the position and the tapped view, so the
 * listener must be set before the first tap.
 */
package com.welberex.directsearch.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import com.welberex.directsearch.R;
import com.welberex.directsearch.module.NewsResponse;

import java.util.List;

public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.ViewHolder> {
    private final LayoutInflater inflater;
    private final Context context;
    private final List<NewsResponse.databean> items;
    private OnNewsClickListener listener;

    public NewsAdapter(Context context , List<NewsResponse.databean> items) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
    @Override
    public int getItemViewType(int position) {
        // Type 0 needs more than two layouts and at least three images in layout 1; anything else
        // is type 1. For example, three layouts with four images in layout 1 give type 0, while
        // two layouts give type 1 whatever they hold.
        if (items.get(position).getLayouts().size() <= 2) {
            return 1;
        }else if(items.get(position).getLayouts().get(1).getImages().size() < 3) {
            return 1;
        }
        return 0;
    }
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 0 inflates the three-image layout and type 1 the single-image one.
        if(viewType == 0)
            return new ViewHolder(inflater.inflate(R.layout.item_news_three, parent, false));
        return new ViewHolder(inflater.inflate(R.layout.item_news_one, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        holder.title.setText(items.get(position).getTitle());
        holder.origin.setText(items.get(position).getOrigin());
        // Type 1 uses the URL of the first image in the first layout for holder.image, and only
        // clears it when there are no layouts or that layout has no images.
        if(holder.getItemViewType() == 1) {
            // Clearing first cancels any load still pending from the item this holder showed
            // before, so that load cannot land in the view after this bind.
            Glide.with(context).clear(holder.image);
            if(items.get(position).getLayouts().size() != 0) {
                if(items.get(position).getLayouts().get(0).getImages().size() != 0)
                    Glide.with(context).load(items.get(position).getLayouts().get(0).getImages().get(0).getUrl()).into(holder.image);
            }
        }else {
            // The three views are loaded, in order, only when layout 1 holds exactly three images.
            if(items.get(position).getLayouts().get(1).getImages().size() == 3) {
                Glide.with(context).load(items.get(position).getLayouts().get(1).getImages().get(0).getUrl()).into(holder.image1);
                Glide.with(context).load(items.get(position).getLayouts().get(1).getImages().get(1).getUrl()).into(holder.image2);
                Glide.with(context).load(items.get(position).getLayouts().get(1).getImages().get(2).getUrl()).into(holder.image3);
            }
        }
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position captured at bind time is passed on together with the tapped
                // container view.
                listener.onNewsClick(position,v);
            }
        });
    }

    /**
     * One holder class serves both layouts. Type 1 binds only image and type 0 binds only image1
     * to image3, so each layout needs to carry only its own image views.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{
        public TextView title;
        public TextView origin;
        public ImageView image1;
        public ImageView image2;
        public ImageView image3;
        public ImageView image;
        public LinearLayout container;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tv_title);
            origin = itemView.findViewById(R.id.tv_origin);
            image1 = itemView.findViewById(R.id.iv_1);
            image2 = itemView.findViewById(R.id.iv_2);
            image3 = itemView.findViewById(R.id.iv_3);
            image = itemView.findViewById(R.id.iv);
            container = itemView.findViewById(R.id.ll_news);
        }
    }
    public interface OnNewsClickListener{
        void onNewsClick(int position,View view);
    }
    public void setListener(OnNewsClickListener listener) {
        this.listener = listener;
    }
}
