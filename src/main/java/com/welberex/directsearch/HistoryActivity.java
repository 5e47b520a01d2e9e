/*
 * Shows browsing history as an expandable list grouped by date, with a search box that filters it,
 * a confirm bar for clearing it, and a tap on an entry that opens its URI in MainActivity and
 * closes this screen. The map groups and the list dates are shared with HistoryAdapter and are
 * refilled in place by the database callbacks in loadHistory and searchHistory. After each refill,
 * dates holds the map's keys in the map's order, so a group index resolves to a date and then to
 * that date's items. onCreate creates both collections and the adapter before loadHistory runs,
 * since the callback touches them.
 */
package com.welberex.directsearch;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import directsearch.adapter.HistoryAdapter;
import app.data.RecordDatabase;
import app.data.ViewStateListener;

import com.welberex.directsearch.module.HistoryItem;
import com.welberex.directsearch.module.HistoryPosition;
import com.welberex.directsearch.module.WebLoad;
import com.welberex.directsearch.utils.CommonUtil;
import com.welberex.directsearch.widget.HistoryListView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HistoryActivity extends BaseActivity {

    private ImageView backButton;
    private ImageView deleteButton;
    private LinearLayout deleteLayout;

    private TextView cancelTextView;
    private ImageView cancelIcon;
    private ImageView searchIcon;
    private EditText searchInput;

    private HistoryListView historyList;
    private HistoryAdapter adapter;
    /**
     * LinkedHashMap keeps insertion order, so the order in which the callback's map yields its
     * keys is the order the groups appear in.
     */
    private Map<String, List<HistoryItem>> groups;
    private List<HistoryPosition> positions = new ArrayList<>();
    /**
     * Maps a group index to its date key; rebuilt from groups.keySet() after every refill, so
     * dates.get(i) names the i-th group shown.
     */
    private List<String> dates;
    private int lastPosition;
    private int groupTotal;
    private LinearLayout emptyView;

    private View maskView;
    private LinearLayout bottomBar;
    private TextView cancelButton;
    private TextView okButton;

    /**
     * These static accessors take an instance and expose its fields and private loaders; the
     * anonymous listeners in onCreate reach the activity through them.
     */
    public static ImageView getCancelIcon(HistoryActivity activity) {
        return activity.cancelIcon;
    }

    public static ImageView getSearchIcon(HistoryActivity activity) {
        return activity.searchIcon;
    }

    public static TextView getOkButton(HistoryActivity activity) {
        return activity.okButton;
    }

    public static HistoryAdapter getAdapter(HistoryActivity activity) {
        return activity.adapter;
    }

    public static HistoryListView getHistoryList(HistoryActivity activity) {
        return activity.historyList;
    }

    public static LinearLayout getEmptyView(HistoryActivity activity) {
        return activity.emptyView;
    }

    public static void reloadHistory(HistoryActivity activity) {
        activity.loadHistory();
    }

    public static void filterHistory(HistoryActivity activity) {
        activity.searchHistory();
    }

    public static EditText getSearchInput(HistoryActivity activity) {
        return activity.searchInput;
    }

    public static List getDates(HistoryActivity activity) {
        return activity.dates;
    }

    public static Map getGroups(HistoryActivity activity) {
        return activity.groups;
    }

    public static View getMaskView(HistoryActivity activity) {
        return activity.maskView;
    }

    public static LinearLayout getBottomBar(HistoryActivity activity) {
        return activity.bottomBar;
    }

    public static TextView getCancelButton(HistoryActivity activity) {
        return activity.cancelButton;
    }

    /**
     * Asks RecordDatabase for the full history. In the callback it clears and refills the same map
     * and list the adapter was built with instead of replacing them, notifies the adapter, expands
     * each group, and shows the empty view only when the result has no dates.
     */
    private void loadHistory() {
        RecordDatabase.getInstance(HistoryActivity.this).queryHistory(new RecordDatabase.HistoryCallback() {
            @Override
            public void onHistoryLoaded(Map<String, List<HistoryItem>> history) {
                dates.clear();
                groups.clear();
                groups.putAll(history);
                dates.addAll(groups.keySet());
                adapter.notifyDataSetChanged();
                // Expanding runs after notifyDataSetChanged so the group count is that of the new
                // data; three dates give indexes 0 to 2.
                for (int i = 0; i < adapter.getGroupCount(); i++) {
                    historyList.expandGroup(i);
                }
                if (groups.size() == 0)
                    getEmptyView(HistoryActivity.this).setVisibility(View.VISIBLE);
                else
                    getEmptyView(HistoryActivity.this).setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Same refill as loadHistory, but the query text is read from searchInput when the call is
     * made, so the result matches what the box held at that moment.
     */
    private void searchHistory() {
        RecordDatabase.getInstance(HistoryActivity.this).searchHistory(new RecordDatabase.HistoryCallback() {
            @Override
            public void onHistoryLoaded(Map<String, List<HistoryItem>> history) {
                dates.clear();
                groups.clear();
                groups.putAll(history);
                dates.addAll(groups.keySet());
                adapter.notifyDataSetChanged();
                for (int i = 0; i < adapter.getGroupCount(); i++) {
                    historyList.expandGroup(i);
                }
                if (groups.size() == 0)
                    getEmptyView(HistoryActivity.this).setVisibility(View.VISIBLE);
                else
                    getEmptyView(HistoryActivity.this).setVisibility(View.INVISIBLE);
            }
        }, searchInput.getText().toString());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        deleteLayout = (LinearLayout) findViewById(R.id.ll_delete);
        deleteButton = (ImageView) findViewById(R.id.btn_delete);
        backButton = (ImageView) findViewById(R.id.btn_back);

        maskView = findViewById(R.id.view_black);
        bottomBar = (LinearLayout) findViewById(R.id.bottom_dh);
        cancelButton = (TextView) findViewById(R.id.btn_dhcancel);
        okButton = (TextView) findViewById(R.id.btn_dhok);

        searchInput = (EditText) findViewById(R.id.editText);
        cancelTextView = (TextView) findViewById(R.id.tv_cancel);
        cancelIcon = (ImageView) findViewById(R.id.iv_cancel);
        searchIcon = (ImageView) findViewById(R.id.iv_search);
        emptyView = (LinearLayout) findViewById(R.id.history_empty);
        CommonUtil.expandTouchArea(cancelIcon, 30, 30, 30, 30);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Runs a database query on every edit. An empty box shows the search icon and reloads
            // the whole history, and any other text shows the cancel icon and filters. Typing "ab"
            // runs two searches, and deleting both letters ends in a full reload.
            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    getCancelIcon(HistoryActivity.this).setVisibility(View.INVISIBLE);
                    getSearchIcon(HistoryActivity.this).setVisibility(View.VISIBLE);
                    reloadHistory(HistoryActivity.this);
                } else {
                    getCancelIcon(HistoryActivity.this).setVisibility(View.VISIBLE);
                    getSearchIcon(HistoryActivity.this).setVisibility(View.INVISIBLE);
                    filterHistory(HistoryActivity.this);
                }
            }
        });
        cancelIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text fires afterTextChanged above, which restores the full list;
                // focus is then dropped and the keyboard hidden.
                getSearchInput(HistoryActivity.this).setText("");
                getSearchInput(HistoryActivity.this).clearFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });

        // Both collections exist before the adapter is built from them; later loads only refill
        // them.
        groups = new LinkedHashMap<>();
        dates = new ArrayList<>();
        historyList = (HistoryListView) findViewById(R.id.history_list);
        adapter = new HistoryAdapter(this, historyList, dates, groups);
        historyList.setAdapter(adapter);
        historyList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long l) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                // Resolves the tapped row in two steps: groupPosition picks the date from dates,
                // that date picks the list in groups, and childPosition picks the item. With dates
                // [d0, d1], group 1 and child 0 give the first item under d1.
                HistoryItem clickedItem = groups.get(dates.get(groupPosition)).get(childPosition);
                // The URI goes to MainActivity's static Webload before finish closes this screen;
                // returning true marks the click as handled.
                MainActivity.Webload(new WebLoad(clickedItem.getHistoryURI()));
                finish();
                return true;
            }
        });

        // Inflated against the list but not attached. The listener writes the date of group pos
        // into its history_date text, so pos must be a valid index into dates.
        View headerView = getLayoutInflater().inflate(R.layout.history_of_date, historyList, false);
        historyList.setHeader(headerView, new ViewStateListener() {
            @Override
            public void onViewStateChanged(View view, int pos, boolean state) {
                String title = dates.get(pos);
                TextView text = (TextView) view.findViewById(R.id.history_date);
                text.setText(title);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Opens the clear-history confirmation. It hides the keyboard, shows the mask and bottom
        // bar, and sets the cancel and OK listeners again on each open, replacing the ones set
        // before.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                maskView.setVisibility(View.VISIBLE);
                // An empty click listener makes the mask clickable, so taps on it are consumed
                // instead of reaching the list beneath.
                maskView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });
                bottomBar.setVisibility(View.VISIBLE);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        maskView.setVisibility(View.INVISIBLE);
                        bottomBar.setVisibility(View.INVISIBLE);
                    }
                });
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Deletes from the history table with a null condition. It then reloads so
                        // the list and empty view follow the database before the mask and bar are
                        // hidden.
                        RecordDatabase.getInstance(HistoryActivity.this).delete("historyTB", null);
                        reloadHistory(HistoryActivity.this);
                        maskView.setVisibility(View.INVISIBLE);
                        bottomBar.setVisibility(View.INVISIBLE);
                    }
                });
            }
        });

        // Same confirmation flow as deleteButton, bound to the surrounding layout so a tap
        // anywhere on it opens the bar.
        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                maskView.setVisibility(View.VISIBLE);
                maskView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });

                bottomBar.setVisibility(View.VISIBLE);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        maskView.setVisibility(View.INVISIBLE);
                        bottomBar.setVisibility(View.INVISIBLE);
                    }
                });
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        RecordDatabase.getInstance(HistoryActivity.this).delete("historyTB", null);
                        reloadHistory(HistoryActivity.this);
                        maskView.setVisibility(View.INVISIBLE);
                        bottomBar.setVisibility(View.INVISIBLE);
                    }
                });
            }
        });

        // First fill of the list, run once the adapter, list and header are all in place.
        loadHistory();
    }
}
