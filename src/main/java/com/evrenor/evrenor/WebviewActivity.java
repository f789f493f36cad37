/*
 * Shows one web page chosen by the launching Intent: the bundled service clause, the bundled
 * privacy clause, or a URL the caller supplies. onCreate sets up the status bar and layout, then
 * calls initView. initView reads the int extra under type_flag_key and picks the URL and title
 * from it. It then makes the back button finish the activity and loads the URL into the X5WebView.
 */
package com.evrenor.evrenor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.evrenor.evrenor.tools.QWebviewGroup.X5WebView;
import com.evrenor.evrenor.tools.StatusController;

public class WebviewActivity extends Activity {

    /**
     * Intent extra keys a caller uses to choose the page type and, for type_flag_val_other_web
     * only, the address to open.
     */
    public static final String type_flag_key = "flag";
    public static final String type_other_url_key = "other_url";

    /**
     * Accepted values for the type_flag_key extra; any other value is shown as the privacy clause.
     */
    public static final int type_flag_val_service_clause = 0;
    public static final int type_flag_val_private_clause = 1;
    public static final int type_flag_val_other_web = 2;

    private String service_clause_url = "file:///android_asset/clauseHtml/serviceClause.html";

    private String private_clause_url = "file:///android_asset/clauseHtml/privateClause.html";

    X5WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StatusController.translucentStatusBar(this);
        setContentView(R.layout.activity_webview_clause);
        StatusController.setStatusHeight(this);
        StatusController.changeStatusTextColor(this, true);

        initView();
    }

    private void initView() {

        Intent intent = getIntent();
        // A missing flag reads as the privacy clause, so an Intent with no extras opens that page.
        int type = intent.getIntExtra(type_flag_key, type_flag_val_private_clause);
        System.out.println("debug type 值为：" + type);

        String showUrl = "";
        String titleStr = "";
        // Any unknown type falls back to the privacy clause
        switch (type) {
            case type_flag_val_service_clause:
                showUrl = service_clause_url;
                titleStr = "用户协议";
                break;

            case type_flag_val_other_web:
                // The title stays empty for caller-supplied pages; showUrl is null if the
                // other_url extra was not supplied.
                showUrl = intent.getStringExtra(type_other_url_key);
                titleStr = "";
                break;

            case type_flag_val_private_clause:
            default:
                showUrl = private_clause_url;
                titleStr = "隐私条款";
                break;
        }

        TextView titleTV = findViewById(R.id.titleTV);
        titleTV.setText(titleStr);

        findViewById(R.id.toBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        System.out.println("debug url 值为：" + showUrl);

        mWebView = findViewById(R.id.webView);

        // Only passes onPageFinished on to the superclass, so pages load as they would with the
        // default client.
        WebViewClient client = new WebViewClient() {
            @Override
            public void onPageFinished(WebView webview, String url) {
                super.onPageFinished(webview, url);
            }
        };
        mWebView.setWebViewClient(client);

        // The client is set before this call so it receives callbacks for this load.
        mWebView.loadUrl(showUrl);

    }


}
