/*
 * Feeds an ExpandableListView from a list of group titles and a map from each title to its
 * HistoryItem children, reusing row views through holder classes. Group rows show the title, and
 * child rows show the item's name, an icon decoded from its stored bytes and an image for its add
 * state. Taps on a child's title or add-state image go to listeners set by the caller, together
 * with the row's group and child positions. getHeaderMode tells the list how a group header should
 * behave for a given position.
 */
package directsearch.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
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

public class BookmarkAdapter extends BaseExpandableListAdapter implements IntCombiner {

    private Context context;
    /**
     * Used only by getHeaderMode, to ask whether a group is expanded.
     */
    private ExpandableListView lv_bookmarks;
    /**
     * Group order comes from this list, and each entry is also the key into bookmarkItems, so
     * every title here needs a list in the map.
     */
    private List<String> groups;
    private Map<String, List<HistoryItem>> bookmarkItems;
    private OnBookmarkCheckListener checkListener;
    private OnBookmarkClickListener clickListener;

    public BookmarkAdapter(Context context, ExpandableListView lv_bookmarks, List<String> groups, Map<String, List<HistoryItem>> bookmarkItems) {
        this.context = context;
        this.lv_bookmarks = lv_bookmarks;
        this.groups = groups;
        this.bookmarkItems = bookmarkItems;
    }

    @Override
    public int getHeaderMode(int groupPosition, int childPosition) {
        // A child position of -1 stands for the group row itself, which getGroupView marks the
        // same way. For three children, -1 while collapsed gives HIDDEN, 2 gives PUSHED_UP, and 0,
        // 1 or an expanded -1 give PINNED. An expanded group with no children gives PUSHED_UP for
        // -1, because 0 - 1 is -1.
        if (childPosition == -1 && !lv_bookmarks.isGroupExpanded(groupPosition)) {
            return HEADER_HIDDEN;
        } else if (childPosition == getChildrenCount(groupPosition) - 1) {
            return HEADER_PUSHED_UP;
        } else {
            return HEADER_PINNED;
        }
    }

    public interface OnBookmarkCheckListener {
        void onCheckChanged(int groupPosition, int childPosition, boolean isChecked);
    }

    public interface OnBookmarkClickListener {
        void onItemClick(int groupPosition, int childPosition, View view);
    }

    public void setCheckListener(OnBookmarkCheckListener checkListener) {
        this.checkListener = checkListener;
    }

    public void setClickListener(OnBookmarkClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The child is found by its group's title, so the title list and the map must agree; a
        // title with no map entry yields a null list here.
        List<HistoryItem> childItems = bookmarkItems.get(groups.get(groupPosition));
        return childItems.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, and hasStableIds reports false, so the list does not treat them
        // as lasting across data changes.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        BookmarkChildHolder childHolder;
        // A non-null convertView is a child row this method built earlier, so its plain tag
        // already holds the holder and the findViewById calls are skipped.
        if (convertView != null) {
            childHolder = (BookmarkChildHolder) convertView.getTag();
        } else {
            convertView = View.inflate(context, R.layout.item_bookmarkf, null);
            childHolder = new BookmarkChildHolder();
            childHolder.titleView = (TextView) convertView.findViewById(R.id.mb_title);
            childHolder.iconView = (CircleImageView) convertView.findViewById(R.id.mb_icon);
            childHolder.adImage = (ImageView) convertView.findViewById(R.id.iv_ad);
            convertView.setTag(childHolder);
        }
        HistoryItem childItem = bookmarkItems.get(groups.get(groupPosition)).get(childPosition);
        childHolder.titleView.setText(childItem.getHistoryNAME());
        childHolder.iconView.setImageBitmap(CommonUtil.bytesToBitmap(childItem.getHistoryIcon()));
        // The image is set on every bind because a reused row may last have shown an item in the
        // other add state.
        if (childItem.isAdd()) {
            childHolder.adImage.setImageDrawable(context.getResources().getDrawable(R.drawable.fdelete));
        } else {
            childHolder.adImage.setImageDrawable(context.getResources().getDrawable(R.drawable.fadd));
        }
        try {
            new URL(childItem.getHistoryURI()).getHost();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // Keyed tags are stored apart from the plain holder tag, so they do not replace it. The
        // icon carries both positions as one string, for example "1 4".
        childHolder.iconView.setTag(R.id.web_icon, groupPosition + " " + childPosition);

        // The row records its own positions; group rows store -1 as the child position instead.
        convertView.setTag(R.id.web_title, groupPosition);
        convertView.setTag(R.id.web_url, childPosition);

        // The handlers are rebuilt on each bind, so a recycled row reports the positions it shows
        // now. Both listeners must be set before a tap, because the handlers call them without a
        // null check.
        final View rowView = convertView;
        childHolder.titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onItemClick(groupPosition, childPosition, rowView);
            }
        });
        childHolder.adImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isAdd is read when the image is tapped, so the listener gets the item's add
                // state as it stands at that moment.
                checkListener.onCheckChanged(groupPosition, childPosition, childItem.isAdd());
            }
        });
        CommonUtil.expandTouchArea(childHolder.adImage,10,10,10,10);
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List<HistoryItem> childItems = bookmarkItems.get(groups.get(groupPosition));
        return childItems.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return bookmarkItems.get(groups.get(groupPosition));
    }

    @Override
    public int getGroupCount() {
        // The count is the map's size while positions index the title list, so both must hold the
        // same number of groups for every position to resolve.
        return bookmarkItems.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        BookmarkGroupHolder groupHolder;
        if (convertView != null) {
            groupHolder = (BookmarkGroupHolder) convertView.getTag();
        } else {
            // Group rows use their own layout and holder type, so the cast above relies on the
            // list passing back only group views here.
            convertView = View.inflate(context, R.layout.history_of_date, null);
            groupHolder = new BookmarkGroupHolder();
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
     * Cached views for one group row, kept in the row's plain tag.
     */
    public static class BookmarkGroupHolder {//定义ViewHolder对象
        public TextView dateView;
    }

    /**
     * Cached views for one child row, looked up once when the row is inflated.
     */
    public static class BookmarkChildHolder {
        public TextView titleView;
        public CircleImageView iconView;
        public ImageView adImage;
    }
}
