/*
 * Shows the service agreement in a WebView. A progress dialog opens first, and a Handler runs the
 * page load 1.5 seconds later. The WebView is set to bypass the cache, to use gb2312 when a page
 * names no encoding, and to use single-column layout, and links stay inside it. onDestroy removes
 * the pending load so that it does not run after the screen closes.
 */
package com.sl.aomber.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sl.aomber.R;

/**
 * 协议
 */

public class AgreementActivity extends Activity {

    private WebView webView;
    private ProgressDialog dialog;
    /**
     * Created with the activity on the main thread, so posted tasks run on that thread.
     */
    private Handler handler = new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_agreement);
        iniView();
    }

    /**
     * 初始化组件
     */
    private void iniView() {
        // 返回按钮的监听事件
      findViewById(R.id.iv_agree_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // 载入网页
        dialog = new ProgressDialog(this);
        dialog.setMessage("正在加载协议。。。");
        // The dialog stays up until the delayed task runs, not until the page finishes loading.
        dialog.show();
        webView = (WebView) findViewById(R.id.webView1);
        // Bypasses the cache, so the agreement is fetched fresh every time.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setDefaultTextEncodingName("gb2312");
        WebSettings webSettings = webView.getSettings();
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // Posted to the main thread, which every WebView call must be made on.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("http://www.agreement-host.example/help/agreement.txt");
                // Set right after loadUrl; followed links load in this WebView and are not handed
                // to another app.
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        view.loadUrl(url);
                        return true;
                    }
                });
                // Cancelled once the load has started, so the page may still be arriving after the
                // dialog closes.
                dialog.cancel();
            }
        }, 1500);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A load still waiting on the delay is dropped with the screen.
        handler.removeCallbacksAndMessages(null);
    }
}
