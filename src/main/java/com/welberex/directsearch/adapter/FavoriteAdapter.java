/*
 * Shows favorite shortcuts whose layout and behavior are picked by the integer "type" in each item
 * map. Tapping rows of most types loads the stored url through MainActivity. Rows of type 3
 * instead open screens or call back according to their title. A long press on any row except type
 * 3 flips one shared editMode flag and rebinds every row, which shows or hides delete buttons that
 * report positions to OnDeleteListener. The caller removes the item and refreshes, and setItems
 * swaps the whole list.
 */
package com.welberex.directsearch.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welberex.directsearch.ChannelActivity;
import com.welberex.directsearch.MainActivity;
import com.welberex.directsearch.R;
import com.welberex.directsearch.TopNewsActivity;
import com.welberex.directsearch.module.WebLoad;
import com.welberex.directsearch.utils.CommonUtil;
import com.welberex.directsearch.widget.CircleImageView;

import java.util.List;
import java.util.Map;

public class FavoriteAdapter extends RecyclerView.Adapter<FavoriteAdapter.ViewHolder> {
    /**
     * Each map carries "type" and "name", plus "icon" bytes and a "url" depending on the type.
     */
    private List<Map<String,Object>> items;
    private OnDeleteListener deleteListener;
    private OnCustomListener customListener;
    /**
     * One flag covers all rows, so a long press on any row puts every row into or out of edit mode
     * together.
     */
    private boolean editMode = false;
    private LayoutInflater inflater;
    private Context context;
    public FavoriteAdapter(Context context,List<Map<String,Object>> items){
        this.items = items;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = null;
        // Type 1 uses item_favorite_list_empty, which the bind code reads through avatar. Every
        // other type shares item_favorite_list and its square icon view.
        if (viewType == 1)
            view = inflater.inflate(R.layout.item_favorite_list_empty,viewGroup,false);
        else
            view = inflater.inflate(R.layout.item_favorite_list,viewGroup,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder viewHolder, final int i) {
        if (viewHolder.getItemViewType() == 1) {
            // Outside edit mode delete buttons are INVISIBLE rather than GONE, so rows keep the
            // same size when the mode flips.
            if (editMode) {
                viewHolder.deleteButton.setVisibility(View.VISIBLE);
                viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the position is reported. The listener must remove the item and
                        // refresh, since nothing here changes the list.
                        deleteListener.onDelete(i);
                    }
                });
            }
            else
                viewHolder.deleteButton.setVisibility(View.INVISIBLE);
            // Type 1 rows may lack an icon; then the avatar keeps the image it already shows.
            if(items.get(i).get("icon") != null)
                viewHolder.avatar.setImageBitmap(CommonUtil.bytesToBitmap((byte[])items.get(i).get("icon")));
            viewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity.Webload(new WebLoad((String)items.get(i).get("url")));
                }
            });
            viewHolder.container.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Flipping the shared flag and rebinding every row shows or hides all delete
                    // buttons at once. Returning true consumes the press, so the row's click does
                    // not also fire.
                    editMode = !editMode;
                    notifyDataSetChanged();
                    ((Vibrator) context.getSystemService(context.VIBRATOR_SERVICE)).vibrate(200);
                    return true;
                }
            });
        } else if (viewHolder.getItemViewType() == 2) {
            if (editMode) {
                viewHolder.deleteButton.setVisibility(View.VISIBLE);
                viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteListener.onDelete(i);
                    }
                });
            }
            else
                viewHolder.deleteButton.setVisibility(View.INVISIBLE);
            // Type 2 rows always show the fixed bookmark_icon drawable and ignore any stored icon.
            viewHolder.icon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),R.drawable.bookmark_icon));
            viewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity.Webload(new WebLoad((String)items.get(i).get("url")));
                }
            });
            viewHolder.container.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    editMode = !editMode;
                    notifyDataSetChanged();
                    ((Vibrator) context.getSystemService(context.VIBRATOR_SERVICE)).vibrate(200);
                    return true;
                }
            });
        }else if(viewHolder.getItemViewType() == 3) {
            // Type 3 rows set no delete button handling and no long press, so edit mode has no
            // effect on them.
            viewHolder.icon.setImageBitmap(CommonUtil.bytesToBitmap((byte[])items.get(i).get("icon")));
            viewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The action is chosen by the shown title, which by tap time holds the name
                    // cut to six characters. One fixed label opens TopNewsActivity and another
                    // opens ChannelActivity, both with FLAG_ACTIVITY_SINGLE_TOP, so an instance
                    // already on top is reused. A third label calls OnCustomListener with the
                    // position, and any other title shows a fixed toast.
                    if (viewHolder.title.getText().equals("热搜")) {
                        context.startActivity(new Intent(context, TopNewsActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    }else if(viewHolder.title.getText().equals("自定义")){
                        customListener.onCustom(i);
                    }else if(viewHolder.title.getText().equals("资讯")){
                        context.startActivity(new Intent(context, ChannelActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    }else {
                        CommonUtil.showToast(context, "功能正在开发中，敬请期待");
                    }
                }
            });
        }else {
            // Types other than 1, 2 and 3 behave like type 1, but always decode "icon" into the
            // square icon view.
            if (editMode) {
                viewHolder.deleteButton.setVisibility(View.VISIBLE);
                viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteListener.onDelete(i);
                    }
                });
            }
            else
                viewHolder.deleteButton.setVisibility(View.INVISIBLE);
            viewHolder.icon.setImageBitmap(CommonUtil.bytesToBitmap((byte[])items.get(i).get("icon")));
            viewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity.Webload(new WebLoad((String)items.get(i).get("url")));
                }
            });
            viewHolder.container.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    editMode = !editMode;
                    notifyDataSetChanged();
                    ((Vibrator) context.getSystemService(context.VIBRATOR_SERVICE)).vibrate(200);
                    return true;
                }
            });
        }
        // Names longer than six characters are cut to their first six: a 9-character name keeps
        // characters 0 to 5. Every map needs a "name", since its length is read directly.
        String name = (String)items.get(i).get("name");
        if(name.length() > 6)
            name = name.substring(0,6);
        viewHolder.title.setText(name);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
    @Override
    public int getItemViewType(int position) {
        // The stored type must be an Integer; it is unboxed here and picks both the layout and the
        // bind branch.
        return (int)items.get(position).get("type");
    }
    public class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout container;
        public TextView title;
        public ImageView icon;
        public CircleImageView avatar;
        public ImageView deleteButton;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.ll_item);
            title = itemView.findViewById(R.id.tv_fav);
            icon = itemView.findViewById(R.id.iv_fav);
            avatar = itemView.findViewById(R.id.ci_fav);
            deleteButton = itemView.findViewById(R.id.iv_delete);
        }
    }
    public interface OnDeleteListener{
        void onDelete(int position);
    }
    public interface OnCustomListener{
        void onCustom(int position);
    }
    public void setDeleteListener(OnDeleteListener deleteListener){
        this.deleteListener = deleteListener;
    }
    public void setCustomListener(OnCustomListener customListener){
        this.customListener = customListener;
    }

    /**
     * Swaps in a new list and rebinds everything; edit mode stays as it was.
     */
    public void setItems(List<Map<String,Object>> items) {
        this.items = items;
        notifyDataSetChanged();
    }
    /**
     * Only stores the flag; rows change at their next bind, so callers refresh after calling this.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }
}
