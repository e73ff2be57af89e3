/*
 * Forwards a web view's video-related chrome callbacks to the host HTML5VideoEnabledActivity and
 * turns JavaScript alerts into toasts.
 */
package com.brightcove.android;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.brightcove.android.util.Logger;

public class KatamaWebChromeClient extends WebChromeClient {
	private static final Logger	sLogger				= new Logger(KatamaWebChromeClient.class);

	private final int			mIndex;
	private final HTML5VideoEnabledActivity mHostActivity;

	public KatamaWebChromeClient(int index, HTML5VideoEnabledActivity html5VideoEnabled) {
		this.mIndex = index;
		mHostActivity = html5VideoEnabled;
	}
	
	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		sLogger.i("onJsAlert()");
		
		// Make sure the alert to be dismmissed.
		result.confirm();
		// The page continues at once; the message appears only briefly as a toast.
		Toast.makeText(view.getContext(), message, Toast.LENGTH_SHORT).show();
		
		// Returning true tells WebView the alert was handled, so it shows no dialog of its own.
		return true;
	}

	@Override
	public View getVideoLoadingProgressView() {
		return  mHostActivity.getVideoLoadingProgressView();
	}

	@Override
	public Bitmap getDefaultVideoPoster() {
		return  mHostActivity.getDefaultVideoPoster();
	}
	
	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		sLogger.i("onShowCustomView()");
		super.onShowCustomView(view, callback);
		// The host swaps in the view; hiding is driven by the host calling the callback, since
		// onHideCustomView here only logs.
		mHostActivity.onShowVideoView(view, callback);
	}
	
	@Override
	public void onHideCustomView() {
		sLogger.i("onHideCustomView()");
		super.onHideCustomView();
	}
}
