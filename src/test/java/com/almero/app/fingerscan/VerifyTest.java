/*
 * Walks the verify path the way another app would. FingerScanActivity is started, Fingers.next
 * picks the activity it started for a result, start() launches that intent and lets the delayed
 * sensor request run, and swipes then drive the outcome. Results are carried back by hand with
 * receiveResult, so tests check both the verify screen's result code and what the caller relays.
 * Setup and teardown keep the bumper attached and secret mode off, so a test that turns secret
 * mode on cannot leak it.
 */
package com.almero.app.fingerscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemProperties;
import android.view.View;
import android.widget.TextView;

import com.crucialtec.biometric.FingerprintHandler;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Verify a finger for a caller, FingerScanActivity then FingerScanVerifyActivity. */
@RunWith(RobolectricTestRunner.class)
public class VerifyTest {
    /**
     * The result code the verify screen sets on a match, which the caller passes on unchanged.
     */
    private static final int VERIFY_OK = 31;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void bumperOnAndBattery() {
        SystemProperties.set("persist.finger.bumper.state", "1");
        SystemProperties.set("persist.vega.secretmode", "0");
        // Fingers.battery sets up the battery state that every verify test starts from.
        Fingers.battery();
    }

    @After
    public void sensorBack() {
        SystemProperties.set("persist.vega.secretmode", "0");
        Fingers.resetSensor();
    }

    @Test
    public void enrolledFingerSwipedReturns31ToTheCaller() {
        // Enrols finger A at slot 0 with a PIN.
        Fingers.enrolWithPin(0, "A");
        FingerScanActivity caller = Robolectric.buildActivity(FingerScanActivity.class).setup().get();
        // Fails unless the caller's next activity started for a result is the verify screen.
        IntentForResult verify = Fingers.next(caller, FingerScanVerifyActivity.class);
        FingerScanVerifyActivity screen = start(verify);
        Fingers.swipe("A");
        assertEquals(VERIFY_OK, shadowOf(screen).getResultCode());
        // Handing the verify result to the caller makes it finish with the same code.
        shadowOf(caller).receiveResult(verify.intent, VERIFY_OK, null);
        assertEquals(VERIFY_OK, shadowOf(caller).getResultCode());
        assertTrue(caller.isFinishing());
    }

    @Test
    public void mismatchAndFaultShowTheirTextAndCount() {
        Fingers.enrolWithPin(0, "A");
        start(Fingers.next(Robolectric.buildActivity(FingerScanActivity.class).setup().get(), FingerScanVerifyActivity.class));
        // The dialog is fetched once before the swipes, and each failure updates the texts of that
        // same dialog.
        Dialog shown = ShadowDialog.getLatestDialog();
        Fingers.swipe("B");
        assertEquals(app.getString(R.string.txt_verify_error_mismatch), text(shown, R.id.verify_tv));
        // The counter joins the failure number to a resource suffix: count after the first failure
        // and count2 after the second.
        assertEquals("1" + app.getString(R.string.count), text(shown, R.id.alert_sub));
        // SHORT is a swipe shown with its own too-short error text.
        Fingers.swipe(FingerprintHandler.SHORT);
        assertEquals(app.getString(R.string.txt_verify_error_short), text(shown, R.id.verify_tv));
        assertEquals("2" + app.getString(R.string.count2), text(shown, R.id.alert_sub));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void dialogTextReadsOnTheDialog() {
        Fingers.enrolWithPin(0, "A");
        start(Fingers.next(Robolectric.buildActivity(FingerScanActivity.class).setup().get(), FingerScanVerifyActivity.class));
        View window = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        Bitmap screen = Fingers.drawn(window);
        for (int id : new int[] {R.id.verify_tv, R.id.verify_tv_sub}) {
            TextView text = (TextView) window.findViewById(id);
            int[] at = new int[2];
            text.getLocationInWindow(at);
            // The ground is the pixel one in from the text view's left edge, at its vertical
            // middle. The text colour must reach a contrast ratio of 3 against it.
            int ground = screen.getPixel(at[0] + 1, at[1] + text.getHeight() / 2);
            assertTrue(Fingers.contrast(text.getCurrentTextColor(), ground) >= 3);
        }
    }

    @Test
    public void fiveMissesOfferTheBackupLockWhichVerifies() {
        Fingers.enrolWithPin(0, "A");
        FingerScanVerifyActivity screen = start(Fingers.next(Robolectric.buildActivity(FingerScanActivity.class).setup().get(),
                FingerScanVerifyActivity.class));
        // Five swipes of an unenrolled finger bring up the retry dialog titled for five failures.
        for (int i = 0; i < 5; i++) {
            Fingers.swipe("B");
        }
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.txt_verify_5_fail_popup_title), shadowOf(retry).getTitle().toString());
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Confirming the dialog starts the backup password screen for a result. RESULT_OK from
        // there gives the verify screen the same 31 as a matching finger.
        IntentForResult backup = Fingers.next(screen, FingerScanConfirmLockPassword.class);
        shadowOf(screen).receiveResult(backup.intent, Activity.RESULT_OK, null);
        assertEquals(VERIFY_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void noFingerEnrolledLeadsThroughEmptyDataDialogAndHelpToRegistration() {
        FingerScanActivity caller = Robolectric.buildActivity(FingerScanActivity.class).setup().get();
        // With nothing enrolled, the caller opens the empty-data dialog rather than the verify
        // screen.
        AlertDialog empty = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.empty_data_dlg_titile), shadowOf(empty).getTitle().toString());
        empty.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        IntentForResult help = Fingers.next(caller, FingerScanHelpActivity.class);
        FingerScanHelpActivity helpScreen = Robolectric.buildActivity(FingerScanHelpActivity.class, help.intent).setup().get();
        // The help screen's neutral button cancels it. Handing that cancel back sends the caller
        // on to registration.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(helpScreen).getResultCode());
        shadowOf(caller).receiveResult(help.intent, Activity.RESULT_CANCELED, null);

        IntentForResult enrol = Fingers.next(caller, FingerScanRegisterActivity.class);
        Robolectric.buildActivity(FingerScanRegisterActivity.class, enrol.intent).setup();
        ShadowLooper.idleMainLooper();
        assertTrue(FingerprintHandler.swipe("A")); // registration waits for the first swipe
    }

    @Test
    public void fromSettingsWithUnmappedTypesShowsTheGenericEmptyDataDialog() {
        // With dialog_type and lock_type both 0, the empty-data dialog shows the generic title and
        // message.
        Intent settings = new Intent(app, FingerScanActivity.class).putExtra("from_setting", true)
                .putExtra("dialog_type", 0).putExtra("lock_type", 0);
        Robolectric.buildActivity(FingerScanActivity.class, settings).setup();
        AlertDialog empty = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.empty_data_dlg_titile), shadowOf(empty).getTitle().toString());
        assertEquals(app.getString(R.string.empty_data_dlg_message), shadowOf(empty).getMessage().toString());
    }

    @Test
    public void secretModeFlagsReachVerify() {
        Fingers.enrolWithPin(0, "A");
        // Secret mode is set on before the app_protection request, so verify can answer without a
        // swipe.
        SystemProperties.set("persist.vega.secretmode", "1");
        Intent secret = new Intent(app, FingerScanActivity.class).putExtra("app_protection", true);
        FingerScanVerifyActivity unlocked = start(Fingers.next(Robolectric.buildActivity(FingerScanActivity.class, secret).setup().get(),
                FingerScanVerifyActivity.class));
        assertEquals(VERIFY_OK, shadowOf(unlocked).getResultCode()); // secret mode already open: no swipe

        SystemProperties.set("persist.vega.secretmode", "0");
        // From the secret panel with secret mode off, verify cancels and finishes at once.
        Intent panel = new Intent(app, FingerScanActivity.class).putExtra("from_secret_panel", true);
        FingerScanVerifyActivity closed = start(Fingers.next(Robolectric.buildActivity(FingerScanActivity.class, panel).setup().get(),
                FingerScanVerifyActivity.class));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(closed).getResultCode());
        assertTrue(closed.isFinishing());
    }

    /** Starts the verify screen from the intent the caller started; it asks the sensor after 300 ms. */
    private static FingerScanVerifyActivity start(IntentForResult verify) {
        FingerScanVerifyActivity screen = Robolectric.buildActivity(FingerScanVerifyActivity.class, verify.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return screen;
    }

    private static String text(Dialog dialog, int id) {
        // A dialog without the id throws rather than yielding empty text.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
