package com.brightcove.android;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.view.View;
import android.webkit.WebChromeClient.CustomViewCallback;

/**
 * An activity that shows a page's HTML5 video full screen, handed over by KatamaWebChromeClient.
 */
public interface HTML5VideoEnabledActivity extends MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public void onShowVideoView(View pView, CustomViewCallback pCallback);

    public View getVideoLoadingProgressView();

    public Bitmap getDefaultVideoPoster();
}
