/*
 * A WebView bound to one view index that, before each non-javascript page load, injects window
 * globals through javascript: URLs: bc_isNative, a first-run flag, a session-start flag set once
 * per process, the manifest JSON and the launching notification id. The constructor wires web and
 * chrome clients, scaling and settings, exposes a plugin manager wrapper as androidCommandQueue,
 * and registers for AppConfig changes so a new notification id reaches the page at once.
 */
package com.brightcove.android;

import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.brightcove.android.plugins.AdPolicy;
import com.brightcove.android.plugins.SharedPreferenceHelper;
import com.brightcove.android.util.AndroidUtil;
import com.brightcove.android.util.Logger;
import com.brightcove.android.util.StringUtil;

import java.util.concurrent.atomic.AtomicBoolean;

public class KatamaWebView extends WebView implements AppConfig.AppConfigChangeListener {

	private static Logger	sLogger							= new Logger(KatamaWebView.class);
	final int				mIndex;
	KatamaDroid				mKatamaDroid;
	AppConfig				mAppConfig;
	SharedPreferenceHelper	mSharedPreferenceHelper;
	AdPolicy				mAdPolicy;

	/**
	 * Static, so shared by all instances in the process: only the first non-javascript load across
	 * every web view sets bc_sessionStart.
	 */
	static AtomicBoolean	sSessionStartFlag				= new AtomicBoolean();

	public KatamaWebView(KatamaDroid pKatamaDroid, int pIndex, AppConfig pAppConfig) {
		super(pKatamaDroid);

		this.mIndex = pIndex;
		this.mKatamaDroid = pKatamaDroid;
		this.mAppConfig = pAppConfig;
		
		mSharedPreferenceHelper = pKatamaDroid.getSharedPreferenceHelper();

		init();
		configSettings();
		// Registration comes last, after the fields are set.
		mAppConfig.registerListener(this);
	}

	/**
	 * Initialize the Brightcove-specific settings and listener of this
	 * component.
	 */
	@SuppressWarnings("deprecation")
	public void init() {
		setWebViewClient(new KatamaWebClient(mKatamaDroid,this, this.mIndex));
		setWebChromeClient(new KatamaWebChromeClient(this.mIndex, mKatamaDroid));

		// Set initial scaling size for the WebView content
		if (!AndroidUtil.isIceCreamSandwichOrAbove()) {
			setInitialScale(100);
		} else {
			// Example: density 2.0 gives an initial scale of 200 percent; older versions use a
			// fixed 100.
			final float scale = this.getResources().getDisplayMetrics().density;
			final int initialScale = (int) (100 * scale);
			setInitialScale(initialScale);
		}

		// Remove the scrollbar of this WebView.
		setVerticalScrollBarEnabled(false);

		requestFocusFromTouch();
	}

	/**
	 * Initialize the configuration for the WebView.
	 */
	public void configSettings() {
		final WebSettings settings = getSettings();

		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setDatabaseEnabled(true);
		settings.setDatabasePath("/data/data/" + mKatamaDroid.getPackageName() + "/databases");
		settings.setDomStorageEnabled(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

		bindAndroidCommandQueue();
	}

	/**
	 * Binding androidCommandQueue for plugin manager with web view.
	 */
	private void bindAndroidCommandQueue() {
		// Requires the activity's plugin manager to exist at construction; the wrapper carries
		// this view's index.
		PluginManager.PluginManagerWrapper wrapper = mKatamaDroid.getPluginManager().new PluginManagerWrapper(mIndex);
		
		// Bind the PluginManager to WebView as javascript interface
		addJavascriptInterface(wrapper, "androidCommandQueue");
	}

	void beforeLoadUrl(String url) {
		// The inject calls below use loadUrl with javascript: URLs themselves; this
		// case-insensitive check stops them recursing into beforeLoadUrl.
		if (!url.toLowerCase().startsWith("javascript")) {
			setIsNativeFlag();
			setFirstRunFlag();
			setSessionStartFlag();
			setManifestObject();
			setPushNotificationId();
		}
	}

	@Override
	public void loadUrl(String url) {
		// Globals are injected before the page load is issued.
		beforeLoadUrl(url);
		super.loadUrl(url);
	}

	public void setAdPolicy(AdPolicy pAdPolicy) {
		mAdPolicy = pAdPolicy;
	}

	public int getIndex() {
		return mIndex;
	}

	void setSessionStartFlag() {
		// compareAndSet lets exactly one caller win, even across several web views.
		if (sSessionStartFlag.compareAndSet(false, true)) {
			this.loadUrl("javascript:window.bc_sessionStart=true;");
		}
	}

	void setPushNotificationId() {
		sLogger.d("setPushNotificationId()");
		final String notificationId = mAppConfig.getStringProperty("launchingNotificationId");

		final String notificationIdJs;
		// A null or empty id becomes JavaScript undefined; otherwise backslashes and quotes are
		// escaped, so ab"c becomes the literal "ab\"c".
		if (StringUtil.isEmptyString(notificationId)) {
			notificationIdJs = "undefined";
		} else {
			// Escape the id so it stays a single JavaScript string literal
			notificationIdJs = "\"" + notificationId.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
		}
		sLogger.d("Setting bc_notificationId=" + notificationIdJs);
		this.loadUrl("javascript:window.bc_notificationID=" + notificationIdJs + ";");
	}

	void setIsNativeFlag() {
		this.loadUrl("javascript:window.bc_isNative=true;");
	}

	void setFirstRunFlag() {
		// bc_firstRun is set only when checkAndCreateAppFirstRunFlag returns true.
		if (mSharedPreferenceHelper.checkAndCreateAppFirstRunFlag()) {
			this.loadUrl("javascript:window.bc_firstRun=true;");
		}
	}

	private void setManifestObject() {
		AppManifest manifest = mKatamaDroid.getManifest();
		// The JSON is appended unquoted, so the page evaluates it as an object literal;
		// getManifest() must not be null.
		if (!StringUtil.isEmptyString(manifest.getJsonString())) {
			this.loadUrl("javascript:window.bc_configurations=" + manifest.getJsonString());
		}
	}

	@Override
	public void onPropertyChange(String key, Object value) {
		// Only launchingNotificationId changes are pushed to the page; other keys are ignored.
		if ("launchingNotificationId".equals(key)) {
			setPushNotificationId();
		}
	}

	@Override
	public void onPause() {
		// Calling onPause() for API Level >= 11
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// WebView.onPause and onResume exist only from API 11, so older devices skip the call.
			super.onPause();
		}
	}

	@Override
	public void onResume() {
		// Calling onResume() for API Level >= 11
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			super.onResume();
		}
	}
}
