/*
 * Starts a preload service when the process starts, and keeps the list of activities that
 * addActivity and removeActivity maintain so that exit can finish each of them before ending the
 * process with System.exit.
 */
package com.welberex.directsearch;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.welberex.directsearch.task.X5CorePreLoadService;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {

    private static MyApplication instance;
    private List<Activity> activities = new ArrayList<>();

    public static MyApplication getInstance() {
        if (instance == null)
            instance = new MyApplication();
        return instance;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void exit() {
        for (Activity activity:new ArrayList<>(activities)) { // finish() removes the activity from the list
            activity.finish();
        }
        System.exit(0);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Requested from onCreate, so it runs once per process start.
        startService(new Intent(this, X5CorePreLoadService.class));
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }
}
