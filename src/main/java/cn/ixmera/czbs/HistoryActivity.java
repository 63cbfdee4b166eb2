/*
 * Shows a fixed history page from the configured URL in a WebView with JavaScript on; the back
 * button stops loading and closes the screen.
 */
package cn.ixmera.czbs;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.ixmera.czbs.config.ApplicationConfig;

public class HistoryActivity extends Activity implements View.OnClickListener
{
    private WebViewClient mWebViewClient;
    private WebView webPage;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        setContentView(R.layout.activity_history);
        // A plain client keeps link taps inside this WebView.
        mWebViewClient = new WebViewClient();
        webPage.setWebViewClient(mWebViewClient);
        webPage.getSettings().setJavaScriptEnabled(true);
        webPage.loadUrl(ApplicationConfig.URL_HISTORY);
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onContentChanged()
    {
        // Runs during setContentView, so webPage is set before onCreate uses it.
        webPage = (WebView) findViewById(R.id.history_web);
        super.onContentChanged();
    }
    
    @Override
    public void onClick(View v)
    {
        if(v.getId() == R.id.history_btn_back)
        {
            webPage.stopLoading();
            finish();
        }
    }
}
