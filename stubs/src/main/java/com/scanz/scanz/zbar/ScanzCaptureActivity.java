/* Stand-in for the zbar camera scanner (a device, not rebuilt here): the code the camera would read is
   typed into a text field; OK returns it as RESULT_OK in the "extra_string" extra. */
package com.scanz.scanz.zbar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class ScanzCaptureActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText edit = new EditText(this);
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putExtra("extra_string", edit.getText().toString()));
                finish();
            }
        });
        layout.addView(edit);
        layout.addView(ok);
        setContentView(layout);
    }
}
