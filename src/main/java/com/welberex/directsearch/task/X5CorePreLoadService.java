/*
 * When started, runs on the IntentService worker thread and prepares the Tencent X5 web engine. It
 * applies the loader settings first, pre-initialises the core only if it is not yet initialised,
 * and then starts the X5 environment. The callback passed to initX5Environment leaves both of its
 * hooks empty.
 */
package com.welberex.directsearch.task;

import android.app.IntentService;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.tencent.smtt.sdk.QbSdk;

import java.util.HashMap;

public class X5CorePreLoadService extends IntentService {

    private static final String tag = X5CorePreLoadService.class.getSimpleName();

    public X5CorePreLoadService() {
        super(tag);
    }

    @Override
    public void onHandleIntent(@Nullable Intent intent) {
        initTbsCore();
    }

    private void initTbsCore(){

        // The settings map is handed to initTbsSettings before either of the init calls below.
        HashMap<String,Object> map = new HashMap<>();
        map.put("use_speedy_classloader",true);
        map.put("use_dexloader_service",true);

        QbSdk.initTbsSettings(map);

        if(!QbSdk.isTbsCoreInited()){
            QbSdk.preInit(getApplicationContext(),null);
        }

        QbSdk.initX5Environment(getApplicationContext(),initCallback);

    }

    public QbSdk.PreInitCallback initCallback = new QbSdk.PreInitCallback() {
        @Override
        public void onCoreInitFinished() {

        }

        @Override
        public void onViewInitFinished(boolean b) {

        }
    };

}
