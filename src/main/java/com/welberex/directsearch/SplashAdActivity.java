/*
 * Shows the ad layout for five seconds, then opens MainActivity with SINGLE_TOP and finishes
 * itself. onTick is empty, so no countdown is shown. onDestroy cancels the timer, so leaving early
 * stops the jump to MainActivity. cd is always created in onCreate, which is why it can be
 * cancelled without a null check.
 */
package com.welberex.directsearch;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;

import androidx.appcompat.app.AppCompatActivity;

public class SplashAdActivity extends AppCompatActivity {
    private CountDownTimer cd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_ad);
        //倒计时
        cd=new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            //启动另一个Activity
            @Override
            public void onFinish() {
                Intent mainIntent = new Intent();
                mainIntent.setClass(SplashAdActivity.this, MainActivity.class);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(mainIntent);
                //将SplashAdActivity销毁
                finish();
            }
        };
        cd.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //离开闪屏页（如按返回键）后不再跳转
        cd.cancel();
    }
}
