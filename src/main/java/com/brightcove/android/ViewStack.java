package com.brightcove.android;

import android.view.View;
import android.view.ViewGroup;

import com.brightcove.android.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The manifest's views, one KatamaWebView each, made the first time it is needed and placed in
 * the main container; only the current view is visible. Going to a view pushes it on the stack,
 * and the back button walks back through the page's history, then the stack.
 */
public class ViewStack implements KatamaDroid.GoBackButtonListener {

    private static final Logger  sLogger = new Logger(ViewStack.class);

    private final KatamaDroid    mKatamaDroid;
    private final AppConfig      mAppConfig;
    private final KatamaWebView[] mViews;
    private final List<Integer>  mStack  = new ArrayList<Integer>();

    public ViewStack(KatamaDroid pKatamaDroid, AppConfig pAppConfig) {
        mKatamaDroid = pKatamaDroid;
        mAppConfig = pAppConfig;
        mViews = new KatamaWebView[pKatamaDroid.getManifest().getNumberOfViews()];
        pKatamaDroid.setGoBackButtonListener(this);
    }

    /**
     * @return the number of views on the stack
     */
    public int size() {
        return mStack.size();
    }

    public void goForwardToHomeView() {
        goForwardTo(0);
    }

    public void goForwardTo(int pIndex) {
        sLogger.d("goForwardTo(): %s", pIndex);
        if (pIndex != getCurrentViewIndex()) {
            getChildView(pIndex);
            mStack.add(pIndex);
            showView(pIndex);
        }
    }

    /**
     * @return the view's web view, made and its page loaded the first time it is asked for
     */
    public KatamaWebView getChildView(int pIndex) {
        if (mViews[pIndex] == null) {
            KatamaWebView view = new KatamaWebView(mKatamaDroid, pIndex, mAppConfig);
            view.setVisibility(View.GONE);
            mKatamaDroid.getMainContainer().addView(view, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mViews[pIndex] = view;
            view.loadUrl(mKatamaDroid.getManifest().getViewUri(pIndex));
        }
        return mViews[pIndex];
    }

    public int getCurrentViewIndex() {
        return mStack.isEmpty() ? -1 : mStack.get(mStack.size() - 1);
    }

    @Override
    public void onGoBackButtonPressed() {
        KatamaWebView current = mViews[getCurrentViewIndex()];
        if (current.canGoBack()) {
            current.goBack();
        } else if (mStack.size() > 1) {
            mStack.remove(mStack.size() - 1);
            showView(getCurrentViewIndex());
        } else {
            mKatamaDroid.finish();
        }
    }

    public void onResume() {
        for (KatamaWebView view : mViews) {
            if (view != null) {
                view.onResume();
            }
        }
    }

    public void onPause() {
        for (KatamaWebView view : mViews) {
            if (view != null) {
                view.onPause();
            }
        }
    }

    public void clearCache() {
        for (KatamaWebView view : mViews) {
            if (view != null) {
                view.clearCache(true);
            }
        }
    }

    public void refreshCurrentWebView() {
        mViews[getCurrentViewIndex()].reload();
    }

    public void destroy() {
        for (int i = 0; i < mViews.length; i++) {
            if (mViews[i] != null) {
                mKatamaDroid.getMainContainer().removeView(mViews[i]);
                mViews[i].destroy();
                mViews[i] = null;
            }
        }
        mStack.clear();
    }

    private void showView(int pIndex) {
        for (KatamaWebView view : mViews) {
            if (view != null) {
                view.setVisibility(view.getIndex() == pIndex ? View.VISIBLE : View.GONE);
            }
        }
        mViews[pIndex].requestFocus();
    }
}
