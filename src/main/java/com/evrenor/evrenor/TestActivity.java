/*
 * Shows the activity_test layout, making the status bar translucent before the layout is set and
 * then changing its text color through StatusController.
 */
package com.evrenor.evrenor;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.evrenor.evrenor.tools.StatusController;

public class TestActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusController.translucentStatusBar(this);
        setContentView(R.layout.activity_test);
        StatusController.changeStatusTextColor(this, true);
    }

}
