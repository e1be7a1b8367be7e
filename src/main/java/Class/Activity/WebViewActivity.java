/*
 * Shows a web page in one WebView that keeps JavaScript and DOM storage on and keeps navigation
 * inside the view. onCreate configures the view and then calls load(), which subclasses replace to
 * build their own address. Both the title bar's back button and the system back key go through
 * onBackPressed. That method walks the page history before it closes the screen.
 */
package Class.Activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.pengyang.retail.hjt_plus_flutter.R;

/**
 * 网页：WEBVIEW_SKIP_TYPE 为 1 时打开带标题的页面，2 时向网址 POST WEBVIEW_POSTDATA 表单，3 时打开需授权码的客服页面；
 * 返回键先在页面历史中后退，没有历史时关闭。
 */
public class WebViewActivity extends Activity {
    protected WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        // load() must run last, because it and every override use webView, which is only assigned
        // above.
        load();
    }

    /** Fills the title bar and loads the page. */
    protected void load() {
        String title = getIntent().getStringExtra("title");
        if (title != null) {
            ((TextView) findViewById(R.id.web_title)).setText(title);
        }
        findViewById(R.id.web_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        String url = getIntent().getStringExtra("WEBVIEW_INTENT_URL");
        String postData = getIntent().getStringExtra("WEBVIEW_POSTDATA");
        // A missing WEBVIEW_SKIP_TYPE counts as 1. Only type 2 with non-null post data sends a
        // POST, whose body is the string's bytes in the platform charset, such as a=1&b=2. Every
        // other case, including type 2 without data, is a plain GET of the same address.
        if (getIntent().getIntExtra("WEBVIEW_SKIP_TYPE", 1) == 2 && postData != null) {
            webView.postUrl(url, postData.getBytes());
        } else {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        // Each press undoes one page; after the first page it falls through to the normal close.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
