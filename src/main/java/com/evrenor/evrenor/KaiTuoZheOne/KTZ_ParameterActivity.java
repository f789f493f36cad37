/*
 * Shows the ktz1_activity_parameter layout; it holds no state and handles no input.
 */
package com.evrenor.evrenor.KaiTuoZheOne;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.evrenor.evrenor.R;

public class KTZ_ParameterActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ktz1_activity_parameter);

    }
}
