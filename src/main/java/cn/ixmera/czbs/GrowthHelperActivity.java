/*
 * Hosts the logged-in user's extend page in a WebView with JavaScript and plugins on, with home
 * and refresh buttons. MyWebClinet watches each page start: an identity-choice URL opens
 * IdentityActivity, and a logout or login-index URL runs the native logout. MyWebChromeClient
 * lifts an HTML5 video out of the page into a native container. While it shows, mPlayerView is
 * non-null and the back key closes the video first. Otherwise back walks the web history, and at
 * its start a second press within three seconds ends the process.
 */
package cn.ixmera.czbs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import cn.ixmera.czbs.config.ApplicationCache;

import com.quarivio.view.OnScrollWebView;
import com.umeng.analytics.MobclickAgent;

public class GrowthHelperActivity extends Activity
{
    /**
     * Bound in onContentChanged, which setContentView triggers, so it is set before onCreate
     * configures it.
     */
    private OnScrollWebView webPage;
    private WebViewClient mWebClient;
    private MyWebChromeClient mChromeClient;
    private ProgressBar loadingBar;
    /**
     * Non-null only while a video is shown; set by onShowCustomView and cleared by stopVideo.
     */
    private LinearLayout mPlayerView;
    /**
     * Time of the last back press at the start of history; 0 means none yet, so the first such
     * press always shows the toast.
     */
    private long exiteTime = 0;
    private String mHomeURL;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_growthhelper);
        mWebClient = new MyWebClinet();
        mChromeClient = new MyWebChromeClient();

        webPage.setWebViewClient(mWebClient);
        webPage.setWebChromeClient(mChromeClient);
        WebSettings webSettings = webPage.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        // Home page for this session, reused by onClickHome.
        mHomeURL = ApplicationCache.getLoginUser(this).getExtendPageURL();
        webPage.loadUrl(mHomeURL);
    }

    @Override
    public void onContentChanged()
    {
        webPage = (OnScrollWebView) findViewById(R.id.parentsclass_web);
        loadingBar = (ProgressBar) findViewById(R.id.parentsclass_loading_bar);
        super.onContentChanged();
    }

    /**
     * Clears the stored login user, stops the message service and opens the login screen with
     * NEED_AUTO_LOGIN false.
     */
    private final void logout()
    {
        ApplicationCache.setLoginUser(this, null);
        stopService(new Intent(this, NewMessageUpdaterService.class));
        finish();
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra(LoginActivity.NEED_AUTO_LOGIN, false);
        startActivity(intent);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    
    @Override
    public void onBackPressed()
    {
        // Same order as onKeyDown's back handling, but without the double-press exit.
        if (mPlayerView != null)
            mChromeClient.stopVideo();
        else if (webPage.canGoBack())
            webPage.goBack();
        else
            super.onBackPressed();
    }

    public final void onClickHome(View view)
    {
        webPage.loadUrl(mHomeURL);
    }

    public final void onClickRefresh(View view)
    {
        webPage.reload();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean condition = true;
        if (keyCode == KeyEvent.KEYCODE_BACK && mPlayerView != null)
        {
            mChromeClient.stopVideo();
        }
        else if (keyCode == KeyEvent.KEYCODE_BACK && webPage.canGoBack())
        {
            // Pages under this gateway prefix step back three history entries at once rather than
            // one.
            if(webPage.getUrl().startsWith("https://wappaygw.alipay.com"))//支付宝中特殊处理
            {
                webPage.goBackOrForward(-3);
            }else
            {
                webPage.goBackOrForward(-1);
            }
            
        }
        else if (keyCode == KeyEvent.KEYCODE_BACK && !webPage.canGoBack())
        {
            // Only the first down event of a press counts, so holding the key does not exit.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
            {
                // Example: a press at 10000 ms shows the toast and stores 10000. Another at 12500
                // ms gives 2500, not over 3000, so the app exits; at 14000 ms it would toast again
                // and restart the window.
                if ((System.currentTimeMillis() - exiteTime) > 3000) // 如果两次按键时间间隔大于3秒，则不退出
                {
                    Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                    exiteTime = System.currentTimeMillis();
                }
                else
                {
                    finish();
                    // Analytics are told before the process is killed, since finish alone would
                    // leave it running.
                    MobclickAgent.onKillProcess(this);
                    System.exit(0);
                }
            }
        }
        else
        {
            // Other keys keep default handling; the back branches above return true without it.
            condition = super.onKeyDown(keyCode, event);
        }
        return condition;
    }

    private class MyWebClinet extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Every link opens inside this WebView instead of an outside browser.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            Log.d("GrowthHelperActivity", url);
            // A URL with the identity-choice action is stopped and replaced by the native identity
            // list; back2Login false makes back there only close that list.
            if (-1 != url.indexOf("action=chooseInit"))
            {
                IdentityActivity.back2Login = false;
                view.stopLoading();
                Intent intent = new Intent(GrowthHelperActivity.this, IdentityActivity.class);
                startActivity(intent);
            }
            else if (-1 != url.indexOf("login.do?action=logout") || -1 != url.indexOf("login.do?action=index"))
            {
                // The logout or login-index page is not shown; the native logout runs instead.
                view.stopLoading();
                logout();
            }
            // Shown for every page start, even one just stopped above; onPageFinished hides it.
            loadingBar.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            loadingBar.setVisibility(View.GONE);
            super.onPageFinished(view, url);
        }
    }

    private class MyWebChromeClient extends WebChromeClient implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
    {
        private CustomViewCallback mCallback;
        private VideoView mVideoView;
        private FrameLayout mFrame;

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback)
        {
            // Only a FrameLayout whose focused child is a VideoView is taken over; other custom
            // views go straight to the default handling.
            if (view instanceof FrameLayout)
            {
                mFrame = (FrameLayout) view;

                if (mFrame.getFocusedChild() instanceof VideoView)
                {
                    mVideoView = (VideoView) mFrame.getFocusedChild();
                    mCallback = callback;
                    // The VideoView must leave the frame before it can be added to the player
                    // layout, since a view has only one parent.
                    mFrame.removeView(mVideoView);
                    mPlayerView = (LinearLayout) findViewById(R.id.parentsclass_video);
                    mPlayerView.setVisibility(View.VISIBLE);
                    mPlayerView.addView(mVideoView);
                    // Completion and error both route to stopVideo, so the container closes
                    // itself.
                    mVideoView.setOnCompletionListener(this);
                    mVideoView.setOnErrorListener(this);
                    mVideoView.start();
                }
            }
            super.onShowCustomView(view, callback);
        }

        /**
         * mPlayerView being non-null is what onBackPressed and onKeyDown use to tell that a video is
         * showing, so it is cleared here together with the callback and the view.
         */
        public void stopVideo()
        {
            // The guard makes repeated calls harmless, e.g. from both onError and
            // onHideCustomView.
            if (mVideoView != null)
            {
                mVideoView.stopPlayback();
                mPlayerView.setAnimation(AnimationUtils.loadAnimation(GrowthHelperActivity.this,
                        R.anim.public_zoom_out_close));
                mPlayerView.setVisibility(View.GONE);
                mPlayerView.removeAllViews();
                mPlayerView = null;
                // Tells the WebView the custom view is gone so the page can carry on.
                mCallback.onCustomViewHidden();
                mCallback = null;
                mVideoView = null;
            }
        }

        @Override
        public void onHideCustomView()
        {
            if (mVideoView != null)
                stopVideo();
            super.onHideCustomView();
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra)
        {
            stopVideo();
            // Returning true marks the error handled, so the MediaPlayer does not also call
            // onCompletion.
            return true;
        }

        @Override
        public void onCompletion(MediaPlayer mp)
        {
           stopVideo();
        }
    }
}
