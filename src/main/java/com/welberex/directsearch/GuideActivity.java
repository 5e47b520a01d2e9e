/*
 * Shows the activity_guide layout and adds no handlers or state of its own.
 */
package com.welberex.directsearch;

import android.os.Bundle;

public class GuideActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
    }
}
