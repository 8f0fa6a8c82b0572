package incredible.apps.snipnshare;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page in the "page" extra, titled by the "title" extra.
 */
public class WebActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (SnipperApp.isLight) {
            setTheme(R.style.AppTheme_Light);
        }
        WebView webView = new WebView(this);
        // Links of the page open here rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        setTitle(getIntent().getStringExtra("title"));
        webView.loadUrl(getIntent().getStringExtra("page"));
    }
}
