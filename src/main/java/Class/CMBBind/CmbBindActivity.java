/*
 * Shows the bank's card-binding page in a WebView with no title bar and watches each navigation
 * the page requests. The first address that carries a respmsg query parameter ends the screen, and
 * its value is returned as the result. If the user leaves some other way, the activity's default
 * canceled result stands.
 */
package Class.CMBBind;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pengyang.retail.hjt_plus_flutter.R;

/**
 * 招商银行绑卡页面：加载 cmbankUrl，银行页面跳转到带 respmsg 参数的回调地址时，以 respmsg 返回
 */
public class CmbBindActivity extends Activity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        findViewById(R.id.web_title_bar).setVisibility(View.GONE);
        webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The cheap contains check runs before parsing, and getQueryParameter returns the
                // decoded value. For example, …?code=1&respmsg=ok gives "ok".
                String respmsg = url == null || !url.contains("respmsg=") ? null : Uri.parse(url).getQueryParameter("respmsg");
                if (respmsg == null) {
                    // Returning false lets the WebView load ordinary pages itself.
                    return false;
                }
                setResult(RESULT_OK, new Intent().putExtra("respmsg", respmsg));
                finish();
                // Returning true stops the WebView from loading the callback address while the
                // screen closes.
                return true;
            }
        });
        webView.loadUrl(getIntent().getStringExtra("cmbankUrl"));
    }
}
