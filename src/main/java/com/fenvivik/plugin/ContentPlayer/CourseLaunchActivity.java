/*
 * Hosts course content full-screen in a WebView, configured from launch Intent extras, and relays
 * what the course does to a Cordova callback context held in Globals. Pages talk back through
 * custom URL schemes (sumt-init, sumt-commit, sumt-finished, sumt-open, and the xAPI ready and
 * state-change schemes). shouldOverrideUrlLoading catches these and turns them into JSON plugin
 * results that keep the callback open. The flags nativeExitUsed, finishCalled and
 * isYouTubeCompleted are shared between the back-button dialog, the exit events and the delayed
 * teardown in nativeClose. For video courses the activity can enter picture-in-picture and drive
 * the page's video through broadcast actions.
 */
package com.fenvivik.plugin.ContentPlayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.DrawableRes;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.util.Rational;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.samsung.plus.mobile.R;
import com.fenvivik.plugin.CustomWebChromeClient;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity registers itself in Globals during onCreate. redirect, loadBlank, seekYouTubeTime,
 * getYouTubeTime and nativeClose post their view work with runOnUiThread, so they can be called
 * from a thread other than the UI thread.
 */
public class CourseLaunchActivity extends Activity {

    /**
     * Defaults to true when the extra is absent. When true, isExternalURL can report another host
     * as external, and isExternalLink counts only tel: and mailto: as external except for
     * sumt-open links.
     */
    private boolean IsExternalScormSupported;
    public ProgressBar progressBar;
    private WebView webview;
    private RelativeLayout toolbar;
    /**
     * Host token of the launch url as returned by getUrlHost. It is compared case-insensitively to
     * decide which links are external and which proxied requests get the auth header.
     */
    private String courseUrlHost;
    public String url;
    public String esbToken;
    public String playerHTML;
    /**
     * A value of 0 disables the matching toolbar button. The toolbar is shown above the web view
     * only when either value is exactly 1, so any other nonzero value leaves the button enabled
     * but off screen.
     */
    public Integer enableForward;
    public Integer enableBack;
    /**
     * Defaults to 1. A value of 0 stops the download listener from queuing files and makes
     * openExternally show the unauthorized message for remote files instead of offering a
     * download.
     */
    public Integer allowDownloadToDevice;
    private String activityId;
    private String authoringTool;
    private Button forwardButton;
    private Button backButton;
    /**
     * Set when the user confirms leaving through the back-button dialog. It is reported in the
     * exit event, and it makes getYouTubeTime destroy the web view and finish after answering;
     * redirect clears it again.
     */
    private boolean nativeExitUsed;
    private boolean isYouTubeCompleted;
    /**
     * Set when the page sends sumt-finished. nativeClose sends its own empty exit event only while
     * this is still false, so the page's exit data is not followed by a second, empty exit event.
     */
    private boolean finishCalled;
    /**
     * Passed to CustomWebChromeClient when it is built in onCreate; nativeClose clears it.
     */
    private boolean allowPopups;
    /**
     * Defaults to true. When true, the token and language are set as cookies for the launch url
     * and the web view fetches resources itself. When false, GET requests are re-issued through
     * HttpURLConnection with a token header instead.
     */
    private boolean isCookieSupported;
    private String langCode;

    /**
     * Fixed view ids let the RelativeLayout rules place the back button left of the forward button
     * and the web view below the toolbar.
     */
    private static final int TOOLBAR_ID = 650;
    private static final int BACKBUTTON_ID = 651;
    private static final int FORWARDBUTTON_ID = 652;

    /**
     * Codes understood by handleError, each mapped to a localized message.
     */
    private static final String ERROR_NO_APPLICATION = "ERROR_NO_APPLICATION";
    private static final String ERROR_DOWNLOADING = "ERROR_DOWNLOADING";

    /**
     * Folder of the last .html or .htm request seen by shouldInterceptRequest; for example, a
     * request for .../unit1/page.html stores .../unit1. Relative sumt-open paths are resolved
     * against it.
     */
    private String lastNavigationUrl;
    /**
     * Set in onUserLeaveHint just before picture-in-picture is requested. finish then brings the
     * launcher task to the front.
     */
    private boolean isPIPSupported = false;

    /**
     * Separate request codes keep the play and pause PendingIntents apart, so the system does not
     * treat them as one intent that replaces the other.
     */
    private int REQUEST_PLAY = 1;
    private int REQUEST_PAUSE = 2;

    /**
     * Action and extra of the broadcast sent by the picture-in-picture buttons. The receiver
     * registered in onPictureInPictureModeChanged filters on the action and switches on the extra.
     */
    private static final String ACTION_MEDIA_CONTROL = "media_control";
    private static final String EXTRA_CONTROL_TYPE = "control_type";

    private static final int CONTROL_TYPE_PLAY = 1;
    private static final int CONTROL_TYPE_PAUSE = 2;

    private BroadcastReceiver mReceiver;
    /**
     * Only courses launched with this extra set may enter picture-in-picture.
     */
    private boolean isVideoCourse = false;

    /**
     * Created in createViews on API 26 and up. It stays null below that, and onUserLeaveHint and
     * updatePictureInPictureActions check for null before using it.
     */
    private PictureInPictureParams.Builder mPictureInPictureParamsBuilder = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts a fresh URL map for this launch before anything loads; the two isCSSOrFontRequest
        // overloads fill and read it.
        Globals.setIsCSSOrFontRequestMap(new HashMap<String, Boolean>());
        Globals.setCourseLaunchActivity(this);

        // The extra goes straight to Globals.preventScreenshot; an absent extra counts as false.
        boolean isScreenShotPreventPluginInstalled = getIntent().getBooleanExtra("isScreenshotPreventEnabled", false);
        Globals.preventScreenshot(this, isScreenShotPreventPluginInstalled);

        // All launch settings come from Intent extras. Missing string extras are null, and url,
        // authoringTool and playerHTML are later dereferenced without a null check, so the
        // launching side must supply them.
        url = getIntent().getStringExtra("url");
        esbToken = getIntent().getStringExtra("esbToken");
        playerHTML = getIntent().getStringExtra("playerHTML");
        enableForward = getIntent().getIntExtra("enableForward", 0);
        enableBack = getIntent().getIntExtra("enableBack", 0);
        activityId = getIntent().getStringExtra("activityId");
        authoringTool = getIntent().getStringExtra("authoringTool");
        allowDownloadToDevice = getIntent().getIntExtra("allowDownloadToDevice", 1);
        isCookieSupported = getIntent().getBooleanExtra("isCookieSupported", true);
        langCode = getIntent().getStringExtra("langCode");
        IsExternalScormSupported = getIntent().getBooleanExtra("IsExternalScormSupported", true);
        isVideoCourse = getIntent().getBooleanExtra("isVideoCourse", false);
        // Exit state starts cleared for this launch, and popups are allowed until nativeClose
        // runs.
        nativeExitUsed = false;
        allowPopups = true;
        // The web view is created here, before createViews, because the settings, cookies, clients
        // and download listener below all act on it.
        webview = new WebView(this);
        courseUrlHost = getUrlHost(url);

        // Keeps the screen on while the course plays; onDestroy clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        WebSettings ws = webview.getSettings();
        // Mixed content mode. This is needed for apps that load on https
        // but have images and media on http; http scripts stay blocked
        webview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // Scripts in locally stored course pages may read neighbouring file urls, while universal
        // access from file urls stays off.
        ws.setAllowFileAccessFromFileURLs(true);
        ws.setAllowContentAccess(true);

        ws.setDomStorageEnabled(true);
        // The course pages are driven through evaluateJavascript calls such as getData(),
        // setAuthoringTool and the YouTube player calls, which need JavaScript enabled.
        ws.setJavaScriptEnabled(true);

        ws.setAllowFileAccess(true);
        ws.setAllowUniversalAccessFromFileURLs(false);
        // Lets media start without a tap, so scripted calls like player.playVideo() and the
        // picture-in-picture play action can start playback.
        ws.setMediaPlaybackRequiresUserGesture(false);

        // support zooming
        ws.setBuiltInZoomControls(true);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        ws.setDisplayZoomControls(false);
        ws.setSupportZoom(true);

        // clear cache and history
        webview.clearCache(true);
        // Each launch starts without cached pages, history or saved form data from an earlier
        // course.
        webview.clearHistory();
        webview.clearFormData();

        // set cookies
        if (isCookieSupported) {
            // Both cookies are set for the launch url with path=/, so every path on that host
            // receives them. A null token or language is concatenated as the text null.
            String esbTokenCookieString = "ESBToken=" + esbToken + "; path=/";
            CookieManager.getInstance().setCookie(url, esbTokenCookieString);
            String langCodeCookieString = "LCID=" + langCode + "; path=/";
            CookieManager.getInstance().setCookie(url, langCodeCookieString);
        }

        // The xAPI YouTube player gets only the slim client, with no chrome client or download
        // listener; every other authoring tool gets the intercepting client, the chrome client and
        // the download listener.
        if (authoringTool.equalsIgnoreCase("xAPI_youTube")) {
            webview.setWebViewClient(getXAPIYouTubeWebViewClient());
        } else {
            webview.setWebViewClient(getSCORMAndAICCWebViewClient());
            webview.setWebChromeClient(new CustomWebChromeClient(this, allowPopups));

            // Runs when the page starts a download. Only files on another host (isExternalURL)
            // with downloads allowed are queued; anything else goes through
            // isNotSupportedByWebview, which may offer the file through openExternally.
            webview.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent,
                                            String contentDisposition, String mimetype,
                                            long contentLength) {
                    if (isExternalURL(url) && allowDownloadToDevice != 0) {
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                        request.setMimeType(mimetype);
                        // pass the user agent on to the download manager
                        request.addRequestHeader("User-Agent", userAgent);
                        request.allowScanningByMediaScanner();
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        // The file name is guessed from the url, Content-Disposition and mime
                        // type, and the file is saved to the public Downloads folder with a
                        // notification that stays after completion.
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
                        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                        dm.enqueue(request);
                        Toast.makeText(getApplicationContext(), "Downloading File", //To notify the Client that the file is being downloaded
                                Toast.LENGTH_LONG).show();
                    } else {
                        isNotSupportedByWebview(url);
                    }
                }
            });

        }

        // createViews runs after the client setup and before any load starts, so progressBar
        // exists by the time onPageFinished hides it.
        createViews();

        // An empty playerHTML, or the literal text null, loads the url directly. Otherwise the
        // supplied HTML is loaded with the url as its base and history url, so relative paths in
        // it resolve against the course location.
        Log.d("CourseLaunchActivity", "loading contentUrl: " + url);
        Log.d("CourseLaunchActivity", "loading playerHTML: " + playerHTML);

        // begin load, use playerHTML if needed
        if (playerHTML.equals("") || playerHTML.equals("null")) {
            // normal load
            webview.loadUrl(url);
        } else {
            // load playerHTML fetched from server
            webview.loadDataWithBaseURL(url, playerHTML, "text/html", "UTF-8", url);
        }
    }

    /**
     * Builds the client for every course that is not the YouTube player. shouldInterceptRequest
     * may fetch resources itself, shouldOverrideUrlLoading turns the sumt- schemes into callback
     * events and routes links, and onLoadResource hands outside pages and unsupported files to
     * other apps.
     */
    private WebViewClient getSCORMAndAICCWebViewClient() {
        return new WebViewClient() {
            @SuppressLint("NewApi")
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                WebResourceResponse response = null;
                // Remembers the folder of each page request. Sub-resources such as images or
                // scripts leave the stored value unchanged.
                if (url.endsWith("html") || url.endsWith("htm")) {
                    lastNavigationUrl = url.substring(0, url.lastIndexOf("/"));
                }
                // external web pages are not intercepted, unless it is claro
                if (isExternalLink(url, false) && isWebPage(url) && !authoringTool.equals("claro")) {
                    //do nothing
                } else {
                    // For every other request, file types the web view cannot render return null,
                    // which lets the web view load them normally; onLoadResource checks the same
                    // condition and hands them to openExternally.
                    try {
                        // getMimeType throws NoExtensionException for urls without a file
                        // extension; those skip both checks below and are loaded like any other
                        // resource.
                        String mimetype = MimeTypeUtils.getMimeType(url);
                        if (notSupportedByWebview(mimetype, url)) {
                            return null;
                        }
                        // external claro pages load in the SCORM web view
                        if (isExternalLink(url, false) && authoringTool.equals("claro")) {
                            // isExternalLink with false compares hosts only when
                            // IsExternalScormSupported is false; otherwise only tel: and mailto:
                            // urls reach this branch.
                            Log.d("CourseLaunchActivity", "external claro site is loading in an embedded window");
                            return super.shouldInterceptRequest(view, request);
                        }
                    } catch (MimeTypeUtils.NoExtensionException e) {
                        //do nothing, can continue
                    }
                    // In cookie mode the default loading is kept. Without cookies, POST requests
                    // still use the default path because a WebResourceRequest exposes no body, and
                    // GET requests are re-issued by hand.
                    if(isCookieSupported) {
                        // the web view sends the authentication cookies itself
                        response = super.shouldInterceptRequest(view, request);
                    } else {
                        HttpURLConnection httpURLConnection = null;
                        try {
                            if (request.getMethod().toString().equals("POST")) {
                                response = super.shouldInterceptRequest(view, request);
                            } else {
                                // The fragment is dropped before connecting because it is never
                                // sent to a server; for example, page.html#slide3 is requested as
                                // page.html.
                                URL cleanedURL = null;
                                if (request.getUrl().toString().contains("#")) {
                                    cleanedURL = new URL(request.getUrl().toString().substring(0, request.getUrl().toString().indexOf("#")));
                                } else {
                                    cleanedURL = new URL(request.getUrl().toString());
                                }
                                httpURLConnection = (HttpURLConnection) cleanedURL.openConnection();
                                // The web view's request headers are copied so the re-issued
                                // request carries the same headers as the original.
                                for (Map.Entry<String, String> e : request.getRequestHeaders().entrySet()) {
                                    httpURLConnection.setRequestProperty(e.getKey(), e.getValue());
                                }
                                // set our auth token, for the course host only
                                if (getUrlHost(cleanedURL.toString()).equalsIgnoreCase(courseUrlHost)) {
                                    httpURLConnection.setRequestProperty("sumtauth-header", esbToken);
                                }
                                HashMap<String, String> responseHeaders = new HashMap<String, String>();

                                // Multi-valued response headers are joined into one
                                // comma-separated value; for example, two values a=1 and b=2
                                // become a=1,b=2. The status-line entry has a null key and is
                                // skipped.
                                for (Map.Entry<String, List<String>> e : httpURLConnection.getHeaderFields().entrySet()) {
                                    if (e.getKey() != null) {
                                        String value = "";
                                        Iterator<String> iter = e.getValue().iterator();
                                        if (iter.hasNext()) {
                                            value += iter.next();
                                            while (iter.hasNext()) {
                                                value += "," + iter.next();
                                            }
                                        }
                                        responseHeaders.put(e.getKey(), value);
                                    }
                                }
                                // Type, encoding, status and body come straight from the
                                // connection. getInputStream throws for error statuses, which
                                // lands in the catch below and leaves response null, so the web
                                // view then loads the url itself.
                                response = new WebResourceResponse(
                                        httpURLConnection.getContentType(),
                                        httpURLConnection.getContentEncoding(),
                                        httpURLConnection.getResponseCode(),
                                        httpURLConnection.getResponseMessage(),
                                        responseHeaders,
                                        httpURLConnection.getInputStream()
                                );
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (httpURLConnection != null) {
                                httpURLConnection.disconnect();
                            }
                        }
                    }
                }
                // A null result tells the web view to load the request normally; a non-null
                // response is used in its place.
                return response;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean handled;
                // On init the page is told which authoring tool launched it, through
                // setAuthoringTool in its script.
                if (url.startsWith("sumt-init://")) {
                    // handle initialize from the SumTotal API
                    setAuthoringToolInDriver();
                    handled = true;
                } else if (url.startsWith("sumt-commit://")) {
                    // handle commit from the SumTotal API
                    // strip protocol, get URL encoded data
                    String urlEncodedData = url.replaceFirst("^(sumt-commit://)", "");
                    Log.d("CourseLaunchActivity", "committing course data: " + urlEncodedData);
                    commitData(urlEncodedData);
                    handled = true;
                } else if (url.startsWith("sumt-finished://")) {
                    // handle finished from the SumTotal API
                    // strip protocol, get URL encoded data
                    String urlEncodedData = url.replaceFirst("^(sumt-finished://)", "");
                    // Marked before courseFinished, so a later nativeClose does not send a second,
                    // empty exit event.
                    finishCalled = true;
                    Log.d("CourseLaunchActivity", "finished with course data: " + urlEncodedData);
                    // pass course data and exit course
                    courseFinished(urlEncodedData);
                    handled = true;
                } else if (url.startsWith("sumt-open://")) {
                    // handle "open" from the SumTotal API
                    // strip protocol
                    String urlToOpen = url.replaceFirst("^(sumt-open://)", "");
                    Log.d("CourseLaunchActivity", "Window.open: " + urlToOpen);
                    // support relative paths
                    if (isRelativeUrl(urlToOpen)) { // check if path is relative
                        if (authoringTool.equals("launchASPX")) {
                            urlToOpen = Globals.getCourseRootPath().substring(0, Globals.getCourseRootPath().length()-1) + urlToOpen;
                        } else {
                            // file URL path from last page loaded
                            String lastUrl = (lastNavigationUrl != null && !lastNavigationUrl.isEmpty()) ? lastNavigationUrl : Globals.getCourseRootPath();
                            // add relative path to course root path
                            urlToOpen = lastUrl + '/' + urlToOpen;
                        }
                        Log.d("CourseLaunchActivity", "Added course root path to relative url. Result: " + urlToOpen);
                    }
                    // open link
                    if (authoringTool.equals("launchASPX")) {
                        // launchASPX courses open nothing in the app here; the resolved url is
                        // reported as a loadStart event on the callback instead.
                        try {
                            CallbackContext callbackContext = Globals.getCallbackContext();
                            JSONObject obj = new JSONObject();

                            obj.put("type", "loadStart");
                            obj.put("url", urlToOpen);

                            PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
                            result.setKeepCallback(true);
                            callbackContext.sendPluginResult(result);
                        } catch (JSONException e) {
                            Log.e("CourseLaunchActivity", "URI passed in has caused a JSON error.");
                        }
                        handled = true;
                    } else {
                        // Passing true forces the host comparison, so a host other than the
                        // course's, or a tel: or mailto: url, goes to another app through
                        // ACTION_VIEW whatever IsExternalScormSupported says.
                        if (isExternalLink(urlToOpen, true)) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(urlToOpen));
                                startActivity(intent);
                            } catch (ActivityNotFoundException ex) {
                                Log.e("CourseLaunchActivity", "shouldOverrideUrlLoading No Activity found to handle Intent");
                                handleError(ERROR_NO_APPLICATION);
                            }
                        } else {
                            // Same-host files the web view cannot render are offered through
                            // openExternally. Everything else is reported as javascriptWindowOpen
                            // along with the page's getData() snapshot.
                            try {
                                String mimetype = MimeTypeUtils.getMimeType(urlToOpen);
                                if (notSupportedByWebview(mimetype, urlToOpen)) {
                                    openExternally(urlToOpen);
                                    return true;
                                }
                            } catch (MimeTypeUtils.NoExtensionException e) {
                                //do nothing, can continue.
                            }
                            javascriptWindowOpen(urlToOpen);
                        }
                        handled = true;
                    }
                } else if (url.startsWith("file:///")) {
                    // allow the web view to handle the request without intervention
                    handled = false;
                } else {
                    // check if mimetype is supported
                    if (!url.startsWith("mailto:")) {
                        // mailto: links skip the file-type check and go straight to the link
                        // routing below.
                        try {
                            String mimetype = MimeTypeUtils.getMimeType(url);
                            if (notSupportedByWebview(mimetype, url)) {
                                openExternally(url);
                                return true;
                            }
                        } catch (MimeTypeUtils.NoExtensionException e) {
                            // do nothing
                        }
                    }
                    // if there is no user interaction in the web view,
                    // then load the url within the web view
                    if (authoringTool.equals("claro") && view.getHitTestResult().getType() <= 0) {
                        // HitTestResult type 0 is UNKNOWN_TYPE, meaning no tap on a link or image
                        // is recorded for this navigation, so claro navigations without user
                        // interaction stay in the view.
                        handled = false;
                    } else {
                        // A url ending in .html that isExternalURL does not flag stays in the
                        // view; anything else, including same-host urls that are not .html pages,
                        // is handed to ACTION_VIEW. isExternalURL is always false when
                        // IsExternalScormSupported is off, so then every .html url stays.
                        try {
                            // check if url is an internal or external link, and if external links are supported
                            if (!isExternalURL(url) && url.endsWith(".html")) {
                                // the url will remain in the web view
                                return false;
                            } else { // external url
                                Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
                                startActivity(intent);
                            }
                        } catch (ActivityNotFoundException ex) { // start activity failed
                            Log.e("CourseLaunchActivity", "onLoadResource No Activity found to handle Intent");
                            handleError(ERROR_NO_APPLICATION);
                        }
                        handled = true;
                    }
                }
                return handled;
            }

            // Runs for each resource the page loads. An outside web page, judged by the same test
            // as in shouldInterceptRequest, stops the load and opens in another app; a file type
            // the view cannot render stops the load and goes to openExternally.
            @Override
            public void onLoadResource(WebView view, String url) {
                if (isExternalLink(url, false) && isWebPage(url) && !authoringTool.equals("claro")) {
                    view.stopLoading();
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        Log.e("CourseLaunchActivity", "onLoadResource No Activity found to handle Intent");
                        handleError(ERROR_NO_APPLICATION);
                    }
                } else {
                    try {
                        String mimetype = MimeTypeUtils.getMimeType(url);
                        if (notSupportedByWebview(mimetype, url)) {
                            view.stopLoading();
                            openExternally(url);
                            return;
                        }
                    } catch (MimeTypeUtils.NoExtensionException e) {
                        //do nothing, can continue.
                    }
                    super.onLoadResource(view, url);
                }
            }

            // The spinner shown by createViews is hidden when a page finishes; nothing in this
            // class shows it again for later loads.
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }

            // Each http, https or file page start is reported on the callback as loadStart with
            // its url; any other scheme is only logged.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                String newloc = url;

                if (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("file:")) {
                    try {
                        CallbackContext callbackContext = Globals.getCallbackContext();
                        JSONObject obj = new JSONObject();

                        obj.put("type", "loadStart");
                        obj.put("url", newloc);

                        PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
                        result.setKeepCallback(true);
                        callbackContext.sendPluginResult(result);
                    } catch (JSONException e) {
                        Log.e("CourseLaunchActivity", "URI passed in has caused a JSON error.");
                    }

                } else {
                    // anything that is not "http" or "https" or "file" may be a plugin, dialer, or other "special link"
                    Log.e("CourseLaunchActivity", "Possible Uncaught/Unknown URI: " + url);
                    newloc = "http://" + newloc;
                }
            }
        };
    }

    /**
     * Client for the xAPI YouTube player. It watches only for the two xAPI schemes and reports
     * page starts, with no request interception, no external-link routing and no file-type checks.
     */
    private WebViewClient getXAPIYouTubeWebViewClient() {

        final WebView wv = webview;

        return new WebViewClient() {

        @SuppressLint("NewApi")
        @Override
        public boolean shouldOverrideUrlLoading (WebView view, String url) {
            boolean handled;

            Log.d("CourseLaunchActivity", "shouldOverrideUrlLoading: " + url);

            if (url.startsWith("sumt-xapi-ready://")) {
                // handle initialize
                // set iframe height to full webview height
                int height = wv.getContentHeight();
                // getContentHeight is measured in CSS pixels, and the value is written into a
                // global height variable of the page.
                String js = "height = " + height + ";";
                wv.evaluateJavascript(js, null);

                // notify that the player is ready
                ytReadyCallback();

                handled = true;
            } else if (url.startsWith("sumt-xapi-state-change://")) {
                // handle state change
                // strip protocol, get state change data
                String state = url.replaceFirst("^(sumt-xapi-state-change://)", "");
                Log.d("CourseLaunchActivity", "xapi-state-change: " + state);
                // pass the current state
                ytStateChangeCallback(state);

                handled = true;
            } else {
                // allow the webview to handle the load
                handled = false;
            }
            return handled;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            String newloc = url;

            if (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("file:")) {
                try {
                    CallbackContext callbackContext = Globals.getCallbackContext();
                    JSONObject obj = new JSONObject();

                    obj.put("type", "loadStart");
                    obj.put("url", newloc);

                    PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
                    result.setKeepCallback(true);
                    callbackContext.sendPluginResult(result);
                } catch (JSONException e) {
                    Log.e("CourseLaunchActivity", "URI passed in has caused a JSON error.");
                }

            } else {
                // anything that is not "http" or "https" or "file" may be a plugin, dialer, or other "special link"
                Log.e("CourseLaunchActivity", "Possible Uncaught/Unknown URI: " + url);
                newloc = "http://" + newloc;
            }
        }
    };
    }

    /**
     * True only when IsExternalScormSupported is on and the url has a host different from the
     * course host, ignoring case. A url with no second slash-separated token has no host and is
     * never external here; for example, tel:123 gives null.
     */
    protected boolean isExternalURL(String url) {
        String host = getUrlHost(url);
        return (IsExternalScormSupported && host != null && !host.equalsIgnoreCase(courseUrlHost) ? true : false);
    }

    /**
     * Worked cases: with support on and the flag false, only tel: and mailto: urls count. With
     * support off, or with the flag true, a url whose host differs from the course host counts
     * too.
     */
    protected boolean isExternalLink(String url, boolean isSumTOpenEvent) {
        boolean isExternal = false;
        if (!IsExternalScormSupported || isSumTOpenEvent) {
            String host = getUrlHost(url);
            Boolean isLocation = host != null && !host.equalsIgnoreCase(courseUrlHost);
            Boolean isAction = url.startsWith("tel:") || url.startsWith("mailto:");
            if (isLocation || isAction) {
                isExternal = true;
            }
        } else {
            if (url.startsWith("tel:") || url.startsWith("mailto:")) {
                isExternal = true;
            }
        }
        return isExternal;
    }

    /**
     * Matches urls ending in htm or html, or containing .html? or .htm? before a query. A
     * fragment, as in page.html#x, does not match.
     */
    protected boolean isWebPage(String url) {
        return url.endsWith("htm") || url.endsWith("html")
                || url.contains(".html?") || url.contains(".htm?");
    }

    /**
     * Only GET requests can match. Fonts are recognised by a woff or woff2 ending, and CSS by a
     * header keyed exactly Accept that contains text/css. Each match is recorded as true in the
     * Globals map under its url, for the string overload to look up later.
     */
    protected boolean isCSSOrFontRequest(WebResourceRequest request) {
        boolean isCssOrFont = false;
        if (request.getMethod().toString().equals("GET")) {
            if (request.getUrl().toString().endsWith("woff") || request.getUrl().toString().endsWith("woff2") /* font check */) {
                HashMap<String, Boolean> isCSSOrFontRequestMap = Globals.getIsCSSOrFontRequestMap();
                isCSSOrFontRequestMap.put(request.getUrl().toString(), true);
                Globals.setIsCSSOrFontRequestMap(isCSSOrFontRequestMap);
                isCssOrFont = true;
            }
            else {
                Map<String, String> header = request.getRequestHeaders();
                for (Map.Entry<String, String> e : header.entrySet()) {
                    if (e.getKey().equals("Accept")) {
                        if (e.getValue().contains("text/css") /* CSS check */) {
                            HashMap<String, Boolean> isCSSOrFontRequestMap = Globals.getIsCSSOrFontRequestMap();
                            isCSSOrFontRequestMap.put(request.getUrl().toString(), true);
                            Globals.setIsCSSOrFontRequestMap(isCSSOrFontRequestMap);
                            isCssOrFont = true;
                            break;
                        }
                    }
                }
            }
        }
        return isCssOrFont;
    }

    /**
     * Lookup only: true just for urls that the request overload recorded; unknown urls give false
     * instead of failing on a null Boolean.
     */
    protected boolean isCSSOrFontRequest(String url) {
        HashMap<String, Boolean> isCSSOrFontRequestMap = Globals.getIsCSSOrFontRequestMap();
        Boolean result = isCSSOrFontRequestMap.get(url);
        return (result != null && result) ? true : false;
    }

    private String getUrlHost(String url) {
        StringTokenizer tokens = new StringTokenizer(url, "/");
        if (tokens.hasMoreTokens()) {
            tokens.nextToken(); // skip the protocol
            if (tokens.hasMoreTokens()) {
                return tokens.nextToken();
            }
        }
        Log.d("CourseLaunchActivity", "host not found for url " + url);
        return null;
    }

    /**
     * Builds the layout in code: the web view, a centered indeterminate spinner, and a toolbar
     * with back and forward buttons. It reads enableBack, enableForward and authoringTool, so
     * onCreate must set them first.
     */
    private void createViews() {
        // This is where we will serve OUR STUFF
        RelativeLayout mainScreen = new RelativeLayout(this);

        progressBar = new ProgressBar(this);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        progressBarParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(progressBarParams);

        // The toolbar and both buttons are always created, even when the toolbar is not added to
        // the screen, so redirect, loadBlank and nativeClose can use them.
        toolbar = new RelativeLayout(this);
        toolbar.setId(TOOLBAR_ID);
        toolbar.setBackgroundColor(Color.parseColor("#444444"));
        RelativeLayout.LayoutParams toolbarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        toolbar.setLayoutParams(toolbarParams);

        forwardButton = new Button(this);
        forwardButton.setId(FORWARDBUTTON_ID);
        RelativeLayout.LayoutParams forwardButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The forward button sits at the right edge, and the back button is placed directly to its
        // left through the LEFT_OF rule on FORWARDBUTTON_ID.
        forwardButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        forwardButton.setLayoutParams(forwardButtonParams);
        forwardButton.setText("\u25BA");
        forwardButton.setTextSize(24);
        forwardButton.setBackgroundColor(Color.parseColor("#444444"));
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyForward();
            }
        });

        if (enableForward == 0) {
            forwardButton.setEnabled(false);
        }

        backButton = new Button(this);
        backButton.setId(BACKBUTTON_ID);
        RelativeLayout.LayoutParams backButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        backButtonParams.addRule(RelativeLayout.LEFT_OF, FORWARDBUTTON_ID);
        backButton.setLayoutParams(backButtonParams);
        backButton.setText("\u25C4");
        backButton.setTextSize(24);
        backButton.setBackgroundColor(Color.parseColor("#444444"));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyBack();
            }
        });

        if (enableBack == 0) {
            backButton.setEnabled(false);
        }

        toolbar.addView(backButton);
        toolbar.addView(forwardButton);

        // requestWindowFeature only works before content is set, which is why it comes before
        // setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        RelativeLayout.LayoutParams webviewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        // Views added later are drawn on top, so the spinner covers the web view. With a toolbar,
        // the web view is placed below it, so the two do not overlap.
        if (enableBack == 1 || enableForward == 1) {
            webviewParams.addRule(RelativeLayout.BELOW, TOOLBAR_ID);
            webview.setLayoutParams(webviewParams);
            mainScreen.addView(webview);
            mainScreen.addView(progressBar);
            mainScreen.addView(toolbar);
        } else {
            webview.setLayoutParams(webviewParams);
            mainScreen.addView(webview);
            mainScreen.addView(progressBar);
        }
        // For launchASPX the layout is built but never shown.
        if(!authoringTool.equalsIgnoreCase("launchASPX")){
            setContentView(mainScreen);
        }
        // The picture-in-picture builder exists only from API 26; below that it stays null and
        // picture-in-picture is never entered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mPictureInPictureParamsBuilder =
                    new PictureInPictureParams.Builder();
        }
    }

    /**
     * True only for application types outside a short list that the web view handles. Worked
     * cases: application/pdf gives true; application/json, any text or image type, and
     * application/octet-stream for a url ending in .bin give false; a null type gives false. The
     * extension is the text after the last dot.
     */
    public boolean notSupportedByWebview(String mimetype, String url) {
        if (mimetype != null) {
            String extension = "";
            int lastDotPosition = url.lastIndexOf(".");
            if (lastDotPosition < url.length()) {
                extension = url.substring(lastDotPosition + 1);
            }
            // binary, script, json and xml content, and anything that is not of type "application", stays in the web view
            if ((mimetype.equals("application/octet-stream") && extension.equalsIgnoreCase("bin"))
                    || mimetype.equals("application/x-javascript")
                    || mimetype.equals("application/json")
                    || mimetype.equals("application/javascript")
                    || mimetype.equals("application/xml")
                    || !mimetype.substring(0, mimetype.indexOf("/")).equals("application")
            ) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Local file urls go straight to the callback as openAppFromContentPlayer with needsDownload
     * false. A remote url is refused with a message when downloads are off; otherwise the user
     * confirms first and it is sent with needsDownload true, while choosing no does nothing.
     */
    public void openExternally(final String url) {
        if(urlIsLocal(url)){
            callOpenAppFromContentPlayer(url, "false");
        } else {
            try {
                if (allowDownloadToDevice == 0) {
                    popupMessage(Globals.getLocalizedStrings().getString("t_unauthorized_download_message"));
                } else {
                    new AlertDialog.Builder(this)
                            .setMessage(Globals.getLocalizedStrings().getString("t_temporarily_download_file"))
                            .setIcon(0)
                            .setCancelable(false)
                            .setPositiveButton(Globals.getLocalizedStrings().getString("t_yes"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                    callOpenAppFromContentPlayer(url, "true");
                                }
                            })
                            .setNegativeButton(Globals.getLocalizedStrings().getString("t_no"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            }).create().show();
                }
            } catch (JSONException e) {
                Log.e("CourseLaunchActivity", "Error fetching string from localizedStrings. " + e.toString());
            }
        }

    }

    public boolean urlIsLocal(String url){
        return (url.toLowerCase().contains("file://".toLowerCase()));
    }

    /**
     * The schemes are matched anywhere in the text and in any case; a tel: or mailto: url contains
     * none of them and so counts as relative.
     */
    protected boolean isRelativeUrl(String url) {
        return (!url.toLowerCase().contains("file://".toLowerCase()) && !url.toLowerCase().contains("http://".toLowerCase()) && !url.toLowerCase().contains("https://".toLowerCase()));
    }

    /**
     * needsDownload is sent as the text true or false, not as a JSON boolean.
     */
    public void callOpenAppFromContentPlayer(String url, String needsDownload){
        try {
            CallbackContext callbackContext = Globals.getCallbackContext();
            JSONObject obj = new JSONObject();
            obj.put("type", "openAppFromContentPlayer");
            obj.put("url", url);
            obj.put("needsDownload", needsDownload);
            PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
        } catch (JSONException e) {
        }
    }

    /**
     * Codes other than the two constants show nothing.
     */
    public void handleError(String error) {
        try {
            if (error.equals(ERROR_NO_APPLICATION)) {
                popupMessage(Globals.getLocalizedStrings().getString("t_error_no_application"));
            } else if (error.equals(ERROR_DOWNLOADING)) {
                popupMessage(Globals.getLocalizedStrings().getString("t_error_download"));
            }
        } catch (JSONException e) {
            Log.e("CourseLaunchActivity", "Error fetching string from localizedStrings. " + e.toString());
        }
    }

    /**
     * The dialog cannot be cancelled, so only its localized OK button closes it.
     */
    public void popupMessage(String message) {
        try {
            new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setIcon(0)
                    .setCancelable(false)
                    .setNegativeButton(Globals.getLocalizedStrings().getString("t_ok"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
        } catch (JSONException e) {
            Log.e("CourseLaunchActivity", "Error fetching string from localizedStrings. " + e.toString());
        }
    }

    /**
     * Answers the callback passed in, not the one from Globals. Start over reports an error with
     * an empty message and Resume reports success, so the caller tells the choice apart by which
     * path fires.
     */
    public void promptYouTubeResume(final CallbackContext callbackContext) {
        try {
            new AlertDialog.Builder(this)
                    .setMessage(Globals.getLocalizedStrings().getString("t_resumeorstartover"))
                    .setIcon(0)
                    .setCancelable(false)
                    .setNegativeButton(Globals.getLocalizedStrings().getString("t_startover"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            callbackContext.error("");
                        }
                    })
                    .setPositiveButton(Globals.getLocalizedStrings().getString("t_resume"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            callbackContext.success();
                        }
                    }).create().show();
        } catch (JSONException e) {
            Log.e("CourseLaunchActivity", "Error fetching string from localizedStrings. " + e.toString());
        }
    }

    /**
     * Confirming marks the video complete, which both stages of nativeClose require before they
     * tear down a YouTube course, and then sends an empty exit event.
     */
    public void promptYouTubeComplete() {
        try {
            new AlertDialog.Builder(this)
                    .setMessage(Globals.getLocalizedStrings().getString("t_xAPIPlayerCompletionMessage"))
                    .setIcon(0)
                    .setCancelable(false)
                    .setPositiveButton(Globals.getLocalizedStrings().getString("t_ok"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            isYouTubeCompleted = true;
                            courseFinished("");
                        }
                    }).create().show();
        } catch (JSONException e) {
            Log.e("CourseLaunchActivity", "Error fetching string from localizedStrings. " + e.toString());
        }
    }

    /* Reloads the player HTML and resets the navigation buttons */
    public void redirect() {
        Log.d("CourseLaunchActivity", "loading contentUrl: " + url);
        Log.d("CourseLaunchActivity", "loading playerHTML: " + playerHTML);

        final Activity activity = this;

        // Clears the exit flag, so an earlier back-button exit does not make getYouTubeTime
        // destroy the activity or mark the next exit event as native.
        nativeExitUsed = false;

        // reload the player HTML
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (enableBack == 0) {
                    backButton.setEnabled(false);
                } else {
                    backButton.setEnabled(true);
                }
                if (enableForward == 0) {
                    forwardButton.setEnabled(false);
                } else {
                    forwardButton.setEnabled(true);
                }
                // Unlike onCreate, this always loads playerHTML, even when it is empty, and passes
                // no history url.
                webview.loadDataWithBaseURL(url, playerHTML, "text/html", "UTF-8", null);
            }
        });
    }

    /**
     * Empties the page without closing; unlike nativeClose it leaves the toolbar visible and the
     * activity open.
     */
    public void loadBlank() {
        Log.d("CourseLaunchActivity", "loadBlank()");
        final Activity activity = this;
        // load a blank page and disable navigation
        activity.runOnUiThread(new Runnable() {
            public void run() {
                backButton.setEnabled(false);
                forwardButton.setEnabled(false);
                webview.loadUrl("about:blank");
            }
        });
    }

    /**
     * Reads the page's getData() result first, so the forward event carries the current course
     * data. evaluateJavascript returns a JSON value, so a string arrives wrapped in double quotes,
     * which the two substring calls strip; for example, "abc" becomes abc, and escapes inside stay
     * as they are.
     */
    public void notifyForward() {
        webview.evaluateJavascript("getData();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                String tempData = s.substring(1);
                tempData = tempData.substring(0, tempData.length() - 1);
                try {
                    CallbackContext callbackContext = Globals.getCallbackContext();
                    JSONObject obj = new JSONObject();
                    obj.put("type", "forward");
                    obj.put("tempData", tempData);
                    PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
                    result.setKeepCallback(true);
                    callbackContext.sendPluginResult(result);
                } catch (JSONException e) {
                }
            }
        });
    }

    /**
     * Same flow as notifyForward, but the event type is back.
     */
    public void notifyBack() {
        webview.evaluateJavascript("getData();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                String tempData = s.substring(1);
                tempData = tempData.substring(0, tempData.length() - 1);
                try {
                    CallbackContext callbackContext = Globals.getCallbackContext();
                    JSONObject obj = new JSONObject();
                    obj.put("type", "back");
                    obj.put("tempData", tempData);
                    PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
                    result.setKeepCallback(true);
                    callbackContext.sendPluginResult(result);
                } catch (JSONException e) {
                }
            }
        });
    }

    /**
     * Sends the url the page asked to open together with the page's getData() snapshot, with the
     * quotes stripped as in notifyForward.
     */
    public void javascriptWindowOpen(final String urlToOpen) {
        Log.d("CourseLaunchActivity", "javascriptWindowOpen: " + urlToOpen);
        webview.evaluateJavascript("getData();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                Log.d("CourseLaunchActivity", "onreceivevalue: " + s);
                String tempData = s.substring(1);
                tempData = tempData.substring(0, tempData.length() - 1);

                try {
                    CallbackContext callbackContext = Globals.getCallbackContext();
                    JSONObject obj = new JSONObject();

                    obj.put("type", "javascriptWindowOpen");
                    obj.put("urlToOpen", urlToOpen);
                    obj.put("registrationDataSnapshot", tempData);

                    PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
                    result.setKeepCallback(true);
                    callbackContext.sendPluginResult(result);
                } catch (JSONException e) {
                }
            }
        });
    }

    /**
     * The tool name is placed between single quotes; for example, claro gives
     * setAuthoringTool('claro');.
     */
    public void setAuthoringToolInDriver() {
        final String js = "setAuthoringTool('" + authoringTool + "');";
        webview.evaluateJavascript(js, null);
    }

    /**
     * Empty data is dropped without an event; anything else is forwarded still URL-encoded as
     * courseData.
     */
    public void commitData(String urlEncodedData) {
        if (urlEncodedData.length() > 0) {
            try {
                CallbackContext callbackContext = Globals.getCallbackContext();
                JSONObject obj = new JSONObject();

                obj.put("type", "commit");
                obj.put("courseData", urlEncodedData);

                PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
                result.setKeepCallback(true);
                callbackContext.sendPluginResult(result);
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Sends the exit event, with nativeExitUsed as the text true or false telling whether the
     * back-button dialog started it. It is called from sumt-finished, from promptYouTubeComplete,
     * and from nativeClose when the page never finished.
     */
    public void courseFinished(String urlEncodedData) {
        try {
            CallbackContext callbackContext = Globals.getCallbackContext();
            JSONObject obj = new JSONObject();

            obj.put("type", "exit");
            obj.put("courseData", urlEncodedData);
            if (nativeExitUsed) {
                obj.put("nativeExitUsed", "true");
            } else {
                obj.put("nativeExitUsed", "false");
            }

            PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
        } catch (JSONException e) {
        }
    }

    /**
     * Event with only a type, sent when the player page signals that it is ready.
     */
    public void ytReadyCallback(){
        try {
            CallbackContext callbackContext = Globals.getCallbackContext();
            JSONObject obj = new JSONObject();

            obj.put("type", "ytReady");

            PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
        } catch (JSONException e) {
        }
    }

    public void ytStateChangeCallback(String stateChangeEvent) {
        try {
            CallbackContext callbackContext = Globals.getCallbackContext();
            JSONObject obj = new JSONObject();

            obj.put("type", "ytStateChange");
            obj.put("stateChangeEvent", stateChangeEvent);
            PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
        } catch (JSONException e) {
        }
    }

    /**
     * The time is pasted into the script unchanged, so it must already be numeric text in seconds.
     * playVideo follows the seek, so seeking also starts playback.
     */
    public void seekYouTubeTime(final String youTubeTime) {
        final WebView thiz = webview;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String js = "player.seekTo(" + youTubeTime + ", true);";
                thiz.evaluateJavascript(js, null);

                js = "player.playVideo();";
                thiz.evaluateJavascript(js, null);
            }
        });
    }

    /**
     * Returns the player's current time through the given callback as the raw evaluateJavascript
     * result. If the user left through the back-button dialog, this read is the last step: the web
     * view is destroyed and the activity finished after answering.
     */
    public void getYouTubeTime(final CallbackContext callbackContext) {
        final Activity activity = this;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webview.evaluateJavascript("player.getCurrentTime();", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        Log.d("CourseLaunchActivity", "player.getCurrentTime() = " + s);
                        callbackContext.success(s);
                        if (nativeExitUsed) {
                            webview.destroy();
                            activity.finish();
                        }
                    }
                });
            }
        });
    }

    /**
     * Closes in two stages. launchASPX is destroyed and finished at once on the UI thread. Other
     * tools first get about:blank and a hidden toolbar, then one second later an empty exit event
     * if none was sent, then destroy and finish. A YouTube course that is not complete skips both
     * stages' teardown, so it stays open after the exit event.
     */
    public void nativeClose() {
        allowPopups = false;
        final Activity activity = this;
        runOnUiThread(new Runnable() {
            public void run() {
                if (authoringTool.equalsIgnoreCase("launchASPX")) {
                    webview.destroy();
                    activity.finish();
                } else {
                    if (authoringTool.equalsIgnoreCase("xAPI_youTube")) {
                        if (!isYouTubeCompleted) {
                            return;
                        }
                    }
                    // clear the webview
                    webview.loadUrl("about:blank");
                    // hide the back/forward buttons
                    toolbar.setVisibility(View.GONE);
                }
            }
        });
        if (!authoringTool.equalsIgnoreCase("launchASPX")) {
            // Give some time for the "about:blank" page to load before destroying the webview.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // destroy webview, tell JS to close
                    Log.d("CourseLaunchActivity", "nativeClose");
                    // Runs a second after the blank page was requested; the empty exit event goes
                    // out only when the page never sent sumt-finished.
                    if (!finishCalled) {
                        // no data committed
                        courseFinished("");
                    }
                    if (authoringTool.equalsIgnoreCase("xAPI_youTube")) {
                        if (!isYouTubeCompleted) {
                            return;
                        }
                    }
                    webview.destroy();
                    activity.finish();
                }
            }, 1000);
        }
    }

    /**
     * Back never leaves directly; it asks for confirmation first. Yes marks a native exit, then a
     * course launched with isScromCourse set closes through the page's window.close(), and any
     * other course goes to nativeClose.
     */
    @Override
    public void onBackPressed() {
        try {
            new AlertDialog.Builder(this)
                    .setMessage(Globals.getLocalizedStrings().getString("t_confirmation_leave_course"))
                    .setIcon(0)
                    .setCancelable(false)
                    .setPositiveButton(Globals.getLocalizedStrings().getString("t_yes"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            nativeExitUsed = true;
                            if (getIntent().getBooleanExtra("isScromCourse", false)) {
                                webview.evaluateJavascript("javascript:window.close()", null);
                            } else {
                                nativeClose();
                            }
                        }
                    })
                    .setNegativeButton(Globals.getLocalizedStrings().getString("t_no"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();
        } catch (JSONException e) {
            Log.e("HardwareExit", "Error on course exit" + e.toString());
        }
    }

    /**
     * Only the YouTube player reacts. The page's setFrameBounds gets the new orientation, for
     * example setFrameBounds(0,0,'landscape', 0);, and any orientation other than landscape is
     * reported as portrait.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (authoringTool.equals("xAPI_youTube")) {

            String orientation = "portrait";
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                orientation = "landscape";
            }
            final String js = "setFrameBounds(0,0,'" + orientation + "', 0);";
            webview.evaluateJavascript(js, null);
        }
    }

    /**
     * Used by the download listener: unsupported file types go to openExternally, and urls without
     * an extension are only logged.
     */
    private void isNotSupportedByWebview(String url) {
        try {
            String mimetype = MimeTypeUtils.getMimeType(url);
            if (notSupportedByWebview(mimetype, url)) {
                openExternally(url);
            }
        } catch (MimeTypeUtils.NoExtensionException e) {
            Log.e("isNotSupportedByWebview", "not a url to a file");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Called when the user leaves the activity, for example with the Home key. A video course on a
     * device with the picture-in-picture feature and API 26 or later enters it with a single pause
     * action and the ratio from getPipRatio.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        boolean isPIPAvailable = getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
        if (isPIPAvailable && isVideoCourse) {
            if (mPictureInPictureParamsBuilder != null) {
                isPIPSupported = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ArrayList<RemoteAction> actions = new ArrayList<>();
                    PendingIntent intent =
                            PendingIntent.getBroadcast(this,
                                    REQUEST_PAUSE,
                                    new Intent(ACTION_MEDIA_CONTROL).putExtra(EXTRA_CONTROL_TYPE,
                                            CONTROL_TYPE_PAUSE),
                                    0);
                    Icon icon = Icon.createWithResource(this, R.drawable.ic_action_pause);
                    actions.add(new RemoteAction(icon,
                            "title",
                            "title",
                            intent));
                    mPictureInPictureParamsBuilder.setActions(actions);
                    mPictureInPictureParamsBuilder.setAspectRatio(getPipRatio());
                    enterPictureInPictureMode(mPictureInPictureParamsBuilder.build());
                }
            }
        }
    }

    /**
     * Integer math on the window size: for 1920x1080, half the height is 540, 540*239/100 is 1290,
     * and the ratio is 1290:540. For a portrait 1080x1920 the width is the smaller value, giving
     * 1080:960.
     */
    @RequiresApi(21)
    public Rational getPipRatio() {
        int width = this.getWindow().getDecorView().getWidth();
        int height = this.getWindow().getDecorView().getHeight();
        // Android allows at most 2.39:1, which a landscape window's width against half its height passes
        Rational ratio = new Rational(Math.min(width, height/2 * 239 / 100), height/2);
        return ratio;
    }

    /**
     * After finishing, if picture-in-picture was requested, the app's launcher task is brought
     * forward on API 21 and up.
     */
    @Override
    public void finish() {
        super.finish();
        if (isPIPSupported) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        navToLauncherTask(CourseLaunchActivity.this);
                    }

        }
    }

    /**
     * Walks this app's tasks and brings the first one whose base intent has the LAUNCHER category
     * to the front; if none has it, nothing moves.
     */
    @RequiresApi(21)
    public void navToLauncherTask(Context appContext) {
        ActivityManager activityManager = (ActivityManager)
                appContext.getSystemService(ACTIVITY_SERVICE);
        assert activityManager != null;
        List<ActivityManager.AppTask> appTasks = activityManager.getAppTasks();
        for (ActivityManager.AppTask task : appTasks) {
            Intent baseIntent = task.getTaskInfo().baseIntent;
            Set<String> categories = baseIntent.getCategories();
            if (categories != null && categories.contains(Intent.CATEGORY_LAUNCHER)) {
                task.moveToFront();
                break;
            }
        }
    }

    /**
     * The same script toggles the video's controls on entry and on exit, so the controls are
     * hidden in the small window only if they were present before entry. A receiver for the play
     * and pause actions exists only while in picture-in-picture.
     */
    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        final String hideOrShowControls = "var videoTag = document.getElementById(\"mp4VideoPlaceHolder\"); if(videoTag) {\n" +
                "    if (videoTag.hasAttribute(\"controls\")) {\n" +
                "     videoTag.removeAttribute(\"controls\")   \n" +
                "    } else {\n" +
                "        videoTag.setAttribute(\"controls\",\"controls\")   \n" +
                "    }\n" +
                "}";
        if (isInPictureInPictureMode) {
            webview.evaluateJavascript(hideOrShowControls, null);
            // A new receiver is created on each entry; it ignores null intents and intents whose
            // action is not media_control.
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent == null
                            || !ACTION_MEDIA_CONTROL.equals(intent.getAction())) {
                        return;
                    }

                    // This is where we are called back from Picture-in-Picture action
                    // items.
                    final int controlType = intent.getIntExtra(EXTRA_CONTROL_TYPE, 0);
                    // Each press swaps the single action: pausing offers Play next and playing
                    // offers Pause next, each with its own request code.
                    switch (controlType) {
                        case CONTROL_TYPE_PLAY:
                            //Play video
                            String js = "var videotag = document.getElementById(\"mp4VideoPlaceHolder\"); videotag.play();";
                            webview.evaluateJavascript(js, null);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                updatePictureInPictureActions(
                                        R.drawable.ic_action_pause, "Pause",
                                        CONTROL_TYPE_PAUSE, REQUEST_PAUSE);
                            }
                            break;
                        case CONTROL_TYPE_PAUSE:
                            //Pause video
                            js = "document.getElementById(\"mp4VideoPlaceHolder\").pause()";
                            webview.evaluateJavascript(js, null);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                updatePictureInPictureActions(
                                        R.drawable.ic_action_play, "Play",
                                        CONTROL_TYPE_PLAY, REQUEST_PLAY);
                            }
                            break;
                    }
                }
            };
            registerReceiver(mReceiver,
                    new IntentFilter(ACTION_MEDIA_CONTROL));
        } else {
            // Out of Picture-in-Picture mode: toggle the video controls back
            // and stop listening for the action items.
            webview.evaluateJavascript(hideOrShowControls, null);
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    /**
     * Update Picture-in-Picture actions using the given icon, title and
     * command code.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    void updatePictureInPictureActions(
            @DrawableRes int iconId, String title, int controlType,
            int requestCode) {
        // Nothing happens without the builder, which exists only on API 26 and up.
        if (mPictureInPictureParamsBuilder == null) return;
        final ArrayList<RemoteAction> actions = new ArrayList<>();

        // This is the PendingIntent that is invoked when a user clicks on the
        // action item.
        final PendingIntent intent =
                PendingIntent.getBroadcast(this, requestCode,
                        new Intent(ACTION_MEDIA_CONTROL).putExtra(
                                EXTRA_CONTROL_TYPE, controlType),
                        0);
        Icon icon = Icon.createWithResource(this, iconId);
        final RemoteAction action =
                new RemoteAction(icon, title, title, intent);
        actions.add(action);

        // This is how you can update action items (or aspect ratio) for
        // Picture-in-Picture mode. Note this call can happen even when the
        // app is not in PiP mode. In that case, the arguments will be used
        // for at the next call of #enterPictureInPictureMode.
        mPictureInPictureParamsBuilder.setActions(actions);
        setPictureInPictureParams(mPictureInPictureParamsBuilder.build());
    }
}
