/*
 * Builds the settings screen from stored preferences and reacts to taps on its rows by list
 * position. Each row is a Setting in settingList, which SettingAdapter displays. The brightness
 * row opens an overlay with a seek bar and an auto checkbox. While the overlay is open, the seek
 * bar changes only this window's brightness; the choice is written to preferences when the
 * checkbox changes or the dark backdrop is tapped. The sync row posts local history and
 * collections with the stored token and saves the entries returned into RecordDatabase. onResume
 * refreshes the font-size row.
 */
package com.welberex.directsearch;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.data.HttpClient;
import app.data.RecordDatabase;

import com.welberex.directsearch.adapter.SettingAdapter;
import com.welberex.directsearch.module.CollectionResponse;
import com.welberex.directsearch.module.HistoryResponse;
import com.welberex.directsearch.module.Setting;
import com.welberex.directsearch.utils.CommonUtil;
import com.welberex.directsearch.widget.TextThumbSeekBar;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 设置页面
 */
public class SettingActivity extends BaseActivity {
    public RecyclerView recyclerView;
    /**
     * Static and reassigned by every onCreate, so getSettingPreferences and the listeners read
     * whichever instance last ran onCreate; it is null until onCreate has run once.
     */
    private static SharedPreferences preferences;
    /**
     * Row order is relied on elsewhere: the click switch works by position, onResume replaces
     * index 0, and the seek bar listener replaces index 1.
     */
    private List<Setting> settingList;
    private SettingAdapter settingAdapter;

    /**
     * Backdrop shown behind the brightness window; tapping it saves the brightness choice and
     * closes the overlay.
     */
    private View blackView;//黑色背景
    private LinearLayout checkBoxLayout;
    /**
     * Overlay holding the auto checkbox and the seek bar; it is shown only while the brightness
     * row is being edited.
     */
    private View brightnessWindowView;
    private CheckBox autoBrightnessBox;
    private TextThumbSeekBar brightnessSeekBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        blackView = findViewById(R.id.view_black);
        checkBoxLayout = findViewById(R.id.ll_cb);
        brightnessWindowView = findViewById(R.id.window_brightness);
        autoBrightnessBox = findViewById(R.id.cb_brigntnessauto);
        brightnessSeekBar = findViewById(R.id.seekbar_brightness);


        //实例化数据
        preferences= PreferenceManager. getDefaultSharedPreferences(this);
        recyclerView = findViewById(R.id.rv_setting);
        settingList = new ArrayList<>();
        // Row 0 shows the stored "frontsize" value, 32 when unset, followed by a percent sign.
        settingList.add(new Setting("字体大小", preferences.getInt("frontsize",32)+"%", 1));

        // This default is replaced in the manual branch below; the auto branch does not use it.
        String current_brightness = "60";
        // Auto mode, which is on when the key is unset, shows the live system brightness as a
        // percentage instead of a stored value.
        if(preferences.getBoolean("brightauto",true)){
            // Fallback used if the system read throws, which shows as 100%.
            int nowBrightnessValue = 255;
            try {
                nowBrightnessValue = Settings.System.getInt(getApplication().getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS);
            } catch (Exception e) {
            }
            // Example: a system value of 128 gives 128/255 = 0.502, shown as 50 after the int cast
            // truncates.
            float nowBrightnessPer = (float)nowBrightnessValue/255.0f;
            int brightness = (int) (nowBrightnessPer*100);
            // When CommonUtil.getBrightnessMax() is not 255, the raw value is scaled against 4095
            // instead, e.g. 2048/4095*100 gives 50.
            if(CommonUtil.getBrightnessMax() !=255) {
                nowBrightnessPer = (float)nowBrightnessValue/4095.0f;
                brightness = (int) (nowBrightnessPer*100);
            }
            settingList.add(new Setting("亮度调节", String.valueOf(brightness)+"%", 1));
        }else{
            // Manual mode shows the stored "brightness" string, which this class always writes as
            // seek bar progress minus 5.
            current_brightness = preferences.getString("brightness","60");
            settingList.add(new Setting("亮度调节", current_brightness+"%", 1));
        }

        // Unlike the other rows, this one carries a checked state, taken from "isSave", which
        // defaults to true.
        Setting reopenPagesSetting = new Setting("启动时加载上次打开的页面","",2);
        if(preferences.getBoolean("isSave",true))
            reopenPagesSetting.setCheck(true);
        else reopenPagesSetting.setCheck(false);
        settingList.add(reopenPagesSetting);
        // Rows 3 to 7 follow; their indexes are the case labels used in the click switch below.
        settingList.add(new Setting("版本更新", "", 1));

        settingList.add(new Setting("用户协议", "", 1));
        settingList.add(new Setting("隐私协议", "", 1));
        settingList.add(new Setting("意见反馈", "", 1));
        settingList.add(new Setting("同步书签历史", "", 1));
        //实例化适配器
        settingAdapter=new SettingAdapter(SettingActivity.this,settingList);
        //设置点击监听
        settingAdapter.setCheckedListener(new SettingAdapter.OnSettingCheckedListener() {
            @Override
            public void onChecked(boolean isChecked) {
                SharedPreferences.Editor editor = getSettingPreferences().edit();
                editor.putBoolean("isSave",isChecked);
                editor.apply();
            }
        });
        // The position is the index into settingList as built above.
        settingAdapter.setClickListener(new SettingAdapter.OnSettingClickListener() {
            @Override
            public void onSettingClick(int position) {
                switch (position){
                    case 0:
                        // FLAG_ACTIVITY_SINGLE_TOP reuses the target activity if it is already on
                        // top instead of stacking a second copy.
                        startActivity(new Intent(SettingActivity.this, FrontSizeActivity.class).addFlags
                                (Intent.FLAG_ACTIVITY_SINGLE_TOP));
                        break;
                    case 1:
                        // Tapping anywhere in the checkbox's row flips the box, which then runs
                        // the checked-change listener set further down.
                        getCheckBoxLayout(SettingActivity.this).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                getAutoBrightnessBox(SettingActivity.this)
                                        .setChecked(!getAutoBrightnessBox(SettingActivity.this).isChecked());
                            }
                        });
                        getBlackView().setVisibility(View.VISIBLE);
                        getBrightnessWindowView(SettingActivity.this).setVisibility(View.VISIBLE);
                        // The stored auto state is applied before this pass attaches a new
                        // checked-change listener at the end of the case. Listeners from an
                        // earlier opening stay attached until then, because each tap on row 1
                        // replaces all of them.
                        getAutoBrightnessBox(SettingActivity.this).setChecked(getSettingPreferences().getBoolean("brightauto",true));
                        getBrightnessSeekBar(SettingActivity.this).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int now_progress, boolean fromUser) {
                                // A drag by the user switches auto off, and the checkbox listener
                                // then saves "brightauto" as false.
                                if (fromUser) getAutoBrightnessBox(SettingActivity.this).setChecked(false);
                                // Progress is kept within 5..105. The setProgress call runs this
                                // method again with fromUser false and the clamped value.
                                if(now_progress<5) seekBar.setProgress(5);
                                else if(now_progress>105) seekBar.setProgress(105);
                                Window window = getWindow();
                                WindowManager.LayoutParams lp = window.getAttributes();
                                // Example: progress 65 gives (65-5)/100 = 0.60 for the window, and
                                // row 1 shows "60%"; progress 5 gives 0.0.
                                float franctionProgress = (float)(seekBar.getProgress()-5)/(float)100;
                                // Row 1 is rebuilt live, so the list shows the new percentage
                                // while the user drags.
                                getSettingAdapter().updateSetting(1,new Setting("亮度调节", String.valueOf(seekBar.getProgress()-5)+"%", 1));
                                // Only this window's brightness is changed; the system setting is
                                // left untouched.
                                lp.screenBrightness = franctionProgress;
                                window.setAttributes(lp);
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {

                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {

                            }
                        });

                        // Closing saves "brightauto" every time, but saves "brightness" only in
                        // manual mode, as progress minus 5. Hiding the overlay does not reset the
                        // window brightness, so the last value stays in effect.
                        getBlackView().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                SharedPreferences.Editor editor = getSettingPreferences().edit();
                                editor.putBoolean("brightauto",getAutoBrightnessBox(SettingActivity.this).isChecked());
                                if(!getAutoBrightnessBox(SettingActivity.this).isChecked())
                                    editor.putString("brightness"
                                            ,String.valueOf(getBrightnessSeekBar(SettingActivity.this).getProgress()-5));
                                editor.apply();
                                getBlackView().setVisibility(View.INVISIBLE);
                                getBrightnessWindowView(SettingActivity.this).setVisibility(View.INVISIBLE);
                            }
                        });
                        // In auto mode the seek bar is moved to the current system level plus the
                        // 5 offset. If that moves the bar, onProgressChanged runs with fromUser
                        // false, which applies the same fraction to the window and updates row 1.
                        if(getAutoBrightnessBox(SettingActivity.this).isChecked()){
                            // Unlike the other two reads, this fallback is the full-scale value,
                            // so a failed read places the bar at 105.
                            int nowBrightnessValue = CommonUtil.getBrightnessMax() != 255 ? 4095 : 255;
                            try {
                                nowBrightnessValue = Settings.System.getInt(getApplication().getContentResolver(),
                                        Settings.System.SCREEN_BRIGHTNESS);
                            } catch (Exception e) {
                            }
                            // Example: a system value of 128 with a maximum of 255 gives 50.196 +
                            // 5 = 55.196, so the bar is set to 55.
                            float nowBrightnessPer = (float)nowBrightnessValue/255.0f;
                            nowBrightnessPer = nowBrightnessPer*100+5;
                            if(CommonUtil.getBrightnessMax() !=255) {
                                nowBrightnessPer = (float)nowBrightnessValue/4095.0f;
                                nowBrightnessPer = nowBrightnessPer*100+5;
                            }
                            getBrightnessSeekBar(SettingActivity.this).setProgress((int) nowBrightnessPer);
                        }else{
                            // The stored string holds progress minus 5, so adding 5 restores the
                            // bar position; with nothing stored, "60" gives 65.
                            getBrightnessSeekBar(SettingActivity.this).setProgress(Integer.valueOf(
                                    getSettingPreferences().getString("brightness","60"))+5);
                        }


                        // Replaces any earlier listener, so only one copy handles changes no
                        // matter how often the row was opened.
                        getAutoBrightnessBox(SettingActivity.this).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean ischecked) {
                                // Moving the bar first fires onProgressChanged, which sets a fixed
                                // window brightness. The override is cleared afterwards, so the
                                // system-controlled level wins.
                                if (ischecked){
                                    int nowBrightnessValue = 255;
                                    try {
                                        nowBrightnessValue = Settings.System.getInt(getApplication().getContentResolver(),
                                                Settings.System.SCREEN_BRIGHTNESS);
                                    } catch (Exception e) {
                                    }
                                    float nowBrightnessPer = (float)nowBrightnessValue/255.0f;
                                    nowBrightnessPer = nowBrightnessPer*100+5;
                                    if(CommonUtil.getBrightnessMax() !=255) {
                                        nowBrightnessPer = (float)nowBrightnessValue/4095.0f;
                                        nowBrightnessPer = nowBrightnessPer*100+5;
                                    }
                                    getBrightnessSeekBar(SettingActivity.this).setProgress((int) nowBrightnessPer);
                                    WindowManager.LayoutParams lp = getWindow().getAttributes(); //获取当前窗体参数
                                    // BRIGHTNESS_OVERRIDE_NONE stops this window from overriding
                                    // the system brightness.
                                    lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;    //-1为系统默认亮度
                                    getWindow().setAttributes(lp);//设置系统亮度
                                    getAutoBrightnessBox(SettingActivity.this).setChecked(true);
                                }
                                // Unchecking only stores false; the window keeps the brightness it
                                // last had until the bar is moved.
                                SharedPreferences.Editor editor = getSettingPreferences().edit();
                                editor.putBoolean("brightauto",getAutoBrightnessBox(SettingActivity.this).isChecked());
                                editor.apply();
                            }
                        });


                        break;
                    case 4:
                        startActivity(new Intent(SettingActivity.this, AgreementActivity.class).addFlags
                                (Intent.FLAG_ACTIVITY_SINGLE_TOP));
                        break;
                    case 5:
                        startActivity(new Intent(SettingActivity.this, GuideActivity.class).addFlags
                                (Intent.FLAG_ACTIVITY_SINGLE_TOP));
                        break;
                    case 6:
                        startActivity(new Intent(SettingActivity.this, suggestionActivity.class).addFlags
                                (Intent.FLAG_ACTIVITY_SINGLE_TOP));
                        break;
                    case 7:
                        // An empty or missing "user_token" blocks syncing and shows a
                        // not-logged-in message.
                        if(TextUtils.isEmpty(getSettingPreferences().getString("user_token",""))){
                            CommonUtil.showToast(SettingActivity.this,"该用户尚未登录");
                        }else {
                            // Both local tables are read in full before either request is sent.
                            ArrayList<Map<String, Object>> HistorySet = RecordDatabase.getInstance(SettingActivity.this).getAllHistory();
                            ArrayList<Map<String, Object>> CollectionSet = RecordDatabase.getInstance(SettingActivity.this).getAllCollections();
                            if (!TextUtils.isEmpty(getSettingPreferences().getString("user_token", ""))) {
                                Map<String, String> headerParams = new ArrayMap<>();
                                // The header value is the word "token", a space, then the stored
                                // token.
                                headerParams.put("Authorization", "token " + getSettingPreferences().getString("user_token", ""));
                                // Headers are set on the shared client before both posts, so both
                                // requests carry the same authorization.
                                HttpClient.initClientWithHeaders(headerParams);

                                // Local collections are sent under the form field
                                // "collectionList". The history post below is started right after
                                // without waiting, so the two callbacks may complete in either
                                // order.
                                HttpClient.postFormAsync("http://203.0.113.10:19295/auth/collection/sync", CollectionSet, "collectionList", new Callback() {
                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        // Both code checks below use the parsed response; any
                                        // other code is ignored without a message.
                                        String json = response.body().string().trim();
                                        CollectionResponse collectionResponse = CommonUtil.fromJson(json, CollectionResponse.class);
                                        // A 401 clears the stored name and token, so the next sync
                                        // tap shows the not-logged-in message.
                                        if (collectionResponse.getCode() == 401) {
                                            CommonUtil.showToast(SettingActivity.this, "用户登录信息已过期，请重新登录");
                                            SharedPreferences.Editor editor = getSettingPreferences().edit();
                                            editor.putString("user_name", "");
                                            editor.putString("user_token", "");
                                            editor.apply();
                                        } else if (collectionResponse.getCode() == 200) {
                                            List<CollectionResponse.DataBean.collection> data = collectionResponse.getData().getData();

                                            // An empty list skips both the save and the success
                                            // toast.
                                            if(data.size()!=0) {
                                                String relativeUrl;
                                                byte[] Icon;
                                                ArrayList<Map<String, Object>> h_s = new ArrayList<>();

                                                // Each returned entry becomes a map with "icon"
                                                // (image bytes decoded from the returned icon
                                                // field), "url" and "name", the keys the local
                                                // database saves.
                                                for (int i = 0; i < data.size(); i++) {
                                                    Map<String, Object> map = new ArrayMap<>();
                                                    relativeUrl = data.get(i).getCollectionIcon();
                                                    Icon = CommonUtil.bitmapToBytes(CommonUtil.decodeIcon(relativeUrl));
                                                    map.put("icon", Icon);
                                                    map.put("url", data.get(i).getCollectionUrl());
                                                    map.put("name", data.get(i).getCollectionName());

                                                    h_s.add(map);
                                                }
                                                RecordDatabase.getInstance(SettingActivity.this).saveCollections(h_s);
                                                // The success toast is posted through runOnUiThread.
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        CommonUtil.showToast(SettingActivity.this, "书签已同步");
                                                    }
                                                });
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        CommonUtil.showToast(SettingActivity.this, "书签同步失败,请检查网络原因");
                                    }
                                });

                                // Local history is sent under the form field "historyList" with
                                // the same headers.
                                HttpClient.postFormAsync("http://203.0.113.10:19295/auth/history/sync", HistorySet, "historyList", new Callback() {
                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        String json = response.body().string().trim();
                                        HistoryResponse historyResponse = CommonUtil.fromJson(json, HistoryResponse.class);

                                        if (historyResponse.getCode() == 401) {
                                            CommonUtil.showToast(SettingActivity.this, "用户登录信息已过期，请重新登录");
                                            SharedPreferences.Editor editor = getSettingPreferences().edit();
                                            editor.putString("user_name", "");
                                            editor.putString("user_token", "");
                                            editor.apply();
                                        } else if (historyResponse.getCode() == 200) {
                                            List<HistoryResponse.DataBean.history> data = historyResponse.getData().getData();
                                            // This branch checks for null rather than size, so an
                                            // empty list still calls saveHistories and still shows
                                            // the success toast.
                                            if (data != null) {
                                                String relativeUrl;
                                                byte[] Icon;
                                                String date;
                                                ArrayList<Map<String, Object>> h_s = new ArrayList<>();

                                                for (int i = 0; i < data.size(); i++) {
                                                    Map<String, Object> map = new ArrayMap<>();
                                                    relativeUrl = data.get(i).getHistoryIcon();
                                                    Icon = CommonUtil.bitmapToBytes(CommonUtil.decodeIcon(relativeUrl));
                                                    map.put("icon", Icon);
                                                    map.put("url", data.get(i).getHistoryUrl());
                                                    map.put("name", data.get(i).getHistoryName());
                                                    // Keeps only the text before the first "T" as the
                                                    // date; a value with no "T" is kept whole.
                                                    date = data.get(i).getHistoryDate().split("T")[0];
                                                    map.put("date", date);

                                                    h_s.add(map);
                                                }
                                                // The whole rebuilt list is handed to saveHistories
                                                // in one call.
                                                RecordDatabase.getInstance(SettingActivity.this).saveHistories(h_s);
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        CommonUtil.showToast(SettingActivity.this, "历史记录已同步");
                                                    }
                                                });
                                            }

                                        }
                                    }

                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        CommonUtil.showToast(SettingActivity.this, "历史记录同步失败,请检查网络原因");
                                    }
                                });
                            }
                        }
                        break;
                }
            }
        });
        // The vertical layout manager is set before the adapter so the list can lay out its rows.
        recyclerView.setLayoutManager(new LinearLayoutManager(SettingActivity.this));
        recyclerView.setAdapter(settingAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // 刷新某一数据 0 为字体大小
        if (settingList != null && settingAdapter != null) {
            // Row 0 is rebuilt from preferences because the font-size screen opened from row 0 may
            // have changed "frontsize"; only that row is redrawn. The null check skips this if
            // onCreate did not finish building the list and adapter.
            settingList.set(0, new Setting("字体大小", preferences.getInt("frontsize", 32)+"%", 1));
            // 通知列表更新
            settingAdapter.notifyItemChanged(0);
        }
    }

    //返回后台设置参数
    public static SharedPreferences getSettingPreferences() {
        // Returns the static field, so it is null until some instance has run onCreate.
        return preferences;
    }
    /**
     * The static getters take the activity explicitly and return that instance's views.
     */
    public static CheckBox getAutoBrightnessBox(SettingActivity settingActivity) {
        return settingActivity.autoBrightnessBox;
    }
    public static LinearLayout getCheckBoxLayout(SettingActivity settingActivity) {
        return settingActivity.checkBoxLayout;
    }
    public View getBlackView() {
        return blackView;
    }
    public static View getBrightnessWindowView(SettingActivity settingActivity) {
        return settingActivity.brightnessWindowView;
    }
    public SettingAdapter getSettingAdapter() {
        return settingAdapter;
    }
    public static TextThumbSeekBar getBrightnessSeekBar(SettingActivity settingActivity) {
        return settingActivity.brightnessSeekBar;
    }
}
