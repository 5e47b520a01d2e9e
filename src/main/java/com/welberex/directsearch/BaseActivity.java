/*
 * Common base for the app's screens: each one registers itself with the application's activity
 * list when created and leaves it on finish or destroy. On every resume it reapplies the window
 * brightness from default shared preferences and wires the optional top back bar to finish the
 * screen. Both happen in onResume, so they run after a subclass's onCreate has set its layout, and
 * a settings change takes effect on the next return to any screen.
 */
package com.welberex.directsearch;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity {


    /**
     * 所有activity的顶部返回按钮进行统一点击事件处理
     */
    private void setupBackButton() {
        // Looked up again on every resume; layouts without this view get no back handling.
        LinearLayout ll_topback = findViewById(R.id.ll_topback);
        if (ll_topback != null) {
            ll_topback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }






    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);

    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Auto brightness defaults to on, so with no saved setting the system brightness is kept.
        boolean brightautoprefence = sharedPreferences.getBoolean("brightauto",true);
        if (!brightautoprefence){
            Window window = getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            // The stored percentage string becomes the window value, for example the default "60"
            // gives 0.6.
            lp.screenBrightness = Float.valueOf(sharedPreferences.getString("brightness","60")) / 100;//设置当前window亮度（范围：0~1）
            window.setAttributes(lp);
        }else {
            WindowManager.LayoutParams wl = getWindow().getAttributes();
            wl.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            //回到系统
            getWindow().setAttributes(wl);
        }

        setupBackButton();
    }

    @Override
    public void finish() {
        super.finish();
        MyApplication.getInstance().removeActivity(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // An activity destroyed without finish() (rotation, the system) leaves the list here.
        MyApplication.getInstance().removeActivity(this);
    }
}
