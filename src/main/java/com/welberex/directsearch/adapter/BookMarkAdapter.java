/*
 * Binds bookmark rows for a list that switches between browsing and selecting. The caller owns
 * both the map list and the checked-position list. This adapter only reads checked positions on
 * each bind and reports box changes through OnItemCheckedListener, so the caller must update that
 * list for boxes to stay in step. In browse mode a row tap opens the url through MainActivity and
 * finishes the hosting activity, while in edit mode it toggles the box. setEditMode and
 * setClearChecks only set flags that take effect at the next bind, so callers refresh the list
 * after calling them.
 */
package com.welberex.directsearch.adapter;

import android.app.Activity;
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

import com.welberex.directsearch.MainActivity;
import com.welberex.directsearch.R;
import com.welberex.directsearch.module.WebLoad;
import com.welberex.directsearch.utils.CommonUtil;
import com.welberex.directsearch.widget.CircleImageView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Shows bookmark maps keyed "icon" (byte[]), "name" and "url". In edit mode each row shows a
 * checkbox that reports check changes by position and shows the caller's checked positions.
 */
public class BookMarkAdapter extends RecyclerView.Adapter<BookMarkAdapter.ViewHolder> {
    /**
     * The caller's rows, read by key on every bind. A change to the list's contents shows only
     * after the caller notifies the adapter.
     */
    private List<Map<String,Object>> items;
    private LayoutInflater inflater;
    private Context context;
    private boolean clearChecks = false;
    /**
     * Positions the caller holds as checked. They are read with contains on each bind and never
     * changed here.
     */
    private List<Integer> checkedPositions;
    private boolean editMode;
    private OnItemCheckedListener checkListener;
    public boolean isEditMode() {
        return editMode;
    }
    public BookMarkAdapter(Context context,List<Map<String,Object>> items,List<Integer> checkedPositions){
        this.context = context;
        this.items = items;
        this.checkedPositions = checkedPositions;
        inflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = inflater.inflate(R.layout.item_bookmark,viewGroup,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
        viewHolder.icon.setImageBitmap(CommonUtil.bytesToBitmap((byte[])items.get(i).get("icon")));
        viewHolder.title.setText((String) items.get(i).get("name"));
        // Only the host part of the stored url is shown. If the url is malformed, host keeps its
        // empty start value and the line stays blank.
        String host = "";
        try {
            host = new URL((String)items.get(i).get("url")).getHost();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        viewHolder.url.setText(host);
        // The box is GONE outside edit mode, so there it takes no space in the row.
        if(editMode){
            viewHolder.checkBox.setVisibility(View.VISIBLE);
        }else{
            viewHolder.checkBox.setVisibility(View.GONE);
        }
        // The old listener is dropped first, so a bind reports no check change.
        viewHolder.checkBox.setOnCheckedChangeListener(null);
        if(clearChecks)
            viewHolder.checkBox.setChecked(false);
        // The tag carries the position under the key R.id.cb_mb, so the listener reports the
        // position this holder was last bound to, not the one it was created for.
        viewHolder.checkBox.setTag(R.id.cb_mb,i);
        // The box shows whether the caller holds this position as checked, so a recycled row
        // shows its own item's state.
        viewHolder.checkBox.setChecked(checkedPositions.contains(i));
        viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The caller is expected to add or remove the position in checkedPositions here;
                // otherwise the box reverts at the next bind, which reads contains(i).
                // setCheckListener must have been called before any box can change.
                checkListener.onItemChecked((int)(compoundButton.getTag(R.id.cb_mb)),isChecked);
            }
        });
        viewHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In edit mode a row tap flips the box, which fires the check listener set above
                // and so reaches the caller exactly as a direct tap on the box does.
                if(editMode){
                    if(viewHolder.checkBox.isChecked()){
                        viewHolder.checkBox.setChecked(false);
                    }else{
                        viewHolder.checkBox.setChecked(true);
                    }
                }else{
                    // Outside edit mode the tap hands the stored url to MainActivity and finishes
                    // the hosting screen, so the adapter must be built with an Activity context
                    // for this cast to succeed.
                    MainActivity.Webload(new WebLoad((String)items.get(i).get("url")));
                    ((Activity)context).finish();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public CircleImageView icon;
        public TextView title;
        public TextView url;
        public CheckBox checkBox;
        public LinearLayout container;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.mb_icon);
            title = itemView.findViewById(R.id.mb_title);
            url = itemView.findViewById(R.id.mb_url);
            checkBox = itemView.findViewById(R.id.cb_mb);
            container = itemView.findViewById(R.id.ll_bookmark);
        }
    }
    /**
     * Only stores the flag; boxes appear or disappear at each row's next bind, so the caller has
     * to refresh the list.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }
    public interface OnItemCheckedListener{
        void onItemChecked(int position, boolean isChecked);
    }
    public void setCheckListener(OnItemCheckedListener checkListener) {
        this.checkListener = checkListener;
    }
    /**
     * When set, each bind unchecks the box before its state is taken from checkedPositions.
     */
    public void setClearChecks(boolean clearChecks) {
        this.clearChecks = clearChecks;
    }
}
