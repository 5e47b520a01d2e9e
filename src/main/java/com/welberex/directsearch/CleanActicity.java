package com.welberex.directsearch;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.GeolocationPermissions;
import com.tencent.smtt.sdk.WebIconDatabase;
import com.tencent.smtt.sdk.WebStorage;
import com.tencent.smtt.sdk.WebViewDatabase;
import com.welberex.directsearch.adapter.CleanAdapter;
import com.welberex.directsearch.module.Clean;
import com.welberex.directsearch.utils.CommonUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick which kinds of browser data to clear, then clears only the checked kinds.
 */
public class CleanActicity extends BaseActivity {
    private ImageView backButton;
    private TextView cleanButton;
    private List<Clean> cleanItems;
    public RecyclerView recyclerView;
    public CleanAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clean);
        recyclerView = findViewById(R.id.rv_clean);
        backButton = findViewById(R.id.btn_back);

        // The order of these items must match the child indexes 0–6 read in the clean handler.
        cleanItems = new ArrayList<>();
        cleanItems.add(new Clean(false, "清除cookie"));
        cleanItems.add(new Clean(false, "清除storage相关缓存"));
        cleanItems.add(new Clean(false, "清除用户密码信息"));
        cleanItems.add(new Clean(false, "清除httpauth信息"));
        cleanItems.add(new Clean(false, "清除表单数据"));
        cleanItems.add(new Clean(false, "清除页面icon图标信息"));
        cleanItems.add(new Clean(false, "清除地理位置授权"));

        adapter = new CleanAdapter(this, cleanItems);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        cleanButton=findViewById(R.id.btn_clean);
        cleanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getChildAt indexes the attached row views, not adapter positions. This relies on
                // all seven rows being laid out, in list order, with none recycled.
                CheckBox cookie = recyclerView.getChildAt(0).findViewById(R.id.cb_clean);
                CheckBox storage = recyclerView.getChildAt(1).findViewById(R.id.cb_clean);
                CheckBox password = recyclerView.getChildAt(2).findViewById(R.id.cb_clean);
                CheckBox httpauth = recyclerView.getChildAt(3).findViewById(R.id.cb_clean);
                CheckBox formdata = recyclerView.getChildAt(4).findViewById(R.id.cb_clean);
                CheckBox icon = recyclerView.getChildAt(5).findViewById(R.id.cb_clean);
                CheckBox geographical = recyclerView.getChildAt(6).findViewById(R.id.cb_clean);
                if (cookie.isChecked()) {
                    // A null callback means the removal result is not reported back.
                    CookieManager.getInstance().removeAllCookies(null);
                }
                if (storage.isChecked()) {
                     WebStorage.getInstance().deleteAllData();
                }
                if (password.isChecked()) {
                     WebViewDatabase.getInstance(CleanActicity.this).clearUsernamePassword();
                }
                if (httpauth.isChecked()) {
                     WebViewDatabase.getInstance(CleanActicity.this).clearHttpAuthUsernamePassword();
                }
                if (formdata.isChecked()) {
                     WebViewDatabase.getInstance(CleanActicity.this).clearFormData();
                }
                if (icon.isChecked()) {
                    WebIconDatabase.getInstance().removeAllIcons();
                }
                if (geographical.isChecked()) {
                     GeolocationPermissions.getInstance().clearAll();
                }
                // A toast is shown even when nothing is cleared. Checkboxes are reset only after a
                // clean actually ran, so the next press starts from none selected.
                if (!cookie.isChecked() && !storage.isChecked() && !password.isChecked() && !httpauth.isChecked() && !formdata.isChecked() && !icon.isChecked() && !geographical.isChecked()) {
                    CommonUtil.showToast(CleanActicity.this, "请选择要清除的痕迹");
                } else {
                    CommonUtil.showToast(CleanActicity.this, "清除完成");
                    cookie.setChecked(false);
                    storage.setChecked(false);
                    password.setChecked(false);
                    httpauth.setChecked(false);
                    formdata.setChecked(false);
                    icon.setChecked(false);
                    geographical.setChecked(false);
                }
            }
        });
    }
}
