package Class.Activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pengyang.retail.hjt_plus_flutter.R;

/**
 * 在线客服页面：web_url 加上 userName、userId 查询参数
 */
public class Live800WebActivity extends Activity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        findViewById(R.id.web_title_bar).setVisibility(View.GONE);
        webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        Uri url = Uri.parse(getIntent().getStringExtra("web_url")).buildUpon()
                .appendQueryParameter("userName", getIntent().getStringExtra("userName"))
                .appendQueryParameter("userId", getIntent().getStringExtra("userId"))
                .build();
        webView.loadUrl(url.toString());
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
