/*
 * Binds a list of Setting objects to one row layout that holds a value text and a switch.
 * getType() decides which of the two is visible. Switch changes are written back into the bound
 * Setting before the checked listener hears of them. Row taps go to the click listener by
 * position. updateSetting replaces one entry and redraws only that row. Both listeners are
 * optional, and events are dropped while they are unset.
 */
package com.welberex.directsearch.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welberex.directsearch.R;
import com.welberex.directsearch.module.Setting;

import java.util.List;

/**
 * Setting rows: type 1 shows the title and its value text, type 2 the title and a switch. A tap on a
 * row reports its position; turning a switch stores the state in the Setting and reports it.
 */
public class SettingAdapter extends RecyclerView.Adapter<SettingAdapter.ViewHolder> {
    /**
     * The caller's list is kept, not copied. updateSetting writes into it, and getItemCount reads
     * its size.
     */
    private final List<Setting> items;
    private final LayoutInflater inflater;
    private OnSettingCheckedListener checkedListener;
    private OnSettingClickListener clickListener;

    public SettingAdapter(Context context, List<Setting> items) {
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.item_setting, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        // Every view property is set on each bind, because the holder may still show another
        // setting's state.
        final Setting setting = items.get(position);
        holder.title.setText(setting.getTitle());
        // Only type 2 shows a switch. Any other type value shows the value text.
        boolean isSwitch = setting.getType() == 2;
        holder.value.setVisibility(isSwitch ? View.GONE : View.VISIBLE);
        holder.switchView.setVisibility(isSwitch ? View.VISIBLE : View.GONE);
        holder.value.setText(setting.getValue());
        // The listener is cleared first so binding a recycled row does not report a change.
        holder.switchView.setOnCheckedChangeListener(null);
        holder.switchView.setChecked(setting.isCheck());
        holder.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The checked state goes into the Setting first, so a later rebind shows it. The
                // listener is told only the new state, not which row changed.
                setting.setCheck(isChecked);
                if (checkedListener != null) checkedListener.onChecked(isChecked);
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is captured at bind time. After items are inserted or removed
                // without a rebind, the reported position can be stale.
                if (clickListener != null) clickListener.onSettingClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void updateSetting(int position, Setting setting) {
        // Only this row is rebound; the rest of the list is not redrawn.
        items.set(position, setting);
        notifyItemChanged(position);
    }

    public void setCheckedListener(OnSettingCheckedListener checkedListener) {
        this.checkedListener = checkedListener;
    }

    public void setClickListener(OnSettingClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public interface OnSettingCheckedListener {
        void onChecked(boolean isChecked);
    }

    public interface OnSettingClickListener {
        void onSettingClick(int position);
    }

    /**
     * Looks up the three views once, when the holder is created, so binding does not search the
     * view tree again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView value;
        public Switch switchView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tv_setting_title);
            value = itemView.findViewById(R.id.tv_setting_value);
            switchView = itemView.findViewById(R.id.switch_setting);
        }
    }
}
