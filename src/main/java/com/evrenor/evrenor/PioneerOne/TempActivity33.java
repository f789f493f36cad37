/*
 * Shows the pioneer_activity_temp1 layout and then asks StatusController to switch the window to
 * its Full_Screen style; it keeps no other state.
 */
package com.evrenor.evrenor.PioneerOne;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.evrenor.evrenor.R;
import com.evrenor.evrenor.tools.StatusController;

public class TempActivity33 extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pioneer_activity_temp1);

        StatusController.setFullScreenApp(this, StatusController.WindowStyle.Full_Screen);
    }
}
