/*
 * Runs one browser tab. It shows a home panel with weather, a rotating hot-search ticker and a
 * five-column grid of favorite shortcuts, layered over a WebView that takes over once a URL is
 * loaded. onCreateView inflates and wires the panel only once, since rootView is cached, but calls
 * setupWebView on every view creation. Page events leave through EventBus (the WebView, progress
 * Integers, URL Strings, load and delete events) and through MainActivity statics. The ticker runs
 * on switchHandler: message 2 starts it, switchTask repeats it, and scheduleAutoSwitch and
 * cancelAutoSwitch turn it on and off.
 */
package com.welberex.directsearch;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.search.core.task.ImageSaveTask;
import app.search.core.task.FileDownloadTask;
import app.data.HttpClient;
import app.data.RecordDatabase;
import app.data.FragmentRegistry;

import com.tencent.smtt.export.external.extension.interfaces.IX5WebSettingsExtension;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.welberex.directsearch.adapter.FavoriteAdapter;
import com.welberex.directsearch.adapter.PopupMenuListAdapter;
import com.welberex.directsearch.module.TopNews;
import com.welberex.directsearch.module.WebDeleteEvent;
import com.welberex.directsearch.module.WebFragmentLoad;
import com.welberex.directsearch.module.WebLoad;
import com.welberex.directsearch.utils.CommonUtil;
import com.welberex.directsearch.widget.MyWebView;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Instances are listed in FragmentRegistry.webFragments. A tab's position in that list, compared
 * with MainActivity.currentPosition, decides whether its page URL is pushed to the address text.
 */
public class WebViewFragment extends Fragment {
    /**
     * The framework recreates fragments through a public no-arg constructor. Here fragmentIndex
     * stays 0 and initialUrl stays null, so the home panel is shown.
     */
    public WebViewFragment() {
    }

    /**
     * The index later becomes part of the WebView data directory suffix on Android P and above.
     */
    public WebViewFragment(int index) {
        this.fragmentIndex = index;
    }

    /**
     * Holds only until the next preference read: onCreateView and each recorded title or icon
     * reload "isNotrace" into this field.
     */
    public void setNoTrace(boolean noTrace) {
        this.noTrace=noTrace;
    }

    public void setFragmentIndex(int index) {
        this.fragmentIndex=index;
    }

    /**
     * Delegates with a null url, so initialUrl stays unset and no page loads on creation.
     */
    public WebViewFragment(int index, Bundle args) {
        this(index,args,null);
    }

    /**
     * A non-null url becomes initialUrl; a non-empty initialUrl makes onCreateView hide the home
     * panel and load that page.
     */
    public WebViewFragment(int index, Bundle args, String url) {
        this.args = args;
        if (url != null) {
            initialUrl = url;
        }
        this.fragmentIndex = index;
    }

    /**
     * Carried in WebFragmentLoad by the link menu: foreground for the open-in-new-window entry,
     * background for the open-in-background entry.
     */
    public static final int MODE_FOREGROUND = 0;
    public static final int MODE_BACKGROUND = 1;

    private RecyclerView favoriteList;

    @SuppressLint("StaticFieldLeak")

    private ImageView searchIcon;
    private ImageView cancelIcon;
    private TextView cancelText;
    private ImageView topIcon;
    private TextView topTitleView;
    private Button topCloseButton;
    private RelativeLayout topCloseLayout;
    private RelativeLayout webLayout;
    private RelativeLayout editLayout;
    private MyWebView webView;
    /**
     * Created on the thread that builds the fragment. It runs the 500 ms long-press timer of the
     * favorites grid.
     */
    public Handler handler = new Handler();

    /**
     * Raw screen coordinates of the last touch on webView. The WebView touch listener updates
     * them, and the long-press menu uses them as its anchor.
     */
    private int touchX;
    private int touchY;

    private String initialUrl;
    private Bundle args;

    private boolean noTrace;
    /**
     * The extra value of the last long-press hit test, such as an image source or a link target.
     * Every popup menu action acts on it.
     */
    private String currentUrl;

    /**
     * The popup content size measured when a menu is built. The long-press handler uses it to flip
     * the popup back inside the screen.
     */
    private int popupHeight;
    private int popupWidth;

    private PopupWindow popupWindow;
    private RecyclerView popupList;

    private boolean noImage;

    /**
     * Static and shared by all tabs. It is assigned on an instance's first view creation, so
     * getPrefs returns null before any tab has built its view.
     */
    private static SharedPreferences prefs;

    private ScrollView scrollView;

    /**
     * Finger-down position in the favorites grid, compared on release against a 5 px movement
     * threshold.
     */
    private float downX;
    private float downY;

    private boolean night;

    private FrameLayout frameLayout;

    public FrameLayout getFrameLayout(){ return this.frameLayout;}
    /**
     * While true, the last entry of favoriteItems is the temporary custom tile. Every removal path
     * deletes the last element on the strength of this rule.
     */
    private boolean diyAdded = false;
    private View placeholderView;
    private TextView temText;
    private TextView cityText;
    private ImageView weatherIcon;

    public RelativeLayout getHomeLayout(){ return this.webLayout;}
    public View getPageView(){ return this.rootView;}
    /**
     * Set when diyLongPressTask fires. While true, ACTION_DOWN schedules no new timer; a release
     * on a view whose id is not 0 clears it.
     */
    private Boolean longPressPending = false;
    private Boolean firstCreate = false;
    /**
     * Toggles the custom tile. With fewer than 10 items and no tile, it vibrates and appends one;
     * otherwise, if a tile is present, it removes it. Example: 9 items gain a tile and become 10;
     * the next long press sees 10 and removes it. With 10 items and no tile, nothing happens.
     */
    public Runnable diyLongPressTask = new Runnable() {
        @Override
        public void run() {
            longPressPending = true;
            if (favoriteItems.size()<10&&!diyAdded){
                ((Vibrator)getActivity().getSystemService(getActivity().VIBRATOR_SERVICE)).vibrate(200);
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("type", 3);
                item.put("name", "自定义");
                // The icon is stored as a byte array, the same form refreshNavigation uses for its
                // built-in tiles.
                item.put("icon", CommonUtil.bitmapToBytes(BitmapFactory.decodeResource(getResources(), R.drawable.diy)));
                favoriteItems.add(item);
                diyAdded=true;
                favoriteAdapter.notifyDataSetChanged();// 更新适配器
            }else {
                if (diyAdded){
                    ((Vibrator)getActivity().getSystemService(getActivity().VIBRATOR_SERVICE)).vibrate(200);
                    diyAdded=false;
                    favoriteItems.remove(favoriteItems.size()-1);
                    favoriteAdapter.notifyDataSetChanged();// 更新适配器
                }
            }
        }
    };

    public MyWebView getWebView(){ return this.webView;}

    private TextSwitcher textSwitcher;
    private int topIndex = 0;
    /**
     * Filled on the HTTP callback thread and read on the main thread in switchHandler message 2.
     */
    private List<TopNews.data> topNewsList;

    /**
     * Message 2 copies the fetched titles, builds the switcher views and starts the ticker.
     * Message 3 hands favoriteItems to the adapter again. The ticker runnables are posted to this
     * handler too.
     */
    private Handler switchHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 2:
                    //刷新热搜位
                    for (int i = 0; i < topNewsList.size(); i++) {
                        topTitles.add(topNewsList.get(i).getName());
                    }
                    initSwitcherView();
                    startTicker();
                    break;
                case 3:
                    favoriteAdapter.setItems(favoriteItems);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Milliseconds between ticker title changes.
     */
    private static final int SWITCH_INTERVAL_DELAY = 3000;
    /**
     * Checked by switchTask, so a run that slips past cancellation still does nothing.
     */
    private boolean autoSwitching = false;

    /**
     * Advances topIndex cyclically and reschedules itself. Example: with 3 titles, the index goes
     * 0, 1, 2, 0, changing every 3 s while autoSwitching is true.
     */
    private Runnable switchTask = new Runnable() {
        public void run() {
            if (!autoSwitching) return;
            topIndex ++;
            if (topIndex == topTitles.size()) {
                topIndex = 0;
            }
            textSwitcher.setText(topTitles.get(topIndex));
            scheduleAutoSwitch();
        }
    };

    private List<String> topTitles = new ArrayList<>();
    private ArrayList<Map<String, Object>> favoriteItems = new ArrayList<>();
    @SuppressLint("StaticFieldLeak")
    private FavoriteAdapter favoriteAdapter;

    private int fragmentIndex = 0;
    /**
     * Inflation and wiring happen only while rootView is null, so later calls return the same view
     * with its state. setupWebView and the initialUrl load still run on every call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            firstCreate=true;
            topNewsList = new ArrayList<>();
            rootView = inflater.inflate(R.layout.fragment_web_view,container,false);
            themeIcon = rootView.findViewById(R.id.iv_theme);
            topLayout = rootView.findViewById(R.id.ll_top);
            scrollView = rootView.findViewById(R.id.sc);
            // Same toggle as diyLongPressTask, started by a long press on the scroll area. It
            // returns true only when the tile was added or removed.
            scrollView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (favoriteItems.size()<10&&!diyAdded){
                        ((Vibrator)getActivity().getSystemService(getActivity().VIBRATOR_SERVICE)).vibrate(200);
                        Map<String, Object> item = new LinkedHashMap<>();
                        item.put("type", 3);
                        item.put("name", "自定义");
                        item.put("icon", CommonUtil.bitmapToBytes(BitmapFactory.decodeResource(getResources(), R.drawable.diy)));
                        favoriteItems.add(item);
                        diyAdded=true;
                        favoriteAdapter.notifyDataSetChanged();// 更新适配器
                        return true;
                    }
                    if (diyAdded){
                        ((Vibrator)getActivity().getSystemService(getActivity().VIBRATOR_SERVICE)).vibrate(200);
                        diyAdded=false;
                        favoriteItems.remove(favoriteItems.size()-1);
                        favoriteAdapter.notifyDataSetChanged();// 更新适配器
                        return true;
                    }
                    return false;
                }
            });
            // Reassigns the shared static, so every tab reads the same default preferences.
            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());//SharedePreference 实例化 用于保存数据
            cityText = rootView.findViewById(R.id.tv_city);
            temText = rootView.findViewById(R.id.tv_tem);
            weatherIcon = rootView.findViewById(R.id.iv_weather);
            webLayout = rootView.findViewById(R.id.web_rl);
            favoriteList = rootView.findViewById(R.id.rv_favorite);
            cancelText = rootView.findViewById(R.id.tv_cancel);
            cancelIcon = rootView.findViewById(R.id.iv_cancel);
            searchIcon = rootView.findViewById(R.id.iv_search);
            topIcon = rootView.findViewById(R.id.iv_topicon);
            topTitleView = rootView.findViewById(R.id.tv_toptitle);
            topCloseButton = rootView.findViewById(R.id.btn_topclose);
            topCloseLayout = rootView.findViewById(R.id.rl_topclose);
            editLayout = rootView.findViewById(R.id.rl_edittext);
            // Read once, when the view is first built.
            noTrace = prefs.getBoolean("isNotrace", false);//读取本地偏好的隐私模式
            night = prefs.getBoolean("isNight", false);//读取本地偏好的夜间模式
            noImage = prefs.getBoolean("isNoimage",false);//读取本地偏好的无图模式

            // Night mode switches the panel to a black background with light text; day mode uses
            // white with dark text.
            if (night){
                webLayout.setBackgroundColor(Color.parseColor("#000000"));
                cityText.setTextColor(Color.parseColor("#FFC7C7C7"));
                temText.setTextColor(Color.parseColor("#FFC7C7C7"));
            }else {
                webLayout.setBackgroundColor(Color.parseColor("#ffffff"));
                cityText.setTextColor(Color.parseColor("#FF1D1D1D"));
                temText.setTextColor(Color.parseColor("#FF1D1D1D"));
            }
            // Posts a delete event with index -1; its subscriber decides what -1 means.
            topCloseLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new WebDeleteEvent(-1));
                }
            });
            webLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (favoriteItems.size()<10&&!diyAdded){
                        ((Vibrator)getActivity().getSystemService(getActivity().VIBRATOR_SERVICE)).vibrate(200);
                        Map<String, Object> item = new LinkedHashMap<>();
                        item.put("type", 3);
                        item.put("name", "自定义");
                        item.put("icon", CommonUtil.bitmapToBytes(BitmapFactory.decodeResource(getResources(), R.drawable.diy)));
                        favoriteItems.add(item);
                        diyAdded=true;
                        favoriteAdapter.notifyDataSetChanged();// 更新适配器
                        return true;
                    }
                    if (diyAdded){
                        ((Vibrator)getActivity().getSystemService(getActivity().VIBRATOR_SERVICE)).vibrate(200);
                        diyAdded=false;
                        favoriteItems.remove(favoriteItems.size()-1);
                        favoriteAdapter.notifyDataSetChanged();// 更新适配器
                        return true;
                    }
                    return false;
                }
            });
            favoriteAdapter = new FavoriteAdapter(getActivity(), favoriteItems);
            // GridLayoutManager extends LinearLayoutManager, so the grid can sit in this variable
            // and still take setOrientation.
            LinearLayoutManager flm = new GridLayoutManager(getActivity(), 5);
            flm.setOrientation(LinearLayoutManager.VERTICAL);
            // Deletes the favorite by URL from favoriteTB, leaves edit mode and rebuilds the list.
            // diyAdded is reset because refreshNavigation rebuilds the list without the custom
            // tile.
            favoriteAdapter.setDeleteListener(new FavoriteAdapter.OnDeleteListener() {
                @Override
                public void onDelete(int position) {
                    // 单引号转义，防止拼接进SQL语句时被截断
                    String favoriteUrl = String.valueOf((String) favoriteItems.get(position).get("url")).replace("'", "''");
                    RecordDatabase.getInstance(getActivity()).delete("favoriteTB", "where favoriteURL='" + favoriteUrl + "'");
                    favoriteAdapter.setEditMode(false);
                    diyAdded=false;
                    refreshNavigation();
                }
            });
            // Removes the custom tile before opening the custom dialog in MainActivity. A tap on
            // the black overlay hides both the dialog and the overlay.
            favoriteAdapter.setCustomListener(new FavoriteAdapter.OnCustomListener() {
                @Override
                public void onCustom(int position) {

                    if (diyAdded){
                        diyAdded=false;
                        favoriteItems.remove(favoriteItems.size()-1);
                        favoriteAdapter.notifyDataSetChanged();// 更新适配器
                    }
                    MainActivity.showdiy();
                    MainActivity.getblackView().setVisibility(View.VISIBLE);
                    MainActivity.getblackView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            MainActivity.hidediy();
                            MainActivity.getblackView().setVisibility(View.INVISIBLE);
                        }
                    });
                }
            });
            favoriteList.setLayoutManager(flm);// 设置布局管理器
            favoriteList.setAdapter(favoriteAdapter);// 设置适配器
            // ACTION_DOWN records the position and starts the 500 ms timer unless a long press
            // already fired. ACTION_UP and ACTION_CANCEL always remove the pending timer, so a
            // release before 500 ms is never a long press.
            favoriteList.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        // 记录初始位置
                        downX = motionEvent.getX();
                        downY = motionEvent.getY();
                        if (!longPressPending){
                            handler.postDelayed(diyLongPressTask, 500);//500ms长按
                        }
                    }else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL){
                        // Only views with id 0 get the movement test. For any other id,
                        // longPressPending is cleared so the next ACTION_DOWN can schedule again.
                        if (view.getId()==0){
                            // Example: down at (100,100) and up at (104,107) gives dy 7, which is
                            // over 5, so the press counts as moved.
                            if (Math.abs(motionEvent.getX()-downX)>5||Math.abs(motionEvent.getY()-downY)>5){//移动过，需要撤销长按
                                handler.removeCallbacks(diyLongPressTask);
                            }
                        }
                        else {
                            longPressPending=false;
                        }
                        handler.removeCallbacks(diyLongPressTask);//未满500ms就抬起或被滑动取消，不是长按
                    }
                    return true;
                }

            });
            // 加载常用网址列表
            refreshNavigation();
            // 绑定输入框，点击跳转至EditActivity
            editLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The hint is the title currently shown at topIndex, and it is sent only when
                    // titles exist. SINGLE_TOP reuses an EditActivity already on top; zero
                    // transitions turn off the switch animation.
                    Intent intent = new Intent(getActivity(), EditActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    if (topTitles != null && topTitles.size() != 0) {
                        intent.putExtra("hint", topTitles.get(topIndex));
                    }
                    getActivity().startActivity(intent);
                    getActivity().overridePendingTransition(0,0) ;
                }
            });
            // 获取热搜列表并装载，同时开启动画
            textSwitcher = rootView.findViewById(R.id.text_switcher);

            // Asks the hot-search endpoint for 50 entries.
            String newsUrl = "http://203.0.113.10:19295/hot?num=50";
            // The callback runs on a background thread. The list is filled there, but UI work goes
            // through runOnUiThread to switchHandler. On failure the ticker stays empty and the
            // search box gets no hint.
            HttpClient.getAsync(newsUrl, new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The whole body is read as one string, which can be done only once per
                    // response.
                    String newsJsonStr = response.body().string();
                    newsJsonStr = newsJsonStr.trim();

                    topNewsList.clear();
                    TopNews news = CommonUtil.fromJson(newsJsonStr, TopNews.class);
                    Activity activity = getActivity();//窗口已关闭时为null
                    // A detached fragment has no activity, so the result is dropped; null data is
                    // dropped too.
                    if (news.getData() != null && activity != null) {
                        topNewsList.addAll(news.getData());

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Message message = new Message();
                                message.what = 2;
                                switchHandler.sendMessage(message);
                            }
                        });
                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {

                }
            });
            // The city text, the temperature and the weather icon all open the same weather page
            // through MainActivity.Webload.
            cityText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity.Webload(new WebLoad("http://e.weather.com.cn/mweather/"));
                }
            });
            temText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity.Webload(new WebLoad("http://e.weather.com.cn/mweather/"));
                }
            });
            weatherIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity.Webload(new WebLoad("http://e.weather.com.cn/mweather/"));
                }
            });

            // The weather values are read from MainActivity statics once; later changes there do
            // not reach an existing panel.
            cityText.setText(MainActivity.city_weather);
            temText.setText(MainActivity.tem);
            // A switch on a null String throws NullPointerException. The overcast case and any
            // unlisted value share the default icon.
            switch (MainActivity.weatherType){
                case "晴":
                    weatherIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.sun));
                    break;
                case "多云":
                    weatherIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.wind));
                    break;
                case "小雨":
                    weatherIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.rain));
                    break;
                case "中雨":
                    weatherIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.midrain));
                    break;
                case "大雨":
                    weatherIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bigrain));
                    break;
                case "小雪":
                case "中雪":
                case "大雪":
                    weatherIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.snow));
                    break;
                case "阴":
                default:
                    weatherIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.nosun));
                    break;
            }
            webView = rootView.findViewById(R.id.web_view);
        }
        // Runs on every view creation, so the clients and listeners are set again each time.
        setupWebView();
        // Posts the WebView itself so subscribers get this tab's view once it exists.
        EventBus.getDefault().post(webView);//布局文件填充完发送此信号
        // Loads on every onCreateView call, so a recreated view loads initialUrl again.
        if (!TextUtils.isEmpty(initialUrl)) {
            webLayout.setVisibility(View.GONE);
            webView.loadUrl(initialUrl);
        }
        frameLayout = rootView.findViewById(R.id.Frame_layout);
        return rootView;
    }

    /**
     * Copies currentUrl as plain text; when no clipboard service exists, a toast is shown instead.
     */
    private void copyLink() {
        ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData mClipData = ClipData.newPlainText("copy_link", currentUrl);
        if (cm != null) {
            cm.setPrimaryClip(mClipData);
        } else {
            CommonUtil.showToast(getActivity(),"不支持复制功能");
        }
    }

    // 打开图片长按菜单
    private void showImageMenu() {
        // Builds the menu for images but does not show it. The caller positions it with popupWidth
        // and popupHeight. While "FirstDownload" is true (the default), saving asks for storage
        // permission instead of starting ImageSaveTask.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.popup_menu, null, false);
        List<String> items = new ArrayList<>();
        items.add("保存图片");
        items.add("复制链接");
        popupList = view.findViewById(R.id.popup_menu_list);
        PopupMenuListAdapter adapter = new PopupMenuListAdapter(getActivity(), items);
        adapter.setListener(new PopupMenuListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                popupWindow.dismiss();
                switch (position) {
                    case 0:
                        if(prefs.getBoolean("FirstDownload",true)){
                            CommonUtil.showToast(getActivity(),"为保证下载功能的正常使用，请对文件读写权限进行授权");
                            CommonUtil.requestStoragePermission(getActivity());
                        }
                        else {
                            new ImageSaveTask(getContext()).execute(currentUrl);
                        }
                        break;
                    case 1:
                        copyLink();
                        break;
                }
            }
        });
        popupList.setAdapter(adapter);
        popupWindow = new PopupWindow(CommonUtil.dp2px(getActivity(), 150), ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setContentView(view);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        ColorDrawable dw = new ColorDrawable(0x00000000);
        popupWindow.setBackgroundDrawable(dw);
        // Measuring with UNSPECIFIED gives the content's natural size before the popup is shown.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        popupHeight = view.getMeasuredHeight();
        popupWidth = view.getMeasuredWidth();
    }

    // 打开链接长按菜单
    private void showLinkMenu() {
        // Builds the same popup style with three entries: open in foreground, open in background,
        // and copy link.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.popup_menu, null, false);
        List<String> items = new ArrayList<>();
        items.add("新窗口打开");
        items.add("后台打开");
        items.add("复制链接");
        popupList = view.findViewById(R.id.popup_menu_list);
        PopupMenuListAdapter adapter = new PopupMenuListAdapter(getActivity(), items);
        adapter.setListener(new PopupMenuListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                popupWindow.dismiss();
                switch (position) {
                    case 0:
                        EventBus.getDefault().post(new WebFragmentLoad(WebViewFragment.MODE_FOREGROUND, currentUrl));
                        break;
                    case 1:
                        EventBus.getDefault().post(new WebFragmentLoad(WebViewFragment.MODE_BACKGROUND, currentUrl));
                        break;
                    case 2:
                        copyLink();
                        break;
                }
            }
        });
        popupList.setAdapter(adapter);
        popupWindow = new PopupWindow(CommonUtil.dp2px(getActivity(), 150), ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setContentView(view);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        ColorDrawable dw = new ColorDrawable(0x00000000);
        popupWindow.setBackgroundDrawable(dw);
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        popupHeight = view.getMeasuredHeight();
        popupWidth = view.getMeasuredWidth();
    }

    // 配置WebView（长按菜单，夜间模式，无图模式，有关下载，视频播放，webView等设置）
    private void setupWebView() {
        configureSettings(webView.getSettings());
        // On Android P and above, the suffix is this process's name followed by fragmentIndex, so
        // process P with index 2 gives P2. If no running process matches the pid, nothing is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = "";
            ActivityManager am = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningAppProcessInfo processInfo : am.getRunningAppProcesses()) {
                if (processInfo.pid == android.os.Process.myPid()) {
                    processName = processInfo.processName+String.valueOf(fragmentIndex);
                }
            }
            if (!TextUtils.isEmpty(processName)) {
                WebView.setDataDirectorySuffix(processName);
            }
        }
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                super.onProgressChanged(webView, newProgress);
                // Progress is posted as a boxed Integer, and onPageStarted posts URLs as Strings,
                // so subscribers tell the two apart by type.
                EventBus.getDefault().post(newProgress);

            }

            @Override
            public void onReceivedIcon(WebView webView, Bitmap icon) {
                String webTitle = WebViewFragment.this.webView.getTitle();
                // Empty titles, and titles containing http, are neither recorded nor used for the
                // top icon.
                if (!webTitle.equals("")&&!webTitle.contains("https")&&!webTitle.contains("http")){

                    Bitmap finalIcon = webView.getFavicon();
                    if (finalIcon == null) {
                        finalIcon = BitmapFactory.decodeResource(getResources(), R.drawable.collection_icon_default);
                    }
                    // Read fresh each time, so toggling no-trace takes effect without rebuilding
                    // the tab.
                    noTrace = getPrefs().getBoolean("isNotrace", false);
                    if (!noTrace) {
                        RecordDatabase.getInstance(getActivity()).addHistory(webView.getUrl(), webTitle, CommonUtil.bitmapToBytes(finalIcon));
                    }
                    // The top icon shows the page favicon, or the default collection icon when the
                    // page has none.
                    getTopIcon(WebViewFragment.this).setImageBitmap(finalIcon);
                }

            }
            @Override
            public void onReceivedTitle(WebView webView, String title) {
                super.onReceivedTitle(webView, title);
                topTitleView.setText(title);
            }
        });
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);

                // Applies the same history rule as onReceivedIcon, then reloads the night flag and
                // turns on forced pinch zoom when the extension exists.
                String webTitle = WebViewFragment.this.webView.getTitle();
                if (!webTitle.equals("")&&!webTitle.contains("https")&&!webTitle.contains("http")){


                    Bitmap finalIcon = webView.getFavicon();
                    if (finalIcon == null) {
                        finalIcon = BitmapFactory.decodeResource(getResources(), R.drawable.collection_icon_default);
                    }
                    noTrace = getPrefs().getBoolean("isNotrace", false);
                    if (!noTrace) {
                        RecordDatabase.getInstance(getActivity()).addHistory(webView.getUrl(), webTitle, CommonUtil.bitmapToBytes(finalIcon));
                    }
                }

                night = getPrefs().getBoolean("isNight", false);

                if (WebViewFragment.this.webView.getSettingsExtension() != null) {
                    WebViewFragment.this.webView.getSettingsExtension().setForcePinchScaleEnabled(true); // 放大
                }
            }
            @Override
            public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                super.onPageStarted(webView, url, bitmap);
                // Only the tab whose registry position equals MainActivity.currentPosition updates
                // the address text, so background tabs leave it alone.
                for (int i = 0; i < FragmentRegistry.webFragments.size(); i++){
                    WebViewFragment webViewFragment = FragmentRegistry.webFragments.get(i);
                    if (WebViewFragment.this == webViewFragment){
                        if (i==MainActivity.currentPosition){
                            MainActivity mainActivity = (MainActivity) WebViewFragment.this.getActivity();
                            mainActivity.setTv_url(url);
                        }
                    }
                }
                // The cast assumes the host activity is MainActivity; any other host throws
                // ClassCastException.
                MainActivity mainActivity = (MainActivity) WebViewFragment.this.getActivity();
                mainActivity.PageFinished(WebViewFragment.this.webView,WebViewFragment.this.getActivity());
                EventBus.getDefault().post(url);
            }
            @Override
            public void onReceivedError(WebView webView, int i, String s, String ss) {
                super.onReceivedError(webView, i, s, ss);

            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A URL that does not start with http (which covers https), such as tel:123, goes
                // to an external app when one resolves. True is returned either way, so the
                // WebView never loads it; http(s) URLs return false and load normally.
                if (!url.startsWith("http") && !url.startsWith("https")) { // 非http/https开头（tel,geo,mailto等）
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    if (intent.resolveActivity(getActivity().getPackageManager()) == null) {
                        view.post(new Runnable() {
                            @Override
                            public void run() {

                            }
                        });
                    } else { // 有可处理该链接的应用
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        startActivity(intent);
                        view.post(new Runnable() {
                            @Override
                            public void run() {

                            }
                        });
                    }
                    return true;
                }
                return false;
            }

        });
        webView.setOnLongClickListener(new View.OnLongClickListener() {//长按
            @Override
            public boolean onLongClick(View v) {
                // Image hits, including linked images, open the image menu and anchors open the
                // link menu. Other hit types return false, so the default long-press handling goes
                // on.
                WebView.HitTestResult result = webView.getHitTestResult();//长按结果
                int type = result.getType();
                currentUrl = result.getExtra();
                boolean showMenu = false;
                switch (type) {
                    case WebView.HitTestResult.IMAGE_TYPE: // 图片
                    case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE: // 带有链接的图片
                        showImageMenu();
                        showMenu = true;
                        break;
                    case WebView.HitTestResult.SRC_ANCHOR_TYPE: // 超链接
                        showLinkMenu();
                        showMenu = true;
                        break;
                    default:
                        break;
                }
                if (showMenu) {
                    Point size = new Point();
                    Display display = getActivity().getWindowManager().getDefaultDisplay();
                    display.getSize(size);
                    int screenWidth = size.x;
                    int screenHeight = size.y;
                    int x, y;
                    // Flips the popup to stay on screen. Example: width 1080, popupWidth 400,
                    // touchX 900 gives 1300, which is over 1080, so x = 500. The vertical check
                    // works the same way.
                    if (touchX + popupWidth > screenWidth) {
                        x = touchX - popupWidth;
                    } else {
                        x = touchX;
                    }
                    if (touchY + popupHeight > screenHeight) {
                        y = touchY - popupHeight;
                    } else {
                        y = touchY;
                    }
                    popupWindow.showAtLocation(v, Gravity.TOP | Gravity.START, x, y);
                    return true;
                }
                return false;
            }
        });
        // Returns false so the WebView still handles the touch; the listener only records where
        // the finger is.
        webView.setOnTouchListener(new View.OnTouchListener() {//计算手指当前位置
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchX = (int) event.getRawX();
                touchY = (int) event.getRawY();
                return false;
            }
        });

        webView.setDownloadListener(new DownloadListener() {//网页开始下载
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Needs mounted external storage. The first download only asks for permission.
                // Later downloads run on the shared thread pool, so several can run at once, and
                // goBack leaves the page that started the download.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
                    if(prefs.getBoolean("FirstDownload",true)){
                        CommonUtil.showToast(getActivity(),"为保证下载功能的正常使用，请对文件读写权限进行授权");
                        CommonUtil.requestStoragePermission(getActivity());
                    }
                    else{
                        String fileName=URLUtil.guessFileName(url, contentDisposition,"typeFromExt");
                        FileDownloadTask task = new FileDownloadTask(getActivity(), rootView, fileName);//下载任务；
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                        webView.goBack();
                    }
                }
                else {
                    CommonUtil.showToast(getActivity(),"请检查手机SD卡");
                }
            }
        });

        // Sets in-page, non-standard fullscreen video with a small-window option. Any failure is
        // printed and ignored.
        try{ //X5设置视频播放界面全屏
            if (webView.getX5WebViewExtension() != null) {
                Bundle data = new Bundle();
                data.putBoolean("standardFullScreen", false); // true表示标准全屏，false表示X5全屏；不设置默认false，
                data.putBoolean("supportLiteWnd", true); // false：关闭小窗；true：开启小窗；不设置默认true，
                data.putInt("DefaultVideoScreen", 1); // 1：以页面内开始播放，2：以全屏开始播放；不设置默认：1
                webView.getX5WebViewExtension().invokeMiscMethod("setVideoParams", data);
            }}catch(Exception e){
            e.printStackTrace();
        }
        // This zoom replaces the one set in configureSettings, since it runs afterwards. Example:
        // the default frontsize 33 gives 50 + 49.5 = 99.5, cast to 99; a frontsize of 100 gives
        // 200.
        float scalTextSize=50+(1.5f*(prefs.getInt("frontsize",33)));
        webView.getSettings().setTextZoom((int)scalTextSize);

        // 夜间模式设置
        if (webView.getSettingsExtension() != null) {
            // Day mode is passed exactly when night mode is off.
            webView.getSettingsExtension().setDayOrNight(!night);
        }

        // 无图模式设置
        noImage = prefs.getBoolean("isNoimage",false);
        // Uses the extension's picture model when it exists; otherwise it falls back to the
        // standard image-loading and network-blocking settings.
        if (noImage) {
            if (webView.getSettingsExtension() != null) {
                webView.getSettingsExtension().setPicModel(IX5WebSettingsExtension.PicModel_NoPic);
            } else {
                webView.getSettings().setLoadsImagesAutomatically(false);
                webView.getSettings().setBlockNetworkImage(true);
            }
        } else {
            if (webView.getSettingsExtension() != null) {
                webView.getSettingsExtension().setPicModel(IX5WebSettingsExtension.PicModel_NORMAL);
            } else {
                webView.getSettings().setLoadsImagesAutomatically(true);
                webView.getSettings().setBlockNetworkImage(false);
            }
        }
        webView.setDrawingCacheEnabled(true);

    }

    /**
     * With no titles it does nothing, and one title is shown without rotation. With more, title 0
     * appears after 1 s and the first switchTask runs at 3 s, moving to title 1.
     */
    private void startTicker() {
        if (topTitles.size() == 1) {
            textSwitcher.setText(topTitles.get(0));

            topIndex = 0;
        }
        if (topTitles.size() > 1) {
            switchHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    textSwitcher.setText(topTitles.get(0));
                    topIndex = 0;
                }
            }, 1000);
            textSwitcher.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_bottom));
            textSwitcher.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_top));
            scheduleAutoSwitch();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureSettings(WebSettings settings) {
        settings.setJavaScriptEnabled(true); // 支持Js
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccess(true); // 支持WebView读取文件
        settings.setSupportZoom(true); // 支持缩放

        settings.setBuiltInZoomControls(true); // 设置内置的缩放控件
        settings.setDisplayZoomControls(false); // 不显示缩放按钮
        // Cached copies are used whenever present, even when stale; the network is used only on a
        // cache miss.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK); // 设置缓存策略
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS); // 设置排列
        settings.setSupportMultipleWindows(false); // 不支持多窗口
        settings.setSupportZoom(true); // 支持缩放
        settings.setBuiltInZoomControls(true); // 设置内置的缩放控件
        //设置允许地理定位
        settings.setGeolocationEnabled(true);
        settings.setGeolocationDatabasePath(getActivity().getDir("geolocation",Context.MODE_PRIVATE).getPath());

        //保存表单数据
        settings.setSaveFormData(true);

        //启用DOM存储
        settings.setDomStorageEnabled(true);
        //启用数据库存储
        settings.setDatabaseEnabled(true);
        //启用应用缓存
        settings.setAppCacheEnabled(true);
        settings.setAppCacheMaxSize(Long.MAX_VALUE); //设置缓冲大小
        settings.setUseWideViewPort(true); // 将图片调整到适合WebView的大小
        //根据设置更改字体大小
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        String text_size = sp.getString("text_size","100");
        settings.setTextZoom(Integer.valueOf(text_size));
    }

    /**
     * Must run before the first setText, since the factory builds the two TextViews the switcher
     * alternates between. Each one is single-line, cut in the middle, with 68 px of right padding.
     */
    private void initSwitcherView() {
        textSwitcher.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_bottom));
        textSwitcher.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_top));
        textSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                TextView textView = new TextView(getActivity());
                textView.setSingleLine();
                textView.setTextSize(14); // 单位sp
                textView.setTextColor(Color.parseColor("#D3D3E4"));
                textView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                textView.setGravity(Gravity.CENTER_VERTICAL);
                FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                textParams.gravity = Gravity.CENTER;
                textView.setLayoutParams(textParams);
                textView.setPadding(0, 0, 68, 0);
                return textView;
            }
        });
    }
    private LinearLayout topLayout;
    private View rootView;
    private ImageView themeIcon;

    /**
     * Works only with more than one title. Removing the pending task first means calls from
     * onResume and from switchTask never leave two timers running.
     */
    public void scheduleAutoSwitch() {//调整热搜板块

        if (topTitles.size() > 1) {
            switchHandler.removeCallbacks(switchTask);
            autoSwitching = true;
            switchHandler.postDelayed(switchTask, SWITCH_INTERVAL_DELAY);
        }
    }
    /**
     * Rebuilds the list on the caller's thread: the two built-in tiles first, then the database
     * favorites. Any custom tile is dropped, so callers must reset diyAdded.
     */
    public void refreshNavigation() {
        Runnable loadKeywordTask = new Runnable() {
            @Override
            public void run() {
                // 从数据库获取常用网址
                favoriteItems.clear();
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("type", 3);
                item.put("name", "热搜");
                item.put("icon", CommonUtil.bitmapToBytes(BitmapFactory.decodeResource(getResources(), R.drawable.topnews)));
                favoriteItems.add(item);
                item = new LinkedHashMap<>();
                item.put("type", 3);
                item.put("name", "资讯");
                item.put("icon", CommonUtil.bitmapToBytes(BitmapFactory.decodeResource(getResources(), R.drawable.news)));
                favoriteItems.add(item);
                favoriteItems.addAll(RecordDatabase.getInstance(getActivity()).queryFavorites());
                favoriteAdapter.setItems(favoriteItems);
                favoriteAdapter.notifyDataSetChanged();// 更新适配器

            }
        };
        loadKeywordTask.run();
    }
    /**
     * Null until some tab has built its view.
     */
    public static SharedPreferences getPrefs() {
        return prefs;
    }

    public static ImageView getTopIcon(WebViewFragment webViewFragment) {
        return webViewFragment.topIcon;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelAutoSwitch();
    }


    @Override
    public void onResume() {
        super.onResume();
        scheduleAutoSwitch();
    }

    /**
     * With one title or none, no task was ever posted, so nothing needs stopping.
     */
    public void cancelAutoSwitch() {
        if (topTitles.size() > 1) {
            autoSwitching = false;
            switchHandler.removeCallbacks(switchTask);
        }
    }
}
