/*
 * Shows the saved bookmarks as a list and lets the user search them, select rows, delete them,
 * move them to the top, share them, or copy them into a navigation bar that holds at most six
 * items. RecordDatabase returns data through callbacks, and these refill bookmarkList in place.
 * The adapter draws that list together with selectedPositions, which is shared with it and holds
 * row indexes. Edit mode is a set of visibility changes plus adapter flags: entering it shows the
 * checkboxes, and each action ends it by clearing the selection and the select-all box. EventBus
 * is registered between onStart and onStop, so a sticky Reload event refreshes the list, and GetFv
 * events are posted when navigation items are added and when the screen stops.
 */
package com.welberex.directsearch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.data.RecordDatabase;

import com.welberex.directsearch.adapter.BookMarkAdapter;
import com.welberex.directsearch.module.GetFv;
import com.welberex.directsearch.module.Reload;
import com.welberex.directsearch.utils.CommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import share.core.api.ShareHelper;

/**
 * Screen holding the bookmark list. Its state lives in the fields below and is changed by the
 * listeners set up in onCreate, by the load callbacks and by onReload.
 */
public class BookMarkActivity extends BaseActivity {

    private RecyclerView bookmarkRecycler;
    private TextView editButton;
    private ImageView addMarkButton,editIcon,searchIcon,cancelIcon;
    private RelativeLayout deleteLayout;
    private CheckBox selectAllCheckBox;
    private TextView selectAllText;
    private BookMarkAdapter adapter;
    /**
     * Rows currently drawn, each a map read with the keys "name", "url" and "icon". While a query
     * is typed it holds the search results, and every stored position indexes this list.
     */
    private ArrayList<Map<String, Object>> bookmarkList = new ArrayList<>();
    //记录被复选框选中的item位置
    private List<Integer> selectedPositions = new ArrayList<>();
    //和多选浮层有关
    private View blackMask;
    /**
     * shareLayout, editLayout, topLayout and addLayout are the actions inside bottomEditLayout.
     * bottomBookmarkLayout is the bar shown while at least one row is selected, and emptyLayout is
     * the placeholder for an empty list.
     */
    private LinearLayout shareLayout, editLayout, topLayout, moreLayout, addLayout,bottomEditLayout, bottomBookmarkLayout,emptyLayout;
    private LinearLayout editBtnLayout,selectAllLayout;
    private EditText searchEditText;

    /**
     * Scratch list rebuilt by the move-to-top action and then handed to saveBookmarks. It is kept
     * as a field and cleared before each use.
     */
    private ArrayList<Map<String, Object>> topList = new ArrayList<>();
    //编辑模式
    private boolean editMode = false;

    /**
     * Binds every view, builds the adapter over bookmarkList and selectedPositions, and wires all
     * listeners. The full list is loaded last, so the adapter and recycler exist before the first
     * callback fills them.
     */
    @Override
    @SuppressLint("ResourceAsColor")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_mark);

        selectAllCheckBox = findViewById(R.id.cb_all);
        selectAllLayout = findViewById(R.id.ll_all);
        selectAllText = findViewById(R.id.tv_cb);
        bookmarkRecycler = findViewById(R.id.rv_bookmark);
        editButton = findViewById(R.id.btn_edit);
        blackMask = findViewById(R.id.view_black);
        bottomEditLayout = findViewById(R.id.bottom_edit);
        bottomBookmarkLayout = findViewById(R.id.bottom_bookmark);
        emptyLayout = findViewById(R.id.bookmark_empty);

        // The adapter is created before any listener is set, because setCheckListener and most of
        // the handlers below call it.
        adapter = new BookMarkAdapter(this, bookmarkList, selectedPositions);
        editBtnLayout = findViewById(R.id.ll_editbn);
        topLayout = findViewById(R.id.ll_top);
        editLayout = findViewById(R.id.ll_edit);
        shareLayout = findViewById(R.id.ll_share);
        addLayout = findViewById(R.id.ll_add);

        addMarkButton = findViewById(R.id.btn_addmark);
        searchEditText = findViewById(R.id.editText);
        cancelIcon = findViewById(R.id.iv_cancel);
        searchIcon = findViewById(R.id.iv_search);
        deleteLayout = findViewById(R.id.rl_delete);
        moreLayout = findViewById(R.id.ll_more);
        editIcon = findViewById(R.id.iv_editbtn);

        CommonUtil.expandTouchArea(cancelIcon,30,30,30,30);

        // Tapping the area around the edit icon enters edit mode only while the icon is visible,
        // so a tap during edit mode does nothing.
        editBtnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(editIcon.getVisibility() == View.VISIBLE){
                    // These are the same enter-edit steps as the edit icon handler and the
                    // not-editing branch of editButton. The three copies must be changed together.
                    adapter.setClearChecks(false);
                    adapter.setEditMode(true);
                    adapter.notifyDataSetChanged();
                    editButton.setText("完成");
                    editIcon.setVisibility(View.INVISIBLE);
                    editMode = true;
                    selectAllCheckBox.setVisibility(View.VISIBLE);
                    selectAllLayout.setVisibility(View.VISIBLE);
                    selectAllText.setVisibility(View.VISIBLE);
                }
            }
        });

        // Tapping the row toggles the checkbox, which fires its change listener, so all select-all
        // logic stays in that listener.
        selectAllLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The box is visible only in edit mode, so the row does nothing outside it.
                if(selectAllCheckBox.getVisibility() == View.VISIBLE){
                    boolean isChecked = selectAllCheckBox.isChecked();
                    selectAllCheckBox.setChecked(!isChecked);
                }
            }
        });


        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Clearing the text brings back the full list. Any other text re-runs the search
                // on every keystroke. The stored positions index the old list, so the selection
                // is dropped first.
                selectedPositions.clear();
                selectAllCheckBox.setChecked(false);
                bottomBookmarkLayout.setVisibility(View.GONE);
                if(editable.length() == 0){
                    cancelIcon.setVisibility(View.INVISIBLE);
                    searchIcon.setVisibility(View.VISIBLE);
                    loadAllBookmarks();
                }else{
                    cancelIcon.setVisibility(View.VISIBLE);
                    searchIcon.setVisibility(View.INVISIBLE);
                    searchBookmarks();
                }

            }
        });
        cancelIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text runs afterTextChanged, which restores the full list and swaps
                // the icons back. The keyboard is then hidden using the tapped view's window
                // token.
                searchEditText.setText("");
                searchEditText.clearFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });

        // A CompoundButton calls this only when its checked state actually changes. So each reset
        // path that calls setChecked(false) clears the selection and hides the bar here only if
        // select-all was on.
        selectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The bottom action bar follows the select-all state. Unchecking all hides it.
                // Select all holds every row as selected, on screen or not; unchecking drops them.
                selectedPositions.clear();
                // Example: with four rows shown, checking gives selectedPositions [0,1,2,3] in
                // ascending order.
                for(int i = 0; isChecked && i < bookmarkList.size(); i++){
                    selectedPositions.add(i);
                }
                adapter.notifyDataSetChanged();
                if(isChecked){
                    bottomBookmarkLayout.setVisibility(View.VISIBLE);
                }else{
                    bottomBookmarkLayout.setVisibility(View.GONE);
                }

            }
        });

        // Positions are appended in tap order with no duplicate check. Edit uses the first entry,
        // while share and move-to-top follow this order.
        adapter.setCheckListener(new BookMarkAdapter.OnItemCheckedListener() {
            @Override
            public void onItemChecked(int position, boolean isChecked) {
                // 在这里处理每个 item 的复选框选中或取消选中事件

                if (isChecked) {
                    selectedPositions.add(position);
                    bottomBookmarkLayout.setVisibility(View.VISIBLE);
                    // 处理选中事件
                } else {
                    // Integer.valueOf makes this remove(Object), which deletes the entry equal to
                    // position. Passing the bare int would call remove(int) and delete whatever
                    // sits at that index instead.
                    selectedPositions.remove(Integer.valueOf(position));
                    // Hides the action bar once the last ticked row is unticked.
                    if (selectedPositions.size() == 0){
                        bottomBookmarkLayout.setVisibility(View.GONE);
                    }
                    // 处理取消选中事件
                }
            }
        });

        bookmarkRecycler.setLayoutManager(new LinearLayoutManager(this));
        bookmarkRecycler.setAdapter(adapter);

        // The text button toggles edit mode. Leaving edit mode resets the adapter flags, the
        // selection, the bar and the select-all controls.
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!editMode){
                    adapter.setClearChecks(false);
                    adapter.setEditMode(true);
                    adapter.notifyDataSetChanged();
                    editButton.setText("完成");
                    editIcon.setVisibility(View.INVISIBLE);
                    editMode = true;
                    selectAllCheckBox.setVisibility(View.VISIBLE);
                    selectAllLayout.setVisibility(View.VISIBLE);
                    selectAllText.setVisibility(View.VISIBLE);
                }else {
                    adapter.setClearChecks(true);
                    adapter.setEditMode(false);
                    adapter.notifyDataSetChanged();
                    selectedPositions.clear();
                    bottomBookmarkLayout.setVisibility(View.GONE);
                    // Empty text leaves the pencil icon as the only visible control until edit
                    // mode is entered again.
                    editButton.setText("");
                    editIcon.setVisibility(View.VISIBLE);
                    editMode = false;
                    // Ending edit mode drops a select-all too, so its box starts unchecked next time.
                    selectAllCheckBox.setChecked(false);
                    selectAllCheckBox.setVisibility(View.INVISIBLE);
                    selectAllLayout.setVisibility(View.INVISIBLE);
                    selectAllText.setVisibility(View.INVISIBLE);
                }

            }
        });

        // Enters edit mode with the same steps as the other two entry points.
        editIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.setClearChecks(false);
                adapter.setEditMode(true);
                adapter.notifyDataSetChanged();
                editButton.setText("完成");
                editIcon.setVisibility(View.INVISIBLE);
                editMode = true;
                selectAllCheckBox.setVisibility(View.VISIBLE);
                selectAllLayout.setVisibility(View.VISIBLE);
                selectAllText.setVisibility(View.VISIBLE);
            }
        });

        // Deletes the selected bookmarks from the table, reloads the full list and returns to view
        // mode.
        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Every URL is read from bookmarkList before the reload below. The stored
                // positions index the list as it is now, and after loadAllBookmarks they could
                // point at other rows.
                for(int i = 0;i < selectedPositions.size(); i++){
                    // The condition matches on the URL alone. Single quotes are doubled to keep
                    // the value inside the SQL string literal, so it's becomes it''s.
                    String deleteUrl = String.valueOf(bookmarkList.get(selectedPositions.get(i)).get("url"));
                    //从数据表删除该书签
                    RecordDatabase.getInstance(BookMarkActivity.this).delete("collectionTB","where collectionURL='"+deleteUrl.replace("'", "''")+"'");
                }

                // There is no explicit notify here; the load callback calls notifyDataSetChanged
                // after refilling the list.
                adapter.setClearChecks(true);
                adapter.setEditMode(false);
                selectedPositions.clear();
                //更新数据
                loadAllBookmarks();

                bottomBookmarkLayout.setVisibility(View.GONE);
                editButton.setText("");
                // The pencil icon comes back only when rows remain.
                if(bookmarkList.size() != 0){
                    editIcon.setVisibility(View.VISIBLE);
                }
                // If select-all was on, this runs its listener, which clears the selection again
                // and hides the bar.
                selectAllCheckBox.setChecked(false);
                selectAllCheckBox.setVisibility(View.INVISIBLE);
                selectAllLayout.setVisibility(View.INVISIBLE);
                selectAllText.setVisibility(View.INVISIBLE);
                editMode = false;
            }
        });

        // Opens the action panel over a dark mask. Its action listeners are set again on every
        // open, each replacing the previous one, and they read selectedPositions when clicked
        // rather than when the panel opens.
        moreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //显示遮罩,点击可退出浮层
                blackMask.setVisibility(View.VISIBLE);
                // A tap on the mask closes the panel and leaves the selection as it was.
                blackMask.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        blackMask.setVisibility(View.GONE);
                        bottomEditLayout.setVisibility(View.GONE);
                    }
                });
                bottomEditLayout.setVisibility(View.VISIBLE);
                // Counts ticked checkboxes among the recycler's attached child views. getChildAt
                // returns null past the last attached child, hence the skip, so rows scrolled out
                // of view are not counted.
                int count = 0;
                for(int i=0;i<bookmarkList.size();i++){
                    View child = bookmarkRecycler.getChildAt(i);
                    if(child == null){
                        continue;
                    }
                    CheckBox checkBox = child.findViewById(R.id.cb_mb);
                    if(checkBox.isChecked()){
                        count++;
                    }
                }
                // Edit is offered only when exactly one ticked box is counted, because it opens
                // the editor for a single bookmark.
                if(count == 1){
                    editLayout.setVisibility(View.VISIBLE);
                }else {
                    // editLayout is the view with id ll_edit, and findViewById also matches the
                    // view it is called on, so this hides editLayout itself.
                    editLayout.findViewById(R.id.ll_edit).setVisibility(View.GONE);
                }
                editLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        //传递书签信息给编辑页面

                        Intent intent = new Intent();
                        // Passes the name, url and icon bytes of the first entry in
                        // selectedPositions to the editor screen.
                        intent.putExtra("title", (String) bookmarkList.get(selectedPositions.get(0)).get("name"));
                        intent.putExtra("url", (String) bookmarkList.get(selectedPositions.get(0)).get("url"));
                        intent.putExtra("icon",(byte[]) bookmarkList.get(selectedPositions.get(0)).get("icon"));
                        intent.setClass(BookMarkActivity.this,BookMarkEditActivity.class);
                        // SINGLE_TOP reuses the editor if it is already at the top of the task
                        // instead of stacking a second copy.
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);

                        blackMask.setVisibility(View.GONE);
                        bottomEditLayout.setVisibility(View.GONE);
                        editIcon.setVisibility(View.VISIBLE);

                    }
                });
                // Copies selected bookmarks that filterNotAdded keeps into the navigation bar,
                // each with its own stored icon and type 1, then leaves edit mode and closes the
                // panel.
                addLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        List<Map<String,Object>> addedList = new ArrayList<>();
                        ArrayList<Map<String, Object>> favList = RecordDatabase.getInstance(BookMarkActivity.this).queryFavorites();
                        //勾选的书签
                        ArrayList<Map<String, Object>> selectList = new ArrayList<>();
                        for(int i =0;i<selectedPositions.size();i++){
                            selectList.add(bookmarkList.get(selectedPositions.get(i)));
                        }
                        addedList = RecordDatabase.getInstance(BookMarkActivity.this).filterNotAdded(favList,selectList);
                        // The checks run in order, so "nothing new" wins over "bar full": with six
                        // items and only already-added picks, the first toast is shown.
                        if(addedList.size() ==0){
                            CommonUtil.showToast(BookMarkActivity.this,"均为已添加的书签");
                        }
                        else if(favList.size() >= 6){
                            CommonUtil.showToast(BookMarkActivity.this,"导航栏已达上限,无法继续添加");

                        }else if((6 - favList.size() ) >= addedList.size()){//还能添加的>=选择的
                            // Enough free slots for every new bookmark, so all are added in list
                            // order.
                            for(int i=0;i<addedList.size();i++){
                                RecordDatabase.getInstance(BookMarkActivity.this).addNavigationItem((byte[]) addedList.get(i).get("icon"),
                                        (String) addedList.get(i).get("name"),
                                        (String) addedList.get(i).get("url"),1);
                            }
                            CommonUtil.showToast(BookMarkActivity.this,"添加成功");
                        }else{
                            // Only some fit. With 4 items and 3 new bookmarks, 6 - 4 = 2 < 3, so
                            // the first two entries of addedList are added and the toast reports
                            // 2.
                            for(int i=0;i<(6-favList.size());i++){
                                RecordDatabase.getInstance(BookMarkActivity.this).addNavigationItem((byte[]) addedList.get(i).get("icon"),
                                        (String) addedList.get(i).get("name"),
                                        (String) addedList.get(i).get("url"),1);
                            }
                            CommonUtil.showToast(BookMarkActivity.this,"已添加选中的"+String.valueOf((6-favList.size()))+"个书签到导航栏,达到上限无法继续添加");
                        }
                        // Posted sticky whenever addedList is not empty, so a subscriber that
                        // registers later still receives the latest GetFv.
                        if(addedList.size() != 0){
                            EventBus.getDefault().postSticky(new GetFv(1));
                        }

                        // Ends edit mode the same way editButton does, and also closes the mask
                        // and panel.
                        adapter.setClearChecks(true);
                        adapter.setEditMode(false);
                        adapter.notifyDataSetChanged();
                        selectedPositions.clear();
                        bottomBookmarkLayout.setVisibility(View.GONE);
                        editButton.setText("");

                        editIcon.setVisibility(View.VISIBLE);

                        editMode = false;
                        selectAllCheckBox.setChecked(false);
                        selectAllCheckBox.setVisibility(View.INVISIBLE);
                        selectAllLayout.setVisibility(View.INVISIBLE);
                        selectAllText.setVisibility(View.INVISIBLE);
                        blackMask.setVisibility(View.GONE);
                        bottomEditLayout.setVisibility(View.GONE);
                    }
                });
                topLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        //先将未选中的加末尾，再将选中的加末尾

                        // The list is shown top first and saveBookmarks puts its last row on top, so
                        // each part is added from its bottom row up; a new list each time.
                        topList.clear();
                        // Example: rows A,B,C,D with B then D selected give positions [1,3]. This
                        // loop adds C then A, the next adds D then B, so topList becomes C,A,D,B.
                        for(int i = bookmarkList.size() - 1 ; i >= 0;i--){
                            boolean inSelected = false;
                            // Scans the whole selection for i and keeps going after a match; only
                            // the flag matters.
                            for(int j = 0;j < selectedPositions.size();j++){
                                if(i == selectedPositions.get(j)){
                                    inSelected = true;
                                }
                            }
                            if(!inSelected){
                                topList.add(bookmarkList.get(i));
                            }
                        }
                        for(int i = selectedPositions.size() - 1;i >= 0; i--){
                            topList.add(bookmarkList.get(selectedPositions.get(i)));
                        }
                        // Overwrites the stored bookmark order with topList.
                        RecordDatabase.getInstance(BookMarkActivity.this).saveBookmarks(topList);
                        CommonUtil.showToast(BookMarkActivity.this,"置顶成功");
                        // Calls onReload directly, not through EventBus, so the list is reloaded
                        // and edit mode is left at once.
                        onReload(new Reload(1));

                        blackMask.setVisibility(View.GONE);
                        bottomEditLayout.setVisibility(View.GONE);
                        editIcon.setVisibility(View.VISIBLE);
                    }
                });
                // Builds one line per selected row (name, two spaces, url) in selection order. The
                // text goes to ShareHelper as plain text with a chooser title; the selection and
                // edit mode are left as they are.
                shareLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Stays empty when nothing is selected, and is then shared as empty text.
                        String shareText = "";
                        for(int i = 0;i < selectedPositions.size();i++){

                            shareText += ((String) bookmarkList.get(selectedPositions.get(i)).get("name"))+"  "+
                                    ((String) bookmarkList.get(selectedPositions.get(i)).get("url"))+"\n";
                        }
                        //分享选中书签的名称和链接
                        new ShareHelper.Builder(BookMarkActivity.this)
                                .setContentType("text/plain")
                                .setTextContent(shareText)
                                .setTitle("分享到").build().share();
                    }
                });
            }
        });

        // Copies the whole current list into the navigation bar, using the bundled bookmark_icon
        // drawable instead of each stored icon and type 2. It then leaves edit mode whether or not
        // anything was added.
        addMarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The current list may be search results, so only the rows now shown are
                // considered.
                if(bookmarkList.size() != 0){
                    List<Map<String,Object>> addedList = new ArrayList<>();

                    // The same ordered checks as the select-based add: nothing new, bar full, room
                    // for all, room for some.
                    ArrayList<Map<String, Object>> favList = RecordDatabase.getInstance(BookMarkActivity.this).queryFavorites();
                    addedList = RecordDatabase.getInstance(BookMarkActivity.this).filterNotAdded(favList,bookmarkList);

                    if(addedList.size() ==0){
                        CommonUtil.showToast(BookMarkActivity.this,"均为已添加的书签");

                    }
                    else if(favList.size() >= 6){
                        CommonUtil.showToast(BookMarkActivity.this,"导航栏已达上限,无法继续添加");

                    }else if(( 6 - favList.size())>=addedList.size()){

                        // Walks addedList from its last entry to its first, the reverse of the
                        // select-based add.
                        for(int i=addedList.size()-1;i>=0;i--){
                            RecordDatabase.getInstance(BookMarkActivity.this).addNavigationItem(CommonUtil.bitmapToBytes(BitmapFactory.decodeResource(getResources(),R.drawable.bookmark_icon)),
                                    (String) addedList.get(i).get("name"),
                                    (String) addedList.get(i).get("url"),2);
                        }
                        CommonUtil.showToast(BookMarkActivity.this,"全部书签已添加至导航栏");

                    }else{
                        // Starts at 6 - favList.size() - 1 and counts down, so only the first
                        // entries that fit are added. With 4 items, i runs 1 then 0.
                        for(int i = 6 - favList.size() -1;i>=0;i--){
                            RecordDatabase.getInstance(BookMarkActivity.this).addNavigationItem(CommonUtil.bitmapToBytes(BitmapFactory.decodeResource(getResources(),R.drawable.bookmark_icon)),
                                    (String) addedList.get(i).get("name"),
                                    (String) addedList.get(i).get("url"),2);
                        }
                        CommonUtil.showToast(BookMarkActivity.this,"已添加"+String.valueOf((6-favList.size()))+"个书签到导航栏,达到上限无法继续添加");

                    }

                    // Sticky post, so a subscriber that registers later still gets it.
                    if(addedList.size() != 0){
                        EventBus.getDefault().postSticky(new GetFv(1));
                    }

                }else{

                    CommonUtil.showToast(BookMarkActivity.this,"书签为空");
                }
                adapter.setClearChecks(true);
                adapter.setEditMode(false);
                adapter.notifyDataSetChanged();
                selectedPositions.clear();
                bottomBookmarkLayout.setVisibility(View.GONE);
                editButton.setText("");
                // Decides the placeholder and pencil icon from the list as it stands after the
                // add.
                if(bookmarkList.size() == 0){
                    editIcon.setVisibility(View.INVISIBLE);
                    emptyLayout.setVisibility(View.VISIBLE);
                }else {
                    emptyLayout.setVisibility(View.INVISIBLE);
                }
                editMode = false;
                selectAllCheckBox.setChecked(false);
                selectAllCheckBox.setVisibility(View.INVISIBLE);
                selectAllLayout.setVisibility(View.INVISIBLE);
                selectAllText.setVisibility(View.INVISIBLE);
            }
        });

        loadAllBookmarks();
    }

    /**
     * Runs on the main thread for each Reload. Being sticky, it also runs when register is called
     * while a Reload is held, which happens on every onStart. It reloads every bookmark, not the
     * search results, and puts the screen back in view mode.
     */
    @Subscribe(sticky = true,threadMode = ThreadMode.MAIN)
    public void onReload(Reload msg){
        loadAllBookmarks();
        adapter.setClearChecks(true);
        adapter.setEditMode(false);
        adapter.notifyDataSetChanged();
        selectedPositions.clear();
        bottomBookmarkLayout.setVisibility(View.GONE);
        selectAllCheckBox.setChecked(false);
        selectAllCheckBox.setVisibility(View.INVISIBLE);
        selectAllLayout.setVisibility(View.INVISIBLE);
        selectAllText.setVisibility(View.INVISIBLE);
        if(bookmarkList.size() == 0){
            editIcon.setVisibility(View.INVISIBLE);
            emptyLayout.setVisibility(View.VISIBLE);
        }else {
            emptyLayout.setVisibility(View.INVISIBLE);
        }
        editButton.setText("");
        editMode = false;
    }

    /**
     * Loads all bookmarks into the shared list and toggles the empty placeholder. The edit icon is
     * hidden when the result is empty and shown again when it has rows outside edit mode.
     */
    private void loadAllBookmarks(){
        // The callback replaces the list contents and, outside edit mode, shows the pencil icon
        // when rows exist.
        RecordDatabase.getInstance(this).loadBookmarks(new RecordDatabase.LoadCallback() {
            @Override
            public void onLoaded(ArrayList<Map<String, Object>> data) {
                // Cleared and refilled instead of reassigned, so the list object handed to the
                // adapter in onCreate is the one that changes.
                bookmarkList.clear();
                bookmarkList.addAll(data);
                adapter.notifyDataSetChanged();
                if(bookmarkList.size() == 0){
                    editIcon.setVisibility(View.INVISIBLE);
                    emptyLayout.setVisibility(View.VISIBLE);
                }else {
                    // The pencil icon stays hidden during edit mode, because the Done text button
                    // takes its place there.
                    if(!editMode){
                        editIcon.setVisibility(View.VISIBLE);
                    }
                    emptyLayout.setVisibility(View.INVISIBLE);
                }
            }
        });

    }

    /**
     * Same refill as loadAllBookmarks, but it passes the search box text as the query, read at the
     * moment of the call.
     */
    private void searchBookmarks(){
        RecordDatabase.getInstance(this).searchBookmarks(new RecordDatabase.LoadCallback() {
            @Override
            public void onLoaded(ArrayList<Map<String, Object>> data) {
                bookmarkList.clear();
                bookmarkList.addAll(data);
                adapter.notifyDataSetChanged();
                if(bookmarkList.size() == 0){
                    editIcon.setVisibility(View.INVISIBLE);
                    emptyLayout.setVisibility(View.VISIBLE);
                }else {
                    if(!editMode){
                        editIcon.setVisibility(View.VISIBLE);
                    }
                    emptyLayout.setVisibility(View.INVISIBLE);
                }
            }
        },searchEditText.getText().toString());

    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().post(new GetFv(2));
        EventBus.getDefault().unregister(this);
    }

}
