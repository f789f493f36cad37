/*
 * Screen that shows the pioneer_activity_temp3 layout with its window set to StatusController's
 * Full_Screen style.
 */
package com.evrenor.evrenor.PioneerOne;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.evrenor.evrenor.R;
import com.evrenor.evrenor.tools.StatusController;

public class TempActivity3 extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pioneer_activity_temp3);

        // The window style is set after setContentView, so the layout is already in place when it
        // runs.
        StatusController.setFullScreenApp(this, StatusController.WindowStyle.Full_Screen);
    }
}
