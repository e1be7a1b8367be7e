/*
 * Robolectric tests for three web screens: the general WebViewActivity in its three skip types,
 * the customer service chat page, and the bank card binding page. Each test starts the activity
 * with real extras. It then checks what the activity's WebView was told to load or post, which
 * title it shows, and how back and the result behave.
 */
package Class.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import com.pengyang.retail.hjt_plus_flutter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

import Class.CMBBind.CmbBindActivity;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

    /**
     * Looks up the shared web_view id, which all three screens use for their WebView.
     */
    private static WebView web(Activity activity) {
        return activity.findViewById(R.id.web_view);
    }

    /**
     * Every WebViewActivity test uses the same URL and differs only in WEBVIEW_SKIP_TYPE and the
     * shown title.
     */
    private static Intent web(int type, String title) {
        return new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("WEBVIEW_INTENT_URL", "https://help.example/page").putExtra("WEBVIEW_SKIP_TYPE", type).putExtra("title", title);
    }

    /** Robolectric's WebView records loads but not posts; this one records posts too. */
    @Implements(WebView.class)
    public static class PostRecordingWebView extends ShadowWebView {
        /**
         * Static so the test can read the last post without reaching the shadow instance; each
         * post overwrites the previous one.
         */
        static String url;
        static byte[] data;

        @Implementation
        protected void postUrl(String postUrl, byte[] postData) {
            url = postUrl;
            data = postData;
        }
    }

    @Test
    @Config(shadows = PostRecordingWebView.class)
    public void pagesOpenWithTheirTitleFormsArePostedAndBackWalksTheHistory() {
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, web(1, "帮助中心")).setup().get();
        ShadowWebView shadow = Shadows.shadowOf(web(page));
        // Type 1 loads the URL with a plain load and shows the title extra in the title bar.
        assertEquals("https://help.example/page", shadow.getLastLoadedUrl());
        assertEquals("帮助中心", ((TextView) page.findViewById(R.id.web_title)).getText().toString());
        // With history, the back key must navigate inside the page, counted once, and keep the
        // screen open.
        shadow.setCanGoBack(true);
        page.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(page.isFinishing());
        // Without history, the title bar's back button closes the screen.
        shadow.setCanGoBack(false);
        page.findViewById(R.id.web_back).performClick();
        assertTrue(page.isFinishing());

        // Type 2 posts the extra's form body to the URL instead of loading it, and the shadow
        // installed by @Config captures it.
        WebViewActivity form = Robolectric.buildActivity(WebViewActivity.class, web(2, "反馈").putExtra("WEBVIEW_POSTDATA", "nickname=张三&openid=7")).setup().get();
        assertEquals("https://help.example/page", PostRecordingWebView.url);
        // new String uses the default charset, so the check relies on the body being encoded the
        // same way.
        assertEquals("nickname=张三&openid=7", new String(PostRecordingWebView.data));

        // Type 3 loads the URL directly, like type 1.
        WebViewActivity auth = Robolectric.buildActivity(WebViewActivity.class, web(3, "腾讯客服")).setup().get();
        assertEquals("https://help.example/page", Shadows.shadowOf(web(auth)).getLastLoadedUrl());
    }

    @Test
    public void customerServiceOpensWithTheUsersNameAndId() {
        Live800WebActivity chat = Robolectric.buildActivity(Live800WebActivity.class, new Intent(RuntimeEnvironment.getApplication(), Live800WebActivity.class)
                .putExtra("web_url", "https://chat.example/chatClient?companyID=9").putExtra("userName", "张三").putExtra("userId", "u-1")).setup().get();
        // The loaded URL is parsed so the user name and id can be checked as query parameters
        // added to the given chat URL, which keeps its companyID.
        Uri loaded = Uri.parse(Shadows.shadowOf(web(chat)).getLastLoadedUrl());
        assertEquals("9", loaded.getQueryParameter("companyID"));
        assertEquals("张三", loaded.getQueryParameter("userName"));
        assertEquals("u-1", loaded.getQueryParameter("userId"));
    }

    @Test
    public void bankBindingReturnsTheBanksResponseAndClosingReturnsNone() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), CmbBindActivity.class).putExtra("cmbankUrl", "https://bank.example/bind?token=1");
        CmbBindActivity bind = Robolectric.buildActivity(CmbBindActivity.class, start).setup().get();
        ShadowWebView shadow = Shadows.shadowOf(web(bind));
        assertEquals("https://bank.example/bind?token=1", shadow.getLastLoadedUrl());
        // A link to another bank page returns false, so the WebView follows it itself.
        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(web(bind), "https://bank.example/step2"));
        // A callback URL carrying respmsg is intercepted, and its percent-encoded value reaches
        // the result intent decoded.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web(bind), "https://merchant.example/callback?respmsg=%E7%BB%91%E5%8D%A1%E6%88%90%E5%8A%9F"));
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(bind).getResultCode());
        assertEquals("绑卡成功", Shadows.shadowOf(bind).getResultIntent().getStringExtra("respmsg"));

        // A second screen built from the same intent checks that backing out finishes with no
        // result intent.
        CmbBindActivity closed = Robolectric.buildActivity(CmbBindActivity.class, start).setup().get();
        closed.onBackPressed();
        assertTrue(closed.isFinishing());
        assertNull(Shadows.shadowOf(closed).getResultIntent());
    }
}
