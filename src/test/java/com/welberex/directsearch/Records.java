package com.welberex.directsearch;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.data.FragmentRegistry;

/** Small helpers shared by the local-data job tests. */
final class Records {
    private Records() {
    }

    /** The texts of the views with that id in each row of a list. */
    static List<String> column(ViewGroup list, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(id);
            if (text != null) {
                out.add(text.getText().toString());
            }
        }
        return out;
    }

    /** The URL the current window's web view loaded last. */
    static String lastLoaded() {
        return shadowOf((android.webkit.WebView) FragmentRegistry.fragments.get(0).getWebView().getView())
                .getLastLoadedUrl();
    }
}
