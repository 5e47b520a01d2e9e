/*
 * Binds dated groups of HistoryItem entries to an ExpandableListView: group rows show their title,
 * and child rows show the item's name, its icon and the host part of its URI. A delete mode shows
 * a checkbox on each child row. Checks are stored on the items themselves so they survive row
 * reuse, and each change made by the user goes to a caller-set listener with the row's positions.
 * While a suppress flag is set, every bound item loses its check. getHeaderMode tells the list how
 * to treat a group header for a given position.
 */
package directsearch.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.TextView;

import app.data.IntCombiner;

import com.welberex.directsearch.R;
import com.welberex.directsearch.module.HistoryItem;
import com.welberex.directsearch.utils.CommonUtil;
import com.welberex.directsearch.widget.CircleImageView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class HistoryAdapter extends BaseExpandableListAdapter implements IntCombiner {
    private Context context;
    private ExpandableListView lv_history;
    /**
     * Read on each child bind; the setter does not refresh the list, so a change shows only as
     * rows are bound again.
     */
    private boolean deleteMode;
    /**
     * While true, each child bind unchecks both the box and the item, so every item that gets
     * bound in that time loses its check.
     */
    private boolean suppressCheck = false;
    private List<String> groups;
    private Map<String, List<HistoryItem>> historyItems;
    /**
     * Called on every check change made by the user, so it must be set before any box is toggled.
     */
    private OnChildCheckedListener checkListener;

    public HistoryAdapter(Context context, ExpandableListView lv_history, List<String> groups,
                          Map<String, List<HistoryItem>> historyItems) {
        this.context = context;
        this.lv_history = lv_history;
        this.groups = groups;
        this.historyItems = historyItems;
    }

    @Override
    public int getHeaderMode(int groupPosition, int childPosition) {
        // -1 is the group row. For a group of four children, 3 gives PUSHED_UP, 0 to 2 give
        // PINNED, and -1 gives HIDDEN only while the group is collapsed.
        if (childPosition == -1 && !lv_history.isGroupExpanded(groupPosition)) {
            return HEADER_HIDDEN;
        } else if (childPosition == getChildrenCount(groupPosition) - 1) {
            return HEADER_PUSHED_UP;
        } else {
            return HEADER_PINNED;
        }
    }

    public interface OnChildCheckedListener {
        void onChildChecked(int groupPosition, int childPosition, boolean isChecked);
    }

    public boolean isDeleteMode() {
        return deleteMode;
    }

    public void setDeleteMode(boolean deleteMode) {
        this.deleteMode = deleteMode;
    }

    public void setCheckListener(OnChildCheckedListener checkListener) {
        this.checkListener = checkListener;
    }

    public void setSuppressCheck(boolean suppressCheck) {
        this.suppressCheck = suppressCheck;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The title list supplies the key, and the map supplies that group's children in display
        // order.
        List<HistoryItem> childItems = historyItems.get(groups.get(groupPosition));
        return childItems.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        HistoryChildHolder childHolder;

        // A reused row already carries its holder in the plain tag, which the keyed tags set below
        // do not replace.
        if (convertView != null) {
            childHolder = (HistoryChildHolder) convertView.getTag();
        } else {
            convertView = View.inflate(context, R.layout.item_history_list, null);
            childHolder = new HistoryChildHolder();
            childHolder.titleView = (TextView) convertView.findViewById(R.id.web_title);
            childHolder.urlView = (TextView) convertView.findViewById(R.id.web_url);
            childHolder.checkBox = (CheckBox) convertView.findViewById(R.id.delete_checkbox);
            childHolder.iconView = (CircleImageView) convertView.findViewById(R.id.web_icon);

            convertView.setTag(childHolder);
        }

        HistoryItem childItem = historyItems.get(groups.get(groupPosition)).get(childPosition);
        childHolder.titleView.setText(childItem.getHistoryNAME());
        childHolder.iconView.setImageBitmap(CommonUtil.bytesToBitmap(childItem.getHistoryIcon()));

        // The host stays empty when the URI cannot be parsed as a URL, so the row shows a blank
        // host and binding goes on.
        String host = "";
        try {
             host = new URL(childItem.getHistoryURI()).getHost();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        childHolder.urlView.setText(host);

        // The box is only hidden, not unchecked, so leaving delete mode keeps the checks stored on
        // the items.
        if (deleteMode) {
            childHolder.checkBox.setVisibility(View.VISIBLE);
        } else {
            childHolder.checkBox.setVisibility(View.GONE);
        }
        // The stored check is cleared as well, so the line below restores the box as unchecked.
        if (suppressCheck) {
            childHolder.checkBox.setChecked(false);
            childItem.setChecked(false);
        }
        // The box shows this child's own check, so a reused row keeps no other child's state. The
        // old listener is dropped first, so this reports no change.
        childHolder.checkBox.setOnCheckedChangeListener(null);
        childHolder.checkBox.setChecked(childItem.isChecked());
        childHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // These locals shadow the bound positions and are filled from the box's tag when
                // the box is toggled.
                int childPosition;
                int groupPosition;
                // tag holds "groupPosition childPosition"
                String[] childPositionTag = String.valueOf(buttonView.getTag(R.id.delete_checkbox)).split(" ");
                // A tag of "2 5" splits into group 2 and child 5. The tag is set after this
                // listener on the same bind, so it holds the latest positions by the time the box
                // is toggled.
                groupPosition = Integer.parseInt(childPositionTag[0]);
                childPosition = Integer.parseInt(childPositionTag[1]);

                // The child keeps its check, for the next bind of whichever row shows it.
                childItem.setChecked(isChecked);
                checkListener.onChildChecked(groupPosition, childPosition, isChecked);
            }
        });
        childHolder.iconView.setTag(R.id.web_icon, groupPosition + " " + childPosition);
        // This is the "group child" form the listener above parses, so it needs exactly one space
        // between the two numbers.
        childHolder.checkBox.setTag(R.id.delete_checkbox, groupPosition + " " + childPosition);

        // The row records its own positions; group rows store -1 as the child position.
        convertView.setTag(R.id.web_title, groupPosition);
        convertView.setTag(R.id.web_url, childPosition);

        return convertView;
    }



    @Override
    public int getChildrenCount(int groupPosition) {
        List<HistoryItem> childItems = historyItems.get(groups.get(groupPosition));
        return childItems.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return historyItems.get(groups.get(groupPosition));
    }

    @Override
    public int getGroupCount() {
        // The count comes from the map, while lookups go through the title list, so both must hold
        // the same groups.
        return historyItems.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        HistoryGroupHolder groupHolder;
        if (convertView != null) {
            groupHolder = (HistoryGroupHolder) convertView.getTag();
        } else {
            convertView = View.inflate(context, R.layout.history_of_date, null);
            groupHolder = new HistoryGroupHolder();
            groupHolder.dateView = (TextView) convertView.findViewById(R.id.history_date);

            convertView.setTag(groupHolder);
        }

        groupHolder.dateView.setText(groups.get(groupPosition));

        convertView.setTag(R.id.web_title, groupPosition);
        convertView.setTag(R.id.web_url, -1);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Cached title view of one group row, kept in the row's plain tag.
     */
    public static class HistoryGroupHolder {//定义ViewHolder对象
        public TextView dateView;
    }

    /**
     * Cached views of one child row, looked up once when the row is inflated.
     */
    public static class HistoryChildHolder {
        public TextView titleView;
        public TextView urlView;
        public CircleImageView iconView;
        public CheckBox checkBox;
    }
}
