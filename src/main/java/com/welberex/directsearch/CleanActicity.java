/*
 * Offers seven checkable kinds of browsing data to clear and, on the clean button, runs the
 * matching web SDK clearing call for each checked item. The Clean objects in cleanItems are handed
 * to CleanAdapter, and the click handler reads their check flags by fixed position. If anything
 * was checked, every flag is reset and the list redrawn after the clean; with nothing checked only
 * a prompt toast appears.
 */
package com.welberex.directsearch;

import android.os.Bundle;
import android.view.View;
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

        // The order of these items must match the list indexes 0–6 read in the clean handler.
        cleanItems = new ArrayList<>();
        cleanItems.add(new Clean(false, "清除cookie"));
        cleanItems.add(new Clean(false, "清除storage相关缓存"));
        cleanItems.add(new Clean(false, "清除用户密码信息"));
        cleanItems.add(new Clean(false, "清除httpauth信息"));
        cleanItems.add(new Clean(false, "清除表单数据"));
        cleanItems.add(new Clean(false, "清除页面icon图标信息"));
        cleanItems.add(new Clean(false, "清除地理位置授权"));

        // The adapter receives this same list, which is how row choices reach the click handler.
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
                // The choices are read from the items, which hold them whether or not their row is
                // on screen.
                Clean cookie = cleanItems.get(0);
                Clean storage = cleanItems.get(1);
                Clean password = cleanItems.get(2);
                Clean httpauth = cleanItems.get(3);
                Clean formdata = cleanItems.get(4);
                Clean icon = cleanItems.get(5);
                Clean geographical = cleanItems.get(6);
                if (cookie.isCheck()) {
                    // A null callback means no notification arrives when the cookie removal
                    // finishes.
                    CookieManager.getInstance().removeAllCookies(null);
                }
                if (storage.isCheck()) {
                     WebStorage.getInstance().deleteAllData();
                }
                if (password.isCheck()) {
                     // Three separate WebViewDatabase calls cover saved passwords, HTTP auth
                     // credentials and form data, each gated by its own item.
                     WebViewDatabase.getInstance(CleanActicity.this).clearUsernamePassword();
                }
                if (httpauth.isCheck()) {
                     WebViewDatabase.getInstance(CleanActicity.this).clearHttpAuthUsernamePassword();
                }
                if (formdata.isCheck()) {
                     WebViewDatabase.getInstance(CleanActicity.this).clearFormData();
                }
                if (icon.isCheck()) {
                    WebIconDatabase.getInstance().removeAllIcons();
                }
                if (geographical.isCheck()) {
                     GeolocationPermissions.getInstance().clearAll();
                }
                // A toast is shown even when nothing is cleared. Choices are reset only after a
                // clean actually ran, so the next press starts from none selected.
                if (!cookie.isCheck() && !storage.isCheck() && !password.isCheck() && !httpauth.isCheck() && !formdata.isCheck() && !icon.isCheck() && !geographical.isCheck()) {
                    CommonUtil.showToast(CleanActicity.this, "请选择要清除的痕迹");
                } else {
                    CommonUtil.showToast(CleanActicity.this, "清除完成");
                    cookie.setCheck(false);
                    storage.setCheck(false);
                    password.setCheck(false);
                    httpauth.setCheck(false);
                    formdata.setCheck(false);
                    icon.setCheck(false);
                    geographical.setCheck(false);
                    // Redraws the rows so their checkboxes show the reset state.
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }
}
