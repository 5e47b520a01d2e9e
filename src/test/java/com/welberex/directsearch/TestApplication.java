/*
 * Turns off the X5 SDK's request-and-upload setting, passing it before super.onCreate so it is in
 * place for the app's own start-up.
 */
package com.welberex.directsearch;

import com.tencent.smtt.sdk.QbSdk;

import java.util.HashMap;
import java.util.Map;

/**
 * The app under Robolectric: the X5 SDK is told not to call its own servers before MyApplication starts.
 */
public class TestApplication extends MyApplication {

    @Override
    public void onCreate() {
        Map<String, Object> settings = new HashMap<>();
        settings.put(QbSdk.KEY_SET_SENDREQUEST_AND_UPLOAD, "false");
        QbSdk.initTbsSettings(settings);
        super.onCreate();
    }
}
