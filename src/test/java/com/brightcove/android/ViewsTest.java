/*
 * Tests KatamaDroid's stack of page views built from its manifest. The options menu lists the
 * views and switches between them, and back walks the page history, then earlier views, then
 * finishes. A page's full-screen video replaces the main container until back, and links to
 * another site open ModalWebViewActivity. It also covers when the menu is empty or items have no
 * icon, and the status bar and refresh calls used by plugins. Each test builds a fresh resumed
 * activity; videoFrame is shared with ModalWebViewTest.
 */
package com.brightcove.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    KatamaDroid mActivity;
    ViewGroup mContainer;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(KatamaDroid.class).setup().get();
        // main_container holds the page views; the video test checks that it returns to the
        // content root.
        mContainer = mActivity.findViewById(R.id.main_container);
    }

    private boolean back() {
        // Calls onKeyDown directly instead of dispatching, and returns whether the activity
        // handled the key.
        return mActivity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private RoboMenu menu() {
        RoboMenu menu = new RoboMenu(mActivity);
        mActivity.onCreateOptionsMenu(menu);
        return menu;
    }

    @Test
    public void menuListsTheViewsAndShowsTheChosenOne() {
        RoboMenu menu = menu();
        // The default manifest yields two items, and item 1 is the About view with an icon.
        assertEquals(2, menu.size());
        assertEquals("About", menu.getItem(1).getTitle());
        assertNotNull(menu.getItem(1).getIcon());

        ((RoboMenuItem) menu.getItem(1)).click();
        assertEquals(1, mActivity.getCurrentViewIndex());
        KatamaWebView about = mActivity.getViewStack().getChildView(1);
        assertEquals("file:///android_asset/about.html", about.getUrl());
        assertEquals(View.VISIBLE, about.getVisibility());
        assertEquals(View.GONE, mActivity.getViewStack().getChildView(0).getVisibility());
    }

    @Test
    public void backWalksThePageHistoryThenTheViewsThenFinishes() {
        // goForwardTo(1) puts view 1 on top of view 0, so back can return to 0 later.
        mActivity.getViewStack().goForwardTo(1);
        KatamaWebView about = mActivity.getViewStack().getChildView(1);
        shadowOf(about).pushEntryToHistory("file:///android_asset/about.html");
        shadowOf(about).pushEntryToHistory("file:///android_asset/more.html");

        // With two history entries, the first back goes back inside the page and leaves the
        // current view at 1.
        assertTrue(back());
        assertEquals(1, shadowOf(about).getGoBackInvocations());
        assertEquals(1, mActivity.getCurrentViewIndex());
        // The next back leaves the page and returns to view 0, showing it again; one more back at
        // view 0 finishes the activity.
        back();
        assertEquals(0, mActivity.getCurrentViewIndex());
        assertEquals(View.VISIBLE, mActivity.getViewStack().getChildView(0).getVisibility());
        assertFalse(mActivity.isFinishing());
        back();
        assertTrue(mActivity.isFinishing());
    }

    /** A page's video as the web view hands it over: a frame focused on a VideoView. */
    static FrameLayout videoFrame(Context pContext) {
        FrameLayout frame = new FrameLayout(pContext);
        VideoView video = new VideoView(pContext);
        // Made focusable in touch mode so that requestFocus below can give the VideoView focus
        // inside the frame.
        video.setFocusableInTouchMode(true);
        frame.addView(video);
        video.requestFocus();
        return frame;
    }

    @Test
    public void videoIsShownFullScreenAndBackRestoresThePage() {
        FrameLayout frame = videoFrame(mActivity);
        boolean[] hidden = {false};
        WebChromeClient chrome = shadowOf(mActivity.getViewStack().getChildView(0)).getWebChromeClient();
        // The chrome client supplies both a loading progress view and a default poster for video.
        assertNotNull(chrome.getVideoLoadingProgressView());
        assertNotNull(chrome.getDefaultVideoPoster());

        // onShowCustomView makes the frame the content root's first child and sets the displayed
        // flag; back then puts main_container back, calls the hide callback and clears the flag,
        // without finishing.
        chrome.onShowCustomView(frame, () -> hidden[0] = true);
        ViewGroup content = mActivity.findViewById(android.R.id.content);
        assertEquals(frame, content.getChildAt(0));
        assertTrue(mActivity.getVideoPlayerDisplayed());

        back();
        assertEquals(mContainer, content.getChildAt(0));
        assertTrue(hidden[0]);
        assertFalse(mActivity.getVideoPlayerDisplayed());
        assertFalse(mActivity.isFinishing());
    }

    @Test
    public void linkToAnotherSiteOpensTheModalBrowser() {
        KatamaWebView home = mActivity.getViewStack().getChildView(0);
        // Asset URLs are not claimed, so they load in the same view.
        assertFalse(shadowOf(home).getWebViewClient().shouldOverrideUrlLoading(home, "file:///android_asset/about.html"));

        // An https link is claimed and starts ModalWebViewActivity with the URL as data and the
        // current orientation as request_orientation; 99 is only the getIntExtra default and would
        // fail the check if the extra were absent.
        assertTrue(shadowOf(home).getWebViewClient().shouldOverrideUrlLoading(home, "https://example.com/x"));
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(ModalWebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://example.com/x", intent.getDataString());
        assertEquals(mActivity.getRequestedOrientation(), intent.getIntExtra("request_orientation", 99));
    }

    @Test
    public void menuRules() {
        // Visiting 1, 0, 1 still leaves two children in the container, so returning to a view
        // reuses it instead of adding another.
        mActivity.getViewStack().goForwardTo(1);
        mActivity.getViewStack().goForwardTo(0);
        mActivity.getViewStack().goForwardTo(1);
        assertEquals(2, mContainer.getChildCount());

        AppManifest manifest = new AppManifest("file:///android_asset/manifest.json", "m", "d", "1");
        manifest.addView(new AppManifest.View("One", "index.html", "icons/missing.png"));
        // A manifest with a single view gives an empty menu.
        mActivity.setManifest(manifest);
        assertEquals(0, menu().size());
        manifest.addView(new AppManifest.View("Two", "about.html", ""));
        // With two views the menu returns; item 0 names an icon file that is missing, and its item
        // has no icon.
        assertNull(menu().getItem(0).getIcon());
        // Turning native navigation off empties the menu even with two views.
        manifest.setNativeNavigationEnabled(false);
        assertEquals(0, menu().size());
    }

    @Test
    public void callsForPlugins() {
        mActivity.hideStatusBar();
        // hideStatusBar sets FLAG_FULLSCREEN on the window, and showStatusBar clears it.
        assertTrue((mActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        mActivity.showStatusBar();
        assertEquals(0, mActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // refreshCurrentView reloads view 0, the current one, once and also clears its cache.
        mActivity.refreshCurrentView();
        KatamaWebView home = mActivity.getViewStack().getChildView(0);
        assertEquals(1, shadowOf(home).getReloadInvocations());
        assertTrue(shadowOf(home).wasClearCacheCalled());
    }
}
