/*
 * Overrides the load() step that WebViewActivity's onCreate runs once the WebView is set up, so
 * the base title text and back-button wiring never run here.
 */
package Class.Activity;

import android.net.Uri;
import android.view.View;

import com.pengyang.retail.hjt_plus_flutter.R;

/**
 * 在线客服页面：web_url 加上 userName、userId 查询参数
 */
public class Live800WebActivity extends WebViewActivity {

    @Override
    protected void load() {
        findViewById(R.id.web_title_bar).setVisibility(View.GONE);
        // Any query already in web_url is kept and the two parameters go after it; for example, a
        // query a=1 becomes a=1&userName=…&userId=….
        Uri url = Uri.parse(getIntent().getStringExtra("web_url")).buildUpon()
                .appendQueryParameter("userName", getIntent().getStringExtra("userName"))
                .appendQueryParameter("userId", getIntent().getStringExtra("userId"))
                .build();
        webView.loadUrl(url.toString());
    }
}
