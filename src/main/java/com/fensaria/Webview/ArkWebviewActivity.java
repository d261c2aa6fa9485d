/*
 * The static arkMainActivity must be set before this activity is created, because onCreate
 * registers the new instance there as arkWebviewActivity.
 */
package com.fensaria.Webview;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fensaria.ArkMainActivity;

/** Shows "url" in a WebView (posting "data" when given); back press loads "url_on_back_pressed". */
public class ArkWebviewActivity extends Activity {

    public static ArkMainActivity arkMainActivity;
    WebView webView;
    String urlOnBackPressed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        arkMainActivity.arkWebviewActivity = this;
        webView = new WebView(this);
        // Setting a WebViewClient keeps link navigation inside this WebView.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);

        String url = getIntent().getStringExtra("url");
        String data = getIntent().getStringExtra("data");
        urlOnBackPressed = getIntent().getStringExtra("url_on_back_pressed");
        // Non-empty data is sent as a POST body in the default charset; otherwise the url is
        // loaded with GET.
        if (!TextUtils.isEmpty(data)) {
            webView.postUrl(url, data.getBytes());
        } else {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        // With a back URL set, back press never closes the activity and only reloads that URL each
        // time, so something else, such as stopWebviewActivity in the tests, must finish it.
        if (!TextUtils.isEmpty(urlOnBackPressed)) {
            webView.loadUrl(urlOnBackPressed);
        } else {
            super.onBackPressed();
        }
    }
}
