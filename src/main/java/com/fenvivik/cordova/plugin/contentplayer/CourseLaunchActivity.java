/*
 * Hosts one course in a full-screen WebView configured from launch intent extras, and reports
 * course events to the Cordova side as keep-callback plugin results sent through the
 * CallbackContext held in Globals. onCreate sets the token cookies on the course URL (or leaves
 * header injection to request interception), picks one of two WebViewClients by authoringTool,
 * then loads either the url itself or playerHTML with the url as its base. The page signals the
 * activity by navigating to sumt-* scheme URLs, which the clients turn into init, commit, exit,
 * window-open and xAPI_youTube ready or state-change events. The activity drives the page through
 * evaluateJavascript calls such as getData(), setAuthoringTool and player.seekTo. Leaving runs
 * through onBackPressed, closePlayer and nativeClose, while video courses enter picture-in-picture
 * from onUserLeaveHint, with a broadcast receiver toggling play and pause.
 */
package com.fenvivik.cordova.plugin.contentplayer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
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

public class CourseLaunchActivity extends Activity {

    /**
     * Launch URL from the intent: the cookie target, the base URL for playerHTML and the source of
     * courseUrlHost.
     */
    public String url;
    /**
     * Token sent to the course host only, either as cookies in onCreate or as the sumtauth-header
     * added in shouldInterceptRequest.
     */
    public String esbToken;
    /**
     * Player page markup; an empty value or the literal text "null" makes onCreate load url
     * directly instead.
     */
    public String playerHTML;
    /**
     * Any non-zero value enables the forward button, but the toolbar is only laid out when this or
     * enableBack is exactly 1.
     */
    public Integer enableForward;
    /**
     * Read from the intent in onCreate; no method shown here reads it afterwards.
     */
    private String activityId;
    public Integer enableBack;
    /**
     * Defaults to 1, so downloads are allowed unless the intent passes 0; 0 blocks DownloadManager
     * use and makes openExternally show a refusal message.
     */
    public Integer allowDownloadToDevice;
    public ProgressBar progressBar;

    /**
     * Host token of url, compared case-insensitively by isExternalURL, isExternalLink and the
     * header injection step to decide whether a URL belongs to the course.
     */
    private String courseUrlHost;
    /**
     * Compared against "xAPI_youTube", "launchASPX" and "claro"; the window-open handler can
     * switch it from launchASPX to claro at run time.
     */
    private String authoringTool;
    private WebView webview;
    private RelativeLayout toolbar;
    private Button forwardButton;
    /**
     * View ids let RelativeLayout rules refer to siblings: the back button sits LEFT_OF the
     * forward button and the WebView sits BELOW the toolbar.
     */
    private final static int FORWARDBUTTON_ID = 652;
    private Button backButton;
    private final static int BACKBUTTON_ID = 651;
    private final static int TOOLBAR_ID = 650;
    /**
     * Set by closePlayer before closing; reported as a string in the exit event and makes
     * getYouTubeTime destroy the WebView and finish after replying.
     */
    private boolean nativeExitUsed;
    /**
     * Set only when the user confirms the completion prompt; until then nativeClose neither blanks
     * nor finishes an xAPI_youTube course.
     */
    private boolean isYouTubeCompleted;
    /**
     * Directory part of the last .html/.htm request, used to resolve relative sumt-open URLs; null
     * until such a request is seen.
     */
    private String lastNavigationUrl;
    /**
     * Passed to CustomWebChromeClient when it is built in onCreate; nativeClose sets it to false
     * afterwards.
     */
    private boolean allowPopups;
    /**
     * Set when the page sends sumt-finished, so the delayed step in nativeClose does not report a
     * second exit.
     */
    private boolean finishCalled;
    /**
     * Defaults to true; when false, shouldInterceptRequest fetches GET requests itself to add the
     * token header.
     */
    private boolean isCookieSupported;
    private String langCode;
    /**
     * When true, only tel: and mailto: count as external in non-window-open link checks; when
     * false, any URL on another host also counts.
     */
    private boolean IsExternalScormSupported;
    private boolean isVideoCourse = false;
    /**
     * Becomes true once picture-in-picture is entered, after which finish() brings the launcher
     * task back to the front.
     */
    private boolean isPIPSupported = false;

    /**
     * Built only for non-xAPI_youTube courses, so it stays null for xAPI_youTube and every use
     * checks for null.
     */
    private CustomWebChromeClient customWebChromeClient;
    /**
     * Distinct request codes keep the play and pause PendingIntents separate, since extras alone
     * do not make two PendingIntents differ.
     */
    private int REQUEST_PLAY = 1;
    private int REQUEST_PAUSE = 2;
    /**
     * Action shared by the PendingIntents of the picture-in-picture buttons and the IntentFilter
     * of mReceiver.
     */
    private static final String ACTION_MEDIA_CONTROL = "media_control";
    private static final String ERROR_NO_APPLICATION = "ERROR_NO_APPLICATION";
    private static final String ERROR_DOWNLOADING = "ERROR_DOWNLOADING";
    private static final String EXTRA_CONTROL_TYPE = "control_type";
    private static final int CONTROL_TYPE_PLAY = 1;
    private static final int CONTROL_TYPE_PAUSE = 2;
    /**
     * Created at the end of createViews and reused, so the aspect ratio and actions set earlier
     * stay on it when updatePictureInPictureActions rebuilds the params.
     */
    private PictureInPictureParams.Builder mPictureInPictureParamsBuilder = null;
    /**
     * Registered each time picture-in-picture starts and unregistered when it ends.
     */
    private BroadcastReceiver mReceiver;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh map per launch, so URLs recorded as CSS or font requests by an earlier course
        // are not seen by this one.
        Globals.setIsCSSOrFontRequestMap(new HashMap<String, Boolean>());
        // Stores this instance in shared Globals state, outside this class.
        Globals.setCourseLaunchActivity(this);

        // Screenshot prevention is off unless the intent asks for it.
        Globals.preventScreenshot(this, getIntent().getBooleanExtra("isScreenshotPreventEnabled", false));

        // authoringTool and playerHTML must be present, since onCreate calls equals on both before
        // anything else can set them.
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

        // Reset on every launch so the first exit event reports false unless closePlayer runs.
        nativeExitUsed = false;

        allowPopups = true;
        // Created before createViews, which adds it to the layout, and before the clients are
        // attached below.
        webview = new WebView(this);

        courseUrlHost = getUrlHost(url);

        // Keep the screen on while the course is open
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Settings
        webview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // Course content may be local, so file and content URLs stay readable, while pages loaded
        // from file URLs are still not given access to other origins.
        webview.getSettings().setAllowFileAccessFromFileURLs(true);
        webview.getSettings().setAllowContentAccess(true);
        webview.getSettings().setDomStorageEnabled(true);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setAllowFileAccess(true);
        webview.getSettings().setAllowUniversalAccessFromFileURLs(false);
        // Lets course media start playing without a tap.
        webview.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setDisplayZoomControls(false);
        webview.getSettings().setSupportZoom(true);
        // With multiple windows supported, window.open calls from the page go to the chrome
        // client's onCreateWindow instead of replacing the current page.
        webview.getSettings().setSupportMultipleWindows(true);
        // Cache, history and form data are wiped so each launch starts without leftovers from a
        // previous course.
        webview.clearCache(true);
        webview.clearHistory();
        webview.clearFormData();
        // All four cookies are scoped to the course URL with path "/" and the Secure attribute, so
        // the WebView only sends them over https; when cookies are off the token travels as a
        // header instead.
        if(isCookieSupported){
            CookieManager.getInstance().setCookie(url, "sumtauth-header="+esbToken+"; path=/; SameSite=Strict; Secure");
            CookieManager.getInstance().setCookie(url, "ESBToken="+esbToken+"; path=/; SameSite=Strict; Secure");
            CookieManager.getInstance().setCookie(url, "LCID="+langCode+"; path=/; SameSite=Strict; Secure");
            CookieManager.getInstance().setCookie(url, "HYBRID_CLIENT=true; path=/; SameSite=Strict; Secure");
        }

        // xAPI_youTube courses get a smaller client and no chrome client or download listener;
        // every other authoring tool shares the SCORM/AICC client.
        if (authoringTool.equalsIgnoreCase("xAPI_youTube")) {
            // Youtube Specific Web Client
            webview.setWebViewClient(getXAPIYouTubeWebViewClient());
        } else {
            // Non-YouTube Specific Web Client
            webview.setWebViewClient(getSCORMAndAICCWebViewClient());
            customWebChromeClient = new CustomWebChromeClient(this, allowPopups);
            webview.setWebChromeClient(customWebChromeClient);

            // Set up the Download Listener for non-YouTube courses
            webview.setDownloadListener(new DownloadListener() {
                // Downloads from another host go to the system DownloadManager when allowed;
                // everything else, including every download while IsExternalScormSupported is
                // false, goes through the MIME check and may end in openExternally.
                public void onDownloadStart(String url, String userAgent,
                                            String contentDisposition, String mimetype,
                                            long contentLength) {
                    if (isExternalURL(url) && allowDownloadToDevice != 0) {
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

                        // Add request to Download Manager and initiate the download
                        request.setMimeType(mimetype);
                        request.addRequestHeader("User-Agent", userAgent);
                        request.allowScanningByMediaScanner();
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED); //Notify client once download is completed!
                        // The saved file name is guessed from the URL, the Content-Disposition
                        // header and the MIME type.
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
                        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                        dm.enqueue(request);
                        Toast.makeText(getApplicationContext(), "Downloading File", Toast.LENGTH_LONG).show();
                    } else {
                        isNotSupportedByWebview(url);
                    }
                }
            });
        }

        // ACTUALLY CREATE THE VIEWS
        createViews();

        // ONLY CALLED THE FIRST TIME THE CONTENT PLAYER IS LAUNCHED
        Log.d("CourseLaunchActivity", "loading contentUrl: " + url);
        Log.d("CourseLaunchActivity", "loading playerHTML: " + playerHTML);
        // The intent can carry the text "null" rather than no value, so both cases mean "load the
        // URL itself".
        if (playerHTML.equals("") || playerHTML.equals("null")){               
            // Proxied contentUrl with no supporting player HTML
            webview.loadUrl(url);
        } else {
           String baseURL = url;
           // Using url as base and history URL lets relative paths inside playerHTML resolve
           // against the course location.
           webview.loadDataWithBaseURL(baseURL, playerHTML, "text/html", "UTF-8", baseURL);
        }
    }

    // Sets up the WebViewClient used for SCORM, AICC, and launchASPX
    private WebViewClient getSCORMAndAICCWebViewClient() {
        // Client for every non-xAPI_youTube course: it intercepts requests to add the token,
        // catches sumt-* signals, resolves relative window-open URLs and hands external links and
        // unsupported files to other apps.
        return new WebViewClient()
        {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // This runs on a WebView worker thread rather than the UI thread, which is why
                // closing the player below is posted with runOnUiThread.
                String requestUrl = request.getUrl().toString();

                // Url may be an html page, in which case we save it to lastNavigationUrl
                // We do this to resolve relative paths, we assume everything in the page
                // is relative to the previous url path
                if (requestUrl.endsWith("html") || requestUrl.endsWith("htm") ){
                    // Keeps everything before the last slash, so a request for
                    // .../course/module/page.html leaves .../course/module as the base for later
                    // relative links.
                    lastNavigationUrl = requestUrl.substring(0, requestUrl.lastIndexOf("/"));
                }

                // All other links or mime types that should be handled by an external app
                if (isExternalLink(requestUrl, false) && isWebPage(requestUrl) && !authoringTool.equals("claro")) {
                    // Returning null lets the WebView load the request itself; onLoadResource then
                    // stops it and opens an external app.
                    return null;
                } if (requestUrl.toLowerCase().contains("/learning/app/management/lms_cnt_launchcourse.aspx")) {
                    try{
                        String optionStr = getIntent().getStringExtra("options");
                        if (optionStr!= null && !optionStr.isEmpty()) {
                            JSONObject options = new JSONObject(optionStr);
                            if(options.has("isPlayerInlineSettingEnabled")){
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        closePlayer();
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else {
                	try {
                        // MimeTypeUtils throws NoExtensionException for URLs without an extension,
                        // which simply skips this check.
                        String fileType = MimeTypeUtils.getMimeType(requestUrl);
                        if (notSupportedByWebview(fileType, requestUrl)){
                            // Do not proceed via normal URL loading avenues
                            return null;
                        } else if (isExternalLink(requestUrl, false) && authoringTool.equals("claro")) {
                            Log.d("CourseLaunchActivity", "external claro site is loading in an embedded window");
                            return super.shouldInterceptRequest(view, request);
                        }
                    } catch (MimeTypeUtils.NoExtensionException e) {
                        // The URL does not have an extension, continue with normal URL loading pipeline
                    }
                }

                // Every GET request to the course host must have a Cookie or Header containing the esbToken
                // Intercepting the request allows encoding this Cookie or Header without requiring
                // any Javascript
                // If cookies are not supported, this also allows for custom header injection
                if (isCookieSupported) {
                    return super.shouldInterceptRequest(view, request);
                }

                HttpURLConnection uc = null;
                try {
                    // WebResourceRequest exposes no request body, so a POST cannot be replayed
                    // here and is left to the WebView without the token header.
                    if (request.getMethod().toString().equals("POST")) {
                        // POST requests are passed through without the custom header
                        return super.shouldInterceptRequest(view, request);
                    }

                    // Initialize the GET request with all the headers sent from the first request
                    URL cleanedURL;
                    // The fragment is never sent to a server, so it is cut before opening the
                    // connection; for example page.html#slide3 is fetched as page.html.
                    if (request.getUrl().toString().contains("#")) {
                        cleanedURL = new URL(request.getUrl().toString().substring(0, request.getUrl().toString().indexOf("#")));
                    } else {
                        cleanedURL = new URL(request.getUrl().toString());
                    }

                    uc = (HttpURLConnection) cleanedURL.openConnection();
                    // Copies the WebView's own headers so the manual fetch looks like the request
                    // it replaces.
                    for (Map.Entry<String, String> entry : request.getRequestHeaders().entrySet()) {
                        uc.setRequestProperty(entry.getKey(), entry.getValue());
                    }

                    // Add the sumtauth-header in order to originally supply the esbToken to the CI host, and to no other host
                    if (getUrlHost(cleanedURL.toString()).equalsIgnoreCase(courseUrlHost)) {
                        uc.setRequestProperty("sumtauth-header", esbToken);
                    }
                    
                    Map<String, String> responseHeaders = new HashMap<String,String>();
                    for (Map.Entry<String, List<String>> entry : uc.getHeaderFields().entrySet()) {
                        // Skip if this key is unexpectedly null
                        if (entry.getKey() == null) {
                            continue;
                        }

                        // Format the list of Header Values to be a comma separated list
                        String headerValue = "";
                        List<String> valueList = entry.getValue();
                        Iterator<String> iter = valueList.iterator();

                        if(iter.hasNext()){
                            // Multiple values for one header are joined with commas, so values [a,
                            // b] become "a,b"; an empty list yields "".
                            headerValue += iter.next();
                        }

                        while(iter.hasNext()){
                            headerValue += "," + iter.next();
                        }
                        responseHeaders.put(entry.getKey(), headerValue);
                    }

                    // It's possible the input stream is only available once, in which case multiple calls to getInputStream will fail
                    return new WebResourceResponse(uc.getContentType(), uc.getContentEncoding(), uc.getResponseCode(), uc.getResponseMessage(), responseHeaders, uc.getInputStream());

                } catch(Exception e) {
                    e.printStackTrace();
                    // On any failure the connection is closed and null tells the WebView to load
                    // the request itself.
                    if (uc != null) {
                        uc.disconnect();
                    }
                }
                return null;
            }

            // Page-to-native messages arrive as navigations to sumt-* URLs; every one of them
            // returns true so the WebView never tries to load the custom scheme.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                if (url.startsWith("sumt-init://")) {
                    // The page announces it is ready, and the activity replies with the authoring
                    // tool.
                    setAuthoringToolInDriver();
                    return true;
                } else if (url.startsWith("sumt-commit://")) {
                    // The payload is everything after the prefix, passed on as-is without URL
                    // decoding.
                    String courseData = url.replaceFirst("^(sumt-commit://)", "");
                    Log.d("CourseLaunchActivity", "committing course data: " + courseData);
                    commitData(courseData);
                    return true;
                } else if (url.startsWith("sumt-finished://")) {
                    String courseData = url.replaceFirst("^(sumt-finished://)", "");
                    // The flag must be set before the exit event is sent, so the delayed check in
                    // nativeClose sees it and does not report a second exit.
                    finishCalled = true;
                    Log.d("CourseLaunchActivity", "finished with course data: " + courseData);
                    courseFinished(courseData);
                    return true;
                } else if (url.startsWith("sumt-open://")) {
                    // trigger Window.Open
                    String urlToOpen = url.replaceFirst("^(sumt-open://)", "");
                    Log.d("CourseLaunchActivity", "Window.open: " + urlToOpen);
                    // adjust relative url paths
                    if (isRelativeUrl(urlToOpen)) {
                        // For launchASPX the last character of the course root path is dropped
                        // before the relative URL is appended.
                        if (authoringTool.equals("launchASPX")){
                            urlToOpen = Globals.getCourseRootPath().substring(0, Globals.getCourseRootPath().length() - 1) + urlToOpen;
                        }
                        else {
                            // Navigate relative from the last navigation url
                            if (url.endsWith("html") || url.endsWith("htm") ) {
                                // Falls back to the course root when no .html/.htm request has
                                // been seen yet.
                                String lastNavigationPath = (lastNavigationUrl == null || lastNavigationUrl.isEmpty() ? Globals.getCourseRootPath() : lastNavigationUrl);
                                urlToOpen = lastNavigationPath + '/' + urlToOpen;
                            } else {
                                // Navigate relative to the content root path, anything other than an html
                                // page should be linked from the root because we assume every div is part of a parent page
                                urlToOpen = Globals.getCourseRootPath() + "/" + urlToOpen;
                            }
                        }
                        Log.d("CourseLaunchActivity", "Added course root path to relative url. Result: " + urlToOpen);
                    }


                    if (authoringTool.equals("launchASPX")) {
                        try {
                            // Modern player and datastore URLs switch this activity to claro
                            // handling for the rest of its life and load in place; any other
                            // launchASPX window-open is only reported as a loadStart event.
                            if (urlToOpen.toLowerCase().contains("player/modern.html") || urlToOpen.toLowerCase().contains("learning/datastore")) {
                                authoringTool = "claro";
                                webview.loadUrl(urlToOpen); 
                            } else {
                                CallbackContext callbackContext = Globals.getCallbackContext();
                                if (callbackContext != null) {
                                    JSONObject obj = new JSONObject();
                                    obj.put("type", "loadStart");
                                    obj.put("url", urlToOpen);
                                    PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
                                    result.setKeepCallback(true);
                                    callbackContext.sendPluginResult(result);
                                }
                            }
                            // Returns true even when building the event fails, so the WebView
                            // never navigates to the URL itself in launchASPX mode.
                            return true;
                        } catch (JSONException ignored) {
                            Log.e("CourseLaunchActivity", "URI passed in has caused a JSON error.");
                            return true;
                        }
                    } else if (isExternalLink(urlToOpen, true)) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(urlToOpen));
                            startActivity(intent);
                        } catch (android.content.ActivityNotFoundException e) {
                            Log.e("CourseLaunchActivity", "shouldOverrideUrlLoading No Activity found to handle Intent");
                            handleError(ERROR_NO_APPLICATION);
                        }
                    } else {
                        // Check for non-webview supported mime types
                        try {
                            String fileType = MimeTypeUtils.getMimeType(urlToOpen);
                            if (notSupportedByWebview(fileType, urlToOpen)){
                                // Open the file in the client app
                                openExternally(urlToOpen);
                                return true;
                            }
                        } catch (MimeTypeUtils.NoExtensionException e) {
                            // The URL does not have an extension, continue with normal URL loading pipeline
                        }
                        // Same-host pages are not opened here: the URL and a snapshot from
                        // getData() are sent to the Cordova side, which decides how to open them.
                        javascriptWindowOpen(urlToOpen);
                    }
                    return true;
                } else if (url.startsWith("file:///")) {
                    // Local file pages with this prefix stay inside the WebView.
                    return false;
                } else {
                	// Check if content item is meant to be downloaded
                	if (!url.startsWith("mailto:")) {
                        try {
                            String fileType = MimeTypeUtils.getMimeType(url);
                            if (notSupportedByWebview(fileType, url)){
                                // Download the file
                                openExternally(url);
                                return true;
                            } 
                        } catch (MimeTypeUtils.NoExtensionException e) {
                            // The URL does not have an extension, continue with normal URL loading pipeline
                        }
                   	}
                } 

                // Claro only opens links that came from a hit on the page
                if (authoringTool.equals("claro")){
                    // HitTestResult type 0 is UNKNOWN_TYPE, so only navigations that follow a hit
                    // on a page element are handled here; scripted navigations load in place.
                    if(view.getHitTestResult().getType() > 0) {
                        try {
                            if (!isExternalURL(url) && url.endsWith(".html")) {
                                return false;
                            }

                            String urlToGo = url;
                            if (url.startsWith("file://") && !new URL(url).getHost().equals("")) {
                                urlToGo = url.replaceFirst("file", "https");
                            }
                            Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(urlToGo));
                            startActivity(intent);
                        } catch (ActivityNotFoundException ee) {
                            Log.e("CourseLaunchActivity", "onLoadResource No Activity found to handle Intent");
                            handleError(ERROR_NO_APPLICATION);
                        } catch (Exception ee) {
                            Log.e("CourseLaunchActivity", "onLoadResource Exception occured");
                        }
                        // Every handled claro link returns true, even when no app could open it,
                        // so the WebView does not load it.
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    try {
                        String urlToGo = url;
                        // Outside claro, same-host .html pages load in the WebView, while anything
                        // external or not ending in .html goes to an outside app.
                        if (isExternalURL(url) || !url.endsWith(".html")) {
                            if (url.startsWith("file://") && !new URL(url).getHost().equals("")) {
                                urlToGo = url.replaceFirst("file", "https");
                            }
                            Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(urlToGo));
                            startActivity(intent);
                        } else {
                            return false;
                        }
                    } catch (ActivityNotFoundException ee) {
                        Log.e("CourseLaunchActivity", "onLoadResource No Activity found to handle Intent");
                        handleError(ERROR_NO_APPLICATION);
                    } catch (Exception ee) {
                        Log.e("CourseLaunchActivity", "onLoadResource Exception occured");
                    }
                    return true;
                }
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                // External urls that specifically go against the scheme are loaded in external browser
                if(isExternalLink(url, false) && isWebPage(url) && !authoringTool.equals("claro")) {
                    view.stopLoading();
                    try
                    {
                        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
                        startActivity(intent);
                    } catch(android.content.ActivityNotFoundException e) {
                        Log.e("CourseLaunchActivity", "onLoadResource No Activity found to handle Intent");
                        handleError(ERROR_NO_APPLICATION);
                    }
                }
                else {
                    // Open non-webview supported mime types
                    try {
                        String fileType = MimeTypeUtils.getMimeType(url);
                        // Unsupported file types are stopped in the WebView and offered to the
                        // user through openExternally.
                        if (notSupportedByWebview(fileType, url)){
                            // Stop the loading of the current URL since it is the file data, 
                            // and open the file in the client app
                            view.stopLoading();
                            openExternally(url);
                        } else {
                            super.onLoadResource(view, url);  
                        }              
                    } catch (MimeTypeUtils.NoExtensionException e) {
                        // The URL does not have an extension, continue with normal page load
                        super.onLoadResource(view, url);

                    }
                }
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                // Runs for every finished page, so the spinner disappears after any load.
                progressBar.setVisibility(View.GONE);
                // The view is only hidden by createViews for launchASPX, so the loadscript option
                // runs just once, on the first finished page of a launchASPX course.
                if (webview.getVisibility() == View.GONE) {
                    webview.setVisibility(View.VISIBLE);

                    // Script to evaluate on page load completion
                    try {
                        String optionStr = getIntent().getStringExtra("options");
                        if (optionStr!= null && !optionStr.isEmpty()) {
                            JSONObject options = new JSONObject(optionStr);
                            if(options.has("loadscript")){
                                String scriptStr = options.getString("loadscript");
                                webview.evaluateJavascript("javascript:"+scriptStr,  null);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The only URL schemes we support are http, https, and file
                if (!url.startsWith("http:") && !url.startsWith("https:") && !url.startsWith("file:")) {
                    Log.e("CourseLaunchActivity", "Possible Uncaught/Unknown URI: " + url);

                    // Common url issue amongst all course types
                    String httpUrl = "http://" + url;
                    return;
                }

                try{
                    CallbackContext callbackContext = Globals.getCallbackContext();
                    if (callbackContext != null) {
                        JSONObject obj = new JSONObject();
                        obj.put("type", "loadStart");
                        obj.put("url", url);
                        PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
                        // Keeping the callback lets the same Cordova callback receive the many
                        // later events this activity sends.
                        result.setKeepCallback(true);
                        callbackContext.sendPluginResult(result);
                    }
                } catch (JSONException ignored) {
                    Log.e("CourseLaunchActivity", "URI passed in has caused a JSON error.");
                }
            }
        };
    }

    // Sets up the WebViewClient used for xAPIYouTube
    private WebViewClient getXAPIYouTubeWebViewClient() {
        // Declare this here so it's easy to reference inside of the WebViewClient functions
        final WebView wv = webview;

        return new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("CourseLaunchActivity", "shouldOverrideUrlLoading: " + url);

                if (url.startsWith("sumt-xapi-ready://")) {
                    // Query the current webview height
                    String youTubeHeightScript = "height = " + wv.getContentHeight() + ";";
                    wv.evaluateJavascript(youTubeHeightScript, null);
                    ytReadyCallback();
                    return true;
                } else if (url.startsWith("sumt-xapi-state-change://")) {
                    String state = url.replaceFirst("^(sumt-xapi-state-change://)", "");
                    Log.d("CourseLaunchActivity", "xapi-state-change: " + state);
                    // The state text after the prefix is forwarded unchanged as stateChangeEvent.
                    ytStateChangeCallback(state);
                    return true;
                } else {
                    // Any links other than the requests to get the height
                    // or to trigger the success callback can be ignored
                    return false;
                }

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Unlike the other client, this does not change WebView visibility or run a load
                // script.
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The only URL schemes we support are http, https, and file
                if (!url.startsWith("http:") && !url.startsWith("https:") && !url.startsWith("file:")) {
                    Log.e("CourseLaunchActivity", "Possible Uncaught/Unknown URI: " + url);

                    // Common url issue amongst all course types
                    String httpUrl = "http://" + url;
                    return;
                }

                try{
                    CallbackContext callbackContext = Globals.getCallbackContext();
                    if (callbackContext != null) {
                        JSONObject obj = new JSONObject();
                        obj.put("type", "loadStart");
                        obj.put("url", url);
                        PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
                        result.setKeepCallback(true);
                        callbackContext.sendPluginResult(result);
                    }
                } catch (JSONException ignored) {
                    Log.e("CourseLaunchActivity", "URI passed in has caused a JSON error.");
                }
            }
        };
    }

    /**
     * True only when IsExternalScormSupported is on and the URL has a host token that differs from
     * courseUrlHost; a URL with no second "/"-separated token, such as tel:123, gives a null host
     * and false.
     */
    protected boolean isExternalURL(String url) {
        String urlHost = getUrlHost(url);
        return IsExternalScormSupported && (urlHost != null && !urlHost.equalsIgnoreCase(courseUrlHost));
    }

    /**
     * For a same-host resource with IsExternalScormSupported on, only tel: and mailto: count;
     * window-open requests always use the full host comparison.
     */
    protected boolean isExternalLink(String url, boolean isWindowOpenRequest) {
        if(IsExternalScormSupported && !isWindowOpenRequest) {
            return url.startsWith("tel:") || url.startsWith("mailto:");
        } else { 
            String urlHost = getUrlHost(url);
            Boolean isDifferentHost =  urlHost != null && !urlHost.equalsIgnoreCase(courseUrlHost);
            Boolean isTelOrMail = url.startsWith("tel:") || url.startsWith("mailto:");
            return isDifferentHost || isTelOrMail;
        }
    }

    /**
     * Matches a page by suffix or by a query after the extension, so page.html?x=1 counts but
     * page.html#top does not.
     */
    protected boolean isWebPage(String url) {
        return  (url.endsWith("htm") || url.endsWith("html") 
                || url.contains(".html?") || url.contains(".htm?"));
    }

    /**
     * Records matching URLs in the shared Globals map and returns true for GET requests ending in
     * woff or woff2 or whose Accept header mentions text/css.
     */
    protected boolean isCSSOrFontRequest(WebResourceRequest request) {
        if (request.getMethod().toString().equals("GET")) {
            if (request.getUrl().toString().endsWith("woff") || request.getUrl().toString().endsWith("woff2")) {
                HashMap<String, Boolean> map = Globals.getIsCSSOrFontRequestMap();
                map.put(request.getUrl().toString(), true);
                Globals.setIsCSSOrFontRequestMap(map);
                return true;
            }
            for (Map.Entry<String, String> entry : request.getRequestHeaders().entrySet()) {
                // The header name is compared case-sensitively, so only a key spelled exactly
                // "Accept" is checked.
                if (entry.getKey().equals("Accept")) {
                    if (entry.getValue().contains("text/css")) {
                        HashMap<String, Boolean> map = Globals.getIsCSSOrFontRequestMap();
                        map.put(request.getUrl().toString(), true);
                        Globals.setIsCSSOrFontRequestMap(map);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Reads the map filled by the overload above; a URL never recorded returns false.
     */
    protected boolean isCSSOrFontRequest(String url) {
        Boolean isCSSOrFont = (Boolean) Globals.getIsCSSOrFontRequestMap().get(url);
        return isCSSOrFont != null && isCSSOrFont;
    }

    /**
     * Returns the second non-empty "/"-separated token, or null when the URL has fewer than two;
     * the first token is skipped as the scheme.
     */
    private String getUrlHost(String url) {
        StringTokenizer tk = new StringTokenizer(url, "/");
        if (tk.hasMoreTokens()) {
            tk.nextToken(); // "http:" or "https:"
            if (tk.hasMoreTokens()) {
                return tk.nextToken();
            }
        }
        Log.d("CourseLaunchActivity", "host not found for url " + url);
        return null;
    }

    /**
     * Builds the layout: a holder with the WebView, a centred spinner and an optional toolbar
     * holding back and forward buttons, then applies full-screen window flags.
     */
    private void createViews() {
        RelativeLayout webViewHolder = new RelativeLayout(this);

        progressBar = new ProgressBar(this);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(progressParams);

        toolbar = new RelativeLayout(this);
        toolbar.setId(TOOLBAR_ID);
        toolbar.setBackgroundColor(Color.parseColor("#444444"));
        RelativeLayout.LayoutParams topBarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        toolbar.setLayoutParams(topBarParams);

        forwardButton = new Button(this);
        forwardButton.setId(FORWARDBUTTON_ID);
        RelativeLayout.LayoutParams forwardButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        forwardButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        forwardButton.setLayoutParams(forwardButtonParams);
        forwardButton.setText("\u25BA");
        forwardButton.setTextSize(24.0f);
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
        backButton.setTextSize(24.0f);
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

        // Force full screen
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The no-title feature must be requested before setContentView, which is why this runs
        // before the content is set below.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        RelativeLayout.LayoutParams webviewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Later children draw on top, so the spinner covers the WebView; the toolbar is added only
        // when a flag is exactly 1, and the WebView is then placed below it.
        if (enableBack == 1 || enableForward == 1) {
            webviewParams.addRule(RelativeLayout.BELOW, TOOLBAR_ID);
            webview.setLayoutParams(webviewParams);
            webViewHolder.addView(webview);
            webViewHolder.addView(progressBar);
            webViewHolder.addView(toolbar);
        } else {
            webview.setLayoutParams(webviewParams);
            webViewHolder.addView(webview);
            webViewHolder.addView(progressBar);
        }
        setContentView(webViewHolder);

        if (authoringTool.equalsIgnoreCase("launchASPX")) {
            // launchASPX content stays hidden until onPageFinished makes it visible.
            webview.setVisibility(View.GONE);
        }

        // Created once here; onUserLeaveHint and updatePictureInPictureActions both reuse it.
        mPictureInPictureParamsBuilder = new  PictureInPictureParams.Builder();

    }

    public boolean notSupportedByWebview(String mimeType, String url){
    	// check for null
        if (mimeType != null) {
    		// The extension is the text after the last dot; with no dot lastIndexOf gives -1 and
    		// the whole URL becomes the "extension".
    		int indexDot = url.lastIndexOf(".");
    		String extension = "";
    		if (indexDot < url.length()) {
                extension = url.substring(indexDot+1);
            }
        	// SCROM wrapper. Actual Javascript file associated with extension. Supported by the Webview.
            if ((mimeType.equals("application/octet-stream")) && (extension.equalsIgnoreCase("bin"))) {
                return false;
            } if (mimeType.equals("application/x-javascript") || mimeType.equals("application/json") || mimeType.equals("application/javascript") || mimeType.equals("application/xml")) {
                return false;
            } else if (mimeType.substring(0, mimeType.indexOf("/")).equals("application")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Local file URLs go to the Cordova side with needsDownload "false"; remote files need
     * downloads allowed and a yes in the confirm dialog, which sends needsDownload "true".
     */
    public void openExternally(final String url){
        if (urlIsLocal(url)){
            callOpenAppFromContentPlayer(url, "false");
        } else {
            try {
                if (allowDownloadToDevice == 0){
                    popupMessage(Globals.getLocalizedStrings().getString("t_unauthorized_download_message"));
                } else {
                    Dialog temporaryDownload = new AlertDialog.Builder(this)
                            .setMessage(Globals.getLocalizedStrings().getString("t_temporarily_download_file"))
                            .setIcon(0)
                            .setCancelable(false)
                            .setPositiveButton(Globals.getLocalizedStrings().getString("t_yes"), new Dialog.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    dialog.dismiss();
                                    callOpenAppFromContentPlayer(url, "true");

                                }
                            }).setNegativeButton(Globals.getLocalizedStrings().getString("t_no"), new Dialog.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    dialog.dismiss();
                                }
                            }).create();
                    temporaryDownload.show();
                }
            } catch (JSONException e){
                // A missing localized string aborts the dialog; only a log line is written.
                Log.e("CourseLaunchActivity", "Error fetching string from localizedStrings. " + e.toString());
            }
        }
    }

    public boolean urlIsLocal(String url){
        if(url.toLowerCase().contains("file://".toLowerCase())){
            return true;
        } else {
            return false;
        }
    }

    protected boolean isRelativeUrl(String url) {
        if(url.toLowerCase().contains("file://".toLowerCase()) ||
            url.toLowerCase().contains("http://".toLowerCase()) ||
            url.toLowerCase().contains("https://".toLowerCase())){
                return false;
        } else {
            return true;
        }
    }

    /**
     * The needsDownload flag is sent as the string "true" or "false", not a JSON boolean.
     */
    public void callOpenAppFromContentPlayer(String urlToOpen, String downloadTempFile){
        try
        {
            // create the result
            CallbackContext callbackContext = Globals.getCallbackContext();
            if (callbackContext != null) {
                JSONObject obj = new JSONObject();
                obj.put("type", "openAppFromContentPlayer");
                obj.put("url", urlToOpen);
                obj.put("needsDownload", downloadTempFile);
                PluginResult result = new PluginResult(PluginResult.Status.OK, obj);

                // send the result
                result.setKeepCallback(true);
                callbackContext.sendPluginResult(result);
            }
        } catch(JSONException ignored){}
    }

    /**
     * Unknown error types are ignored; each known type shows one localized popup.
     */
    public void handleError(String errorType) {
        try {
            if (errorType.equals(ERROR_NO_APPLICATION)) {
                popupMessage(Globals.getLocalizedStrings().getString("t_error_no_application"));
            } else if (errorType.equals(ERROR_DOWNLOADING)) {
                popupMessage(Globals.getLocalizedStrings().getString("t_error_download"));
            }
        } catch (JSONException e) {
            Log.e("CourseLaunchActivity", "Error fetching string from localizedStrings. " + e.toString());
        }
    }

    /**
     * The dialog cannot be cancelled by touching outside or pressing back, so only the OK button
     * closes it.
     */
    public void popupMessage(final String message) {
        try {
            Dialog popup = new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setIcon(0)
                    .setCancelable(false)
                    // Use Ok, since Done is not a localized string
                    .setNegativeButton(Globals.getLocalizedStrings().getString("t_ok"), new Dialog.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();
            popup.show();
        } catch (JSONException e) {
            Log.e("CourseLaunchActivity", "Error fetching string from localizedStrings. " + e.toString());
        }
    }

    /**
     * The answer goes back on the given callback: start over calls error with an empty message and
     * resume calls success.
     */
    public void promptYouTubeResume(final CallbackContext callbackContext) {
        try {
            Dialog resumeDialog = new AlertDialog.Builder(this)
                    .setMessage(Globals.getLocalizedStrings().getString("t_resumeorstartover"))
                    .setIcon(0)
                    .setCancelable(false)
                    .setNegativeButton(Globals.getLocalizedStrings().getString("t_startover"), new Dialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            callbackContext.error("");
                        }
                    }).setPositiveButton(Globals.getLocalizedStrings().getString("t_resume"), new Dialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            callbackContext.success();
                        }
                    }).create();
            resumeDialog.show();
        } catch (JSONException e) {
            Log.e("CourseLaunchActivity", "Error fetching string from localizedStrings. " + e.toString());
        }
    }

    /**
     * The completion flag is set before the exit event so a later nativeClose is allowed to blank
     * and finish the xAPI_youTube course.
     */
    public void promptYouTubeComplete() {
        try {
            Dialog resumeDialog = new AlertDialog.Builder(this)
                    .setMessage(Globals.getLocalizedStrings().getString("t_xAPIPlayerCompletionMessage"))
                    .setIcon(0)
                    .setCancelable(false)
                    .setPositiveButton(Globals.getLocalizedStrings().getString("t_ok"), new Dialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            isYouTubeCompleted = true;
                            courseFinished("");
                        }
                    }).create();
            resumeDialog.show();
        } catch (JSONException e) {
            Log.e("CourseLaunchActivity", "Error fetching string from localizedStrings. " + e.toString());
        }
    }

    /**
     * Reloads playerHTML against url using the public fields as they are when the posted task
     * runs, so values assigned before the call take effect; the button states are refreshed from
     * enableBack and enableForward.
     */
    public void redirect() {
        Log.d("CourseLaunchActivity", "loading contentUrl: " + url);
        Log.d("CourseLaunchActivity", "loading playerHTML: " + playerHTML);
        nativeExitUsed = false;

        final CourseLaunchActivity thiz = this;
        thiz.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (enableBack == 0){
                    thiz.backButton.setEnabled(false);
                } else {
                    thiz.backButton.setEnabled(true);
                }

                if (enableForward == 0){
                    thiz.forwardButton.setEnabled(false);
                } else {
                    thiz.forwardButton.setEnabled(true);
                }
                // Unlike onCreate, no history URL is given here.
                thiz.webview.loadDataWithBaseURL(thiz.url, thiz.playerHTML, "text/html", "UTF-8", null);
            }
        });
    }

    /**
     * Posted to the UI thread, so it can be called from any thread.
     */
    public void loadBlank() {
        Log.d("CourseLaunchActivity", "loadBlank()");
        final CourseLaunchActivity thiz = this;
        thiz.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Disable buttons
                thiz.backButton.setEnabled(false);
                thiz.forwardButton.setEnabled(false);
                thiz.webview.loadUrl("about:blank");
            }
        });
    }

    /**
     * Reads the page's data through getData() and sends it with a forward event.
     */
    public void notifyForward() {
        webview.evaluateJavascript("getData();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                // evaluateJavascript returns the result as JSON, so a string result comes quoted;
                // dropping the first and last characters turns "\"abc\"" into abc while escapes
                // inside stay as they were.
                s = s.substring(1);
                s = s.substring(0, s.length() - 1);
                String tempData = s;

                try{
                    CallbackContext callbackContext = Globals.getCallbackContext();
                    if (callbackContext != null) {
                        JSONObject obj = new JSONObject();
                        obj.put("type", "forward");
                        obj.put("tempData", tempData);
                        PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
                        result.setKeepCallback(true);
                        callbackContext.sendPluginResult(result);
                    }
                } catch (JSONException ignored) {
                }
            }
        });

    }

    /**
     * Same as notifyForward, but the event type is back.
     */
    public void notifyBack() {
        webview.evaluateJavascript("getData();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                s = s.substring(1);
                s = s.substring(0, s.length() - 1);
                String tempData = s;

                try{
                    CallbackContext callbackContext = Globals.getCallbackContext();
                    if (callbackContext != null) {
                        JSONObject obj = new JSONObject();
                        obj.put("type", "back");
                        obj.put("tempData", tempData);
                        PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
                        result.setKeepCallback(true);
                        callbackContext.sendPluginResult(result);
                    }
                } catch (JSONException ignored) {
                }
            }
        });
    }

    /**
     * Sends the URL to open together with a getData() snapshot so the Cordova side can open it
     * with the current course state.
     */
    public void javascriptWindowOpen(final String urlToOpen) {
        Log.d("CourseLaunchActivity", "javascriptWindowOpen: " + urlToOpen);
        webview.evaluateJavascript("getData();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                Log.d("CourseLaunchActivity", "onreceivevalue: " + s);
                s = s.substring(1);
                s = s.substring(0, s.length() - 1);
                String tempData = s;            

                try {
                    CallbackContext callbackContext = Globals.getCallbackContext();
                    if (callbackContext != null) {
                        JSONObject obj = new JSONObject();
                        obj.put("type", "javascriptWindowOpen");
                        obj.put("urlToOpen", urlToOpen);
                        obj.put("registrationDataSnapshot", tempData);
                        PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
                        result.setKeepCallback(true);
                        callbackContext.sendPluginResult(result);
                    }
                } catch (JSONException ignored) {}
            }
        });

    }

    public void setAuthoringToolInDriver() {
        // The value is wrapped in single quotes without escaping, so it must not contain a quote.
        String setAuthoringToolStr = "setAuthoringTool(\'" + authoringTool + "\');";
        webview.evaluateJavascript(setAuthoringToolStr, null);
    }

    public void commitData(final String courseData) {
        // An empty commit payload is dropped without sending an event.
        if (courseData.length() <= 0) {
            return;
        }

        try {
            CallbackContext callbackContext = Globals.getCallbackContext();
            if (callbackContext != null) {
                JSONObject obj = new JSONObject();
                obj.put("type", "commit");
                obj.put("courseData", courseData);
                PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
                result.setKeepCallback(true);
                callbackContext.sendPluginResult(result);
            }
        } catch (JSONException ignored) {}
    }

    /**
     * Sends the exit event; nativeExitUsed is sent as the string "true" or "false" to say whether
     * the native close path started the exit.
     */
    public void courseFinished(String courseData) {
        try
        {
            CallbackContext callbackContext = Globals.getCallbackContext();

            if (callbackContext != null) {
                JSONObject obj = new JSONObject();
                obj.put("type", "exit");
                obj.put("courseData", courseData);

                if(nativeExitUsed){
                    obj.put("nativeExitUsed", "true");
                }
                else{
                    obj.put("nativeExitUsed", "false");
                }

                PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
                result.setKeepCallback(true);
                callbackContext.sendPluginResult(result);
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * No payload beyond the event type.
     */
    public void ytReadyCallback() {
        try
        {
            CallbackContext callbackContext = Globals.getCallbackContext();
            if (callbackContext != null) {
                JSONObject obj = new JSONObject();
                obj.put("type", "ytReady");
                PluginResult result = new PluginResult(PluginResult.Status.OK, obj);

                result.setKeepCallback(true);
                callbackContext.sendPluginResult(result);
            }
        } catch (JSONException ignored) {
        }
    }

    public void ytStateChangeCallback(String stateChangeEvent) {
        try
        {
            CallbackContext callbackContext = Globals.getCallbackContext();
            if (callbackContext != null) {
                JSONObject obj = new JSONObject();
                obj.put("type", "ytStateChange");
                obj.put("stateChangeEvent", stateChangeEvent);
                PluginResult result = new PluginResult(PluginResult.Status.OK, obj);

                result.setKeepCallback(true);
                callbackContext.sendPluginResult(result);
            }
        } catch (JSONException ignored) {
        }
    }

    public void seekYouTubeTime(final String youTubeTime) {
        final CourseLaunchActivity thiz = this;
        final WebView wv = webview;

        thiz.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // youTubeTime is placed into the script verbatim, so it must be a numeric
                // expression; seeking is followed by play.
                String seekScript = "player.seekTo(" + youTubeTime + ", true);";
                wv.evaluateJavascript(seekScript, null);
                wv.evaluateJavascript("player.playVideo();", null);
            }
        });       
    }

    /**
     * Replies with the player time as returned by evaluateJavascript; when a native exit is in
     * progress this reply is also what destroys the WebView and finishes an unfinished
     * xAPI_youTube course.
     */
    public void getYouTubeTime(final CallbackContext callbackContext) {
        final CourseLaunchActivity thiz = this;
        thiz.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webview.evaluateJavascript("player.getCurrentTime();", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        Log.d("CourseLaunchActivity", "player.getCurrentTime() = " + s);
                        callbackContext.success(s);
                        if(nativeExitUsed) {
                            webview.destroy();
                            finish();
                        }
                    }
                });
            }
        });
    }

    /**
     * Closes the player: launchASPX reports exit and finishes at once, while other tools are
     * blanked now and, one second later, report exit if the page never sent sumt-finished and then
     * finish; an uncompleted xAPI_youTube course is left open for getYouTubeTime to finish.
     */
    public void nativeClose()
    {
        allowPopups = false;

        final CourseLaunchActivity thiz = this;
        thiz.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (authoringTool.equalsIgnoreCase("launchASPX")) {
                    // The exit event is sent before the WebView is destroyed and the activity
                    // finishes.
                    courseFinished("");
                    thiz.webview.destroy();
                    thiz.finish();
                    if (customWebChromeClient != null) {
                        customWebChromeClient.destroyWebview();
                    }
                } else if (!authoringTool.equalsIgnoreCase("xAPI_youTube") || isYouTubeCompleted) {
                    // Blanking stops course media and scripts during the one-second wait before
                    // the activity is finished.
                    thiz.webview.loadUrl("about:blank");
                    thiz.toolbar.setVisibility(View.GONE);
                }
            }
        });

        if (!authoringTool.equalsIgnoreCase("launchASPX")) {
            // After 1 second, report the exit if courseFinished was not triggered and close the player
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d("CourseLaunchActivity", "nativeClose");

                    // Skipped when the page already sent sumt-finished, so the Cordova side gets
                    // one exit event.
                    if (!finishCalled) {
                        courseFinished("");
                        if (customWebChromeClient != null) {
                            customWebChromeClient.destroyWebview();
                        }
                    }

                    // Same condition as the blanking step, so an xAPI_youTube course that is not
                    // completed keeps its WebView and stays open.
                    if (!authoringTool.equalsIgnoreCase("xAPI_youTube") || isYouTubeCompleted) {
                        thiz.webview.destroy();
                        thiz.finish();
                    }
                }
            }, 1000);
        }
    }

    /**
     * Asks for confirmation when localized strings are available; with none, or if building the
     * dialog throws, the player closes without asking.
     */
    @Override
    public void onBackPressed() {
        try {
            JSONObject obj = Globals.getLocalizedStrings();
            if (obj != null) {
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setMessage(obj.getString("t_confirmation_leave_course"))
                        .setIcon(0)
                        .setCancelable(false)
                        .setPositiveButton(obj.getString("t_yes"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                closePlayer(); 
                            }
                        }).setNegativeButton(obj.getString("t_no"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();
                alertDialog.show();
            } else {
                closePlayer();
            }
        } catch (Exception e) {
            closePlayer();
            Log.e("HardwareExit", "Error on course exit" + e.toString());
        }
        
    }
 
    /**
     * Marks the exit as native before closing, so the exit event and getYouTubeTime see it.
     */
    private void closePlayer(){
        nativeExitUsed = true;
        // For courses flagged isScromCourse the page is asked to close its window instead of
        // calling nativeClose directly.
        if (getIntent().getBooleanExtra("isScromCourse", false)) {
            // Different handling for scorm courses. 
            webview.evaluateJavascript("javascript:window.close()", null);
        } else {
            nativeClose();
        }
    }

    /**
     * Only configuration changes the activity handles itself arrive here; for xAPI_youTube the new
     * orientation is passed to the page's setFrameBounds.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (authoringTool.equals("xAPI_youTube")) {
            String orientation = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";

            String setOrientationStr = "setFrameBounds(0,0,\'" + orientation + "\', 0);";
            webview.evaluateJavascript(setOrientationStr, null);
        }
    }

    /**
     * Used by the download listener for downloads it does not enqueue; URLs without an extension
     * are only logged.
     */
    private void isNotSupportedByWebview(String url){
    	try {
            String fileType = MimeTypeUtils.getMimeType(url);
            if (notSupportedByWebview(fileType, url)){
                // Open the file in the client app
                openExternally(url); 
            }           
        } catch (MimeTypeUtils.NoExtensionException e) {
            // The URL does not have an extension, continue with normal URL loading pipeline
            Log.e("isNotSupportedByWebview", "not a url to a file");
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the keep-screen-on flag set in onCreate.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Called when the user leaves the activity; video courses enter
     * picture-in-picture mode with a pause action.
     */
    @TargetApi(Build.VERSION_CODES.O)
    @Override
    protected void onUserLeaveHint() {
        // Enters picture-in-picture only when the device supports it, the course is a video course
        // and the builder exists; enterPictureInPictureMode throws when the activity cannot do
        // this, which the catch absorbs.
        super.onUserLeaveHint();
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            try {
                if (isVideoCourse && mPictureInPictureParamsBuilder != null) {
                    // Set before entering so that finish() later brings the launcher task forward.
                    isPIPSupported = true;
                    final ArrayList<RemoteAction> actions = new ArrayList<RemoteAction>();
                    // The first action is always pause, sent under REQUEST_PAUSE; the receiver
                    // swaps it for play once pressed.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(this, REQUEST_PAUSE, new Intent(ACTION_MEDIA_CONTROL).putExtra(EXTRA_CONTROL_TYPE, CONTROL_TYPE_PAUSE), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    Icon icon = Icon.createWithResource(this, R.drawable.ic_action_pause);
                    RemoteAction remoteAction = new RemoteAction(icon, "title", "title", pendingIntent);
                    actions.add(remoteAction);
                    mPictureInPictureParamsBuilder.setActions(actions);
                    mPictureInPictureParamsBuilder.setAspectRatio(getPipRatio());
                    enterPictureInPictureMode(mPictureInPictureParamsBuilder.build());
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Aspect ratio used for the picture-in-picture window
     * @return the window width against half of the window height, at most the 2.39:1 that Android allows
     */
    public Rational getPipRatio() {
        // Width capped at 2.39 times half the height: a 1080x2340 window gives 1080:1170, while
        // 2340x1080 gives half-height 540 and width min(2340, 540*239/100 = 1290), so 1290:540.
        int width = getWindow().getDecorView().getWidth();
        int height = getWindow().getDecorView().getHeight();
        return new Rational(Math.min(width, height/2 * 239 / 100), height/2);
    }
    /**
     * Invoked when Picture-in-Picture mode started, resumed,
     * or moved to full screen.
     *
     * param isInPictureInPictureMode true if the activity is in picture-in-picture mode after this change, false otherwise.
     *
     */
    @TargetApi(Build.VERSION_CODES.O)
    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        if(isInPictureInPictureMode) {
            // The same toggle runs on entry and exit, so the video controls attribute flips off
            // while small and back on afterwards.
            webview.evaluateJavascript("var videoTag = document.getElementById(\"mp4VideoPlaceHolder\"); if(videoTag) {\n" +
                    "    if (videoTag.hasAttribute(\"controls\")) {\n" +
                    "     videoTag.removeAttribute(\"controls\")   \n" +
                    "    } else {\n" +
                    "        videoTag.setAttribute(\"controls\",\"controls\")   \n" +
                    "    }\n" +
                    "}", null);
            
            // Pause and play broadcasts from the picture-in-picture button act on the page video,
            // then swap the button to the opposite action.
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent == null || !ACTION_MEDIA_CONTROL.equals(intent.getAction())) {
                        return;
                    }
                    final int controlType = intent.getIntExtra(EXTRA_CONTROL_TYPE, 0);
                    switch (controlType) {
                        case CONTROL_TYPE_PAUSE:
                            webview.evaluateJavascript("document.getElementById(\"mp4VideoPlaceHolder\").pause()", null);
                            updatePictureInPictureActions(R.drawable.ic_action_play, "Play", CONTROL_TYPE_PLAY, REQUEST_PLAY);
                            break;
                        case CONTROL_TYPE_PLAY:
                            webview.evaluateJavascript("var videotag = document.getElementById(\"mp4VideoPlaceHolder\"); videotag.play();", null);
                            updatePictureInPictureActions(R.drawable.ic_action_pause, "Pause", CONTROL_TYPE_PAUSE, REQUEST_PAUSE);
                            break;
                    }
                }
            };
           
            // A new receiver is registered on each entry and unregistered on exit, so at most one
            // is active at a time.
            registerReceiver(mReceiver, new IntentFilter(ACTION_MEDIA_CONTROL), RECEIVER_NOT_EXPORTED);
 
        } else {
            webview.evaluateJavascript("var videoTag = document.getElementById(\"mp4VideoPlaceHolder\"); if(videoTag) {\n" +
                    "    if (videoTag.hasAttribute(\"controls\")) {\n" +
                    "     videoTag.removeAttribute(\"controls\")   \n" +
                    "    } else {\n" +
                    "        videoTag.setAttribute(\"controls\",\"controls\")   \n" +
                    "    }\n" +
                    "}", null);
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }
    /**
     *  Replaces the action shown in the picture-in-picture window
     *  @param iconId the icon that user sees in the pip screen
     *  @param title title and content description of the action
     *  @param controlType the control type sent when the action is clicked
     *  @param requestCode request code of the broadcast pending intent
     */

    @TargetApi(Build.VERSION_CODES.O)
    void updatePictureInPictureActions(int iconId, String title, int controlType, int requestCode) {
        // Replaces the single action and pushes the rebuilt params, keeping the aspect ratio set
        // in onUserLeaveHint.
        if (mPictureInPictureParamsBuilder != null) {
            final ArrayList<RemoteAction> actions = new ArrayList<RemoteAction>();
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, requestCode, new Intent(ACTION_MEDIA_CONTROL).putExtra(EXTRA_CONTROL_TYPE, controlType), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Icon icon = Icon.createWithResource(this, iconId);
            RemoteAction remoteAction = new RemoteAction(icon, title, title, pendingIntent);
            actions.add(remoteAction);
            mPictureInPictureParamsBuilder.setActions(actions);
            setPictureInPictureParams(mPictureInPictureParamsBuilder.build());
        }
    }
    
    @Override
    public void finish() {
        // Every close path ends here; after picture-in-picture the activity may sit in its own
        // task, so the launcher task is brought back.
        super.finish();
        // After picture-in-picture was used, bring the app's launcher task back to the front
        if (isPIPSupported) {
            navToLauncherTask(this);
        }
        
    }

    /**
     * Moves the task started from the launcher to the front
     *  @param context context used to reach the activity manager
     */
    
    public void navToLauncherTask(Context context) {
        // Moves the first app task whose base intent has the LAUNCHER category to the front; if
        // none matches, nothing happens.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.AppTask task : am.getAppTasks()) {
            Intent baseIntent = task.getTaskInfo().baseIntent;
            Set<String> categories = baseIntent.getCategories();
            if (categories != null && categories.contains(Intent.CATEGORY_LAUNCHER)) {
                task.moveToFront();
                break;
            }
        }
    }

}
