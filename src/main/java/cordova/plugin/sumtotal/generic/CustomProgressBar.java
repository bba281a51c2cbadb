/*
 * Keeps one shared instance that holds at most one ProgressDialog. Showing a new dialog first
 * dismisses the old one, so repeated calls never stack dialogs.
 */
package cordova.plugin.sumtotal.generic;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * One progress dialog at a time, shown over the given context.
 */
public class CustomProgressBar {

    private static CustomProgressBar customProgressBar;
    private ProgressDialog progressDialog;

    public static synchronized CustomProgressBar getInstance() {
        if (customProgressBar == null) {
            customProgressBar = new CustomProgressBar();
        }
        return customProgressBar;
    }

    public void showProgress(Context context) {
        hideProgress();
        progressDialog = new ProgressDialog(context);
        // The dialog cannot be cancelled by the user, so only hideProgress removes it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // The field is cleared even when the dialog was not showing, so a second hideProgress does
        // nothing.
        progressDialog = null;
    }
}
