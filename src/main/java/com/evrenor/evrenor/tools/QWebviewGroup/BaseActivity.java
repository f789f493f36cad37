package com.evrenor.evrenor.tools.QWebviewGroup;

import android.app.Activity;

/** Superclass of the web-shell screen (MainActivity); it needs nothing beyond Activity. */
public class BaseActivity extends Activity {
}
