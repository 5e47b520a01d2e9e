package com.welberex.directsearch.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welberex.directsearch.R;
import com.welberex.directsearch.module.Clean;

import java.util.List;

/**
 * Lists Clean entries as checkable rows; each box shows and stores the item's own check value.
 */
public class CleanAdapter extends RecyclerView.Adapter<CleanAdapter.ViewHolder> {
    private final List<Clean> items;
    private final LayoutInflater inflater;
    private final Context context;

    public CleanAdapter(Context context , List<Clean> items ) {
        this.items = items;
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.item_clean, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        // Check state comes from the item on every bind, so a recycled holder never keeps another
        // row's state. The old listener is dropped first, so this bind writes no other row's item.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(items.get(position).isCheck());
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The choice is kept in the item, where a rebind and the clean handler read it.
                items.get(position).setCheck(isChecked);
            }
        });
        holder.title.setText(items.get(position).getStrClean());
        holder.content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping anywhere in the row toggles the box, whose listener stores the choice.
                holder.checkBox.setChecked(!holder.checkBox.isChecked());
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        public CheckBox checkBox;
        public TextView title;
        public LinearLayout content;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.cb_clean);
            title = itemView.findViewById(R.id.tv_clean);
            content = itemView.findViewById(R.id.ll_content);
        }
    }
}
