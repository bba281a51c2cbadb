/*
 * WebChromeClient for the course web view that handles JavaScript alerts, fullscreen custom views
 * and new windows. Fullscreen video is laid over the activity's decor view with immersive flags.
 * The earlier UI visibility and orientation are saved first, so hiding restores them. A page's
 * window.open gets a second WebView placed inside the calling view; it stays until the page inside
 * closes it or destroyWebview is called, and only the latest one is referenced.
 */
package com.fenvivik.cordova.plugin.contentplayer;

import android.app.Activity;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public class CustomWebChromeClient extends WebChromeClient {

	/**
	 * Non-null while a fullscreen view is shown; onShowCustomView uses it to tell a first call
	 * from a repeated one.
	 */
	private View mCustomView;
    /**
     * This and the orientation below are saved on show and put back on hide.
     */
    private int mOriginalSystemUiVisibility;
    private int mOriginalOrientation;
    private CustomViewCallback mCustomViewCallback;
    protected FrameLayout mFullscreenContainer;
	/**
	 * Holds only the most recent popup. A second onCreateWindow replaces the reference, leaving
	 * the earlier popup out of destroyWebview's reach.
	 */
	private WebView newWebView;
	private Activity courseLaunchActivity;
	/**
	 * When false, page alerts are cancelled without a dialog.
	 */
	private boolean allowPopups;


	/**
	 * Clears the popup's form data, cache and history, detaches it from its parent and destroys
	 * it. Nulling the field makes a second call do nothing.
	 */
	public void destroyWebview() {
		if (newWebView != null) {
			newWebView.clearFormData();
			newWebView.clearCache(true);
			newWebView.clearHistory();
			if (newWebView.getParent() != null) {
				((ViewGroup) newWebView.getParent()).removeView(newWebView);
			}
			newWebView.destroy();
			newWebView = null;
		}

	}
	public CustomWebChromeClient(Activity activity, boolean allowPopups) {
		super();

		this.courseLaunchActivity = activity;
		this.allowPopups = allowPopups;
	}
	@Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result)
    {
		if(allowPopups) {
			return super.onJsAlert(view, url, message, result);
		}
		else
		{
			// Cancelling the result and returning true marks the alert as handled, so no dialog
			// appears and the page script continues.
			result.cancel();
			return true;
		}
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {

        // super runs on every call, before the repeat check.
        super.onShowCustomView(view, callback);
        // A show request while a view is already up is treated as a request to leave fullscreen.
        if (mCustomView != null) {
            onHideCustomView();
            return;
        }
        mCustomView = view;
        mOriginalSystemUiVisibility = courseLaunchActivity.getWindow().getDecorView().getSystemUiVisibility();
        mOriginalOrientation = courseLaunchActivity.getRequestedOrientation();
        // The decor view is cast to FrameLayout so the custom view can be added at full size on
        // top of the activity's content.
        mCustomViewCallback = callback;
        ((FrameLayout)courseLaunchActivity.getWindow().getDecorView()).addView(mCustomView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Hides system bars in immersive mode; mOriginalSystemUiVisibility, saved above, is what
        // onHideCustomView restores.
        courseLaunchActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    /**
     * Expects a shown custom view. It removes the view, restores the saved UI flags and
     * orientation, then notifies the stored callback and clears it so the next show starts fresh.
     */
    @Override
    public void onHideCustomView() {
        super.onHideCustomView();
        ((FrameLayout)courseLaunchActivity.getWindow().getDecorView()).removeView(this.mCustomView);
        this.mCustomView = null;
        courseLaunchActivity.getWindow().getDecorView().setSystemUiVisibility(this.mOriginalSystemUiVisibility);
        courseLaunchActivity.setRequestedOrientation(this.mOriginalOrientation);
        this.mCustomViewCallback.onCustomViewHidden();
        this.mCustomViewCallback = null;
    }

	@Override
	public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture,
								  Message resultMsg)
	{
		  // The popup keeps JavaScript, DOM storage and file access, but file URLs may not read
		  // other files or other origins. Pinch zoom works with no on-screen controls.
		  newWebView = new WebView(courseLaunchActivity);
		  newWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
		          ViewGroup.LayoutParams.MATCH_PARENT));
		  newWebView.getSettings().setJavaScriptEnabled(true);
		  newWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
	      newWebView.getSettings().setAllowFileAccessFromFileURLs(false);
	      newWebView.getSettings().setAllowContentAccess(true);
	      newWebView.getSettings().setDomStorageEnabled(true);
	      newWebView.getSettings().setJavaScriptEnabled(true);
	      newWebView.getSettings().setAllowFileAccess(true);
	      newWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
	      newWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
		  newWebView.getSettings().setBuiltInZoomControls(true);
		  newWebView.getSettings().setDisplayZoomControls(false);
		  newWebView.getSettings().setSupportZoom(true);
		  // The popup is added as a child of the WebView that opened it, filling it.
		  view.addView(newWebView);
		  // Handing the new view back through the transport message, and sending it, lets the
		  // page's window.open load into the popup.
		  WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
          transport.setWebView(newWebView);
          resultMsg.sendToTarget();
          // Every link in the popup loads inside the popup itself.
          newWebView.setWebViewClient(new WebViewClient() {
			 @Override
			 public boolean shouldOverrideUrlLoading(WebView view, String url) {
                  view.loadUrl(url);
                  return true;
			 }
		 });
		  // The pop-up page closing its own window takes the pop-up off the course view.
		  newWebView.setWebChromeClient(new WebChromeClient() {
			 @Override
			 public void onCloseWindow(WebView window) {
				 if (window == newWebView) {
					 destroyWebview();
				 }
			 }
		 });
		  // Returning true reports that a window was created.
		  return true;
	}
}
