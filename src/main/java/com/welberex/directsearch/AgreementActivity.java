/*
 * Shows the user agreement screen: an activity that only inflates the agreement layout and adds no
 * behavior.
 */
package com.welberex.directsearch;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class AgreementActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);
    }
}
