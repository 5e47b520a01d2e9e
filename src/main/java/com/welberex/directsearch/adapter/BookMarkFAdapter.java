/*
 * Binds rows from maps holding "icon", "name" and an optional boolean "add", showing each as an
 * icon, a title and a toggle button. Nothing is changed here on a tap. A title tap reports the
 * position to OnItemClickListener. A button tap reports the position with the row's current "add"
 * value to OnAddListener, so the caller decides what changes and must refresh the row. Both
 * listeners must be set before the first tap, since they are called without a null check.
 */
package com.welberex.directsearch.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welberex.directsearch.R;
import com.welberex.directsearch.utils.CommonUtil;
import com.welberex.directsearch.widget.CircleImageView;

import java.util.List;
import java.util.Map;

public class BookMarkFAdapter extends RecyclerView.Adapter<BookMarkFAdapter.ViewHolder> {
    private List<Map<String,Object>> items;
    private LayoutInflater inflater;
    private Context context;
    private OnAddListener addListener;
    private OnItemClickListener itemClickListener;
    public BookMarkFAdapter(Context context, List<Map<String,Object>> items){
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = inflater.inflate(R.layout.item_bookmarkf,viewGroup,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
        viewHolder.icon.setImageBitmap(CommonUtil.bytesToBitmap((byte[])items.get(i).get("icon")));
        viewHolder.title.setText((String) items.get(i).get("name"));
        viewHolder.title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position captured at bind time is reported, and the caller indexes its own
                // list with it.
                itemClickListener.onItemClick(i);
            }
        });
        // A missing "add" key counts as false, so that row shows the add icon and reports false.
        // Only an explicit true shows the delete icon and reports true, letting the caller tell an
        // add request from a removal.
        if (items.get(i).get("add") != null && (boolean) items.get(i).get("add")) {
            viewHolder.addButton.setImageDrawable(context.getResources().getDrawable(R.drawable.fdelete));
            viewHolder.addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addListener.onAddChanged(i,true);
                }
            });
        } else {
            viewHolder.addButton.setImageDrawable(context.getResources().getDrawable(R.drawable.fadd));
            viewHolder.addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The reported flag is the row's state before the tap; the adapter does not
                    // flip "add" itself.
                    addListener.onAddChanged(i,false);
                }
            });
        }
        // Widens the button's touch area by 10 on each side, as CommonUtil.expandTouchArea defines
        // it. This runs on every bind, so the small icon stays easy to hit.
        CommonUtil.expandTouchArea(viewHolder.addButton, 10, 10, 10, 10);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public CircleImageView icon;
        public TextView title;
        public ImageView addButton;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.mb_icon);
            title = itemView.findViewById(R.id.mb_title);
            addButton = itemView.findViewById(R.id.iv_ad);
        }
    }
    public interface OnItemClickListener{
        void onItemClick(int position);
    }
    public interface OnAddListener{
        void onAddChanged(int position, boolean isAdd);
    }
    public void setAddListener(OnAddListener addListener) {
        this.addListener = addListener;
    }
    public void setItemClickListener(OnItemClickListener itemClickListener){
        this.itemClickListener = itemClickListener;
    }

}
