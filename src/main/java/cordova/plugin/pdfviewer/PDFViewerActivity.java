/*
 * Shows a PDF full screen through a bundled pdf.js page in a WebView and tells the caller whether
 * a diploma was saved. initView reads the launch intent extras, sets the layout direction, title
 * font and WebView settings, and registers WebViewJavaScriptInterface as "pdfViewer" so the page
 * can report page numbers and loading state back. For diploma requests the page counter is
 * replaced by a download icon that moves the PDF into dest_Dir. Both back paths end in
 * finishActivity, which sets RESULT_OK with isDownloaded, and onDestroy then tears down the
 * WebView.
 */
package cordova.plugin.pdfviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.samsung.plus.mobile.R;
import com.fenvivik.cordova.plugin.contentplayer.Globals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class PDFViewerActivity extends Activity {
    private FontAwesomeTextView downloadIcon;
    /**
     * Becomes true only after the move succeeds and the user taps the confirmation button; it is
     * sent back in finishActivity.
     */
    private boolean isDownloaded = false;
    CustomWebView mWebView;
    private TextView pagination;
    private String requestType;
    /**
     * Written by totalPages from the page script and read by pageChange to build the "n/total"
     * label.
     */
    private int totalPageCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pdfviewer_activity);
        if (getActionBar() != null) {
            getActionBar().hide();
        }
        initView();
        Globals.preventScreenshot(this, getIntent().getBooleanExtra("isScreenshotPreventEnabled", false));
    }

    private void initView() {
        boolean isInRTL = getIntent().getBooleanExtra("isInRTL", false);
        // requestType is read once here, and isDiplomaReq later calls equals on it, so a launch
        // without this extra would throw there. PDFViewer always supplies it, defaulting to
        // "activity".
        this.requestType = getIntent().getStringExtra("requestType");
        if (isInRTL) {
            ViewCompat.setLayoutDirection(findViewById(R.id.pdfviewer_section), View.LAYOUT_DIRECTION_RTL);
        } else {
            ViewCompat.setLayoutDirection(findViewById(R.id.pdfviewer_section), View.LAYOUT_DIRECTION_LTR);
        }
        this.mWebView = findViewById(R.id.webView);
        WebSettings webSettings = this.mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        // The page may read file URLs such as the PDF path, but file pages get no access to other
        // origins.
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        CustomWebView.setWebContentsDebuggingEnabled(false);
        // Exposed to page scripts as the global pdfViewer object, whose calls drive the pagination
        // label and the progress spinner.
        this.mWebView.addJavascriptInterface(new WebViewJavaScriptInterface(this), "pdfViewer");
        // The toolbar button passes false, so it closes without the confirmation prompt that the
        // system back key can show.
        findViewById(R.id.pdfviewer_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PDFViewerActivity.this.navigateToBack(false);
            }
        });
        String filePath = getIntent().getStringExtra("filePath");
        String activityName = getIntent().getStringExtra("activity_name");
        TextView title = findViewById(R.id.pdfviewer_title);
        Typeface typeface = Typeface.createFromAsset(getApplicationContext().getAssets(), "www/assets/fonts/OpenSansRegular.ttf");
        title.setTypeface(typeface);
        title.setText(activityName);
        this.pagination = findViewById(R.id.pagination);
        File pdfFile = new File(filePath);
        preView(pdfFile.getPath());
        if (isInRTL) {
            ((TextView) findViewById(R.id.pdfviewer_back)).setText(R.string.next);
        }
        if (isDiplomaReq()) {
            // Diploma requests swap the page counter for a download icon.
            this.pagination.setVisibility(View.GONE);
            this.downloadIcon = findViewById(R.id.download_icon);
            this.downloadIcon.setVisibility(View.VISIBLE);
            this.downloadIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PDFViewerActivity.this.downloadDiploma();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        navigateToBack(true);
    }

    /**
     * Posting runs loadUrl once the view is attached. The path becomes the query string, encoded
     * except for slashes: /data/my file.pdf gives index.html?/data/my%20file.pdf, with &isTablet
     * appended when that extra is set.
     */
    private void preView(final String path) {
        this.mWebView.post(new Runnable() {
            @Override
            public void run() {
                PDFViewerActivity.this.mWebView.loadUrl("file:///android_asset/www/assets/pdfjs/index.html?" + Uri.encode(path, "/") + (PDFViewerActivity.this.getIntent().getBooleanExtra("isTablet", false) ? "&isTablet" : ""));
            }
        });
    }

    /**
     * Moves the file into desFilePath under its own name and replaces any existing file there:
     * /x/cert.pdf with /sdcard/Download gives /sdcard/Download/cert.pdf. The success dialog
     * appears only if the move returns. An IOException is printed, and isDownloaded stays false.
     */
    private void moveFile(String inputFile, String desFilePath) {
        try {
            Path input = Paths.get(inputFile);
            Path desFile = Paths.get(desFilePath, input.getFileName().toString());
            Files.move(input, desFile, StandardCopyOption.REPLACE_EXISTING);
            showSuccessDialog();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog cannot be cancelled, so isDownloaded is set only through its button, which then
     * leaves the viewer open.
     */
    private void showSuccessDialog() {
        new AlertDialog.Builder(this).setMessage(getIntent().getStringExtra("course_exit_msg")).setCancelable(false).setPositiveButton(getIntent().getStringExtra("ok_text"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                PDFViewerActivity.this.isDownloaded = true;
                dialog.dismiss();
            }
        }).create().show();
    }

    private void downloadDiploma() {
        moveFile(getIntent().getStringExtra("filePath"), getIntent().getStringExtra("dest_Dir"));
    }

    /**
     * For requests that are not diplomas, the system back key asks for confirmation. The positive
     * button finishes, and the negative one only dismisses the dialog so the user stays in the
     * viewer.
     */
    private void navigateToBack(boolean isCourseExit) {
        if (isCourseExit && !isDiplomaReq()) {
            new AlertDialog.Builder(this).setMessage(getIntent().getStringExtra("course_exit_msg")).setCancelable(false).setPositiveButton(getIntent().getStringExtra("ok_text"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    PDFViewerActivity.this.finishActivity();
                }
            }).setNegativeButton(getIntent().getStringExtra("cancel_text"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            }).create().show();
        } else {
            finishActivity();
        }
    }

    private boolean isDiplomaReq() {
        return this.requestType.equals("diploma");
    }

    private void finishActivity() {
        // Lets the pdf.js page run its destroy() before the activity finishes. The result callback
        // is null because nothing waits on it.
        this.mWebView.evaluateJavascript("javascript:destroy()", null);
        Intent intent = new Intent();
        intent.putExtra("isDownloaded", this.isDownloaded);
        // RESULT_OK is the only result code PDFViewer answers.
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is cleared and destroyed after super.onDestroy, so its cache and the history
        // of the viewed file go away with the activity.
        this.mWebView.clearCache(true);
        this.mWebView.clearHistory();
        this.mWebView.destroy();
    }

    public class WebViewJavaScriptInterface {
        private Context context;

        public WebViewJavaScriptInterface(Context context) {
            this.context = context;
        }

        /**
         * JavascriptInterface methods run on a WebView background thread, so each method hops to
         * the UI thread before touching views. For example, pageChange(3) after totalPages(12)
         * shows "3/12". For diploma requests it only shows the download icon again.
         */
        @JavascriptInterface
        public void pageChange(final int pageNumber) {
            new Thread() {
                @Override
                public void run() {
                    PDFViewerActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (PDFViewerActivity.this.isDiplomaReq()) {
                                PDFViewerActivity.this.downloadIcon.setVisibility(View.VISIBLE);
                                return;
                            }
                            String text = pageNumber + "/" + PDFViewerActivity.this.totalPageCount;
                            PDFViewerActivity.this.pagination.setText(text);
                        }
                    });
                }
            }.start();
        }

        @JavascriptInterface
        public void totalPages(final int totalPage) {
            // The count is stored before the UI update is posted, so a later pageChange sees it. A
            // single page shows "1/1" at once, while for other counts the label waits for
            // pageChange.
            PDFViewerActivity.this.totalPageCount = totalPage;
            new Thread() {
                @Override
                public void run() {
                    PDFViewerActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (PDFViewerActivity.this.isDiplomaReq()) {
                                PDFViewerActivity.this.downloadIcon.setVisibility(View.VISIBLE);
                            } else if (totalPage == 1) {
                                PDFViewerActivity.this.pagination.setText("1/1");
                            }
                        }
                    });
                }
            }.start();
        }

        @JavascriptInterface
        public void showProgress() {
            new Thread() {
                @Override
                public void run() {
                    PDFViewerActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PDFViewerActivity.this.mWebView.scrollTo(0, 0);
                            // INVISIBLE keeps the WebView's layout space while the spinner shows.
                            PDFViewerActivity.this.mWebView.setVisibility(View.INVISIBLE);
                            PDFViewerActivity.this.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                        }
                    });
                }
            }.start();
        }

        @JavascriptInterface
        public void hideProgress() {
            new Thread() {
                @Override
                public void run() {
                    PDFViewerActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PDFViewerActivity.this.mWebView.zoomBy(0.02f);
                            PDFViewerActivity.this.mWebView.setVisibility(View.VISIBLE);
                            PDFViewerActivity.this.findViewById(R.id.progressBar).setVisibility(View.GONE);
                        }
                    });
                }
            }.start();
        }
    }
}
