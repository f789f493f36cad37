/*
 * Shows the calibration screen by setting its layout as the content of a plain Activity.
 */
package com.evrenor.evrenor.PioneerOne.DialogView;

import android.app.Activity;
import android.os.Bundle;

import com.evrenor.evrenor.R;

public class PoCalibrationDialog extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pioneer_dialog_calibration);
    }
}
