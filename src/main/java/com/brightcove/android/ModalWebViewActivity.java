/*
 * Shows one web page, taken from the launching intent's data string, in a WebView with a menu for
 * back, forward, reload, close and opening the page in an external browser. When the page starts
 * HTML5 video, the chrome client passes a custom view to onShowVideoView, which makes it the whole
 * content view. onCompletion is reached from playback completion, a MediaPlayer error or the back
 * key. It puts the saved mMainContent back and tells the chrome client the view is hidden.
 * mVideoViewDisplayed records which of the two layouts is showing.
 */
package com.brightcove.android;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.brightcove.android.util.Logger;

public class ModalWebViewActivity
                                 extends
                                    BaseActivity
                                 implements
                                    HTML5VideoEnabledActivity {

    private static Logger    sLogger   = new Logger(ModalWebViewActivity.class);

    /**
     * Set in onShowVideoView and used by onCompletion, so onCompletion needs a video view to have
     * been shown first.
     */
    private WebChromeClient.CustomViewCallback mCallback = null;

    /**
     * The page layout, kept so it can be restored after a video view has replaced it.
     */
    View                     mMainContent = null;

    /**
     * Saved by onCreateOptionsMenu, and onPrepareOptionsMenu reads this field rather than its own
     * argument.
     */
    Menu                     mOptionMenu  = null;

    WebView mWeb;
    private boolean mVideoViewDisplayed = false;

    /**
     * The default poster to show when the video preview is not available.
     */
    private Bitmap mDefaultVideoPoster;

    /**
     * The view to show while the video is loading.
     */
    private View mVideoProgressView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        sLogger.i("onCreate()");
        super.onCreate(savedInstanceState);

        // Must run before setContentView, since Android rejects window features requested after
        // the content is set.
        requestFeatures();

        setContentView(R.layout.modal_webview);

        mWeb = findViewById(R.id.modal_webview);

        setupWebView(mWeb, getIntent().getDataString());

        mMainContent = findViewById(R.id.modal_webview_content);
    }

    @Override
    public boolean onKeyDown(int pKeyCode, KeyEvent pEvent) {

        // Back first closes a showing video, then walks the web history, and only when neither
        // applies falls through to the default handling. The handled cases skip super and return
        // false.
        if (pKeyCode == KeyEvent.KEYCODE_BACK) {
            if (mVideoViewDisplayed) {
                onCompletion(null);
            } else if (mWeb.canGoBack()) {
                mWeb.goBack();
            } else {
                return super.onKeyDown(pKeyCode, pEvent);
            }
        } else {
            return super.onKeyDown(pKeyCode, pEvent);
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        sLogger.d("onOptionsItemSelected: %s", item.getItemId());

        boolean result = true;

        switch (item.getItemId()) {
            case R.id.go_back:
                onGoBackClicked();
                break;
            case R.id.go_forward:
                onGoForwardClicked();
                break;
            case R.id.refresh_webview:
                onRefreshClicked();
                break;
            case R.id.done_for_now:
                onExitClicked();
                break;
            case R.id.open_in_browser:
                onOpenInBrowserClicked();
                break;
            // Ids not listed here go to the base class, whose result is returned.
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu pMenu)
    {
        sLogger.d("onCreateOptionsMenu() is called");
        getMenuInflater().inflate(R.menu.modal_web_menu, pMenu);

        mOptionMenu = pMenu;

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu pMenu)
    {
        // Runs each time the menu is about to show, so back and forward are enabled only when the
        // page history allows them.
        mOptionMenu.findItem(R.id.go_back).setEnabled(mWeb.canGoBack());
        mOptionMenu.findItem(R.id.go_forward).setEnabled(mWeb.canGoForward());

        return true;
    }

    protected void requestFeatures()
    {
        if (!requestWindowFeature(Window.FEATURE_NO_TITLE)) {

            sLogger.e("Failed to requestWindowFeaure: Window.FEATURE_NO_TITLE");
        }

        // Defaults to the unspecified orientation when the intent has no extra.
        setRequestedOrientation(getIntent().getIntExtra("request_orientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
    }

    protected void setupWebView(WebView pWeb, String pDataString)
    {
        pWeb.setWebViewClient(new ModalWebClient(pWeb));

        pWeb.setWebChromeClient(new KatamaWebChromeClient(-1, this));

        WebSettings settings = pWeb.getSettings();

        settings.setJavaScriptEnabled(true);

        // Pages may run scripts, but their window.open calls may not open windows automatically.
        settings.setJavaScriptCanOpenWindowsAutomatically(false);

        pWeb.loadUrl(pDataString);
    }

    private void onExitClicked()
    {
        finish();
    }

    private void onOpenInBrowserClicked()
    {
        // Hands the page now shown, not the one first loaded, to whatever app handles ACTION_VIEW,
        // then closes this activity.
        Intent openBrowser =
                             new Intent(Intent.ACTION_VIEW).setData(Uri.parse(mWeb.getUrl()));

        startActivity(openBrowser);

        finish();
    }

    private void onRefreshClicked()
    {
        mWeb.reload();
    }

    private void onGoForwardClicked()
    {
        mWeb.goForward();
    }

    private void onGoBackClicked()
    {
        mWeb.goBack();
    }

    public void setWebView(WebView pWebView) {
        mWeb = pWebView;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mVideoViewDisplayed = false;
        setContentView(mMainContent);
        mCallback.onCustomViewHidden();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        sLogger.e("onError()");
        // Returning false marks the error as unhandled, which makes MediaPlayer call onCompletion
        // and so restore the page.
        return false;
    }

    @Override
    public void onShowVideoView(View pView, WebChromeClient.CustomViewCallback pCallback) {
        sLogger.i("onShowCustomView()");

        // Only a FrameLayout whose focused child is a VideoView is shown. Any other FrameLayout is
        // ignored without storing the callback or setting the flag.
        if (pView instanceof FrameLayout) {
            FrameLayout frame = (FrameLayout) pView;
            if (frame.getFocusedChild() instanceof VideoView) {
                VideoView video = (VideoView) frame.getFocusedChild();
                video.setOnCompletionListener(this);
                video.setOnErrorListener(this);

                mCallback = pCallback;
                mVideoViewDisplayed= true;

                setContentView(pView);
            }
        } else {
            sLogger.e("Something is wrong?");
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        if (mVideoProgressView == null) {
            LayoutInflater inflater = LayoutInflater.from(this);
            // Inflated once with no parent and reused on later calls.
            mVideoProgressView = inflater.inflate(R.layout.video_loading_progress, null);
        }
        return mVideoProgressView;
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        if (mDefaultVideoPoster == null) {
            // Decoded once on first request and cached for later calls.
            mDefaultVideoPoster = BitmapFactory.decodeResource(getResources(), R.drawable.default_video_poster);
        }
        return mDefaultVideoPoster;
    }

    public boolean getVideoViewDisplayed() {
        return mVideoViewDisplayed;
    }

}
