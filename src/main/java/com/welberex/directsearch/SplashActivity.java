/*
 * Shows the splash screen and decides when to leave it. On the first launch, while the
 * "FirstStart" preference is still true, a consent panel sits over a click-blocking mask until the
 * user accepts or quits. Accepting clears the flag and runs initSdkAndSync; later launches call it
 * straight away. initSdkAndSync starts the QbSdk web kernel and the shared HttpClient. If a user
 * token is stored, it also uploads the local collections and history and writes the server's lists
 * back into RecordDatabase. It then starts the countdown that opens SplashAdActivity, so the
 * countdown, and the field cd, exist only after initSdkAndSync has run.
 */
package com.welberex.directsearch;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.data.HttpClient;
import app.data.RecordDatabase;

import com.tencent.smtt.sdk.QbSdk;
import com.welberex.directsearch.module.CollectionResponse;
import com.welberex.directsearch.module.HistoryResponse;
import com.welberex.directsearch.utils.CommonUtil;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SplashActivity extends BaseActivity {
    private LinearLayout firstStartLayout;
    private TextView skipText;
    private View maskView;
    private SharedPreferences prefs;
    private TextView okButton;
    private TextView cancelButton;
    private TextView agreementText;
    private TextView guideText;
    private CountDownTimer cd;

    /**
     * Static accessors that return the given instance's fields; the click listeners and HTTP
     * callbacks below reach prefs, the mask and the consent layout through them.
     */
    public static SharedPreferences getPrefs(SplashActivity splashActivity){
        return splashActivity.prefs;
    }
    public static View getMaskView(SplashActivity splashActivity){
        return splashActivity.maskView;
    }
    public static LinearLayout getFirstLayout(SplashActivity splashActivity){
        return splashActivity.firstStartLayout;
    }

    private void  startCountdown(){
        // Runs for 2000 ms and ticks every 1000 ms. Integer division truncates the remaining time,
        // so 1999 ms left shows as 1 second.
        cd = new CountDownTimer(2000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                long t=millisUntilFinished/1000;
                skipText.setText("还有"+t+" 秒后跳转");
            }

            //启动另一个Activity
            @Override
            public void onFinish() {
                Intent mainIntent = new Intent();
                mainIntent.setClass(SplashActivity.this, SplashAdActivity.class);
                // SINGLE_TOP reuses SplashAdActivity if it is already on top of the task instead
                // of stacking a second copy.
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(mainIntent);
                //将SplashActivity销毁
                finish();
            }
        };
        cd.start();
    }
    /**
     * The order matters here: kernel settings are applied before initX5Environment, and
     * HttpClient.initClient runs before any request. Both local tables are read once, before the
     * requests are queued. The countdown starts whether or not a sync was sent, and it never waits
     * for the responses.
     */
    private  void initSdkAndSync(){
        //x5內核初始化接口
        HashMap<String, Object> map = new HashMap<>();
        // These flags must be handed to initTbsSettings before initX5Environment is called for
        // them to apply to this start-up.
        map.put("use_speedy_classloader", true);
        map.put("use_dexloader_service", true);
        QbSdk.initTbsSettings(map);
        // Both callbacks are empty, so navigation never depends on whether the web kernel finished
        // loading.
        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {
            @Override
            public void onViewInitFinished(boolean arg0) {
                //x5內核初始化完成的回调
            }
            @Override
            public void onCoreInitFinished() {
            }
        };
        QbSdk.initX5Environment(getApplicationContext(), cb);
        HttpClient.initClient();
        // These snapshots are what gets uploaded; anything recorded after this point is not part
        // of this launch's sync.
        ArrayList<Map<String, Object>> allHistory = RecordDatabase.getInstance(SplashActivity.this).getAllHistory();
        ArrayList<Map<String, Object>> allCollections = RecordDatabase.getInstance(SplashActivity.this).getAllCollections();
        // An empty or missing token skips both sync requests entirely, which is the state after a
        // 401 has cleared the credentials.
        if (!TextUtils.isEmpty(prefs.getString("user_token", ""))) {
            Map<String, String> headers = new ArrayMap<>();
            headers.put("Authorization", "token " + prefs.getString("user_token", ""));
            // Rebuilds the client so that later requests carry the header "Authorization: token
            // <stored token>".
            HttpClient.initClientWithHeaders(headers);
            // Sends the local collections as form data under the field name "collectionList". A
            // network failure is ignored, and the splash screen continues either way.
            HttpClient.postFormAsync("http://203.0.113.10:19295/auth/collection/sync", allCollections, "collectionList", new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseText = response.body().string();
                    CollectionResponse collectionResponse = CommonUtil.fromJson(responseText.trim(), CollectionResponse.class);

                    // A 401 wipes the stored name and token with apply(), so the next launch skips
                    // syncing until the user logs in again. Any code other than 401 or 200 is
                    // ignored.
                    if (collectionResponse.getCode() == 401) {
                        CommonUtil.showToast(SplashActivity.this, "用户登录信息已过期，请重新登录");
                        SharedPreferences.Editor editor = getPrefs(SplashActivity.this).edit();
                        editor.putString("user_name", "");
                        editor.putString("user_token", "");
                        editor.apply();
                    } else if (collectionResponse.getCode() == 200) {
                        // Each server entry becomes a map with the keys icon, url and name, the
                        // same keys the local table uses. The icon string is decoded to a bitmap
                        // and then turned into bytes. An empty server list skips saveCollections
                        // altogether.
                        List<CollectionResponse.DataBean.collection> collections = collectionResponse.getData().getData();
                        if(collections.size()!=0){
                            ArrayList<Map<String, Object>>  webloadlist= new ArrayList<>();
                            for(int i=0;i<collections.size();i++){
                                Map<String, Object> item = new ArrayMap<>();
                                byte[] icon = CommonUtil.bitmapToBytes(CommonUtil.decodeIcon(collections.get(i).getCollectionIcon()));
                                String url = collections.get(i).getCollectionUrl();
                                String title = collections.get(i).getCollectionName();
                                item.put("icon", icon);
                                item.put("url", url);
                                item.put("name", title);
                                webloadlist.add(item);
                            }
                            RecordDatabase.getInstance(SplashActivity.this).saveCollections(webloadlist);
                        }

                    }
                }
            });
            // Same flow as the collection sync, using the field name "historyList". Each entry
            // also carries a date.
            HttpClient.postFormAsync("http://203.0.113.10:19295/auth/history/sync", allHistory, "historyList", new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseText = response.body().string();
                    HistoryResponse historyResponse = CommonUtil.fromJson(responseText.trim(), HistoryResponse.class);
                    if (historyResponse.getCode() == 401) {
                        CommonUtil.showToast(SplashActivity.this, "用户登录信息已过期，请重新登录");
                        SharedPreferences.Editor editor = getPrefs(SplashActivity.this).edit();
                        editor.putString("user_name", "");
                        editor.putString("user_token", "");
                        editor.apply();
                    } else if (historyResponse.getCode() == 200) {
                        List<HistoryResponse.DataBean.history> historyList = historyResponse.getData().getData();
                        // Only a null list is skipped here. An empty list still reaches
                        // saveHistories, with no items.
                        if(historyList!=null){
                            ArrayList<Map<String, Object>>  historylist= new ArrayList<>();
                            for(int i=0;i<historyList.size();i++){
                                Map<String, Object> item = new ArrayMap<>();
                                byte[] icon = CommonUtil.bitmapToBytes(CommonUtil.decodeIcon(historyList.get(i).getHistoryIcon()));
                                String url = historyList.get(i).getHistoryUrl();
                                String title = historyList.get(i).getHistoryName();
                                // Keeps the text before the first "T", so a value shaped like
                                // yyyy-MM-ddTHH:mm:ss is stored as yyyy-MM-dd. A value with no "T"
                                // is kept whole.
                                String date=historyList.get(i).getHistoryDate().split("T")[0];
                                item.put("icon", icon);
                                item.put("url", url);
                                item.put("name", title);
                                item.put("date", date);
                                historylist.add(item);
                            }
                            RecordDatabase.getInstance(SplashActivity.this).saveHistories(historylist);
                        }
                    }
                }
            });

        }
        startCountdown();
    }
    /**
     * Views and prefs must be bound before the FirstStart check. The listeners and initSdkAndSync
     * read these fields.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        skipText=(TextView)findViewById(R.id.tv);
        firstStartLayout = findViewById(R.id.ll_first);
        okButton = findViewById(R.id.tv_ok);
        cancelButton = findViewById(R.id.tv_cancel);
        agreementText = findViewById(R.id.tv_agreement);
        guideText = findViewById(R.id.tv_guide);
        maskView = findViewById(R.id.view_black);
        prefs= PreferenceManager.getDefaultSharedPreferences(this);
        // The default of true makes a fresh install, which has no stored flag, show the consent
        // panel.
        if(prefs.getBoolean("FirstStart", true)) {
            maskView.setVisibility(View.VISIBLE);
            firstStartLayout.setVisibility(View.VISIBLE);
            // An empty listener makes the mask consume taps, so the views underneath cannot be
            // used before the user answers.
            maskView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //拦截遮罩层的点击
                }
            });
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is written before the overlay is hidden and the sync starts, so the
                    // panel is not shown again on a later launch.
                    SharedPreferences.Editor editor = getPrefs(SplashActivity.this).edit();
                    editor.putBoolean("FirstStart", false);
                    editor.apply();
                    getMaskView(SplashActivity.this).setVisibility(View.INVISIBLE);
                    SplashActivity.getFirstLayout(SplashActivity.this).setVisibility(View.INVISIBLE);
                    initSdkAndSync();
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Quitting here skips initSdkAndSync, so no countdown is started and nothing
                    // is synced.
                    MyApplication.getInstance().exit();
                }
            });
            agreementText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The countdown has not started yet, so returning from these screens finds the
                    // consent panel still waiting.
                    Intent intent=new Intent( SplashActivity.this,AgreementActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
            });
            guideText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent( SplashActivity.this,GuideActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
            });
        }else {
            initSdkAndSync();
        }



    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //离开闪屏页（如按返回键）后不再跳转；同意协议前没有倒计时
        if (cd != null) {
            cd.cancel();
        }
    }
}
