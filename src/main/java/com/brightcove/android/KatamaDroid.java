/*
 * Hosts the app: on creation it loads an app manifest, from mManifestUrl when set and otherwise
 * from local disk, then builds the ViewStack and PluginManager and opens the home view. Later
 * lifecycle calls go to the plugin manager and view stack once they exist. A status check runs on
 * the main-thread handler, and a deactivated status replaces this activity with a deactivation
 * screen. When a web view shows custom (video) content, the activity swaps its content view to it
 * and sets mVideoViewDisplayed; back, pause, stop, completion and error restore mMainContainer
 * through onCompletion or onError.
 */
package com.brightcove.android;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.brightcove.android.plugins.AdPolicy;
import com.brightcove.android.plugins.DatabaseHelper;
import com.brightcove.android.plugins.SharedPreferenceHelper;
import com.brightcove.android.util.AssetUtil;
import com.brightcove.android.util.Logger;
import com.brightcove.android.util.Util;

/**
 * 
 * Main Activity
 */
public class KatamaDroid extends BaseActivity implements HTML5VideoEnabledActivity, ManifestFactory.ManifestLoadingCallback, FetchAppStatusCallback {

	/**
	 * Each startActivityForResult(Plugin, ...) call overwrites this, so only the most recently
	 * registered plugin receives the next result; it is not cleared after delivery.
	 */
	protected Plugin					mActivityResultCallback;											// Plugin
																											// to
																											// call
																											// when
																											// activity
																											// result
																											// is
																											// received
	private static final Logger			sLogger		= new Logger(KatamaDroid.class);
	/**
	 * Initialized in initApplication before the manifest loads; its workshopMode flag decides
	 * whether app status checks are scheduled.
	 */
	private AppConfig					mAppConfig	= new AppConfig();
	private AppManifest					mManifest;
	private CacheManager				mCacheManager = new CacheManager(this);

	/**
	 * Null unless set before initApplication runs; null selects the default manifest on local
	 * disk.
	 */
	protected String					mManifestUrl;
	/**
	 * Created in initViewStack once a manifest has loaded, then destroyed and nulled in onDestroy,
	 * which is why lifecycle methods null-check it.
	 */
	ViewStack							mViewStack;
	/**
	 * Created and initialized in initPluginManager after the manifest loads; lifecycle callbacks
	 * arriving before that are skipped by the null checks.
	 */
	PluginManager						mPluginManager;
	protected ManifestFactory			mManifestFactory;
	JSBridge							mJSBridge;

	private GoBackButtonListener		mGoBackButtonListener	= null;
	private ViewGroup					mMainContainer;
	/**
	 * True from onShowVideoView until onCompletion or onError; while set, back closes the video,
	 * the options menu is suppressed, and pause or stop pause or close playback.
	 */
	private boolean						mVideoViewDisplayed		= false;
	private View						mVideoProgressView;
	private Bitmap						mDefaultVideoPoster;
	/**
	 * The WebView's callback for the shown custom view; it is told the view is hidden whenever the
	 * video closes.
	 */
	private WebChromeClient.CustomViewCallback mCallback;

	/**
	 * Set only when the custom view's focused child is a VideoView, and not reset when the video
	 * closes.
	 */
	VideoView							mVideoView;
	MediaController						mMediaController;
	private Menu						mViewMenu;
	SharedPreferenceHelper				mSharedPreferenceHelper;
	Handler								mHandler;
	Util								mUtil = new Util();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		sLogger.i("onCreate()");

		super.onCreate(savedInstanceState);
		sLogger.i("MainUIThread: " + Thread.currentThread().getId());
		// Window features must be requested before setContent, because requestWindowFeature has to
		// run before setContentView.
		requestFeatures();
		setContent();

		mMainContainer = findViewById(R.id.main_container);

		// Loads the manifest synchronously and builds views and plugins; any failure is rethrown
		// as KatamaRuntimeException, which aborts onCreate.
		initApplication();
		if (!mAppConfig.getBooleanProperty("workshopMode")){
			// The first status check runs 10000 ms (10 s) after creation, on the main handler.
			startFetchAppStatusTask(10000);
		}
	}

	protected void requestFeatures() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mUtil.requestPortraitModeForPhone(KatamaDroid.this);
	}

	protected void setContent() {
		setContentView(R.layout.main);
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onStart() {
		sLogger.i("onStart()");
		super.onStart();
		if (mPluginManager != null) {
			mPluginManager.onStart();
		}
	}

	@Override
	public void onRestart() {
		sLogger.i("onRestart()");
		super.onRestart();
		if (mPluginManager != null) {
			mPluginManager.onRestart();
		}
		if (!mAppConfig.getBooleanProperty("workshopMode")){
			// On restart the check is posted again with no delay.
			startFetchAppStatusTask(0);
		}
	}

	@Override
	public void onResume() {
		sLogger.i("onResume()");
		super.onResume();
		if (mPluginManager != null) {
			mPluginManager.onResume();
		}
		if (mViewStack != null) {
			mViewStack.onResume();
		}
		// Both checks are needed because a displayed custom view may hold no VideoView; then there
		// are no controls to show.
		if (mVideoViewDisplayed && (mVideoView != null) && (mMediaController != null)) {
			mMediaController.show();
		}
	}

	@Override
	public void onPause() {
		sLogger.i("onPause()");
		super.onPause();
		if (mPluginManager != null) {
			mPluginManager.onPause();
		}
		if (mViewStack != null) {
			mViewStack.onPause();
		}
		if (mVideoViewDisplayed) {
			if (mVideoView != null) {
				// A displayed custom view without a VideoView cannot be paused, so it is closed
				// instead.
				mVideoView.pause();
			} else {
				onCompletion(null);
			}
		}
	}

	@Override
	public void onStop() {
		sLogger.i("onStop()");
		super.onStop();
		if (mPluginManager != null) {
			mPluginManager.onStop();
		}
		if (mVideoViewDisplayed) {
			// Leaving the screen always closes any displayed video and puts back the main layout.
			onCompletion(null);
		}
	}

	@Override
	public void onDestroy() {
		sLogger.i("onDestroy()");
		super.onDestroy();
		if (mPluginManager != null) {
			mPluginManager.onDestroy();
		}
		if (mViewStack != null) {
			// Destroyed after plugins, then nulled so later calls see no stack.
			mViewStack.destroy();
			mViewStack = null;
		}
	}

	@Override
	protected void onNewIntent(Intent pIntent) {
		sLogger.i("onNewIntent(): %s", pIntent);
		if (mPluginManager != null) {
			mPluginManager.onNewIntent(pIntent);
		}
	}

	/**
	 * Call this from a plugin to start a new activity and get a callback when
	 * the activity completes.
	 * 
	 * @param command
	 *            The command object to be called
	 * @param intent
	 *            The intent to dispatch.
	 * @param requestCode
	 *            The request code that is passed to callee and returned in the
	 *            callback
	 */
	public void startActivityForResult(Plugin command, Intent intent, int requestCode) {
		sLogger.d("startActivityForResult() is called: %s", String.valueOf(requestCode));
		// Remembered so onActivityResult can forward the result to this plugin; requestCode passes
		// through unchanged for the plugin to match.
		mActivityResultCallback = command;
		this.startActivityForResult(intent, requestCode);
	}

	/**
	 * Called when an activity you launched exits, giving you the requestCode
	 * you started it with, the resultCode it returned, and any additional data
	 * from it. The <var>resultCode</var> will be {@link #RESULT_CANCELED} if
	 * the activity explicitly returned that, didn't return any result, or
	 * crashed during its operation.
	 * <p>
	 * You will receive this call immediately before onResume() when your
	 * activity is re-starting.
	 * <p>
	 * In some cases, the activity may not have a resultCode of OK, for example
	 * if the user pressed the back button.
	 * 
	 * @param requestCode
	 *            The integer request code originally supplied to
	 *            startActivityForResult(), allowing you to identify who this
	 *            result came from.
	 * @param resultCode
	 *            The integer result code returned by the child activity through
	 *            its setResult().
	 * @param data
	 *            An Intent, which can return result data to the caller (various
	 *            data can be attached to Intent "extras").
	 * 
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		sLogger.d("onActivityResult() is called: %s", String.valueOf(requestCode));
		// Read into a local, then used for delivery; results arriving with no registered plugin
		// are only logged.
		Plugin callback = mActivityResultCallback;
		if (callback != null) {
			callback.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * @return the pluginManager
	 */
	public PluginManager getPluginManager() {
		return mPluginManager;
	}

	/**
	 * @param pPluginManager
	 *            the pluginManager to set
	 */
	public void setPluginManager(PluginManager pPluginManager) {
		this.mPluginManager = pPluginManager;
	}

	public int getViewStackSize() {
		// Requires the view stack to exist, that is after the manifest has loaded and before
		// onDestroy.
		return mViewStack.size();
	}

	public ViewStack getViewStack() {
		return mViewStack;
	}

	public void setWebViewStack(ViewStack pWebViewStack) {
		this.mViewStack = pWebViewStack;
	}

	/**
	 * @return the mManifest
	 */
	public AppManifest getManifest() {
		return mManifest;
	}

	/**
	 * @param pManifest
	 *            the mManifest to set
	 */
	public void setManifest(AppManifest pManifest) {
		this.mManifest = pManifest;
	}

	/**
	 * @return the mManifestUrl
	 */
	public String getManifestUrl() {
		return mManifestUrl;
	}

	/**
	 * @param pManifestUrl
	 *            the mManifestUrl to set
	 */
	public void setManifestUrl(String pManifestUrl) {
		this.mManifestUrl = pManifestUrl;
	}

	@Override
	public boolean onKeyDown(int pKeyCode, KeyEvent pEvent) {
		boolean rtn = false;
		// Back returns true after notifying mGoBackButtonListener when no video is shown; while a
		// video is shown it only closes the video and returns false. Other keys go to the
		// superclass.
		if (pKeyCode == KeyEvent.KEYCODE_BACK) {
			sLogger.d("Back button pressed");

			if (mVideoViewDisplayed) {
				onCompletion(null);
			} else {
				if (this.mGoBackButtonListener != null) {
					this.mGoBackButtonListener.onGoBackButtonPressed();
				}
				rtn = true;
			}
		} else {
			rtn = super.onKeyDown(pKeyCode, pEvent);
		}
		return rtn;
	}

	public Menu getViewMenu() {
		return mViewMenu;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean rtn = false;
		// Returning false keeps the options menu hidden while a video is displayed.
		if (mVideoViewDisplayed) {
			sLogger.i("No option menu while video is playing. mVideoViewDisplayed = %s",
					mVideoViewDisplayed);
		} else {
			rtn = true;
		}

		return rtn;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		sLogger.d("onCreateOptionsMenu() is called");

		boolean rtn = false;

		mViewMenu = menu;

		// No menu when native navigation is off or the manifest has at most one view; otherwise
		// one item per view, whose item id and order both equal the view index.
		if (!getManifest().isNativeNavigationEnabled()) {
			sLogger.i("No option menu because th native navigation is disabled: %s", getManifest()
					.isNativeNavigationEnabled());
		} else if ((null == getManifest()) || (getManifest().getNumberOfViews() <= 1)) {
			sLogger.i("No option menu because there is only one view: %s", getManifest()
					.getNumberOfViews());
		} else {
			for (int i = 0; i < mManifest.getNumberOfViews(); i++) {
				final MenuItem menuItem = menu.add(Menu.NONE, i, i, mManifest.getViewTitle(i));

				// Copied into finals so each listener captures this stack and its own index;
				// clicking item 2, for example, calls goForwardTo(2).
				final ViewStack viewStack = mViewStack;
				final int index = i;

				menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						viewStack.goForwardTo(index);
						return true;
					}
				});

				final String iconUri = mManifest.getViewIconUri(i);
				// iconUri is passed as both arguments; an item keeps no icon when getDrawable
				// returns null.
				Drawable drawable = AssetUtil.getDrawable(KatamaDroid.this, iconUri, iconUri);
				if (drawable != null) {
					menuItem.setIcon(drawable);
				}
			}

			rtn = true;
		}

		return rtn;
	}

	public Handler getHandler() {
		if (mHandler == null) {
			// Bound to the main looper, so posted runnables such as status checks run on the UI
			// thread.
			mHandler = new Handler(Looper.getMainLooper());
		}
		return mHandler;
	}

	public JSBridge getJSBridge() {
		if (mJSBridge == null) {
			mJSBridge = new JSBridge();
		}
		return mJSBridge;
	}

	/**
	 * Hides the status bar.
	 */
	public void hideStatusBar() {
		sLogger.d("hideStatusBar()");
		// FLAG_FORCE_NOT_FULLSCREEN overrides FLAG_FULLSCREEN, so it is cleared first;
		// showStatusBar does the reverse.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Shows the status bar.
	 */
	public void showStatusBar() {
		sLogger.d("showStatusBar()");
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	}

	public void setAdPolicyToView(int index, AdPolicy adPolicy) {
		// index must name an existing child view of the stack.
		mViewStack.getChildView(index).setAdPolicy(adPolicy);
	}

	public void refreshCurrentView() {
		mViewStack.clearCache();
		mViewStack.refreshCurrentWebView();
	}

	public void setAppConfig(AppConfig appConfig) {
		mAppConfig = appConfig;
	}

	public AppConfig getAppConfig() {
		return mAppConfig;
	}
	
	public CacheManager getCacheManager(){
		return mCacheManager;
	}

	private void initApplication() {
		sLogger.d("initAppManifest() is called");
		sLogger.d("mManifestUrl = %s", mManifestUrl);
		// Order matters: the database and AppConfig are set up before the manifest load, and the
		// result goes straight to onManifestLoadingSuccessed, so views and plugins exist when
		// onCreate returns.
		initDatabase();
		mAppConfig.init(this);

		try {
			AppManifest manifest;
			if (mManifestUrl != null) {
				manifest = getManifestFactory().loadManifestFromRemoteUrl(mManifestUrl);
			} else {
				manifest = getManifestFactory().loadDefaultManifestFromLocalDisk();
			}
			onManifestLoadingSuccessed(manifest);

		} catch (Exception e) {
			// Checked and unchecked failures alike are wrapped in an unchecked exception.
			throw new KatamaRuntimeException(e);
		}
	}

	private void initDatabase() {
		sLogger.i("initialize()");
		// The helper instance is not kept.
		new DatabaseHelper(this);
	}
	
	private void startFetchAppStatusTask(int timeDelay){
		// The task is built now but executed on the main handler after timeDelay ms; this
		// activity, which implements FetchAppStatusCallback, is passed as both of the first two
		// arguments, and the status comes back through onAppStatus.
		final FetchAppStatusAsyncTask task = new FetchAppStatusAsyncTask(this, this, this.getAppConfig(), getCacheManager()); 
		getHandler().postDelayed(new Runnable(){
			@Override
			public void run() {
				task.execute();
				
			}}, timeDelay ); 
	}

	private ManifestFactory getManifestFactory() {
		if (mManifestFactory == null) {
			mManifestFactory = new ManifestFactory(this);
		}
		return mManifestFactory;
	}

	private void initViewStack() {
		// Created only once; a later manifest load reuses the existing stack.
		if (mViewStack == null) {
			sLogger.i("Initializing ViewStack");
			mViewStack = new ViewStack(this, mAppConfig);
		}
	}

	private void initPluginManager() {
		// init() runs only on first creation, so a later manifest load keeps the same plugins.
		if (mPluginManager == null) {
			sLogger.i("Initializing PluginManager");
			mPluginManager = new PluginManager(this, new PluginLoader());
			mPluginManager.init();
		}
	}

	public void setGoBackButtonListener(GoBackButtonListener goBackButtonListener) {
		mGoBackButtonListener = goBackButtonListener;
	}

	public GoBackButtonListener getGoBackButtonListener() {
		return mGoBackButtonListener;
	}

	public void setMainContainer(ViewGroup view) {
		mMainContainer = view;
	}

	public ViewGroup getMainContainer() {
		return mMainContainer;
	}

	public void resetToMainContent() {
		// Restores the layout found as R.id.main_container in onCreate, or the one given to
		// setMainContainer.
		setContentView(mMainContainer);
	}

	@Override
	public void onShowVideoView(View view, WebChromeClient.CustomViewCallback callback) {
		sLogger.i("onShowCustomView(), view: %s", view.getClass());
		// Only a FrameLayout is shown; other views are logged and ignored, leaving the callback
		// and the flag unset.
		if (view instanceof FrameLayout) {
			FrameLayout layout = (FrameLayout) view;
			// A focused VideoView gets this activity as its completion and error listener, plus
			// the shared controller, so the end of playback returns to the main layout.
			if (layout.getFocusedChild() instanceof VideoView) {
				mVideoView = (VideoView) layout.getFocusedChild();
				sLogger.d("VideoView found: %s", mVideoView);
				mVideoView.setOnCompletionListener(this);
				mVideoView.setOnErrorListener(this);
				mVideoView.setMediaController(getVideoMediaController());
			} else {
				sLogger.d("VideoView not found.");
			}

			mCallback = callback;
			mVideoViewDisplayed = true;

			setContentView(view);
		} else {
			sLogger.e("Something is wrong?");
		}
	}

	MediaController getVideoMediaController() {
		// Created once and reused for every video.
		if (mMediaController == null) {
			mMediaController = new MediaController(this);
		}

		return mMediaController;
	}

	@Override
	public View getVideoLoadingProgressView() {
		// Inflated once with no parent and reused for later videos.
		if (mVideoProgressView == null) {
			LayoutInflater inflater = LayoutInflater.from(this);
			mVideoProgressView = inflater.inflate(R.layout.video_loading_progress, null);
		}
		return mVideoProgressView;
	}

	@Override
	public Bitmap getDefaultVideoPoster() {
		if (mDefaultVideoPoster == null) {
			mDefaultVideoPoster = BitmapFactory.decodeResource(getResources(),
					R.drawable.default_video_poster);
		}
		return mDefaultVideoPoster;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Also called with a null player from back, pause and stop; clears the flag, restores the
		// main layout, then tells WebView the custom view is hidden.
		mVideoViewDisplayed = false;
		resetToMainContent();

		if (mCallback != null) {
			mCallback.onCustomViewHidden();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		mVideoViewDisplayed = false;
		// Same teardown as onCompletion; returning false leaves the error unhandled by this
		// listener.
		resetToMainContent();

		if (mCallback != null) {
			mCallback.onCustomViewHidden();
		}
		return false;
	}

	public boolean getVideoPlayerDisplayed() {
		return mVideoViewDisplayed;
	}

	public int getCurrentViewIndex() {
		// -1 when no view stack exists.
		return mViewStack != null ? mViewStack.getCurrentViewIndex() : -1;
	}

	public String getManifestName() {
		return mManifest != null && mManifest.getName() != null ? mManifest.getName() : "";
	}

	public String getCurrentViewName() {
		// "" only when no manifest is loaded; otherwise the title for the current index, which is
		// -1 without a stack.
		return mManifest != null ? mManifest.getViewTitle(getCurrentViewIndex()) : "";
	}

	public boolean externalStorageWritable() {
		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts as writable; MEDIA_MOUNTED_READ_ONLY and every other state
		// give false.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	public SharedPreferenceHelper getSharedPreferenceHelper() {
		if (mSharedPreferenceHelper == null) {
			mSharedPreferenceHelper = new SharedPreferenceHelper(this);
		}
		return mSharedPreferenceHelper;
	}

	public static interface GoBackButtonListener {
		public void onGoBackButtonPressed();
	}

	@Override
	public void onManifestLoadingSuccessed(AppManifest manifest) {
		
		mManifest = manifest;
		initViewStack();
		initPluginManager();
		// The stack must exist before the home view is requested, and plugins get onCreate only
		// after that request.
		mViewStack.goForwardToHomeView();

		if (mPluginManager != null) {
			mPluginManager.onCreate();
		}
	}

	@Override
	public void onManifestLoadingFailed(int errorCode, String manifestUrl) {
		// Only a short toast appears; no views or plugins are built on this path.
		Toast.makeText(this.getApplicationContext(), "Error loading manifest from: " + manifestUrl, Toast.LENGTH_SHORT).show();
	}

	public void deactivateApplication(String pLockMessage) {
		// The HTML travels in the EXTRA_DEACTIVATION_HTML extra; finish() then takes this activity
		// off the back stack.
		Intent intent = new Intent().setClass(this, AppDeactivatedScreenActivity.class).putExtra(AppDeactivatedScreenActivity.EXTRA_DEACTIVATION_HTML, pLockMessage);
		startActivity(intent);
		finish();
	}

	public void clearWebCache() {
		if (mViewStack != null) {
			mViewStack.clearCache();
		}
	}

	@Override
	public void onAppStatus(FetchAppStatusResponse fetchAppStatusResponse) {
		
		// The response may be null; the app then keeps running.
		if ((fetchAppStatusResponse != null) && fetchAppStatusResponse.isAppDeactivated()) {
			deactivateApplication(fetchAppStatusResponse.getDeactivationHTML());
		}
	}
}
