/*
 * Runs the browser's main screen: a pager of web page fragments kept in the shared
 * FragmentRegistry.webFragments list, a bottom bar with back, forward, multi-window and more
 * buttons, and overlay panels for login, bookmarks, brightness and the no-trace, night and
 * no-image toggles. Other classes reach it through static fields and methods and through EventBus
 * events, which the @Subscribe methods receive only between onStart and onStop. currentWebView is
 * the single page that the bar, bookmarking and sharing act on; changeWindowMode switches between
 * a zoomed-out card view of all pages and full-screen browsing of one, pausing every other page.
 * onCreate must assign preferences before initViews runs, and it starts the weather, hot-search
 * and channel requests, whose replies are handed back to the main thread where they touch views.
 */
package com.welberex.directsearch;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.ArrayMap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.data.LocationHelper;
import app.data.HttpClient;
import app.data.RecordDatabase;
import app.data.FragmentRegistry;

import share.core.api.ShareHelper;

import com.google.android.material.tabs.TabLayout;
import com.tencent.smtt.export.external.extension.interfaces.IX5WebSettingsExtension;
import com.tencent.smtt.sdk.WebView;
import com.welberex.directsearch.adapter.DiyAdapter;
import com.welberex.directsearch.adapter.WebPageAdapter;
import com.welberex.directsearch.module.BaseResponse;
import com.welberex.directsearch.module.ChannelResponse;
import com.welberex.directsearch.module.ClickToast;
import com.welberex.directsearch.module.CollectionResponse;
import com.welberex.directsearch.module.GetFv;
import com.welberex.directsearch.module.HistoryResponse;
import com.welberex.directsearch.module.LoginRequest;
import com.welberex.directsearch.module.LoginResponse;
import com.welberex.directsearch.module.SendRequest;
import com.welberex.directsearch.module.TopNews;
import com.welberex.directsearch.module.Weather;
import com.welberex.directsearch.module.WebDeleteEvent;
import com.welberex.directsearch.module.WebFragmentLoad;
import com.welberex.directsearch.module.WebLoad;
import com.welberex.directsearch.utils.CommonUtil;
import com.welberex.directsearch.widget.MyWebView;
import com.welberex.directsearch.widget.ScrollLayout;
import com.welberex.directsearch.widget.TextThumbSeekBar;
import com.welberex.directsearch.widget.WebViewPager;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import org.greenrobot.eventbus.Subscribe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity {
    /**
     * Views and state live in static fields so the static methods below (PageFinished, Webload,
     * setTv_url, showdiy, hidediy, setBottomBar) can be called from other classes without an
     * instance; they hold whatever the most recent initViews assigned.
     */
    private static View bottomBar;
    private static View blackView;
    private static ImageView addMarkIcon;
    private static ImageView bookmarkIcon;
    private static TextView addMarkText;
    /**
     * The page that back, forward, bookmarking and sharing act on. It is set by the first
     * MyWebView event after captureWebView turns true, by changeWindowMode(1) from the pager's
     * current item, by the share click, and by foreground loads in onWebFragmentLoad.
     */
    private static MyWebView currentWebView;
    /**
     * Home layout of the current page, re-read from the pager's current item by each load and by
     * the add-bookmark click before it is hidden or checked.
     */
    private static RelativeLayout currentPageLayout;
    /**
     * Default shared preferences, assigned in onCreate before initViews; the static putStringList
     * and getList read it, so they need a MainActivity to have been created first.
     */
    private static SharedPreferences preferences;
    private static DiyAdapter diyAdapter;
    private static View diyWindow;
    /**
     * Set through setOnRefreshData and run, together with the bookmark and history listeners, each
     * time showdiy opens the panel; null until something registers.
     */
    private static DataRefreshListener dataRefreshListener;
    //定位权限请求码
    public static final int LOCATION_CODE = 301;
    private static BookmarkRefreshListener bookmarkRefreshListener;
    private static HistoryRefreshListener historyRefreshListener;
    private static TextView urlText;
    /**
     * Pager whose items mirror FragmentRegistry.webFragments through webPageAdapter; its current
     * item index is how every method here finds the current page, so the list and the adapter must
     * be notified together after each insert or removal.
     */
    public static WebViewPager mViewPager;
    private static LinearLayout backLayout;
    public static WebPageAdapter webPageAdapter;
    private static ImageView backIcon;
    private static ImageView nextIcon;
    private static LinearLayout nextLayout;
    /**
     * At most six hot-search entries, cleared and refilled on the main thread each time onCreate's
     * hot-search request returns.
     */
    public static List<TopNews.data> topnews = new ArrayList<>();
    /**
     * city_weather, tem and weatherType are filled by weatherHandler; onRequestPermissionsResult
     * checks city_weather to skip refetching weather that is already shown.
     */
    public static String city_weather = "";
    public static String tem = "";
    public static String weatherType = "";
    /**
     * Index of the indicator dot that is currently enabled; onPageSelected disables the dot at
     * this index before enabling the new one, and initDots resets it to the pager's current item.
     */
    public static int currentPosition = 0;
    /**
     * Site, bookmark and history fragments shown as tabs in the diy panel, rebuilt by initViews in
     * that order.
     */
    private static List<Fragment> fragments = new ArrayList<>();
    /**
     * Set from the new intent's "from" extra in onNewIntent; while true, backing out of a page
     * with no history first brings ChannelActivity to the front. Every changeWindowMode call
     * clears it.
     */
    public static boolean from = false;
    /**
     * Channel list that the channel request's callback clears and refills off the main thread.
     */
    public static List<ChannelResponse.channel> channels = new ArrayList<>();

    private LinearLayout addBookmarkLayout;
    private ScrollView editBookmarkPanel;
    private View brightnessWindow;
    private TextThumbSeekBar brightnessSeekBar;
    private CheckBox autoBrightnessCheck;
    private ImageView notraceIcon, nightIcon, noImageIcon;
    private TextView editBookmarkButton, cancelEditButton, confirmEditButton;
    private CheckBox editBookmarkCheck;
    private EditText bookmarkTitleEdit;
    private LocationManager locationManager;
    private Weather weather;
    /**
     * Time of the last back press that showed the exit prompt on a home page; a second press
     * within 2000 ms of it exits.
     */
    private long lastBackPressTime;
    private ProgressBar progressBar;
    private ViewPager diyViewPager;
    private TabLayout tabLayout;
    private ImageView cancelIcon, spareIconA, spareIconB;
    private ImageView multiWindowIcon;
    private LinearLayout backZoomLayout, deleteZoomLayout;
    private LinearLayout multiWindowLayout;
    private Button backZoomButton, deleteZoomButton;
    private View anchorView;
    private View loginPanel;
    private View toolbar;
    private EditText phoneEdit, codeEdit;
    private View extraPanel;
    private TextView loginText, sendCodeButton, agreementText, guideText;
    private View pageControlBar;
    private Button addWebPageButton;
    private ImageView loginIcon;
    private LinearLayout addWebPageLayout;
    private Button extraButton;
    private LinearLayout editCheckLayout;
    public LocationListener locationListener;
    private LinearLayout extraButtonLayout;
    private LinearLayout autoBrightnessLayout;
    private ImageView shareIcon, settingsIcon;
    private ScrollLayout webLayout;
    private RelativeLayout loginCheckLayout;
    private LinearLayout dotIndicator;
    private CheckBox loginCheckBox;
    private FrameLayout mainLayout;
    private LinearLayout noTraceLayout, nightLayout, noImageLayout, cleanLayout, addMarkLayout, historyLayout, bookmarkLayout, downloadLayout;
    private float startX, startY, endX, endY;
    /**
     * Null until a LOCATION_CODE grant picks the network or GPS provider; it is passed as is to
     * LocationHelper.getCityName.
     */
    private String locationProvider = null;
    /**
     * While true, the next MyWebView event becomes currentWebView and this turns false; it is set
     * again whenever all pages are removed so the replacement page's WebView is captured.
     */
    private boolean captureWebView = true;
    /**
     * True between changeWindowMode(0) and changeWindowMode(1); onBackPressed checks it before
     * anything else so back first leaves the card view.
     */
    private boolean inMultiWindow = false;
    private boolean extraPanelShown = false;
    /**
     * The three mode flags are loaded from the isNotrace, isNight and isNoimage preferences in
     * initViews and flipped and saved again by the matching cases in onClick.
     */
    private boolean noTraceMode = false;
    private boolean nightMode = false;
    private boolean noImageMode = false;

    /**
     * Refresh callback run by showdiy each time the panel opens; only one is kept, set by
     * setOnRefreshBM.
     */
    public interface BookmarkRefreshListener{
        void onRefresh();
    }

    /**
     * Refresh callback run by showdiy each time the panel opens; only one is kept, set by
     * setOnRefreshHT.
     */
    public interface HistoryRefreshListener{
        void onRefresh();
    }

    /**
     * Refresh callback run by showdiy before the bookmark and history callbacks; only one is kept,
     * set by setOnRefreshData.
     */
    public interface DataRefreshListener {
        void onRefresh();
    }

    /**
     * Receives what == 1 once the weather request succeeds and copies today's forecast, entry 0,
     * into the static weather fields and onto every page's home layout. Pages whose home layout is
     * still null are skipped, and any other message code is ignored. The weather field it reads is
     * written by the network callback just before the message is sent.
     */
    private Handler weatherHandler = new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.what==1){
                weatherType = weather.getData().getForecast().get(0).getType();
                city_weather = weather.getData().getCity();
                // Strips the labels so a low of "低温 12℃" and a high of "高温 20℃" give "12-20℃";
                // only the high keeps its unit.
                tem = weather.getData().getForecast().get(0).getLow().replace("低温 ","").replace("℃","")+"-"
                        +weather.getData().getForecast().get(0).getHigh().replace("高温 ","");

                for (int i=0;i<FragmentRegistry.webFragments.size();i++){
                    if (FragmentRegistry.webFragments.get(i).getHomeLayout()==null){continue;}
                    ((TextView) FragmentRegistry.webFragments.get(i).getHomeLayout().findViewById(R.id.tv_city)).setText(city_weather);
                    ((TextView) FragmentRegistry.webFragments.get(i).getHomeLayout().findViewById(R.id.tv_tem)).setText(tem);

                    ImageView imageView = (ImageView) FragmentRegistry.webFragments.get(i).getHomeLayout().findViewById(R.id.iv_weather);
                    // Maps the forecast type to an icon: sunny, cloudy and three rain strengths
                    // each have one, all three snow strengths share one, and overcast plus any
                    // type not listed fall through to the default icon.
                    switch (weatherType) {
                        case "晴": {
                            imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.sun));
                            break;
                        }
                        case "多云": {
                            imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.wind));
                            break;
                        }
                        case "小雨": {
                            imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.rain));
                            break;
                        }
                        case "中雨": {
                            imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.midrain));
                            break;
                        }
                        case "大雨": {
                            imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bigrain));
                            break;
                        }
                        case "小雪":
                        case "中雪":
                        case "大雪": {
                            imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.snow));
                            break;
                        }
                        case "阴":
                        default:
                            imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.nosun));
                            break;
                    }
                }
            }
        }
    };

    /**
     * Stores a list as key + "_size" plus one entry per index: key "webs" with two items writes
     * webs_size = 2, webs0 and webs1. Entries from an earlier, longer list stay in preferences at
     * higher indexes, but getList never reads past the stored size. apply writes in the
     * background.
     */
    public static void putStringList(String key, List<String> stringList) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key + "_size", stringList.size());
        for (int i = 0; i < stringList.size(); i++) {
            editor.remove(key + i);
            editor.putString(key + i, stringList.get(i));
        }
        editor.apply();
    }

    /**
     * Reads back a list written by putStringList; a missing size gives an empty list and a missing
     * entry gives an empty string, so the result always has exactly the stored size.
     */
    public static List<String> getList(String key) {
        int size = preferences.getInt(key + "_size", 0);
        List<String> stringList = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            stringList.add(preferences.getString(key + i, ""));
        }
        return stringList;
    }

    public static View getblackView() {
        return blackView;
    }

    public static void hidediy() {
        diyWindow.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the site, bookmark and history panel and asks each registered listener to reload
     * before the panel's adapter is notified, so the tabs redraw with fresh data; listeners that
     * were never set are skipped.
     */
    public static void showdiy() {
        diyWindow.setVisibility(View.VISIBLE);
        if (dataRefreshListener != null) {
            dataRefreshListener.onRefresh();
        }
        if (bookmarkRefreshListener != null) {
            bookmarkRefreshListener.onRefresh();
        }
        if (historyRefreshListener != null) {
            historyRefreshListener.onRefresh();
        }
        diyAdapter.notifyDataSetChanged();
    }

    public static void setBottomBar(int visibility) {
        bottomBar.setVisibility(visibility);
    }

    //按页面数量生成指示点
    private void initDots(int count) {
        // Rebuilds the row of 7 dp dots with 6 dp gaps and enables only the one at the pager's
        // current item, so that item must be below count or getChildAt returns null. It also
        // resets currentPosition so the next onPageSelected disables the correct dot.
        dotIndicator.removeAllViews();
        for (int i = 0; i < count; i++) {
            View dot = new View(this);
            dot.setBackgroundResource(R.drawable.dot_background);
            dot.setEnabled(false);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(CommonUtil.dp2px(this,7), CommonUtil.dp2px(this,7));
            if (i != 0) {
                params.leftMargin = CommonUtil.dp2px(this,6);
            }
            dotIndicator.addView(dot, params);
        }
        dotIndicator.getChildAt(mViewPager.getCurrentItem()).setEnabled(true);
        currentPosition = mViewPager.getCurrentItem();

    }

    /**
     * The adapter is notified before the move so that a page just inserted into webFragments
     * exists when setCurrentItem targets its index; the move is animated.
     */
    private void showPage(int index) {
        webPageAdapter.notifyDataSetChanged();
        mViewPager.setCurrentItem(index,true);
    }

    /**
     * Finds every view, wires listeners and builds the initial page list; it reads preferences, so
     * onCreate assigns that first. Pages are added to FragmentRegistry.webFragments before
     * webPageAdapter is attached further down, so the adapter sees them on its first layout.
     */
    private void initViews(Bundle savedInstanceState) {
        urlText = findViewById(R.id.tv_url);
        // Tapping the address text opens EditActivity with the current text passed as the "url"
        // extra.
        urlText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("url",urlText.getText().toString());
                intent.setClass(MainActivity.this,EditActivity.class);
                startActivity(intent);
            }
        });
        //读取无痕、夜间、无图模式
        noTraceMode = preferences.getBoolean("isNotrace", false);
        nightMode = preferences.getBoolean("isNight", false);
        noImageMode = preferences.getBoolean("isNoimage", false);
        notraceIcon = findViewById(R.id.iv_notrace);
        nightIcon = findViewById(R.id.iv_night);
        noImageIcon = findViewById(R.id.iv_noimage);


        backZoomLayout = findViewById(R.id.ll_back_zoom);
        deleteZoomLayout = findViewById(R.id.ll_delete_zoom);

        backZoomButton = findViewById(R.id.back_zoom);
        deleteZoomButton = findViewById(R.id.delete_zoom);

        loginPanel = findViewById(R.id.bottom_login);
        phoneEdit = findViewById(R.id.et_phone);
        loginText = findViewById(R.id.tv_login);
        sendCodeButton = findViewById(R.id.tvbtn_login);
        loginIcon = findViewById(R.id.iv_login);
        codeEdit = findViewById(R.id.et_phonecode);
        autoBrightnessLayout = findViewById(R.id.ll_cb);
        agreementText = findViewById(R.id.tv_agreement);
        guideText = findViewById(R.id.tv_guide);
        loginCheckLayout = findViewById(R.id.rl_cb_login);
        loginCheckBox = findViewById(R.id.cb_login);

        // Tapping anywhere on the row toggles the agreement checkbox, which both the send-code and
        // the login steps require.
        loginCheckLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginCheckBox.setChecked(!loginCheckBox.isChecked());
            }
        });

        agreementText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this,AgreementActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
        });
        guideText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this,GuideActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
        });
        //设置输入验证码的长度
        InputFilter[] filter = {new InputFilter.LengthFilter(4)};
        codeEdit.setFilters(filter);

        //显示已登录的用户名
        if (!TextUtils.isEmpty(preferences.getString("user_name",""))){
            loginText.setText(preferences.getString("user_name",""));
        }

        //设置用户登录的点击事件
        loginText.setOnClickListener(this::onClick);
        loginIcon.setOnClickListener(this::onClick);

        // This listener is replaced further down, since a view keeps only one click listener; the
        // send-code listener set later is the one that runs.
        sendCodeButton.setOnClickListener(this::onClick);
        // An empty listener makes the panel consume taps so they don't fall through to the dim
        // view or the pages behind it.
        loginPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });



        //为发送验证码设计的点击
        sendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //检查CheckBox是否被勾选
                if (loginCheckBox.isChecked()){
                    //表示同意，发送验证码
                    if (CommonUtil.isPhoneNumber(phoneEdit.getText().toString())){
                        // A code is requested only when the agreement box is ticked and
                        // CommonUtil.isPhoneNumber accepts the text; otherwise a toast names which
                        // check failed. The callback runs on an OkHttp thread, not the main
                        // thread.
                        HttpClient.postAsync("http://203.0.113.10:19295/send", new SendRequest(phoneEdit.getText().toString()), new Callback() {
                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                String sendText = response.body().string().trim();
                                // A non-success HTTP status or a body code other than 200 is
                                // routed to onFailure, so both failure kinds end in the same
                                // toast.
                                if (!response.isSuccessful() || CommonUtil.fromJson(sendText, BaseResponse.class).getCode() != 200) {
                                    onFailure(call, new IOException("send code: HTTP " + response.code()));
                                    return;
                                }
                                // View changes are posted with runOnUiThread because OkHttp
                                // callbacks run off the main thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Swaps the phone field for the code field; the code
                                        // field's watcher then sends the login once four
                                        // characters are typed.
                                        phoneEdit.setVisibility(View.GONE);
                                        codeEdit.setVisibility(View.VISIBLE);
                                        CommonUtil.showToast(MainActivity.this,"发送验证码成功");
                                        // The button stays disabled for 60 s with its label
                                        // counting down once a second (59 400 ms left shows 59s);
                                        // onFinish restores the label and re-enables it.
                                        sendCodeButton.setEnabled(false);
                                        //60s倒计时
                                        new CountDownTimer(60000,1000) {
                                            @Override
                                            public void onTick(long millisUntilFinished) {
                                                long last_time = millisUntilFinished/1000;
                                                sendCodeButton.setText("重新获取"+last_time+"s");
                                            }

                                            @Override
                                            public void onFinish() {
                                                sendCodeButton.setText("获取验证码");
                                                sendCodeButton.setEnabled(true);
                                            }
                                        }.start();
                                    }
                                });
                            }

                            @Override
                            public void onFailure(Call call, IOException e) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        CommonUtil.showToast(MainActivity.this,"发送验证码失败");
                                    }
                                });
                            }
                        });
                    }else {
                        CommonUtil.showToast(MainActivity.this,"手机号码格式不正确");
                    }

                }else {
                    CommonUtil.showToast(MainActivity.this,"未同意用户协议与隐私协议");
                }

            }
        });

        //codeEdit添加一个监听器，当验证码输入完成之后，发送请求与返回结果(数据库操作)
        codeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Fires only when the text is exactly four characters, the most the length filter
                // allows; shorter input does nothing, and editing back up to four sends another
                // login.
                if (editable.length()==4){
                    //验证验证码是否正确
                    if (loginCheckBox.isChecked()){
                        String phone = phoneEdit.getText().toString();
                        String code = codeEdit.getText().toString();
                        // The phone and code are read at this moment and posted as a LoginRequest.
                        HttpClient.postAsync("http://203.0.113.10:19295/login", new LoginRequest(phone, code), new Callback() {
                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                // A body whose code is 200 counts as success; any other code, and
                                // any network failure below, show the wrong-code toast.
                                LoginResponse loginResponse = CommonUtil.fromJson(response.body().string().trim(),LoginResponse.class);
                                //表示当前验证码输入正确
                                if (loginResponse.getCode()==200){
                                    // The token and user name are saved before the UI runnable so
                                    // that it reads the new name back from preferences.
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putString("user_token", loginResponse.getData().getToken());
                                    editor.putString("user_name", phoneEdit.getText().toString());
                                    editor.apply();

                                    //隐藏登录窗口
                                    MainActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            loginPanel.setVisibility(View.INVISIBLE);
                                            CommonUtil.showToast(MainActivity.this,"登录成功");
                                            InputMethodManager inputMethodManager = (InputMethodManager) MainActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                                            inputMethodManager.hideSoftInputFromWindow(codeEdit.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);

                                            //还要改变登录的名称
                                            if (!TextUtils.isEmpty(preferences.getString("user_name",""))){
                                                loginText.setText(preferences.getString("user_name",""));
                                            }
                                            blackView.setVisibility(View.INVISIBLE);

                                        }
                                    });

                                    //登录成功之后把书签，历史记录给发送过去
                                    ArrayList<Map<String, Object>> all_history_data = RecordDatabase.getInstance(MainActivity.this).getAllHistory();
                                    ArrayList<Map<String, Object>> all_collect_data = RecordDatabase.getInstance(MainActivity.this).getAllCollections();
                                    // Sync runs only when a token was actually saved; a login
                                    // reply without a token ends here after the UI update.
                                    if (!TextUtils.isEmpty(preferences.getString("user_token",""))) {

                                        //将历史记录或收藏夹发送到后台
                                        Map<String, String> headers = new ArrayMap<>();
                                        headers.put("Authorization", "token" + " " + preferences.getString("user_token", ""));
                                        HttpClient.initClientWithHeaders(headers);

                                        // Posts the local collections under the form field
                                        // collectionList; the reply's list is stored locally, each
                                        // icon decoded to a bitmap and converted back to bytes.
                                        HttpClient.postFormAsync("http://203.0.113.10:19295/auth/collection/sync",all_collect_data, "collectionList", new Callback() {
                                            @Override
                                            public void onResponse(Call call, Response response) throws IOException {
                                                CollectionResponse collectionResponse = CommonUtil.fromJson(response.body().string().trim(),CollectionResponse.class);
                                                // A 401 signs the user out by blanking the saved
                                                // name and token; the label then falls back to the
                                                // login prompt because the name is now empty.
                                                if (collectionResponse.getCode()==401){

                                                    CommonUtil.showToast(MainActivity.this,"用户登录信息已过期，请重新登录");
                                                    SharedPreferences.Editor editor = preferences.edit();
                                                    editor.putString("user_name", "");
                                                    editor.putString("user_token", "");
                                                    editor.apply();

                                                    //刷新登录名称显示（回调在网络线程，回到主线程改动界面）
                                                    MainActivity.this.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (!TextUtils.isEmpty(preferences.getString("user_name",""))){
                                                                loginText.setText(preferences.getString("user_name",""));
                                                            }else {
                                                                loginText.setText("点击登录");
                                                            }
                                                        }
                                                    });

                                                }else {
                                                    List<CollectionResponse.DataBean.collection> data = collectionResponse.getData().getData();

                                                    //判断后台的数据长度不为0
                                                    if (data.size()!=0){
                                                        //将网络数据保存到数据库中
                                                        ArrayList<Map<String, Object>> jsonObjsTHE = new ArrayList<>();
                                                        // Each server entry becomes a map with icon, url and
                                                        // name, the same keys the local collection store is
                                                        // given elsewhere.
                                                        for (int i=0;i<data.size();i++){
                                                            Map<String,Object> map = new ArrayMap<>();
                                                            map.put("icon",CommonUtil.bitmapToBytes(CommonUtil.decodeIcon(data.get(i).getCollectionIcon())));
                                                            map.put("url",data.get(i).getCollectionUrl());
                                                            map.put("name",data.get(i).getCollectionName());
                                                            jsonObjsTHE.add(map);
                                                        }

                                                        //保存整个数据到数据库
                                                        RecordDatabase.getInstance(MainActivity.this).saveCollections(jsonObjsTHE);

                                                        MainActivity.this.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                CommonUtil.showToast(MainActivity.this,"书签已同步");
                                                            }
                                                        });
                                                    }
                                                }

                                            }

                                            // Network failures are ignored, leaving the local
                                            // collections as they were.
                                            @Override
                                            public void onFailure(Call call, IOException e) {

                                            }
                                        });
                                        // Same flow for history under the form field historyList;
                                        // here only code 200 with a non-null list is saved, and
                                        // codes other than 200 and 401 do nothing.
                                        HttpClient.postFormAsync("http://203.0.113.10:19295/auth/history/sync", all_history_data, "historyList", new Callback() {
                                            @Override
                                            public void onResponse(Call call, Response response) throws IOException {
                                                HistoryResponse historyResponse = CommonUtil.fromJson(response.body().string().trim(),HistoryResponse.class);
                                                if (historyResponse.getCode()==401) {
                                                    CommonUtil.showToast(MainActivity.this,"用户登录信息已过期，请重新登录");
                                                    SharedPreferences.Editor editor = preferences.edit();
                                                    editor.putString("user_name", "");
                                                    editor.putString("user_token", "");
                                                    editor.apply();

                                                    //刷新登录名称显示（回调在网络线程，回到主线程改动界面）
                                                    MainActivity.this.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (!TextUtils.isEmpty(preferences.getString("user_name",""))){
                                                                loginText.setText(preferences.getString("user_name",""));
                                                            }else {
                                                                loginText.setText("点击登录");
                                                            }
                                                        }
                                                    });
                                                }else if (historyResponse.getCode()==200){
                                                    //获取历史记录的数据
                                                    List<HistoryResponse.DataBean.history> historyData = historyResponse.getData().getData();
                                                    if (historyData!=null){

                                                        //将后台的数据保存到本地数据库中
                                                        ArrayList<Map<String, Object>> data_array = new ArrayList<>();
                                                        for (int i=0;i<historyData.size();i++){
                                                            Map<String, Object> map = new ArrayMap<>();
                                                            map.put("icon",CommonUtil.bitmapToBytes(CommonUtil.decodeIcon(historyData.get(i).getHistoryIcon())));
                                                            map.put("url", historyData.get(i).getHistoryUrl());
                                                            map.put("name", historyData.get(i).getHistoryName());
                                                            // Keeps the text before the first "T", so a
                                                            // timestamp of the form YYYY-MM-DDThh:mm:ss is
                                                            // stored as YYYY-MM-DD.
                                                            map.put("date", historyData.get(i).getHistoryDate().split("T")[0]);
                                                            data_array.add(map);
                                                        }
                                                        // Saves the whole converted list in one call, then
                                                        // reports the sync on the main thread.
                                                        RecordDatabase.getInstance(MainActivity.this).saveHistories(data_array);
                                                        MainActivity.this.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                CommonUtil.showToast(MainActivity.this,"历史记录已同步");
                                                            }
                                                        });
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onFailure(Call call, IOException e) {

                                            }
                                        });
                                    }
                                }else {
                                    //如果验证码输入错误的话,就展示验证码错误
                                    MainActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            CommonUtil.showToast(MainActivity.this,"验证码错误，请重新输入");
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onFailure(Call call, IOException e) {
                                MainActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        CommonUtil.showToast(MainActivity.this,"验证码错误，请重新输入");
                                    }
                                });
                            }
                        });



                    }else {
                        CommonUtil.showToast(MainActivity.this,"未同意用户协议与隐私协议");
                    }
                }
            }
        });


        // Both the zoom-back button and its surrounding layout leave card view for full screen.
        backZoomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeWindowMode(1);
            }
        });
        backZoomLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeWindowMode(1);
            }
        });
        deleteZoomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes every page; because the list is then empty, one blank page is added at
                // index 0 and shown full screen. Setting captureWebView lets that page's MyWebView
                // event become currentWebView, and the dots are rebuilt for the single page.
                FragmentRegistry.webFragments.clear();
                webPageAdapter.notifyDataSetChanged();
                // This check always holds right after clear(), so a blank page is always created.
                if (FragmentRegistry.webFragments.size()==0){
                    captureWebView = true;//设置为true保证生成的第一个网页可以进行加载
                    WebViewFragment webViewFragment = new WebViewFragment(0,null);
                    FragmentRegistry.webFragments.add(webViewFragment);
                    webPageAdapter.notifyDataSetChanged();
                    changeWindowMode(1);
                }
                initDots(FragmentRegistry.webFragments.size());
                CommonUtil.showToast(MainActivity.this,"已清空所有窗口");
            }
        });
        // Same clear-all behaviour as the delete button, wired on its surrounding layout.
        deleteZoomLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentRegistry.webFragments.clear();
                webPageAdapter.notifyDataSetChanged();
                if (FragmentRegistry.webFragments.size()==0){
                    captureWebView = true;//设置为true保证生成的第一个网页可以进行加载
                    WebViewFragment webViewFragment = new WebViewFragment(0,null);
                    FragmentRegistry.webFragments.add(webViewFragment);
                    webPageAdapter.notifyDataSetChanged();
                    changeWindowMode(1);
                }
                initDots(FragmentRegistry.webFragments.size());
                CommonUtil.showToast(MainActivity.this,"已清空所有窗口");
            }
        });



        // Icons start from the saved no-trace and no-image states; the night icon is set further
        // down with the other night colours.
        if (!noTraceMode){
            notraceIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.traceless_off));
        }else{
            notraceIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.traceless_on));
        }
        if (!noImageMode) {
            noImageIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.noimage_off));
        } else {
            noImageIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.noimage_on));
        }

        addMarkIcon = findViewById(R.id.iv_addmark);
        bookmarkIcon = findViewById(R.id.iv_bookmark);
        addMarkText = findViewById(R.id.tv_addmark);

        //这是扩展按钮窗口的内容
        diyWindow = findViewById(R.id.window_diy);
        // An empty listener makes the diy window consume taps so they don't reach the page behind
        // it.
        diyWindow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        cancelIcon = findViewById(R.id.iv_cancel);
        backIcon = findViewById(R.id.web_back);
        backLayout = findViewById(R.id.ll_web_back);

        // Back and forward start disabled; PageFinished and changeWindowMode enable them once the
        // current page has history.
        backIcon.setEnabled(false);
        backLayout.setEnabled(false);
        multiWindowIcon = findViewById(R.id.web_multi);
        multiWindowLayout = findViewById(R.id.ll_web_multi);
        nextIcon = findViewById(R.id.web_next);
        nextLayout = findViewById(R.id.ll_web_next);
        nextIcon.setEnabled(false);
        nextLayout.setEnabled(false);

        anchorView = findViewById(R.id.anchor);
        toolbar = findViewById(R.id.toolbar);

        bottomBar = findViewById(R.id.bottom_bar);
        // An empty listener keeps taps on the bar's empty space from reaching the page underneath.
        bottomBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        extraPanel = findViewById(R.id.bottom_extra);
        pageControlBar = findViewById(R.id.web_page_control_bar);
        blackView = findViewById(R.id.view_black);
        addWebPageButton = findViewById(R.id.add_web_page);
        addWebPageLayout = findViewById(R.id.ll_add_web_page);

        mViewPager = findViewById(R.id.web_container);
        webLayout = findViewById(R.id.web_layout);
        dotIndicator = findViewById(R.id.dot_indicator);
        extraButtonLayout = findViewById(R.id.ll_extra_button);
        extraButton = findViewById(R.id.extra_button);
        mainLayout = findViewById(R.id.rl_main);
        noTraceLayout = findViewById(R.id.ll_top);
        nightLayout = findViewById(R.id.ll_edit);
        noImageLayout = findViewById(R.id.ll_share);
        cleanLayout = findViewById(R.id.ll_add);
        addMarkLayout = findViewById(R.id.ll_addmark);
        historyLayout = findViewById(R.id.ll_histroy);
        bookmarkLayout = findViewById(R.id.ll_bookmark);
        downloadLayout = findViewById(R.id.ll_download);


        //这个是亮度的展示
        brightnessWindow = findViewById(R.id.window_brightness);
        brightnessSeekBar = findViewById(R.id.seekbar_brightness);
        autoBrightnessCheck = findViewById(R.id.cb_brigntnessauto);

        addBookmarkLayout = findViewById(R.id.bottom_addbm);
        editBookmarkPanel = findViewById(R.id.bottom_editbm);
        editBookmarkButton = findViewById(R.id.btn_bmedit);
        cancelEditButton = findViewById(R.id.btn_ebcancel);
        confirmEditButton = findViewById(R.id.btn_ebok);
        editBookmarkCheck = findViewById(R.id.cb_editbm);
        editCheckLayout = findViewById(R.id.ll_cbedit);
        bookmarkTitleEdit = findViewById(R.id.et_editbm);

        progressBar = findViewById(R.id.progress_bar);
        settingsIcon = findViewById(R.id.iv_setting);
        settingsIcon.setOnClickListener(this::onClick);

        shareIcon = findViewById(R.id.iv_share);
        shareIcon.setOnClickListener(this::onClick);


        diyViewPager = findViewById(R.id.vp_diy);
        tabLayout = findViewById(R.id.tab_layout);

        // Tab order follows this list: sites, then bookmarks, then history.
        fragments = new ArrayList<>();
        SiteFragment siteFragment = new SiteFragment();
        BookMarkFragment bookMarkFragment = new BookMarkFragment();
        HistoryFragment historyFragment = new HistoryFragment();

        fragments.add(siteFragment);
        fragments.add(bookMarkFragment);
        fragments.add(historyFragment);

        diyAdapter = new DiyAdapter(getSupportFragmentManager(),fragments);
        diyViewPager.setAdapter(diyAdapter);
        // TabLayout takes its tabs and titles from diyAdapter through the pager.
        tabLayout.setupWithViewPager(diyViewPager);




        // Closing the panel also hides the dim view that was shown with it.
        cancelIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                blackView.setVisibility(View.INVISIBLE);
                diyWindow.setVisibility(View.INVISIBLE);
            }
        });


        // Three ways to build the initial pages: from the saved instance state, from the "webs"
        // URL list that onSaveInstanceState writes when the isSave preference is on (default true)
        // and that list is non-empty, or else a single page for the "shortcut_url" extra, which
        // may be null.
        if (savedInstanceState != null) {
            List<Bundle> webBundles = savedInstanceState.getParcelableArrayList("web_page_bundle");
            int webCount = savedInstanceState.getInt("web_page_count");
            for (int i = 0; i < webCount; i++) {
                // When the bundle list is absent every page starts without saved WebView state;
                // when present it must hold at least webCount entries.
                WebViewFragment webViewFragment = new WebViewFragment(i,webBundles != null ? webBundles.get(i) : null);
                FragmentRegistry.webFragments.add(webViewFragment);
            }
            initDots(webCount);
        } else if (preferences.getBoolean("isSave", true)&&getList("webs").size()!=0) {
            List<String> urls = getList("webs");
            List<String> lastUrls = new ArrayList<>();
            if (urls.size() != 0) {
                lastUrls.addAll(urls);
                for (int i = 0; i < lastUrls.size(); i++) {
                    WebViewFragment fragment;
                    // Entries starting with "home" become blank home pages and the rest open their
                    // stored URL, so ["home", "u"] gives a home page at index 0 and a page loading
                    // u at index 1.
                    if (lastUrls.size() != 0&&!lastUrls.get(i).startsWith("home")) fragment = new WebViewFragment(i,null, lastUrls.get(i));
                    else fragment = new WebViewFragment(i);
                    FragmentRegistry.webFragments.add(fragment);
                }
                initDots(lastUrls.size());
            }
        } else {
            String url = getIntent().getStringExtra("shortcut_url");
            WebViewFragment fragment = new WebViewFragment(0,null,url);
            FragmentRegistry.webFragments.add(fragment);
            initDots(1);
        }
        // Tapping the pager's layout returns to full screen on the page that is current at that
        // moment.
        mViewPager.setOnLayoutClickListener(new WebViewPager.OnLayoutClickListener() {
            @Override
            public void onLayoutClick() {
                changeWindowMode(1);
            }
        });


        ((ViewGroup)mViewPager.getParent()).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches on the pager's parent are forwarded to the pager, so swipes in the space
                // around the scaled cards still move between pages.
                return mViewPager.dispatchTouchEvent(event);
            }
        });

        // The 45 dp page margin is the gap between cards that shows when the pager is scaled down
        // in card view.
        mViewPager.setPageMargin(CommonUtil.dp2px(this,45));
        webPageAdapter = new WebPageAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(webPageAdapter);
        // Keeps up to seven pages on each side of the current one alive instead of destroying them
        // when the pager moves.
        mViewPager.setOffscreenPageLimit(7);


        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Moves the enabled state from the previously selected dot to the new one; either
                // lookup may return null while the dots are being rebuilt, and those cases are
                // skipped.
                if (dotIndicator!=null&&dotIndicator.getChildAt(currentPosition)!=null) dotIndicator.getChildAt(currentPosition).setEnabled(false);
                if (dotIndicator!=null&&dotIndicator.getChildAt(position)!=null) dotIndicator.getChildAt(position).setEnabled(true);
                currentPosition = position;

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });


        //书签编辑窗口点击无反应
        editBookmarkPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });


        //拦截更多功能面板的点击
        extraPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });



        // Swiping between pages is off in full-screen browsing; changeWindowMode(0) turns it on
        // for card view.
        mViewPager.setIsCanScroll(false);

        // Back and forward start with onClick, which acts on currentWebView; PageFinished and
        // changeWindowMode later replace these two pairs' listeners with ones tied to a specific
        // page.
        backIcon.setOnClickListener(this::onClick);
        backLayout.setOnClickListener(this::onClick);
        nextIcon.setOnClickListener(this::onClick);
        nextLayout.setOnClickListener(this::onClick);
        multiWindowIcon.setOnClickListener(this::onClick);
        multiWindowLayout.setOnClickListener(this::onClick);
        addWebPageButton.setOnClickListener(this::onClick);
        addWebPageLayout.setOnClickListener(this::onClick);
        extraButton.setOnClickListener(this::onClick);
        extraButtonLayout.setOnClickListener(this::onClick);
        noTraceLayout.setOnClickListener(this::onClick);
        nightLayout.setOnClickListener(this::onClick);
        noImageLayout.setOnClickListener(this::onClick);
        cleanLayout.setOnClickListener(this::onClick);
        addMarkLayout.setOnClickListener(this::onClick);
        historyLayout.setOnClickListener(this::onClick);
        bookmarkLayout.setOnClickListener(this::onClick);
        downloadLayout.setOnClickListener(this::onClick);

        // Applies the saved night state to the bar, icons and address text; the ll_edit case in
        // onClick makes the same changes when the mode is toggled.
        if (!nightMode) {
            bottomBar.setBackgroundColor(Color.parseColor("#FFFBFBFF"));
            nightIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.nightmode_off));
            multiWindowIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.muti));
            extraButton.setBackgroundResource(R.drawable.more);
            urlText.setTextColor(Color.parseColor("#FF1F2B46"));
            urlText.setBackgroundResource(R.drawable.rect_black2);
            backIcon.setImageResource(R.drawable.back);
            nextIcon.setImageResource(R.drawable.forward);
        } else {
            bottomBar.setBackgroundColor(Color.parseColor("#131415"));
            nightIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.nightmode_on));
            multiWindowIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.muti_night));
            extraButton.setBackgroundResource(R.drawable.more_night);
            urlText.setTextColor(Color.parseColor("#FF6D7278"));
            urlText.setBackgroundResource(R.drawable.rect_black2_night);
            backIcon.setImageResource(R.drawable.back_night);
            nextIcon.setImageResource(R.drawable.forward_night);

        }

        //200毫秒后恢复网页的全屏显示
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Returns to full screen only if a page has been captured within 200 ms and it has
                // the WebView extension; otherwise the initial layout stays as it is.
                if (currentWebView!=null&&currentWebView.getX5WebViewExtension()!=null){
                    changeWindowMode(1);
                }
            }
        },200);


    }

    /**
     * Called with a page whose load has finished, and acts only when that page belongs to the
     * pager's current item. With history, back calls goBack on that page; without, back shows the
     * home layout, first bringing ChannelActivity forward and waiting 500 ms when "from" is set.
     * Forward is enabled and wired only when the page can go forward.
     */
    public static void PageFinished(WebView webView, Context context) {
        if (webView == FragmentRegistry.webFragments.get(mViewPager.getCurrentItem()).getWebView()) {
            if (webView.canGoBack()){
                backIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        webView.goBack();
                    }
                });
                backLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        webView.goBack();
                    }
                });
                backIcon.setEnabled(true);
                backLayout.setEnabled(true);
            }else {
                backIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (from){
                            Intent intent = new Intent();
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            intent.setClass(context, ChannelActivity.class);
                            context.startActivity(intent);
                            //0.5秒之后显示首页
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The delayed runnable reads the pager's current item when it
                                    // runs, 500 ms after ChannelActivity was started.
                                    FragmentRegistry.webFragments.get(mViewPager.getCurrentItem()).getHomeLayout().setVisibility(View.VISIBLE);
                                    backIcon.setEnabled(false);
                                    backLayout.setEnabled(false);
                                    nextIcon.setEnabled(false);
                                    nextLayout.setEnabled(false);
                                    urlText.setVisibility(View.INVISIBLE);
                                }
                            },500);
                        }else {
                            FragmentRegistry.webFragments.get(mViewPager.getCurrentItem()).getHomeLayout().setVisibility(View.VISIBLE);
                            backIcon.setEnabled(false);
                            backLayout.setEnabled(false);
                            nextIcon.setEnabled(false);
                            nextLayout.setEnabled(false);
                            urlText.setVisibility(View.INVISIBLE);
                        }

                    }
                });
                backLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentRegistry.webFragments.get(mViewPager.getCurrentItem()).getHomeLayout().setVisibility(View.VISIBLE);
                        backIcon.setEnabled(false);
                        backLayout.setEnabled(false);
                        nextIcon.setEnabled(false);
                        nextLayout.setEnabled(false);
                        urlText.setVisibility(View.INVISIBLE);
                    }
                });
                backIcon.setEnabled(true);
                backLayout.setEnabled(true);
            }
            if (webView.canGoForward()){
                nextIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        webView.goForward();
                    }
                });

                nextLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        webView.goForward();
                    }
                });
                nextLayout.setEnabled(true);
                nextIcon.setEnabled(true);

            }else {
                nextLayout.setEnabled(false);
                nextIcon.setEnabled(false);
            }

        }
    }

    //加载网页
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onWebload(WebLoad webLoad) {
        // Sticky subscription: a WebLoad posted before this activity registers is delivered when
        // onStart registers it, and since it is never removed here the last one is delivered again
        // on each later registration. It hides the current page's home layout and loads the URL
        // into currentWebView.
        currentPageLayout = FragmentRegistry.webFragments.get(mViewPager.getCurrentItem()).getHomeLayout();
        currentPageLayout.setVisibility(View.GONE);
        currentWebView.loadUrl(webLoad.getUrl());
    }

    /**
     * Static variant that also resumes the page and its timers before loading, since card view
     * leaves pages paused, and clears the current page's history 200 ms after the load is started.
     */
    public static void Webload(WebLoad webLoad){
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                FragmentRegistry.webFragments.get(mViewPager.getCurrentItem()).getWebView().clearHistory();
            }
        },200);

        currentPageLayout = FragmentRegistry.webFragments.get(mViewPager.getCurrentItem()).getHomeLayout();
        currentPageLayout.setVisibility(View.GONE);
        currentWebView.onResume();
        currentWebView.resumeTimers();
        currentWebView.loadUrl(webLoad.getUrl());

    }

    //改变地址栏的名称
    public static void setTv_url(String url){
        // The address text is made visible because home pages hide it.
        urlText.setVisibility(View.VISIBLE);
        urlText.setText(url);
    }

    /**
     * Receives every Integer posted on EventBus. Above 80 the toolbar holding the progress bar is
     * hidden and the bar is left as it was; at 80 or below the bar shows the value, so 45 sets it
     * to 45.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProgressChanged(Integer progress) {
        if (progress > 80) {
            toolbar.setVisibility(View.GONE);
        } else {
            progressBar.setProgress(progress);
        }
    }

    /**
     * Receives every String posted on EventBus; it scrolls webLayout back to the top, undoing the
     * offset the page scroll callback built up, and shows the toolbar again for the new load.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPageStarted(String url) {
        webLayout.scrollTo(0, 0);
        toolbar.setVisibility(View.VISIBLE);
    }

    //在这里关闭网页卡片
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWebFragmentDelete(WebDeleteEvent event) {
        // The event's offset is where the drag left the card: a positive offset slides it down to
        // 4000 px and any other value slides it up to -4000 px over 200 ms, so an offset of 120
        // animates from 120 to 4000.
        int direction = event.getOffset();
        int to = direction > 0 ? 4000 : -4000;
        View causeView = FragmentRegistry.webFragments.get(mViewPager.getCurrentItem()).getPageView();
        Animation animation = new TranslateAnimation(0,0,direction, to);
        animation.setDuration(200);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            // Removal waits for the animation and removes whichever item is current when it ends.
            // If that empties the list, a blank page is added and shown full screen as in the
            // clear-all handler; the dots are rebuilt either way.
            @Override
            public void onAnimationEnd(Animation animation) {
                FragmentRegistry.webFragments.remove(mViewPager.getCurrentItem());
                webPageAdapter.notifyDataSetChanged();
                if (FragmentRegistry.webFragments.size() == 0) {
                    captureWebView = true;
                    WebViewFragment webViewFragment = new WebViewFragment(0,null);
                    FragmentRegistry.webFragments.add(webViewFragment);
                    webPageAdapter.notifyDataSetChanged();
                    changeWindowMode(1);
                }
                initDots(FragmentRegistry.webFragments.size());
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        causeView.startAnimation(animation);
    }

    /**
     * Location updates stop here, and clearing the shared fragment list means a recreated activity
     * starts with an empty registry and rebuilds its pages from saved state or preferences.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        //停止位置更新
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        FragmentRegistry.webFragments.clear();
    }

    //在当前页之后新建网页并加载地址
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWebFragmentLoad(WebFragmentLoad webFragmentLoad) {
        // The new page goes right after the current one, and the adapter is notified before its
        // WebView and home layout are used.
        WebViewFragment webViewFragment = new WebViewFragment(FragmentRegistry.webFragments.size(),null);
        FragmentRegistry.webFragments.add(mViewPager.getCurrentItem()+1,webViewFragment);
        webPageAdapter.notifyDataSetChanged();
        FragmentRegistry.webFragments.get(mViewPager.getCurrentItem()+1).getWebView().loadUrl(webFragmentLoad.getUrl());

        //隐藏新网页的首页布局
        FragmentRegistry.webFragments.get(mViewPager.getCurrentItem()+1).getHomeLayout().setVisibility(View.GONE);
        initDots(FragmentRegistry.webFragments.size());

        // Only MODE_FOREGROUND moves to the new page and makes its WebView current; any other mode
        // leaves it loading behind the current page.
        if (webFragmentLoad.getMode()==WebViewFragment.MODE_FOREGROUND){
            mViewPager.setCurrentItem(mViewPager.getCurrentItem()+1,true);
            currentWebView = FragmentRegistry.webFragments.get(mViewPager.getCurrentItem()).getWebView();
        }
    }


    /**
     * Every page's MyWebView is posted here. All of them get a scroll callback that scrolls
     * webLayout by the page's vertical change, so the toolbar moves with the content, but only the
     * first one after captureWebView is set becomes currentWebView.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetWebView(MyWebView myWebView) {
        if (captureWebView) {
            currentWebView = myWebView;

            captureWebView = false;
        }
        myWebView.setOnScrollChangedCallback(new MyWebView.ScrollChangedCallback() {
            @Override
            public void onScrolled(int dx, int dy) {
                webLayout.scrollBy(0, dy);
            }
        });
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only a new intent delivered to the running instance updates "from"; onCreate never reads
        // this extra.
        from = intent.getBooleanExtra("from", false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sticky, and removed on arrival so each GetFv is handled once. Type 1 refreshes every page's
     * navigation grid; any other type updates the add-bookmark entry: a null URL disables it with
     * the off icon, a collected URL disables it with the on icon, and an uncollected URL enables
     * it.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void refresh(GetFv getFv){
        EventBus.getDefault().removeStickyEvent(getFv);
        if (getFv.getType()==1){
            for (int i = 0;i<FragmentRegistry.webFragments.size();i++){
                FragmentRegistry.webFragments.get(i).refreshNavigation();
            }
        }else {
            if (currentWebView.getUrl()==null){
                addMarkIcon.setEnabled(false);
                addMarkLayout.setEnabled(false);
                addMarkText.setTextColor(Color.parseColor("#FF99A1B3"));
                bookmarkIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bookmark_off));
            }
            else {
                if (RecordDatabase.getInstance(MainActivity.this).isCollected(currentWebView.getUrl())){
                    addMarkIcon.setEnabled(false);
                    addMarkLayout.setEnabled(false);
                    addMarkText.setTextColor(Color.parseColor("#FF99A1B3"));
                    bookmarkIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bookmark_on));
                }else {
                    addMarkIcon.setEnabled(true);
                    addMarkLayout.setEnabled(true);
                    addMarkText.setTextColor(Color.parseColor("#FF54607B"));
                    bookmarkIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bookmark_off));
                }
            }
        }

    }

    /**
     * Each of these three setters keeps a single listener in a static field; a later call replaces
     * the earlier one.
     */
    public void setOnRefreshBM(BookmarkRefreshListener listener){
        bookmarkRefreshListener = listener;
    }

    public void setOnRefreshHT(HistoryRefreshListener listener){
        historyRefreshListener = listener;
    }

    public void setOnRefreshData(DataRefreshListener listener) {
        dataRefreshListener = listener;
    }

    //0进入多窗口模式,其他值恢复全屏浏览
    private void changeWindowMode(int state) {
        // Every mode change clears "from", so the return to ChannelActivity applies only until the
        // user switches views.
        from = false;
        if (state==0){
            // Card view: every page is paused with its timers stopped and its WebView disabled,
            // and its top bar and a blocking overlay are shown; tapping a card's overlay returns
            // to full screen on whichever item is current.
            mViewPager.setIsCanScroll(true);
            inMultiWindow = true;
            for (WebViewFragment fragment: FragmentRegistry.webFragments){
                fragment.getWebView().onPause();
                fragment.getWebView().pauseTimers();
                fragment.getWebView().setEnabled(false);
                fragment.getPageView().findViewById(R.id.rl_top).setVisibility(View.VISIBLE);
                fragment.getPageView().findViewById(R.id.view_block).setVisibility(View.VISIBLE);
                fragment.getPageView().findViewById(R.id.view_block).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        changeWindowMode(1);
                        fragment.getPageView().findViewById(R.id.view_block).setVisibility(View.INVISIBLE);
                    }
                });
            }
            mViewPager.setFullScreen(false);
            webLayout.scrollTo(0, 0);
            mViewPager.clearAnimation();
            // Shrinks the pager to 75 % over 200 ms so neighbouring cards show in the page margin.
            mViewPager.animate().scaleX(0.75f).scaleY(0.75f).setDuration(200).start();
            pageControlBar.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.INVISIBLE);
            dotIndicator.setVisibility(View.VISIBLE);
        }else {
            // Full-screen view: currentWebView is re-read from the pager's current item, every
            // page's day or night setting is synced to nightMode, and all pages but the current
            // one are paused.
            mViewPager.setIsCanScroll(false);
            showPage(mViewPager.getCurrentItem());
            currentPosition=mViewPager.getCurrentItem();
            currentWebView = FragmentRegistry.webFragments.get(mViewPager.getCurrentItem()).getWebView();
            if (FragmentRegistry.webFragments.get(mViewPager.getCurrentItem()).getHomeLayout().getVisibility()==View.VISIBLE){
                urlText.setVisibility(View.INVISIBLE);
            }

            currentWebView.setLayerType(View.LAYER_TYPE_NONE, null);

            inMultiWindow = false;
            for (WebViewFragment fragment: FragmentRegistry.webFragments){
                if (fragment.getWebView().getSettingsExtension()!=null) {
                    fragment.getWebView().getSettingsExtension().setDayOrNight(!nightMode);
                }
                if (FragmentRegistry.webFragments.get(mViewPager.getCurrentItem()).equals(fragment)){
                    currentWebView.setEnabled(true);
                    currentWebView.onResume();
                    currentWebView.resumeTimers();
                    if (!TextUtils.isEmpty(currentWebView.getUrl())){
                        setTv_url(currentWebView.getUrl());
                    }

                }else {
                    fragment.getWebView().onPause();
                    fragment.getWebView().pauseTimers();

                }
                fragment.getPageView().findViewById(R.id.view_block).setVisibility(View.INVISIBLE);
                fragment.getWebView().setVisibility(View.VISIBLE);
                fragment.getPageView().findViewById(R.id.rl_top).setVisibility(View.GONE);
            }
            currentWebView.resumeTimers();//计时器是全局的，后面窗口的pauseTimers也停了当前页面
            mViewPager.setFullScreen(true);
            mViewPager.clearAnimation();
            // Scale returns to full size with zero duration so the page fills the screen at once.
            mViewPager.animate().scaleX(1f).scaleY(1f).setDuration(0).start();
            pageControlBar.setVisibility(View.INVISIBLE);
            bottomBar.setVisibility(View.VISIBLE);
            dotIndicator.setVisibility(View.INVISIBLE);
            // On a home page back and forward stay disabled; otherwise they are wired as in
            // PageFinished, except that the no-history back here always returns to the home layout
            // and never to ChannelActivity.
            if (FragmentRegistry.webFragments.get(mViewPager.getCurrentItem()).getHomeLayout().getVisibility()==View.VISIBLE){
                backIcon.setEnabled(false);
                nextIcon.setEnabled(false);
            }else {
                if (currentWebView.canGoBack()){
                    backIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            currentWebView.goBack();
                        }
                    });
                    backLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            currentWebView.goBack();
                        }
                    });
                    backIcon.setEnabled(true);
                    backLayout.setEnabled(true);
                }else {
                    backIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FragmentRegistry.webFragments.get(mViewPager.getCurrentItem()).getHomeLayout().setVisibility(View.VISIBLE);
                            backIcon.setEnabled(false);
                            backLayout.setEnabled(false);
                            nextIcon.setEnabled(false);
                            nextLayout.setEnabled(false);
                            urlText.setVisibility(View.INVISIBLE);
                        }
                    });
                    backLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FragmentRegistry.webFragments.get(mViewPager.getCurrentItem()).getHomeLayout().setVisibility(View.VISIBLE);
                            backIcon.setEnabled(false);
                            backLayout.setEnabled(false);
                            nextIcon.setEnabled(false);
                            nextLayout.setEnabled(false);
                            urlText.setVisibility(View.INVISIBLE);
                        }
                    });

                    backIcon.setEnabled(true);
                    backLayout.setEnabled(true);
                }
                if (currentWebView.canGoForward()){
                    nextIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            currentWebView.goForward();
                        }
                    });

                    nextLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            currentWebView.goForward();
                        }
                    });
                    nextLayout.setEnabled(true);
                    nextIcon.setEnabled(true);
                }else {
                    nextLayout.setEnabled(false);
                    nextIcon.setEnabled(false);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Each press handles only the first case that applies: leave card view, then close the
        // extra panel, the add-bookmark popup, the edit panel or the login panel, then either
        // exit, return to the home layout, or go back within the page.
        if (inMultiWindow) {
            changeWindowMode(1);
        } else if (extraPanel.getVisibility()==View.VISIBLE) {
            extraPanel.setVisibility(View.INVISIBLE);
            blackView.setVisibility(View.INVISIBLE);
        }else if (addBookmarkLayout.getVisibility()==View.VISIBLE){
            addBookmarkLayout.setVisibility(View.INVISIBLE);
        }else if (editBookmarkPanel.getVisibility()==View.VISIBLE){
            editBookmarkPanel.setVisibility(View.INVISIBLE);
            blackView.setVisibility(View.INVISIBLE);
        }else if (loginPanel.getVisibility()==View.VISIBLE){
            loginPanel.setVisibility(View.INVISIBLE);
            blackView.setVisibility(View.INVISIBLE);
            phoneEdit.setText("");
            phoneEdit.setVisibility(View.VISIBLE);
            codeEdit.setVisibility(View.GONE);
        } else if (currentWebView.canGoBack()==false&&FragmentRegistry.webFragments.get(mViewPager.getCurrentItem()).getHomeLayout().getVisibility()==View.VISIBLE) {
            if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                Toast.makeText(this, "再按一次退出浏览器", Toast.LENGTH_SHORT).show();
                lastBackPressTime = System.currentTimeMillis();
            } else {
                MyApplication.getInstance().exit();
            }
        }else if (currentWebView.canGoBack()==false&&FragmentRegistry.webFragments.get(mViewPager.getCurrentItem()).getHomeLayout().getVisibility()!=View.VISIBLE){
            //从频道页进入时先返回频道页
            if (from){
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.setClass(this, ChannelActivity.class);
                startActivity(intent);
                //0.5秒之后显示首页
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        FragmentRegistry.webFragments.get(mViewPager.getCurrentItem()).getHomeLayout().setVisibility(View.VISIBLE);
                        backIcon.setEnabled(false);
                        backLayout.setEnabled(false);
                        nextIcon.setEnabled(false);
                        nextLayout.setEnabled(false);
                        urlText.setVisibility(View.INVISIBLE);
                    }
                },500);
            }else {
                FragmentRegistry.webFragments.get(mViewPager.getCurrentItem()).getHomeLayout().setVisibility(View.VISIBLE);
                backIcon.setEnabled(false);
                backLayout.setEnabled(false);
                nextIcon.setEnabled(false);
                nextLayout.setEnabled(false);
                urlText.setVisibility(View.INVISIBLE);

            }
        } else {
            currentWebView.goBack();
        }
    }

    /**
     * Overridden with an empty body, so calls to finish(), including the one in
     * onRequestPermissionsResult, leave this activity open; exiting goes through
     * MyApplication.getInstance().exit().
     */
    @Override
    public void finish() {

    }

    /**
     * Shared click handler chosen by view id, with each icon and its surrounding layout usually
     * sharing a case. The cases that start another activity hide the extra panel and dim view 500
     * ms after starting it.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_histroy:{
                startActivity(new Intent(this, HistoryActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        extraPanel.setVisibility(View.INVISIBLE);
                        blackView.setVisibility(View.INVISIBLE);
                    }
                }, 500);
                break;
            }
            case R.id.ll_bookmark:{
                startActivity(new Intent(this,BookMarkActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        extraPanel.setVisibility(View.INVISIBLE);
                        blackView.setVisibility(View.INVISIBLE);
                    }
                }, 500);
                break;
            }
            case R.id.ll_download:{
                startActivity(new Intent(this,DownloadRecordActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        extraPanel.setVisibility(View.INVISIBLE);
                        blackView.setVisibility(View.INVISIBLE);
                    }
                }, 500);
                break;
            }
            // Back and forward here act on currentWebView, until PageFinished or changeWindowMode
            // replace these views' listeners.
            case R.id.ll_web_back:
            case R.id.web_back: {
                currentWebView.goBack();
                break;
            }
            case R.id.ll_web_next:
            case R.id.web_next: {
                currentWebView.goForward();
                break;
            }
            case R.id.ll_web_multi:
            case R.id.web_multi: {
                changeWindowMode(0);
                break;
            }
            // Opens the login panel only when no user name is saved, so a signed-in user's click
            // does nothing. Tapping the dim view then closes the panel and resets it to the phone
            // step.
            case R.id.iv_login:
            case R.id.tv_login:{
                //登录事件的处理
                if (TextUtils.isEmpty(preferences.getString("user_name",""))){
                    extraPanel.setVisibility(View.INVISIBLE);
                    loginPanel.setVisibility(View.VISIBLE);

                    blackView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            blackView.setVisibility(View.INVISIBLE);
                            loginPanel.setVisibility(View.INVISIBLE);
                            phoneEdit.setText("");
                            phoneEdit.setVisibility(View.VISIBLE);
                            codeEdit.setVisibility(View.GONE);
                        }
                    });
                }
                break;
            }
            case R.id.ll_add_web_page:
            case R.id.add_web_page: {
                // Refuses a new page at FragmentRegistry.maxFragments; otherwise inserts a blank
                // page after the current one, moves to it and returns to full screen, which makes
                // the new page's WebView current.
                if (FragmentRegistry.webFragments.size() >= FragmentRegistry.maxFragments) {
                    CommonUtil.showToast(this, "窗口数量超过最大值");
                } else {
                    WebViewFragment webViewFragment = new WebViewFragment(FragmentRegistry.webFragments.size());
                    FragmentRegistry.webFragments.add(mViewPager.getCurrentItem()+1, webViewFragment);
                    webPageAdapter.notifyDataSetChanged();
                    initDots(FragmentRegistry.webFragments.size());
                    showPage(mViewPager.getCurrentItem()+1);
                    urlText.setVisibility(View.INVISIBLE);
                    changeWindowMode(1);

                }
                break;
            }
            case R.id.extra_button:
            case R.id.ll_extra_button: {

                // Before the panel shows, the add-bookmark entry is set from whether the current
                // URL is empty or already collected, then forced off when a home layout is
                // showing.
                if (currentWebView.getUrl()==null||currentWebView.getUrl().isEmpty()){
                    addMarkIcon.setEnabled(false);
                    addMarkLayout.setEnabled(false);
                    addMarkText.setTextColor(Color.parseColor("#FF99A1B3"));
                    bookmarkIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bookmark_off));
                }
                else {
                    if (RecordDatabase.getInstance(MainActivity.this).isCollected(currentWebView.getUrl())){
                        addMarkIcon.setEnabled(false);
                        addMarkLayout.setEnabled(false);
                        addMarkText.setTextColor(Color.parseColor("#FF99A1B3"));
                        bookmarkIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bookmark_on));
                    }else {
                        addMarkIcon.setEnabled(true);
                        addMarkLayout.setEnabled(true);
                        addMarkText.setTextColor(Color.parseColor("#FF54607B"));
                        bookmarkIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bookmark_off));
                    }
                }
                //如果当前网页是home，禁用添加书签的布局
                if (FragmentRegistry.webFragments.get(mViewPager.getCurrentItem()).getHomeLayout().getVisibility()==View.VISIBLE){
                    addMarkLayout.setEnabled(false);
                }
                //添加点击关闭更多功能的布局，避免点击无反应的现象
                extraPanel.setVisibility(View.VISIBLE);
                blackView.setVisibility(View.VISIBLE);
                blackView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        blackView.setVisibility(View.INVISIBLE);
                        extraPanel.setVisibility(View.INVISIBLE);
                    }
                });
                extraPanelShown = true;

                break;
            }
            case R.id.iv_setting: {
                startActivity(new Intent(this, SettingActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                break;
            }
            case R.id.iv_share: {
                // Re-reads the current page; when its home layout is showing, a fixed app download
                // label is shared instead of the URL.
                currentWebView = FragmentRegistry.webFragments.get(mViewPager.getCurrentItem()).getWebView();
                String url = currentWebView.getUrl();
                if (FragmentRegistry.webFragments.get(mViewPager.getCurrentItem()).getHomeLayout().getVisibility()==View.VISIBLE){url = "直接搜索APP下载地址：";}
                new ShareHelper.Builder(MainActivity.this).setContentType("text/plain").setTextContent(url).setTitle("分享到")
                        .build()
                        .share();
                break;
            }
            case R.id.ll_top: {
                // Applies to all pages at once: visited-link tracking is switched through the
                // settings extension where present, each fragment's own no-trace flag is set, and
                // the new state is saved under isNotrace.
                if (noTraceMode) {
                    for (int i = 0;i<FragmentRegistry.webFragments.size();i++){
                        if (FragmentRegistry.webFragments.get(i).getWebView().getSettingsExtension()!=null) {
                            FragmentRegistry.webFragments.get(i).getWebView().getSettingsExtension().setShouldTrackVisitedLinks(true);
                        }
                        FragmentRegistry.webFragments.get(i).setNoTrace(false);
                    }
                    CommonUtil.showToast(this, "已关闭无痕浏览模式");
                    noTraceMode = false;
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("isNotrace", false);
                    editor.apply();
                    notraceIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.traceless_off));
                } else {
                    for (int i = 0;i<FragmentRegistry.webFragments.size();i++){
                        if (FragmentRegistry.webFragments.get(i).getWebView().getSettingsExtension()!=null) {
                            FragmentRegistry.webFragments.get(i).getWebView().getSettingsExtension().setShouldTrackVisitedLinks(false);
                        }
                        FragmentRegistry.webFragments.get(i).setNoTrace(true);
                    }
                    CommonUtil.showToast(this, "已开启无痕浏览模式");
                    noTraceMode = true;
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("isNotrace", true);
                    editor.apply();
                    notraceIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.traceless_on));
                }
                break;
            }
            case R.id.ll_share: {
                //无图模式
                if (noImageMode) {
                    // Pages with the settings extension switch picture mode there; the rest use
                    // the standard WebSettings image flags instead.
                    for (int i = 0;i<FragmentRegistry.webFragments.size();i++){
                        if (FragmentRegistry.webFragments.get(i).getWebView().getSettingsExtension()!=null) {
                            FragmentRegistry.webFragments.get(i).getWebView().getSettingsExtension().setPicModel(IX5WebSettingsExtension.PicModel_NORMAL);
                        }else {
                            FragmentRegistry.webFragments.get(i).getWebView().getSettings().setLoadsImagesAutomatically(true);
                            FragmentRegistry.webFragments.get(i).getWebView().getSettings().setBlockNetworkImage(false);
                        }
                    }
                    CommonUtil.showToast(this, "已关闭无图模式");
                    noImageMode = false;
                    SharedPreferences.Editor uieditor = preferences.edit();
                    uieditor.putBoolean("isNoimage", noImageMode);
                    uieditor.apply();
                    noImageIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.noimage_off));
                } else {
                    for (int i = 0;i<FragmentRegistry.webFragments.size();i++){
                        if (FragmentRegistry.webFragments.get(i).getWebView().getSettingsExtension()!=null) {
                            FragmentRegistry.webFragments.get(i).getWebView().getSettingsExtension().setPicModel(IX5WebSettingsExtension.PicModel_NoPic);
                        }else {
                            FragmentRegistry.webFragments.get(i).getWebView().getSettings().setLoadsImagesAutomatically(false);
                            FragmentRegistry.webFragments.get(i).getWebView().getSettings().setBlockNetworkImage(true);
                        }
                    }
                    CommonUtil.showToast(this, "已开启无图模式");
                    noImageMode = true;
                    SharedPreferences.Editor uieditor = preferences.edit();
                    uieditor.putBoolean("isNoimage", noImageMode);
                    uieditor.apply();
                    noImageIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.noimage_on));
                }
                // Each non-current page is resumed and then paused again, so it ends paused as
                // before; the current page is skipped.
                for (WebViewFragment fragment: FragmentRegistry.webFragments){
                    if (FragmentRegistry.webFragments.get(mViewPager.getCurrentItem()).equals(fragment)){
                        continue;
                    }else {
                        fragment.getWebView().onResume();
                        fragment.getWebView().resumeTimers();
                        fragment.getWebView().onPause();
                        fragment.getWebView().pauseTimers();
                    }
                }
                //计时器是全局的，当前页面的要恢复
                FragmentRegistry.webFragments.get(mViewPager.getCurrentItem()).getWebView().resumeTimers();
                break;
            }
            case R.id.ll_edit: {

                // Turning night mode off restores light colours on the bar, icons and every home
                // layout and sets day mode on each extension; turning it on applies the dark
                // colours and also opens the brightness window.
                extraPanel.setVisibility(View.INVISIBLE);
                if (nightMode) {
                    backIcon.setImageResource(R.drawable.back);
                    nextIcon.setImageResource(R.drawable.forward);
                    blackView.setVisibility(View.INVISIBLE);


                    bottomBar.setBackgroundColor(Color.parseColor("#FFFBFBFF"));
                    for (int i = 0;i<FragmentRegistry.webFragments.size();i++){
                        FragmentRegistry.webFragments.get(i).getHomeLayout().setBackgroundColor(Color.parseColor("#ffffff"));
                        TextView cityTv = FragmentRegistry.webFragments.get(i).getHomeLayout().findViewById(R.id.tv_city);
                        TextView temTv = FragmentRegistry.webFragments.get(i).getHomeLayout().findViewById(R.id.tv_tem);
                        temTv.setTextColor(Color.parseColor("#FF1D1D1D"));
                        cityTv.setTextColor(Color.parseColor("#FF1D1D1D"));
                        if (FragmentRegistry.webFragments.get(i).getWebView().getSettingsExtension()!=null) {
                            FragmentRegistry.webFragments.get(i).getWebView().getSettingsExtension().setDayOrNight(true);
                        }
                    }
                    CommonUtil.showToast(this, "已关闭夜间模式");
                    nightMode = false;
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("isNight", nightMode);
                    editor.apply();
                    nightIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.nightmode_off));
                    multiWindowIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.muti));
                    extraButton.setBackgroundResource(R.drawable.more);
                    urlText.setTextColor(Color.parseColor("#FF1F2B46"));
                    urlText.setBackgroundResource(R.drawable.rect_black2);
                } else {
                    // The dim view stays visible behind the brightness window, and its tap
                    // listener below saves the settings and closes both.
                    blackView.setVisibility(View.VISIBLE);


                    //设置返回按钮图标颜色的变化
                    backIcon.setImageResource(R.drawable.back_night);
                    nextIcon.setImageResource(R.drawable.forward_night);
                    bottomBar.setBackgroundColor(Color.parseColor("#131415"));
                    multiWindowIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.muti_night));
                    extraButton.setBackgroundResource(R.drawable.more_night);
                    urlText.setTextColor(Color.parseColor("#FF6D7278"));
                    urlText.setBackgroundResource(R.drawable.rect_black2_night);
                    for (int i = 0;i<FragmentRegistry.webFragments.size();i++){
                        FragmentRegistry.webFragments.get(i).getHomeLayout().setBackgroundColor(Color.parseColor("#000000"));

                        TextView cityTv = FragmentRegistry.webFragments.get(i).getHomeLayout().findViewById(R.id.tv_city);
                        TextView temTv = FragmentRegistry.webFragments.get(i).getHomeLayout().findViewById(R.id.tv_tem);
                        temTv.setTextColor(Color.parseColor("#FFC7C7C7"));
                        cityTv.setTextColor(Color.parseColor("#FFC7C7C7"));
                        if (FragmentRegistry.webFragments.get(i).getWebView().getSettingsExtension()!=null) {
                            FragmentRegistry.webFragments.get(i).getWebView().getSettingsExtension().setDayOrNight(false);
                        }
                    }

                    //点击切换自动亮度
                    autoBrightnessLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            autoBrightnessCheck.setChecked(!autoBrightnessCheck.isChecked());
                        }
                    });

                    CommonUtil.showToast(this, "已开启夜间模式");
                    nightMode = true;
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("isNight", nightMode);
                    editor.apply();
                    nightIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.nightmode_on));
                    brightnessWindow.setVisibility(View.VISIBLE);
                    //初始化screen Light
                    autoBrightnessCheck.setChecked(
                            preferences.getBoolean("brightauto", true));
                    //亮度条拖动监听事件
                    brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            //只要有拖动就关闭自动调节亮度模式
                            if (fromUser) autoBrightnessCheck.setChecked(false);
                            // Progress is clamped to 5..105 and mapped to window brightness as
                            // (progress - 5) / 100, so 65 gives 0.6; setProgress with a clamped
                            // value calls this listener again with that value.
                            if(progress<5) {
                                seekBar.setProgress(5);
                            }
                            else if(progress>105) {
                                seekBar.setProgress(105);
                            }
                            // 获得当前窗口
                            Window window = getWindow();
                            // 当前窗口的参数，包含了亮度
                            WindowManager.LayoutParams attributes = window.getAttributes();
                            // 亮度值：范围在0-1之间
                            attributes.screenBrightness = (seekBar.getProgress()-5)/100f;
                            // 将属性设置给窗体
                            window.setAttributes(attributes);
                        }
                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }
                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });
                    //关闭亮度窗口监听，记录亮度设置，隐藏亮度窗口
                    blackView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putBoolean("brightauto", autoBrightnessCheck.isChecked());
                            if(!autoBrightnessCheck.isChecked()) {
                                // Brightness is saved as progress minus 5, the offset the restore
                                // below adds back; in auto mode the previously saved manual value
                                // is left untouched.
                                editor.putString("brightness", String.valueOf(brightnessSeekBar.getProgress()-5));
                            }
                            editor.apply();
                            blackView.setVisibility(View.INVISIBLE);
                            brightnessWindow.setVisibility(View.INVISIBLE);
                        }
                    });
                    //自动亮度调节
                    if(autoBrightnessCheck.isChecked()) {
                        // Starts from the full-scale value so a failed system read shows full
                        // brightness; CommonUtil.getBrightnessMax chooses the 255 or 4095 scale.
                        // On the 255 scale a system value of 128 gives 128 / 255 * 100 + 5 ≈ 55.2,
                        // so the bar shows 55.
                        int bright;
                        if(CommonUtil.getBrightnessMax()==255) {
                            bright=255;
                        }else {
                            bright=4095;
                        }
                        try {
                            bright = Settings.System.getInt(getApplication().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                        } catch (Exception ignore) {}
                        float f;
                        if(CommonUtil.getBrightnessMax()==255) {
                            f = (float) bright / 255 * 100 + 5;
                        }else {
                            f = (float) bright / 4095 * 100 + 5;
                        }
                        brightnessSeekBar.setProgress((int) f);
                    } else {
                        // Manual mode restores the saved value, default 60, so the bar shows 65
                        // and the window brightness becomes 0.6.
                        brightnessSeekBar.setProgress(Integer.valueOf(
                                preferences.getString( "brightness", "60"))+ 5);
                    }
                    // Turning auto on moves the bar to the system level and then sets
                    // BRIGHTNESS_OVERRIDE_NONE so the window follows the system; the override
                    // comes after setProgress because the seek listener that setProgress may
                    // trigger writes a fixed window brightness. Turning it off applies the bar's
                    // current level instead.
                    autoBrightnessCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if(isChecked) {
                                //获取系统亮度
                                int bright = 255;
                                try {
                                    bright = Settings.System.getInt(getApplication().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                                } catch (Exception ignore) {}
                                float f;
                                if(CommonUtil.getBrightnessMax()==255) {
                                    f = (float) bright / 255 * 100 + 5;
                                }else {
                                    f = (float) bright / 4095 * 100 + 5;
                                }
                                brightnessSeekBar.setProgress((int) f);
                                WindowManager.LayoutParams attributes = getWindow().getAttributes();
                                attributes.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                                getWindow().setAttributes(attributes);
                                autoBrightnessCheck.setChecked(true);
                            } else {
                                Window window = getWindow();
                                // 当前窗口的参数，包含了亮度
                                WindowManager.LayoutParams attributes =window.getAttributes();
                                float brightness = (brightnessSeekBar.getProgress() - 5) / 100f;
                                if(CommonUtil.getBrightnessMax()==255) {
                                    attributes.screenBrightness = brightness;
                                }else {
                                    attributes.screenBrightness = brightness;//窗口亮度总在0~1之间
                                }

                                // 将属性设置给窗体
                                window.setAttributes(attributes);
                            }
                            //保存自动调节设定
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putBoolean("brightauto", autoBrightnessCheck.isChecked());
                            editor.apply();
                        }
                    });
                }

                // Same resume-then-pause pass over the non-current pages as the no-image case,
                // followed by resuming the current page's timers.
                for (WebViewFragment fragment: FragmentRegistry.webFragments){
                    if (FragmentRegistry.webFragments.get(mViewPager.getCurrentItem()).equals(fragment)){
                        continue;
                    }else {
                        fragment.getWebView().onResume();
                        fragment.getWebView().resumeTimers();
                        fragment.getWebView().onPause();
                        fragment.getWebView().pauseTimers();
                    }
                }
                //计时器是全局的，当前页面的要恢复
                FragmentRegistry.webFragments.get(mViewPager.getCurrentItem()).getWebView().resumeTimers();
                break;
            }

            // Opens the clean screen and hides the extra panel and dim view 500 ms later.
            case R.id.ll_add: {
                startActivity(new Intent(this,CleanActicity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        extraPanel.setVisibility(View.INVISIBLE);
                        blackView.setVisibility(View.INVISIBLE);
                    }
                }, 500);
                break;
            }
            case R.id.ll_addmark: {
                // Does nothing while a home layout is showing. Otherwise the page is saved as a
                // collection at once, with its favicon or a default icon, and a popup appears that
                // hides itself after 3 s.
                currentPageLayout = FragmentRegistry.webFragments.get(mViewPager.getCurrentItem()).getHomeLayout();
                if (currentPageLayout.getVisibility()==View.VISIBLE) {
                    break;
                }

                Bitmap icon_bitmap = currentWebView.getFavicon();
                if (icon_bitmap==null){
                    icon_bitmap = BitmapFactory.decodeResource(MainActivity.this.getResources(), R.drawable.collection_icon_default);
                }
                RecordDatabase.getInstance(MainActivity.this).addCollection(CommonUtil.bitmapToBytes(icon_bitmap),currentWebView.getUrl(),currentWebView.getTitle());
                addBookmarkLayout.setVisibility(View.VISIBLE);

                blackView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (addBookmarkLayout.getVisibility()==View.VISIBLE){
                            addBookmarkLayout.setVisibility(View.INVISIBLE);
                            blackView.setVisibility(View.INVISIBLE);
                        }
                    }
                });
                //添加的弹窗超过3s就自动隐藏
                CountDownTimer countDownTimer = new CountDownTimer(3000,1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        addBookmarkLayout.setVisibility(View.INVISIBLE);
                        blackView.setVisibility(View.INVISIBLE);
                    }
                }.start();
                // The edit panel is prefilled with the page title. Confirming needs a non-empty
                // title, updates the stored bookmark for the current URL and, if the box is
                // ticked, adds it to the navigation grid, then refreshes every page's grid.
                editBookmarkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bookmarkTitleEdit.setText(currentWebView.getTitle());
                        addBookmarkLayout.setVisibility(View.INVISIBLE);
                        // Restores the dim view's alpha, which showtoast sets to zero while its
                        // notice is up.
                        blackView.setAlpha(0.4f);
                        blackView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                editBookmarkPanel.setVisibility(View.INVISIBLE);
                            }
                        });
                        editBookmarkPanel.setVisibility(View.VISIBLE);
                        cancelEditButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                editBookmarkPanel.setVisibility(View.INVISIBLE);
                                blackView.setVisibility(View.INVISIBLE);
                            }
                        });
                        editCheckLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                editBookmarkCheck.setChecked(!editBookmarkCheck.isChecked());
                            }
                        });
                        confirmEditButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!TextUtils.isEmpty(bookmarkTitleEdit.getText().toString())){
                                    Bitmap icon_bitmap = currentWebView.getFavicon();
                                    if (icon_bitmap==null){
                                        icon_bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.collection_icon_default);
                                    }
                                    RecordDatabase.getInstance(MainActivity.this).updateBookmark(CommonUtil.bitmapToBytes(icon_bitmap),currentWebView.getUrl(),bookmarkTitleEdit.getText().toString());
                                    editBookmarkPanel.setVisibility(View.INVISIBLE);
                                    blackView.setVisibility(View.INVISIBLE);

                                    if (editBookmarkCheck.isChecked()) {
                                        // Six or more favourites block the add: with six already
                                        // stored only the limit toast shows, though the grid
                                        // refresh below still runs.
                                        if (RecordDatabase.getInstance(MainActivity.this).queryFavorites().size()>=6) {
                                            CommonUtil.showToast(MainActivity.this, "导航栏已达上限,无法继续添加");
                                        } else RecordDatabase.getInstance(MainActivity.this).addNavigationItem(CommonUtil.bitmapToBytes(icon_bitmap),bookmarkTitleEdit.getText().toString(),currentWebView.getUrl(),1);

                                        //刷新导航栏
                                        for (int i=0;i<FragmentRegistry.webFragments.size();i++){
                                            FragmentRegistry.webFragments.get(i).refreshNavigation();
                                        }
                                    }
                                    CommonUtil.showToast(MainActivity.this, "编辑完成");
                                } else {
                                    CommonUtil.showToast(MainActivity.this, "请输入书签标题");
                                }
                            }
                        });
                    }
                });
                extraPanel.setVisibility(View.INVISIBLE);
                break;

            }
            default: {
                break;
            }
        }
    }

    /**
     * Shows the clickable notice with the event's title over a fully transparent dim view, so a
     * tap elsewhere dismisses it without visible dimming; tapping the notice opens the download
     * records. Both paths reset the dim view's alpha to 0.4 for the other overlays.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showtoast(ClickToast clickToast){
        //设计可以点击dismiss的toast
        View toast = findViewById(R.id.clickable_toast);
        TextView title = toast.findViewById(R.id.title_toast);
        title.setText(clickToast.getTitle());
        toast.setVisibility(View.VISIBLE);
        toast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toast.setVisibility(View.INVISIBLE);
                blackView.setVisibility(View.INVISIBLE);
                blackView.setAlpha(0.4f);
                startActivity(new Intent(MainActivity.this, DownloadRecordActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
        });
        blackView.setAlpha(0.0f);
        blackView.setVisibility(View.VISIBLE);
        blackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toast.setVisibility(View.INVISIBLE);
                blackView.setVisibility(View.INVISIBLE);
                blackView.setAlpha(0.4f);
            }
        });
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // preferences must be assigned before initViews, which reads it while building the page
        // list.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.activity_main);
        initViews(savedInstanceState);

        //这里是位置的更新同步监视
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };

        // On first run (FirstCity not yet written) the user is asked for location; the permission
        // result writes FirstCity false so this prompt is not repeated.
        if (preferences.getBoolean("FirstCity",true)) {
            CommonUtil.showToast(this,"为保证天气和城市信息的正常展示，请对位置权限进行授权");
            CommonUtil.requestLocationPermission(this);
        }
        //获取城市名称
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Every 区 and 市 character is removed from the city name, not only a trailing one; an empty
        // result skips the weather request.
        String city = LocationHelper.getCityName(locationManager,locationProvider,MainActivity.this,locationListener).replaceAll("区","").replaceAll("市","");
        if (!TextUtils.isEmpty(city)){
            HttpClient.getAsync("http://wthrcdn.etouch.cn/weather_mini?city="+city, new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String text = response.body().string().trim();
                    weather = CommonUtil.fromJson(text, Weather.class);
                    // Status 1000 counts as success: the parsed weather is stored on the network
                    // thread and then weatherHandler receives what = 1; any other status shows the
                    // error toast.
                    if (weather.getStatus()==1000){
                        Message message = new Message();
                        message.what = 1;
                        weatherHandler.sendMessage(message);
                    }else {
                        if (Looper.myLooper() == null) Looper.prepare();
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                CommonUtil.showToast(MainActivity.this,"天气获取错误，请稍后再试");
                            }
                        });
                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CommonUtil.showToast(MainActivity.this,"天气获取错误，请稍后再试");
                        }
                    });
                }
            });
        }

        //获取热搜,最多保留前6条
        HttpClient.getAsync("http://203.0.113.10:19295/hot?num=50", new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String text = response.body().string().trim();
                TopNews news = CommonUtil.fromJson(text,TopNews.class);
                //搜索页在主线程读这个列表，所以在主线程更新
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        topnews.clear();
                        if (news.getData()!=null){
                            for (int i=0;i<news.getData().size();i++){
                                // Stops after index 5, keeping indices 0 through 5.
                                if (i>5){break;}
                                topnews.add(news.getData().get(i));
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure(Call call, IOException e) {

            }
        });

        //获取资讯频道
        HttpClient.getAsync("http://ipmapi.intbull.com/v1/wuli/channel", new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String text = response.body().string().trim();
                // The channel list is cleared and refilled on the network thread; a null data
                // field leaves it empty.
                channels.clear();
                ChannelResponse channel = CommonUtil.fromJson(text,ChannelResponse.class);
                if (channel.getData()!=null){
                    channels.addAll(channel.getData());
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {

            }
        });
    }


    @Override
    public void onStart() {
        super.onStart();
        // The @Subscribe methods get events only while the activity is started; sticky WebLoad and
        // GetFv events posted while stopped are delivered when onStart registers again.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves each page twice: its WebView state into the instance bundle for recreation, and a
        // URL list in the "webs" preference, with "home" for pages showing their home layout, for
        // a later cold start. A page whose home layout is null adds a bundle but no URL entry.
        super.onSaveInstanceState(outState);
        ArrayList<Bundle> webBundles = new ArrayList<>();
        List<String> stringArrayList = new ArrayList<>();
        for (WebViewFragment fragment : FragmentRegistry.webFragments) {
            Bundle bundle = new Bundle();
            WebView webView = fragment.getWebView();
            RelativeLayout layout = fragment.getHomeLayout();
            if (webView != null)  webView.saveState(bundle);
            // A hidden home layout means the page is showing a site, so its current URL is stored.
            if (layout!=null&&layout.getVisibility()==View.GONE) stringArrayList.add(webView.getUrl());
            if (layout!=null&&layout.getVisibility()==View.VISIBLE) stringArrayList.add("home");
            webBundles.add(bundle);
        }
        putStringList("webs", stringArrayList);
        outState.putInt("web_page_count", FragmentRegistry.webFragments.size());
        outState.putParcelableArrayList("web_page_bundle", webBundles);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the login label on every resume, since a login or a 401 may have changed the
        // saved name while another screen was in front.
        if (!TextUtils.isEmpty(preferences.getString("user_name",""))){
            loginText.setText(preferences.getString("user_name",""));
        }else {
            loginText.setText("点击登录");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request code 1 covers storage and location prompts, told apart by the first permission
        // in the result; LOCATION_CODE handles the provider setup.
        switch (requestCode) {
            case 1: {
                //请求被打断时数组为空，什么也不决定，下次启动再询问
                if (permissions.length == 0) {
                    break;
                }
                // Only the first permission in the result decides which first-run flag is written.
                switch (permissions[0]) {
                    case Manifest.permission.READ_EXTERNAL_STORAGE:
                    case Manifest.permission.WRITE_EXTERNAL_STORAGE: {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("FirstDownload", false);
                        editor.apply();
                        break;
                    }
                    case Manifest.permission.ACCESS_FINE_LOCATION:
                    case Manifest.permission.ACCESS_COARSE_LOCATION:{
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("FirstCity", false);
                        editor.apply();
                        // FirstCity is cleared whether the permission was granted or denied; on a
                        // grant the weather is fetched again unless a city is already shown.
                        if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                            CommonUtil.showToast(this, "为保证天气和城市信息的正常展示，请对位置权限进行授权");
                        } else {
                            if (TextUtils.isEmpty(city_weather)){
                                HttpClient.getAsync("http://wthrcdn.etouch.cn/weather_mini?city="+ LocationHelper.getCityName(locationManager,locationProvider,MainActivity.this,locationListener).replaceAll("区","").replaceAll("市",""), new Callback() {
                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        String text = response.body().string().trim();
                                        weather = CommonUtil.fromJson(text, Weather.class);
                                        if (weather.getStatus()==1000){
                                            Message message = new Message();
                                            message.what = 1;
                                            weatherHandler.sendMessage(message);
                                        }else {
                                            if (Looper.myLooper() == null) Looper.prepare();
                                            CommonUtil.showToast(MainActivity.this,"天气获取错误，请稍后再试");
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        CommonUtil.showToast(MainActivity.this,"天气获取错误，请稍后再试");
                                    }
                                });
                            }
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            // Needs both results granted, and prefers the network provider over GPS. A last known
            // location ends the handler; otherwise updates are requested with zero time and
            // distance limits, so every change reaches locationListener.
            case LOCATION_CODE: {
                //请求定位权限
                if (grantResults.length > 0) {
                    if (grantResults[0] == getPackageManager().PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, "申请权限", Toast.LENGTH_SHORT).show();
                        try {
                            List<String> providers = locationManager.getProviders(true);
                            if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
                                locationProvider = LocationManager.NETWORK_PROVIDER;
                            } else if (providers.contains(LocationManager.GPS_PROVIDER)) {
                                locationProvider = LocationManager.GPS_PROVIDER;
                            }
                            Location location = locationManager.getLastKnownLocation(locationProvider);
                            if (location != null) {
                                return;
                            }
                            //没获取到上次的位置时请求位置更新
                            locationManager.requestLocationUpdates(locationProvider, 0, 0, locationListener);
                            return;
                        } catch (SecurityException e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                }
                // Any other outcome shows the missing-permission toast and calls finish, which
                // this class overrides to do nothing.
                CommonUtil.showToast(this,"缺少权限");
                finish();
                break;
            }
            default: {
                break;
            }
        }
    }


}
