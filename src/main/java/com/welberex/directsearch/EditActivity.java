/*
 * Runs a search-entry screen: an edit field with tip buttons that append text, a two-column grid
 * of hot topics, a flow of recent queries and a list of live suggestions. Hot topics start as a
 * copy of MainActivity.topnews and are replaced by a background request, history is read from
 * RecordDatabase, and suggestions are fetched after each non-empty edit. Every submit path (Enter,
 * or a tap on a suggestion, hot topic or history entry) records the query, passes a WebLoad to
 * MainActivity.Webload and finishes without a transition. Network replies are parsed on the
 * callback thread and applied to the lists through runOnUiThread, and the listeners reach views
 * and lists through the static getters.
 */
package com.welberex.directsearch;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.data.HttpClient;
import app.data.RecordDatabase;

import com.library.flowlayout.FlowLayoutManager;
import com.library.flowlayout.SpaceItemDecoration;
import com.welberex.directsearch.adapter.QueryHistoryAdapter;
import com.welberex.directsearch.adapter.SearchAddAdapter;
import com.welberex.directsearch.adapter.TopNewsMainAdapter;
import com.welberex.directsearch.module.QueryItem;
import com.welberex.directsearch.module.Searchadd;
import com.welberex.directsearch.module.TopNews;
import com.welberex.directsearch.module.WebLoad;
import com.welberex.directsearch.utils.CommonUtil;
import com.welberex.directsearch.widget.TextEditTextView;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The three lists are passed to their adapters in onCreate. After that they are only changed in
 * place with clear and addAll, followed by notifyDataSetChanged, so the list objects handed to the
 * adapters are never replaced.
 */
public class EditActivity extends BaseActivity {

    /**
     * hitText1 to hitText5 are the tip buttons routed to onClick. hintText shows the placeholder
     * query that Enter falls back to when the field is empty.
     */
    private TextView hintText,hitText1,hitText2,hitText3,hitText4,hitText5,cancelText;
    private RecyclerView topNewsList,queryList,searchAddList;
    private TextEditTextView editText;
    private LinearLayout bottomSearchHit;
    private ImageView searchIcon,cancelIcon;
    private List<TopNews.data> topNewsData = new ArrayList<>();
    private List<String> suggestions = new ArrayList<>();
    private List<QueryItem> queryItems = new ArrayList<>();
    private SearchAddAdapter searchAddAdapter;
    private ScrollView toolbarHit,searchAddToolbar;
    private QueryHistoryAdapter queryHistoryAdapter;
    private TopNewsMainAdapter topNewsAdapter;

    /**
     * Each static getter returns one field of the given activity, and the anonymous listeners
     * below go through them instead of reading the fields directly.
     */
    public static TextEditTextView getEditText(EditActivity activity){
        return activity.editText;
    }
    public static TextView getHintText(EditActivity activity){
        return activity.hintText;
    }
    public static TopNewsMainAdapter getTopNewsAdapter(EditActivity activity){
        return activity.topNewsAdapter;
    }
    public static LinearLayout getBottomLayout(EditActivity activity){
        return activity.bottomSearchHit;
    }

    public static ScrollView getHitToolbar(EditActivity activity){
        return activity.toolbarHit;
    }
    public static ImageView getCancelIcon(EditActivity activity){
        return activity.cancelIcon;
    }
    public static ScrollView getSearchAddToolbar(EditActivity activity){
        return activity.searchAddToolbar;
    }
    /**
     * The list types are raw, so callers cast each element: String here, and TopNews.data and
     * QueryItem for the two getters below.
     */
    public static List getSuggestions(EditActivity activity){
        return activity.suggestions;
    }
    public static SearchAddAdapter getSearchAddAdapter(EditActivity activity){
        return activity.searchAddAdapter;
    }
    public static List getTopNewsData (EditActivity activity){
        return activity.topNewsData;
    }
    public static List getQueryItems(EditActivity activity){
        return activity.queryItems;
    }

    /**
     * Appends the tapped tip's text to the end of the field and puts the cursor after it. With
     * "abc" in the field and a tip reading "x", the field becomes "abcx" with the cursor at 4. The
     * setText also runs the text watcher, so a suggestion request follows. Other view ids are
     * ignored.
     */
    public void onClick(View v){
        switch(v.getId()){
            case R.id.tv_hit1:
            case R.id.tv_hit2:
            case R.id.tv_hit3:
            case R.id.tv_hit4:
            case R.id.tv_hit5:
                String text = editText.getText().toString();
                TextView textView = (TextView) v;
                editText.setText(text + textView.getText().toString());
                editText.setSelection(editText.getText().length());
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);
        hitText1 = findViewById(R.id.tv_hit1);
        hitText2 = findViewById(R.id.tv_hit2);
        hitText3 = findViewById(R.id.tv_hit3);
        hitText4 = findViewById(R.id.tv_hit4);
        hitText5 = findViewById(R.id.tv_hit5);
        hintText = findViewById(R.id.tv_hint);

        hitText1.setOnClickListener(this::onClick);
        hitText2.setOnClickListener(this::onClick);
        hitText3.setOnClickListener(this::onClick);
        hitText4.setOnClickListener(this::onClick);
        hitText5.setOnClickListener(this::onClick);

        toolbarHit = findViewById(R.id.toolbar_hit);
        searchAddToolbar = findViewById(R.id.toolbar_searchadd);
        editText = findViewById(R.id.editText);
        cancelText  = findViewById(R.id.tv_cancel);
        cancelIcon = findViewById(R.id.iv_cancel);
        searchIcon = findViewById(R.id.iv_search);
        topNewsList = findViewById(R.id.rv_topnews);
        queryList = findViewById(R.id.rv_query);
        searchAddList = findViewById(R.id.rv_searchadd);
        bottomSearchHit = findViewById(R.id.bottom_searchhit);

        CommonUtil.expandTouchArea(cancelIcon,30,30,50,20);

        // The entries are copied into this activity's own list, so later clears of topNewsData
        // leave MainActivity.topnews untouched.
        if (0 != MainActivity.topnews.size()) {
            topNewsData.addAll(MainActivity.topnews);
        }

        // Takes at most six history entries, indexes 0 through 5, in the order getHistory returns
        // them. With ten entries stored, six are shown; with none, the flow stays empty.
        for (int i = 0; i < RecordDatabase.getInstance(this).getHistory().size()&&i<=5; i++) {
            queryItems.add(RecordDatabase.getInstance(this).getHistory().get(i));
        }


        // The field is made focusable and focused before the window asks for the keyboard, so
        // typing can start at once.
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        Intent intent = getIntent();
        // TextUtils.isEmpty is true for a missing extra as well as an empty one, so without a
        // "hint" extra the hint view keeps its layout text.
        if (!TextUtils.isEmpty(intent.getStringExtra("hint"))){
            hintText.setText(intent.getStringExtra("hint"));
        }

        toolbarHit.setVisibility(View.VISIBLE);

        // Keeping the keyboard visible matters because the focus listener below closes the screen
        // when a focus change finds no keyboard height.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // Only a key-down Enter with a non-null event is handled; an editor action that arrives
        // with a null event returns false and is left to default handling. The typed text is tried
        // first and the hint text second. When both are empty, the event is still consumed and the
        // screen stays open.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_DOWN == event.getAction()) {
                    //处理事件
                    if (!TextUtils.isEmpty((getEditText(EditActivity.this).getText().toString()))) {
                        // Text that CommonUtil.isUrl accepts is stored in history with the flag
                        // true and opened directly. Any other text is stored with false and
                        // searched.
                        if (CommonUtil.isUrl(getEditText(EditActivity.this).getText().toString())) {
                            RecordDatabase.getInstance(EditActivity.this).addHistory(EditActivity.this.getEditText(EditActivity.this).getText().toString(),true);
                            if (!getEditText(EditActivity.this).getText().toString().startsWith("http://")&&!getEditText(EditActivity.this).getText().toString().startsWith("https://")) {
                                MainActivity.Webload(new WebLoad("http://" + EditActivity.this.getEditText(EditActivity.this).getText().toString()));
                            }else {
                                MainActivity.Webload(new WebLoad(EditActivity.this.getEditText(EditActivity.this).getText().toString() ));
                            }
                            EditActivity.this.finish();
                            EditActivity.this.overridePendingTransition(0, 0);
                        } else {
                            RecordDatabase.getInstance(EditActivity.this).addHistory(EditActivity.this.getEditText(EditActivity.this).getText().toString(),false);
                            // Uri.encode escapes the query for the keyword parameter, so "a b" is
                            // sent as "a%20b".
                            MainActivity.Webload(new WebLoad("https://wap.sogou.com/web/sl?bid=YOUR_SOGOU_BID&keyword=" + Uri.encode(EditActivity.this.getEditText(EditActivity.this).getText().toString()) ));
                            EditActivity.this.finish();
                            EditActivity.this.overridePendingTransition(0, 0);
                        }
                        // finish only schedules the close, so hiding the keyboard afterwards still
                        // runs against the current window token.
                        InputMethodManager imm = (InputMethodManager) EditActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    } else  if (!TextUtils.isEmpty((getHintText(EditActivity.this).getText().toString()))){
                        // The hint fallback records and searches the hint text the same way as
                        // plain typed text.
                        RecordDatabase.getInstance(EditActivity.this).addHistory(EditActivity.this.getHintText(EditActivity.this).getText().toString(),false);
                        MainActivity.Webload(new WebLoad("https://wap.sogou.com/web/sl?bid=YOUR_SOGOU_BID&keyword=" + Uri.encode(EditActivity.this.getHintText(EditActivity.this).getText().toString()) ));
                        EditActivity.this.finish();
                        EditActivity.this.overridePendingTransition(0, 0);
                    }
                    return true;
                }
                return false;
            }
        });

        // beforeTextChanged runs for every edit, clearing included. The bottom layout therefore
        // becomes visible on the first change and is never hidden again here.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                getBottomLayout(EditActivity.this).setVisibility(View.VISIBLE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field shows the tips and the hint, hides the suggestion panel and makes
                // the cancel icon invisible, which keeps its space in the layout; a non-empty
                // field reverses each of these. The suggestion list itself is not cleared on
                // empty, so old entries remain until the next reply.
                if (s.length() == 0) {
                    EditActivity.this.getHitToolbar(EditActivity.this).setVisibility(View.VISIBLE);
                    EditActivity.this.getCancelIcon(EditActivity.this).setVisibility(View.INVISIBLE);
                    EditActivity.this.getSearchAddToolbar(EditActivity.this).setVisibility(View.GONE);
                    EditActivity.this.getHintText(EditActivity.this).setVisibility(View.VISIBLE);
                } else {
                    EditActivity.this.getCancelIcon(EditActivity.this).setVisibility(View.VISIBLE);
                    EditActivity.this.getHitToolbar(EditActivity.this).setVisibility(View.GONE);
                    EditActivity.this.getSearchAddToolbar(EditActivity.this).setVisibility(View.VISIBLE);
                    EditActivity.this.getHintText(EditActivity.this).setVisibility(View.INVISIBLE);

                    // Each non-empty change sends a suggestion request for the encoded text. Each
                    // reply clears and replaces the list, so the last reply to arrive wins.
                    HttpClient.getAsync("http://suggestion.baidu.com/su?wd=" + Uri.encode(s.toString()) + "&cb=window.baidu.sug&qq-pf-to=pcqq.c2c", new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {

                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // The reply is wrapped in a script callback. For a body such as
                            // window.baidu.sug({q:"ab",s:["abc","abd"]}); the two replaces leave
                            // {q:"ab",s:["abc","abd"]}.
                            String result = response.body().string().trim();
                            result = result.replace("window.baidu.sug(", "");
                            result = result.replace(");",  "");
                            // A reply without the list (an error page, another format) is skipped.
                            if (!result.contains(",s:")) {
                                return;
                            }
                            // Everything after the first ",s:" is prefixed with "{s:", so only the
                            // s field is parsed; the example above becomes {s:["abc","abd"]}.
                            // Index 1 exists because the contains check passed.
                            Searchadd searchadd = CommonUtil.fromJson("{s:" + result.split(",s:")[1], Searchadd.class);
                            // The list is changed on the UI thread because the adapter reads it
                            // there, while parsing stays on the callback thread.
                            EditActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    EditActivity.this.getSuggestions(EditActivity.this).clear();
                                    EditActivity.this.getSuggestions(EditActivity.this).addAll(searchadd.getS());
                                    EditActivity.this.getSearchAddAdapter(EditActivity.this).notifyDataSetChanged();
                                }
                            });
                        }
                    });

                }
            }

        });

        // When the edit field reports the keyboard being hidden, the screen drops focus and closes
        // with no animation.
        editText.setOnKeyBoardHideListener(new TextEditTextView.KeyBoardHideListener() {
            @Override
            public void onKeyBoardHide(int keyCode, KeyEvent event) {
                EditActivity.this.getEditText(EditActivity.this).clearFocus();
                EditActivity.this.finish();
                EditActivity.this.overridePendingTransition(0, 0);
            }
        });

        editText.getViewTreeObserver().addOnGlobalFocusChangeListener(new ViewTreeObserver.OnGlobalFocusChangeListener() {
            @Override
            public void onGlobalFocusChanged(final View oldFocus, final View newFocus) {
                // Measures the keyboard as the root view height minus the bottom of the visible
                // frame minus the navigation bar height. Take a 2000 px root and a 100 px
                // navigation bar: with no keyboard the visible bottom is 1900, the difference is 0
                // and the screen closes. A keyboard that pushes the bottom to 1100 gives 800, and
                // the screen stays. This runs on any focus change in the window, such as those
                // caused by clearFocus.
                Rect r = new Rect();
                    getWindow().getDecorView().getWindowVisibleDisplayFrame(r);//获取View可见区域的bottom
                    int heightDiffer=getWindow().getDecorView().getRootView().getHeight() - r.bottom - CommonUtil.getNavigationBarHeight(EditActivity.this);//获取键盘的高度
                    if (heightDiffer == 0){
                        EditActivity.this.finish();
                        EditActivity.this.overridePendingTransition(0, 0);
                    }
            }
        });


        searchAddAdapter = new SearchAddAdapter(this,suggestions);
        searchAddAdapter.setListener(new SearchAddAdapter.OnItemViewClickListener() {
            @Override
            public void onItemClick(int position, View view) {
                // Clearing the field first restores the empty-state panels but does not empty the
                // suggestion list, so the entry at position can still be read below.
                EditActivity.this.getEditText(EditActivity.this).setText("");
                EditActivity.this.getEditText(EditActivity.this).clearFocus();
                InputMethodManager imm = (InputMethodManager) EditActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                RecordDatabase.getInstance(EditActivity.this).addHistory((String) EditActivity.this.getSuggestions(EditActivity.this).get(position),false);
                MainActivity.Webload(new WebLoad("https://wap.sogou.com/web/sl?bid=YOUR_SOGOU_BID&keyword=" + Uri.encode((String) EditActivity.this.getSuggestions(EditActivity.this).get(position)) ));
                EditActivity.this.finish();
                EditActivity.this.overridePendingTransition(0, 0);
            }

        });
        searchAddList.setLayoutManager(new LinearLayoutManager(this));
        searchAddList.setAdapter(searchAddAdapter);

        // Taps on hot topics search the entry's name and record it in history the same way.
        topNewsAdapter = new TopNewsMainAdapter(this, topNewsData);
        topNewsAdapter.setListener(new TopNewsMainAdapter.OnItemViewClickListener() {
            @Override
            public void onItemClick(int position, View view) {
                EditActivity.this.getEditText(EditActivity.this).setText("");
                EditActivity.this.getEditText(EditActivity.this).clearFocus();
                InputMethodManager imm = (InputMethodManager) EditActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                RecordDatabase.getInstance(EditActivity.this).addHistory(((TopNews.data) EditActivity.this.getTopNewsData(EditActivity.this).get(position)).getName(),false);
                MainActivity.Webload(new WebLoad("https://wap.sogou.com/web/sl?bid=YOUR_SOGOU_BID&keyword=" + Uri.encode(((TopNews.data) EditActivity.this.getTopNewsData(EditActivity.this).get(position)).getName()) ));
                EditActivity.this.finish();
                EditActivity.this.overridePendingTransition(0, 0);
            }

        });
        // GridLayoutManager is a LinearLayoutManager subclass, so the two-column grid can be held
        // in that type, with the orientation set to vertical.
        LinearLayoutManager layoutManager = new GridLayoutManager(this,2);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        topNewsList.setLayoutManager(layoutManager);
        topNewsList.setAdapter(topNewsAdapter);

        // Taps on history entries search the stored query string again and add it to history anew.
        queryHistoryAdapter = new QueryHistoryAdapter(this,queryItems);
        queryHistoryAdapter.setListener(new QueryHistoryAdapter.OnItemViewClickListener() {
            @Override
            public void onItemClick(int position, View view) {
                EditActivity.this.getEditText(EditActivity.this).setText("");
                EditActivity.this.getEditText(EditActivity.this).clearFocus();
                InputMethodManager imm = (InputMethodManager) EditActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                RecordDatabase.getInstance(EditActivity.this).addHistory(((QueryItem) EditActivity.this.getQueryItems(EditActivity.this).get(position)).getQuery(),false);
                MainActivity.Webload(new WebLoad("https://wap.sogou.com/web/sl?bid=YOUR_SOGOU_BID&keyword=" + Uri.encode(((QueryItem) EditActivity.this.getQueryItems(EditActivity.this).get(position)).getQuery()) ));
                EditActivity.this.finish();
                EditActivity.this.overridePendingTransition(0, 0);
            }
        });

        // The flow layout wraps the history chips across rows, with a 10 dp gap converted to
        // pixels for the decoration.
        FlowLayoutManager flowLayoutManager= new FlowLayoutManager();
        queryList.addItemDecoration(new SpaceItemDecoration(CommonUtil.dp2px(this, 10.0F)));
        queryList.setLayoutManager(flowLayoutManager);
        queryList.setAdapter(queryHistoryAdapter);


        // Clears the field without leaving, and the text watcher then brings back the tips and
        // hint. Clearing focus first can trigger the focus listener above, which closes the screen
        // if no keyboard height is measured at that moment.
        cancelIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditActivity.this.getEditText(EditActivity.this).clearFocus();
                EditActivity.this.getEditText(EditActivity.this).setText("");
            }
        });
        // Unlike the other exits, this one calls finish without overridePendingTransition, so the
        // default close animation plays.
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditActivity.this.getEditText(EditActivity.this).clearFocus();
                InputMethodManager imm = (InputMethodManager) EditActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                EditActivity.this.finish();
            }
        });

        // Requests the hot list once, at creation, and replaces whatever was copied from
        // MainActivity.topnews.
        HttpClient.getAsync("http://203.0.113.10:19295/hot?num=50", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string().trim();
                // The entries are gathered here and swapped into the adapter's list on the UI
                // thread. The list is cleared first, so a reply whose data field is null leaves
                // the hot list empty.
                List<TopNews.data> hot = new ArrayList<>();
                TopNews item = CommonUtil.fromJson(result, TopNews.class);
                if (null != item.getData()) {
                    // Indexes 0 through 5 are copied, so a reply with 50 entries yields six, and a
                    // shorter one yields all it has.
                    for (int i = 0; i < item.getData().size()&&i<=5; i++) {
                        hot.add(item.getData().get(i));

                    }
                }
                EditActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EditActivity.this.getTopNewsData(EditActivity.this).clear();
                        EditActivity.this.getTopNewsData(EditActivity.this).addAll(hot);
                        EditActivity.this.getTopNewsAdapter(EditActivity.this).notifyDataSetChanged();
                    }
                });
            }
        });

        // A "url" extra prefills the field with the cursor at its end and shows the suggestion
        // panel directly. It then requests suggestions for that text, using the same reply parsing
        // as the watcher above.
        if (!TextUtils.isEmpty(intent.getStringExtra("url"))){
            editText.setText(intent.getStringExtra("url"));
            editText.setSelection(editText.getText().length());
            cancelIcon.setVisibility(View.VISIBLE);
            toolbarHit.setVisibility(View.GONE);
            searchAddToolbar.setVisibility(View.VISIBLE);

            HttpClient.getAsync("http://suggestion.baidu.com/su?wd=" + Uri.encode(intent.getStringExtra("url")) + "&cb=window.baidu.sug&qq-pf-to=pcqq.c2c", new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String result = response.body().string().trim();
                    result = result.replace("window.baidu.sug(", "");
                    result = result.replace(");",  "");
                    if (!result.contains(",s:")) {
                        return;
                    }
                    Searchadd searchadd = CommonUtil.fromJson("{s:" + result.split(",s:")[1], Searchadd.class);
                    EditActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            EditActivity.this.getSuggestions(EditActivity.this).clear();
                            EditActivity.this.getSuggestions(EditActivity.this).addAll(searchadd.getS());
                            EditActivity.this.getSearchAddAdapter(EditActivity.this).notifyDataSetChanged();
                        }
                    });
                }
            });
        }
    }

}
