/*
 * Shows the page named by the launching intent's data URI in a WebView, with a menu for back,
 * forward, reload, opening in an external browser and closing. HTML5 video is handled by swapping
 * the activity's content to the frame the chrome client hands over. The saved page layout is
 * restored when playback ends, errors or the user presses back. mVideoViewDisplayed, mCallback and
 * mMainContent hold the state for that swap. Each call to finish posts a
 * ModalWebBrowserClosedEvent on the injected bus.
 */
package com.brightcove.android;

import android.annotation.SuppressLint;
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.brightcove.android.util.IntentUtil;
import com.brightcove.android.util.Logger;
import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;

public class ModalWebViewActivity extends BaseActivity implements HTML5VideoEnabledActivity {
	
	private static Logger sLogger = new Logger(ModalWebViewActivity.class);
	WebView mWeb;
	/**
	 * True only between onShowVideoView accepting a VideoView and onCompletion; back-key handling
	 * depends on it.
	 */
	private boolean mVideoViewDisplayed = false;
	/**
	 * The page layout saved in onCreate so onCompletion can put it back after full-screen video.
	 */
	View mMainContent;
	private WebChromeClient.CustomViewCallback mCallback;
	private View mVideoProgressView;
	private Bitmap mDefaultVideoPoster;
	Menu mOptionMenu;

	@Inject
	EventBus mEventBus;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		sLogger.i("onCreate()");
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call has to stay ahead
		// of the next line.
		requestFeatures();
		setContentView(R.layout.modal_webview);
		mWeb = findViewById(R.id.modal_webview);
		setupWebView(mWeb, getIntent().getDataString());
		mMainContent = findViewById(R.id.modal_webview_content);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rv = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Disable webview's back button function when a video view is displayed.
			if (mVideoViewDisplayed) {
				// Back while video is shown closes the video and returns to the page rather than
				// navigating the WebView history.
				onCompletion(null);
			} else if (mWeb.canGoBack()) {
				mWeb.goBack();
			} else {
				rv = super.onKeyDown(keyCode, event);
			}
		} else {
			rv = super.onKeyDown(keyCode, event);
		}
		return rv;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		sLogger.d("onOptionsItemSelected: %s", item.getItemId());
		boolean rv = true;
		int itemId = item.getItemId();
		if (itemId == R.id.go_back) {
			onGoBackClicked();
		} else if (itemId == R.id.go_forward) {
			onGoForwardClicked();
		} else if (itemId == R.id.refresh_webview) {
			onRefreshClicked();
		} else if (itemId == R.id.open_in_browser) {
			onOpenInBrowserClicked();
		} else if (itemId == R.id.done_for_now) {
			onExitClicked();
		} else {
			rv = super.onOptionsItemSelected(item);
		}
		return rv;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		sLogger.d("onCreateOptionsMenu() is called");
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.modal_web_menu, menu);
		mOptionMenu = menu;
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Uses the menu kept from onCreateOptionsMenu, and greys out back and forward when the
		// WebView has no history in that direction.
		mOptionMenu.findItem(R.id.go_back).setEnabled(mWeb.canGoBack());
		mOptionMenu.findItem(R.id.go_forward).setEnabled(mWeb.canGoForward());
		return true;
	}
	
	protected void requestFeatures() {
		if(!requestWindowFeature(Window.FEATURE_NO_TITLE)){
			sLogger.e("Failed to requestWindowFeaure: Window.FEATURE_NO_TITLE");
		}
	    // Orientation comes from an intent extra and defaults to unspecified when the launcher
	    // sets none.
	    setRequestedOrientation(getIntent().getIntExtra(IntentUtil.EXTRA_REQUEST_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
	}

	@SuppressLint("SetJavaScriptEnabled")
	protected void setupWebView(WebView web, String url) {
		web.setWebViewClient(new ModalWebClient(web));
		web.setWebChromeClient(new ModalWebChromeClient(this, mEventBus));
		WebSettings settings = web.getSettings();
		settings.setJavaScriptEnabled(true);
		// Scripts may run but may not open windows on their own.
		settings.setJavaScriptCanOpenWindowsAutomatically(false);
		web.loadUrl(url);
	}

	void onExitClicked() {
		finish();
	}

	private void onOpenInBrowserClicked() {
		// Hands the current page, not the first URL, to any app handling ACTION_VIEW, then
		// finishes, which also posts the closed event.
		Intent i = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(mWeb.getUrl()));
		startActivity(i);
		finish();
	}

	private void onRefreshClicked() {
		mWeb.reload();
	}

	private void onGoForwardClicked() {
		mWeb.goForward();
	}

	private void onGoBackClicked() {
		mWeb.goBack();
	}

	public void setWebView(WebView pWebView) {
		mWeb = pWebView;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		mVideoViewDisplayed = false;
		// mp is unused, so onKeyDown can pass null. The page layout is restored before the chrome
		// client's callback is told the custom view is gone.
		setContentView(mMainContent);
		mCallback.onCustomViewHidden();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		sLogger.e("onError()");
		// Returning false makes the player call its completion listener next, which is this
		// activity, so an error also restores the page.
		return false;
	}

	@Override
	public void onShowVideoView(View view, WebChromeClient.CustomViewCallback callback) {
		sLogger.i("onShowCustomView()");

		// Only a FrameLayout whose focused child is a VideoView is shown. Any other FrameLayout is
		// ignored without a log, and its callback is not kept.
		if (view instanceof FrameLayout) {
			FrameLayout frame = (FrameLayout) view;
			if (frame.getFocusedChild() instanceof VideoView) {
				VideoView video = (VideoView) frame.getFocusedChild();
				video.setOnCompletionListener(this);
				video.setOnErrorListener(this);
				mCallback = callback;
				mVideoViewDisplayed = true;
				setContentView(view);
			}
		} else {
			sLogger.e("Something is wrong?");
		}
	}

	@Override
	public View getVideoLoadingProgressView() {
		// Inflated once and reused on later requests.
		if (mVideoProgressView == null) {
			LayoutInflater inflater = LayoutInflater.from(this);
			mVideoProgressView = inflater.inflate(R.layout.video_loading_progress, null);
		}
		return mVideoProgressView;
	}

	@Override
	public Bitmap getDefaultVideoPoster() {
		if (mDefaultVideoPoster == null) {
			mDefaultVideoPoster = BitmapFactory.decodeResource(this.getResources(), R.drawable.default_video_poster);
		}
		return mDefaultVideoPoster;
	}

	@Override
	public void finish() {
		// Every exit through finish, such as Done or Open in browser, posts the event after the
		// activity is marked finishing.
		super.finish();
		fireModalWebBrowserClosedEvent();
	}

	private void fireModalWebBrowserClosedEvent() {
		mEventBus.post(new ModalWebBrowserClosedEvent());
	}

	public boolean getVideoViewDisplayed() {
		return mVideoViewDisplayed;
	}

}
