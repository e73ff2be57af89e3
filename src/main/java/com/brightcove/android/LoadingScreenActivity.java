package com.brightcove.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.brightcove.android.util.Logger;
import com.brightcove.android.util.Util;

/**
 * 
 * Warmup Activity before launch main Activity
 */
public class LoadingScreenActivity extends Activity {
	private static final int	SPLASH_SCREEN_TIME_MS	= 2500;
	private static final Logger	sLogger					= new Logger(LoadingScreenActivity.class);

	private boolean				mSplashScreenShouldBeHidden	= false;
	private boolean				mPaused						= false;

	final Class<?>				mNextActivity				= KatamaDroid.class;

	Handler						mHandler					= new Handler();
	private Util				mUtil						= new Util();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		sLogger.i("LoadingScreenActivity creating...");

		super.onCreate(savedInstanceState);

		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash_screen);
		mUtil.requestPortraitModeForPhone(this);

		// Hold onto a certain amount of time before opening the application
		mHandler.postDelayed(new Runnable() {
			public void run() {
				if (mPaused) {
					sLogger.i("LoadingScreenActivity time.");
					mSplashScreenShouldBeHidden = true;
				} else {
					mSplashScreenShouldBeHidden = true;
					hideSplashActivity();
				}
			}
		}, SPLASH_SCREEN_TIME_MS);

		sLogger.i("LoadingScreenActivity created.");
	}

	/**
	 * Called when the system is about to start resuming a previous activity.
	 * 
	 */
	@Override
	public void onPause() {
		sLogger.i("LoadingScreenActivity.onPause()");

		super.onPause();
		mPaused = true;
	}

	/**
	 * Called when the interaction with the user is about to begin.
	 * 
	 */
	@Override
	public void onResume() {
		sLogger.i("LoadingScreenActivity.onResume()");

		super.onResume();
		mPaused = false;

		if (mSplashScreenShouldBeHidden) {
			hideSplashActivity();
		}
	}

	/**
	 * Close the activity while the system starts another activity.
	 */
	void hideSplashActivity() {
		this.startActivity(new Intent().setClass(this.getApplicationContext(), mNextActivity));
		finish();
	}

}
