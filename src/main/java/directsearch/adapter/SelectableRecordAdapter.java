/*
 * Backs a ListView of download records and reads the caller's list directly. getView reuses row
 * views through a RecordHolder tag and rebinds every view on each call, because a recycled row
 * still shows its old record. Marks are kept in checkedPositions by position, not in the CheckBox,
 * and are cleared when checkable mode is turned off. normalMode only controls whether the status
 * area of unfinished rows is visible.
 */
package directsearch.adapter;

import android.content.Context;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welberex.directsearch.R;
import com.welberex.directsearch.module.FileDownload;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Download record rows. Unfinished rows show a pause/resume icon, the speed and a progress bar;
 * in checkable (delete) mode every row shows a checkbox whose changes go to the listener.
 */
public class SelectableRecordAdapter extends BaseAdapter {
    private Context context;
    /**
     * Held, not copied. After changing the list, the caller must call notifyDataSetChanged for the
     * rows to update.
     */
    private List<FileDownload> records;
    private boolean normalMode = true;
    private boolean checkable = false;
    /**
     * Keyed by position, so if records are removed or reordered while in checkable mode, the marks
     * stay on the old positions.
     */
    private Set<Integer> checkedPositions = new HashSet<>(); // 复用行时恢复勾选状态
    private SelectionListener selectionListener;
    /**
     * One formatter, in the device's default locale, is reused for every row.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

    public interface SelectionListener {
        void onSelectionChanged(int position, boolean checked);
    }

    public SelectableRecordAdapter(Context context, List<FileDownload> records) {
        this.context = context;
        this.records = records;
    }

    public void setNormalMode(boolean normalMode) {
        this.normalMode = normalMode;
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
        if (!checkable) {
            // Leaving checkable mode forgets all marks, so every box starts unchecked the next
            // time the mode is turned on.
            checkedPositions.clear();
        }
    }

    public boolean isCheckable() {
        return checkable;
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RecordHolder holder;
        // A recycled row already carries its holder as its tag, so the findViewById lookups run
        // only once per inflated row.
        if (convertView != null) {
            holder = (RecordHolder) convertView.getTag();
        } else {
            convertView = View.inflate(context, R.layout.item_download_record, null);
            holder = new RecordHolder();
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.download_record_delete_checkbox);
            holder.titleView = (TextView) convertView.findViewById(R.id.download_title);
            holder.infoView = (TextView) convertView.findViewById(R.id.download_info);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.download_progress);
            holder.statusLayout = convertView.findViewById(R.id.download_status_layout);
            holder.statusView = (ImageView) convertView.findViewById(R.id.download_status);
            holder.speedView = (TextView) convertView.findViewById(R.id.download_speed);
            convertView.setTag(holder);
        }

        FileDownload record = records.get(position);
        // Falls back to the file name when the record has no title.
        holder.titleView.setText(record.getTitle() != null ? record.getTitle() : record.getFileName());
        holder.infoView.setText(Formatter.formatFileSize(context, record.getTotalSize()) + "  "
                + dateFormat.format(new Date(record.getTime())));

        // The old listener is dropped first so rebinding a recycled row reports nothing.
        holder.checkBox.setOnCheckedChangeListener(null);
        // GONE rather than INVISIBLE, so outside checkable mode the row does not keep space for
        // the box.
        holder.checkBox.setVisibility(checkable ? View.VISIBLE : View.GONE);
        // Set while no listener is attached, so restoring the mark from checkedPositions reports
        // nothing.
        holder.checkBox.setChecked(checkedPositions.contains(position));
        // The current position goes in the tag, so the listener reads the row this box is bound to
        // now, not an earlier one.
        holder.checkBox.setTag(position);
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int checkedPosition = (Integer) buttonView.getTag();
                if (isChecked) {
                    checkedPositions.add(checkedPosition);
                } else {
                    checkedPositions.remove(checkedPosition);
                }
                // Only user taps reach the listener, because getView's own setChecked runs with no
                // listener attached.
                if (selectionListener != null) {
                    selectionListener.onSelectionChanged(checkedPosition, isChecked);
                }
            }
        });

        if (record.isComplete()) { // 已完成的文件不显示下载状态
            holder.statusLayout.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
        } else {
            // INVISIBLE keeps the status area's space outside normal mode, so the rest of the row
            // does not shift.
            holder.statusLayout.setVisibility(normalMode ? View.VISIBLE : View.INVISIBLE);
            holder.progressBar.setVisibility(View.VISIBLE);
            // The bar's maximum is the total byte count, so progress is in bytes too: 500 of 1000
            // fills half.
            holder.progressBar.setMax(record.getTotalSize());
            // A running download shows live progress and its speed text. A paused one shows the
            // saved byte count and a fixed label.
            if (record.isDownloading()) {
                holder.progressBar.setProgress(record.getProgress());
                holder.statusView.setImageDrawable(context.getResources().getDrawable(R.drawable.stop_download));
                holder.speedView.setText(record.getSpeedText() != null ? record.getSpeedText() : "");
            } else {
                holder.progressBar.setProgress(record.getSavedProgress());
                holder.statusView.setImageDrawable(context.getResources().getDrawable(R.drawable.start_download));
                holder.speedView.setText("暂停");
            }
        }
        return convertView;
    }

    /**
     * Views cached once per inflated row. getView fills all of them when it first inflates the
     * row.
     */
    public static class RecordHolder {
        public CheckBox checkBox;
        public TextView titleView;
        public TextView infoView;
        public ProgressBar progressBar;
        public View statusLayout;
        public ImageView statusView;
        public TextView speedView;
    }
}
