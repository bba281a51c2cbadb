/*
 * Shows a full-screen, non-cancelable alert chosen by the launching intent: either a
 * session-extension prompt with a live countdown that reports its outcome through a shared Cordova
 * callback, or a forced-update prompt that sends the user to a store URL or back to the caller.
 * The dialog buttons and the timer end the activity, so each path finishes the activity once the
 * user answers or the time runs out.
 */
package cordova.plugin.sumtotal.generic;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.Window;

import com.samsung.plus.mobile.R;
import com.samsung.plus.mobile.Utility;

import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

public class  AlertActivity extends Activity
{
    private CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_alert);
        getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        if (getActionBar() != null)
        {
            getActionBar().hide();
        }
        // The extra "sessionpopup" equal to 1 selects the countdown prompt; any other value, or
        // its absence, selects the update prompt.
        if (getIntent().getIntExtra("sessionpopup", 0) == 1) {
            sessionExtensionPopUp();
        } else {
            init();
        }
        
    }

    private void sessionExtensionPopUp() {
        // The "data" extra must be a JSON object string; its optional keys title, msg, extend,
        // cancel and duration fill the dialog, with fixed fallback labels when a key is missing.
        String data=getIntent().getStringExtra("data");
        JSONObject obj = null;
        final String message;
        // The callback comes from the Utility singleton and may be null, so every result send
        // below is guarded.
        final CallbackContext callbackContext = Utility.getInstance().getCallbackContext();
        String title;
        try {
            obj = new JSONObject(data);

             title =  obj.has("title")?obj.getString("title"):"Alert";

             message = obj.has("msg")  ? obj.getString("msg") : "Alert";
            String extendLabel = obj.has("extend")  ? obj.getString("extend") : "Alert";
            String cancelLabel = obj.has("cancel")?obj.getString("cancel"):"Cancel";

            // Duration is in milliseconds, so the default of 1000 gives a one-second countdown.
            final int timerInMillis = obj.has("duration") ? obj.getInt("duration")  : 1000;

            // setCancelable(false) blocks back-press dismissal, so only the two buttons or the
            // timer close the dialog.
            final AlertDialog alert = new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setTitle(title)
                    .setCancelable(false)
                    .setPositiveButton(extendLabel, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // countDownTimer is assigned further down but before show, so it is
                            // already set by the time a button can be clicked.
                            countDownTimer.cancel();
                            if (callbackContext != null) {
                                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
                             }

                            finish();
                        }
                    }).setNegativeButton(cancelLabel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            countDownTimer.cancel();
                           finish();
                            if (callbackContext != null) {
                                // Cancel reports ERROR with code 1, which the caller can tell
                                // apart from the timeout code 2 sent in onFinish.
                                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR,1));
                            }

                        }
                    })
                    .create();


            countDownTimer = new CountDownTimer(timerInMillis, 1000) {

                public void onTick(long millisUntilFinished) {

                    // Minutes and seconds are the remainders within the hour and minute; for
                    // 125000 ms, minutes are 2 minus 0 and seconds are 125 minus 120, giving
                    // "02:05".
                    String timer = String.format(
                                    "<center><h3> %02d:%02d </h3></center>"
                                    , TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                                    TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                            TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
                    // The message is re-rendered as HTML on each one-second tick, with the timer
                    // text appended to the original message.
                    alert.setMessage(Html.fromHtml((message+"\n"+timer),Html.FROM_HTML_MODE_COMPACT));
                }

                // On expiry the activity finishes, the dialog is dismissed and ERROR with code 2
                // is reported.
                public void onFinish() {
                    finish();
                    alert.dismiss();
                    if (callbackContext != null) {
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR,2));
                    }
                }
            }.start();


            alert.show();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the forced-update prompt from intent extras; allow_user_legacy defaults to false,
     * which makes the negative button close the whole task.
     */
    private void init(){
        String message = getIntent().getStringExtra("t_force_update_msg");
        String positiveBtnText = getIntent().getStringExtra("t_upgrade");
        final String  storeUrl = getIntent().getStringExtra("store_url");
        String negativeBtnText = getIntent().getStringExtra("t_cancel");
        final boolean allowUser = getIntent().getBooleanExtra("allow_user_legacy",false);

        AlertDialog alert = new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positiveBtnText, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        redirectStore(storeUrl);
                    }
                }).setNegativeButton(negativeBtnText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // When legacy use is allowed, the caller receives RESULT_OK with
                        // force_update_allow_legacy set to true; otherwise finishAffinity closes
                        // this activity and those below it in its task.
                        if(allowUser){
                           Intent intent = new Intent();
                            intent.putExtra("force_update_allow_legacy",true);
                            setResult(RESULT_OK,intent);
                            finish();
                        }
                        else{
                            finishAffinity();
                        }

                    }
                })
                .create();
        alert.show();
    }

    /**
     * With a null URL nothing happens here; otherwise the URL opens in a new task and this task's
     * activities are finished.
     */
    private void redirectStore(String updateUrl) {
        if(updateUrl != null){
            final Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(updateUrl));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finishAffinity();
        }
    }


}
