/*
 * Shows one web page in a full-screen WebView built in code. It loads the URL passed as the
 * initial_url extra, and the back button walks the page history before closing the screen.
 */
package kr.co.cymenia.lawtalk;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// 알림, 딥링크로 연 페이지를 보여주는 창
public class PopupWindowActivity extends LawTalkActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps followed links inside this view instead of handing them to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);

        String initialUrl = getIntent().getStringExtra("initial_url");
        if (initialUrl != null) {
            webView.loadUrl(initialUrl);
        }
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack())
            webView.goBack();
        else
            super.onBackPressed();
    }
}
