/*
 * Feeds the browser-window ViewPager directly from the shared FragmentRegistry.webFragments list
 * and reads it on every call. getItemId gives each fragment a lasting id, and getItemPosition
 * reports where a fragment has moved. destroyItem holds back fragments no longer in the list, and
 * finishUpdate removes them after the pager's own transaction is done.
 */
package com.welberex.directsearch.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import app.data.FragmentRegistry;

/**
 * Pages are the windows in FragmentRegistry.webFragments. Windows are inserted and closed anywhere in
 * that list, so each fragment keeps its own item id and reports its current index; a closed
 * window's fragment is removed from the FragmentManager instead of being kept detached.
 */
public class WebPageAdapter extends FragmentPagerAdapter {
    // Ids never repeat within the process, so a fragment tag is never reused for another window.
    private static long nextId;
    /**
     * Weak keys let a fragment's entry disappear once nothing else holds the fragment. A fragment
     * seen again keeps the id it was given first.
     */
    private final Map<Fragment, Long> ids = new WeakHashMap<>();
    private final FragmentManager fm;
    /**
     * Fragments of closed windows collected during one update and removed together in
     * finishUpdate.
     */
    private final List<Fragment> closed = new ArrayList<>();

    public WebPageAdapter(@NonNull FragmentManager fm) {
        super(fm);
        this.fm = fm;
    }

    @Override
    @NonNull
    public Fragment getItem(int position) {
        return FragmentRegistry.webFragments.get(position);
    }

    @Override
    public int getCount() {
        return FragmentRegistry.webFragments.size();
    }

    @Override
    public long getItemId(int position) {
        Fragment fragment = FragmentRegistry.webFragments.get(position);
        // FragmentPagerAdapter builds each fragment's tag from this id, so the id must follow the
        // fragment, not the slot. Example: windows A (id 0) and B (id 1). Closing A moves B to
        // position 0, but getItemId(0) still gives 1, so the pager finds B's existing fragment by
        // its tag.
        Long id = ids.get(fragment);
        if (id == null) {
            id = nextId++;
            ids.put(fragment, id);
        }
        return id;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // A real index lets the pager move a page after windows are inserted before it.
        // POSITION_NONE makes the pager call destroyItem for that page.
        int index = FragmentRegistry.webFragments.indexOf(object);
        return index >= 0 ? index : POSITION_NONE;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Pages still in the list are only detached by the superclass. A closed window's fragment
        // is kept aside for full removal.
        if (FragmentRegistry.webFragments.contains(object)) {
            super.destroyItem(container, position, object);
        } else {
            closed.add((Fragment) object);
        }
    }

    @Override
    public void finishUpdate(@NonNull ViewGroup container) {
        // The superclass commits its pending transaction first, so the removals below come after
        // those detaches.
        super.finishUpdate(container);
        if (closed.isEmpty()) return;
        FragmentTransaction transaction = fm.beginTransaction();
        for (Fragment fragment : closed) {
            transaction.remove(fragment);
        }
        closed.clear();
        transaction.commitNowAllowingStateLoss();
    }
}
