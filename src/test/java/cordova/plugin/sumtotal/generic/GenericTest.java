/*
 * Exercises the two dialogs the Generic plugin shows through AlertActivity: the session popup and
 * the force update prompt. Each test calls exec, takes the intent the plugin started from the host
 * activity, builds AlertActivity from it, finds that activity's dialog and presses its buttons.
 * For force update, the activity's result is then handed back to the host to read the answer.
 * Force update relies on remote config put in place by AppTest.sync, and the version comparison is
 * also checked directly through isVersionLower.
 */
package cordova.plugin.sumtotal.generic;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.samsung.plus.mobile.CordovaApp;
import com.samsung.plus.mobile.Utility;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GenericTest {

    /**
     * A fresh host for each test; its messages collect what each callback id receives.
     */
    private final CordovaApp app = new CordovaApp();

    /** The dialog the activity shows (Cordova's own load-error dialog may be shown too). */
    private static AlertDialog dialog(Activity activity) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The dialog's context wraps the activity, so comparing its base context picks the
            // dialog this activity showed.
            if (((ContextWrapper) dialog.getContext()).getBaseContext() == activity) {
                return (AlertDialog) dialog;
            }
        }
        throw new AssertionError("no dialog");
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void click(Activity activity, int button) {
        dialog(activity).getButton(button).performClick();
        CordovaApp.idle();
    }

    /** Starts the AlertActivity the plugin asked for. */
    private static Activity start(Intent intent) {
        return Robolectric.buildActivity(AlertActivity.class, intent).setup().get();
    }

    private AlertDialog popup(String callbackId) throws Exception {
        // The 5000 ms duration drives the countdown checked below: the first text shows 00:04 and
        // the timeout answer comes after five idle seconds.
        app.exec("Generic", "showSessionPopup", callbackId,
                "[{\"title\":\"Session\",\"msg\":\"Expiring\",\"extend\":\"Stay\",\"cancel\":\"Leave\",\"duration\":5000}]");
        return dialog(start(shadowOf(app.activity).getNextStartedActivity()));
    }

    private Activity forceUpdate(String callbackId) throws Exception {
        assertNull(app.exec("Generic", "checkForceUpdate", callbackId, AppTest.TEXTS));
        return start(shadowOf(app.activity).getNextStartedActivityForResult().intent);
    }

    @Test
    public void showSessionPopupAnswersOkOnExtend() throws Exception {
        popup("cb1").getButton(BUTTON_POSITIVE).performClick();
        assertEquals("11 S01 cb1 sOK", app.messages());
    }

    @Test
    public void sessionPopupCountsDownToTimeoutAndCancelAnswersError1() throws Exception {
        AlertDialog dialog = popup("cb1");
        // The expected text is msg, a space, a line break and then the remaining time.
        assertTrue(message(dialog), message(dialog).startsWith("Expiring \n00:04"));
        // Robolectric's paused main looper advances only when told to. Four seconds bring the
        // count to 00:00 without firing the timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(message(dialog), message(dialog).contains("00:00"));
        assertEquals("", app.messages());
        // The fifth second fires the timeout, which sends the answer and dismisses the dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("10 F09 cb1 n2", app.messages());
        assertFalse(dialog.isShowing());

        popup("cb2").getButton(BUTTON_NEGATIVE).performClick();
        assertEquals("10 F09 cb2 n1", app.messages());
    }

    @Test
    public void sessionPopupWithNoCallbackHeldClosesOnCancelAndOnTimeout() {
        // With no callback context held, both cancel and timeout must still finish the activity.
        Utility.getInstance().setCallbackContext(null);
        // The intent is built by hand with the extras the popup path reads, here with a two-second
        // duration.
        Intent intent = new Intent().putExtra("sessionpopup", 1).putExtra("data", "{\"duration\":2000}");
        Activity cancelled = start(intent);
        click(cancelled, BUTTON_NEGATIVE);
        assertTrue(cancelled.isFinishing());
        Activity timedOut = start(intent);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(timedOut.isFinishing());
    }

    @Test
    public void checkForceUpdateAnswersLegacyOnCancelWhenAllowed() throws Exception {
        // Version 1.0.1 with legacy allowed, so cancel is expected to produce an answer instead of
        // just closing.
        AppTest.sync("{\"force_update_required\": true, \"force_update_current_version\": \"1.0.1\", \"force_update_allow_user_legacy\": true}");
        Activity alert = forceUpdate("cb1");
        assertEquals("Update", message(dialog(alert)));
        click(alert, BUTTON_NEGATIVE);
        // The AlertActivity's result goes back to the host so the plugin can turn it into the
        // callback message.
        shadowOf(app.activity).receiveResult(alert.getIntent(), shadowOf(alert).getResultCode(), shadowOf(alert).getResultIntent());
        assertEquals("42 S01 cb1 {\"force_update_allow_legacy\":true}", app.messages());
    }

    @Test
    public void upgradeOpensTheStoreAndCancelWithoutLegacyCloses() throws Exception {
        AppTest.sync("{\"force_update_required\": true, \"force_update_current_version\": \"2.0\", \"force_update_store_url\": \"market://details?id=x\"}");
        Activity alert = forceUpdate("cb1");
        // Upgrade must open the configured force_update_store_url with ACTION_VIEW.
        click(alert, BUTTON_POSITIVE);
        Intent store = shadowOf(alert).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=x", store.getDataString());

        // This config has no force_update_allow_user_legacy, so cancel finishes with
        // RESULT_CANCELED and no message is sent.
        alert = forceUpdate("cb2");
        click(alert, BUTTON_NEGATIVE);
        assertTrue(alert.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(alert).getResultCode());
        assertEquals("", app.messages());
    }

    @Test
    public void updateOnlyForAHigherCurrentVersion() throws Exception {
        // By these cases, parts compare as numbers (2 against 10 makes 1.2 lower than 1.10), and a
        // missing trailing part counts like 0. So 1.0 is lower than 1.0.1, but 1.0.0 is not lower
        // than 1.0.
        assertTrue(Generic.isVersionLower("1.0.0", "9.0.0"));
        assertTrue(Generic.isVersionLower("1.2", "1.10"));
        assertTrue(Generic.isVersionLower("1.0", "1.0.1"));
        assertFalse(Generic.isVersionLower("1.0.0", "1.0"));
        assertFalse(Generic.isVersionLower("2.0.0", "1.10.9"));
        // With 1.0.0 as the current version, the check answers at once instead of returning null
        // and showing the prompt.
        AppTest.sync("{\"force_update_required\": true, \"force_update_current_version\": \"1.0.0\"}");
        assertEquals("11 S01 cb1 sOK", app.exec("Generic", "checkForceUpdate", "cb1", AppTest.TEXTS));
    }
}
