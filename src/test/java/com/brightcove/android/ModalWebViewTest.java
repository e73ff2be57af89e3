/*
 * Drives ModalWebViewActivity, started from a VIEW intent that carries a URL and a requested
 * orientation. The tests check that it loads the page, walks its history from the options menu and
 * the back key, hands the current page to an outside browser, and shows and dismisses full-screen
 * video. Each test starts from the activity and the single options menu that setUp builds. The
 * tests push entries onto the shadow web view's history by hand, since back and forward walk that
 * recorded history.
 */
package com.brightcove.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ModalWebViewTest {

    ModalWebViewActivity mActivity;
    WebView mWeb;
    ShadowWebView mShadow;
    Menu mMenu;

    @Before
    public void setUp() {
        // The extra asks for landscape, and the first test checks through getRequestedOrientation
        // that the activity applied it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/a"))
                .putExtra("request_orientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // setup() runs create, start and resume, so the web view's URL is already the intent's URL
        // when a test begins.
        mActivity = Robolectric.buildActivity(ModalWebViewActivity.class, intent).setup().get();
        mWeb = mActivity.findViewById(R.id.modal_webview);
        mShadow = shadowOf(mWeb);
        // One RoboMenu per test is filled once here and reused; onPrepareOptionsMenu is called
        // again wherever item states are read.
        mMenu = new RoboMenu(mActivity);
        mActivity.onCreateOptionsMenu(mMenu);
    }

    /** A link followed in the page: it loads in the modal web view and enters its history. */
    private void follow(String pUrl) {
        // The activity's client must claim every followed link, another host included, so the page
        // loads inside this view; the URL check shows that the load happened.
        assertTrue(mShadow.getWebViewClient().shouldOverrideUrlLoading(mWeb, pUrl));
        assertEquals(pUrl, mWeb.getUrl());
        // Pushing the entry adds the page just loaded to the shadow's history, which go_back and
        // go_forward then walk.
        mShadow.pushEntryToHistory(pUrl);
    }

    private void select(int pId) {
        // Prepare runs before each selection, as the platform does before it shows a menu, so
        // items match the current history.
        mActivity.onPrepareOptionsMenu(mMenu);
        mActivity.onOptionsItemSelected(mMenu.findItem(pId));
    }

    @Test
    public void browsesTheUrlThroughItsMenuAndFinishes() {
        assertEquals("https://example.com/a", mWeb.getUrl());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, mActivity.getRequestedOrientation());
        mActivity.onPrepareOptionsMenu(mMenu);
        assertFalse(mMenu.findItem(R.id.go_back).isEnabled());
        // After the two follows the history is a, b, c with c current, so go_back lands on b.
        mShadow.pushEntryToHistory("https://example.com/a");
        follow("https://example.com/b");
        follow("https://other.example/c");

        select(R.id.go_back);
        assertEquals("https://example.com/b", mWeb.getUrl());
        mActivity.onPrepareOptionsMenu(mMenu);
        // At b, the middle entry, both directions are enabled; after going forward to c, the last
        // entry, forward is disabled again.
        assertTrue(mMenu.findItem(R.id.go_back).isEnabled());
        assertTrue(mMenu.findItem(R.id.go_forward).isEnabled());
        select(R.id.go_forward);
        mActivity.onPrepareOptionsMenu(mMenu);
        assertFalse(mMenu.findItem(R.id.go_forward).isEnabled());
        assertEquals("https://other.example/c", mWeb.getUrl());
        select(R.id.refresh_webview);
        assertEquals(1, mShadow.getReloadInvocations());

        // open_in_browser starts an outside VIEW intent for the current page and finishes the
        // modal.
        select(R.id.open_in_browser);
        Intent browser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://other.example/c", browser.getDataString());
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void backKeyWalksTheHistoryThenFinishes() {
        mShadow.pushEntryToHistory("https://example.com/a");
        follow("https://example.com/b");
        // A full down/up pair goes through dispatchKeyEvent as a real press would; with history a,
        // b, the first press goes back to a without finishing.
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("https://example.com/a", mWeb.getUrl());
        assertFalse(mActivity.isFinishing());
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // At a, the first history entry, back has no page to return to, so it finishes the
        // activity.
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void videoIsShownThenBackRestoresThePageAndDoneFinishes() {
        FrameLayout frame = ViewsTest.videoFrame(mActivity);
        // The one-element array lets the lambda set a flag that the test reads; the callback marks
        // that the custom view was hidden.
        boolean[] hidden = {false};
        WebChromeClient chrome = mShadow.getWebChromeClient();
        chrome.onShowCustomView(frame, () -> hidden[0] = true);
        ViewGroup content = mActivity.findViewById(android.R.id.content);
        // Showing the custom view makes the frame the first child of the content root, in place of
        // the page layout.
        assertEquals(frame, content.getChildAt(0));

        mActivity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back while the video shows puts modal_webview_content back and calls the hide callback,
        // but does not finish; done_for_now finishes.
        assertEquals(mActivity.findViewById(R.id.modal_webview_content), content.getChildAt(0));
        assertTrue(hidden[0]);
        assertFalse(mActivity.isFinishing());
        select(R.id.done_for_now);
        assertTrue(mActivity.isFinishing());
    }
}
