package com.almero.app.fingerscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemProperties;
import android.widget.TextView;

import com.almero.app.fingerscan.utils.FingerScanUtil;
import com.crucialtec.biometric.FingerprintHandler;

import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Job 2: verify a finger for a caller, FingerScanActivity then FingerScanVerifyActivity. */
@RunWith(RobolectricTestRunner.class)
public class VerifyTest {
    private static final int VERIFY_OK = 31;
    private final Application app = RuntimeEnvironment.getApplication();
    private final FingerScanUtil util = new FingerScanUtil(app);

    @Before
    public void bumperOnAndBattery() {
        SystemProperties.set("persist.finger.bumper.state", "1");
        SystemProperties.set("persist.vega.secretmode", "0");
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
    }

    @After
    public void sensorBack() {
        SystemProperties.set("persist.vega.secretmode", "0");
        FingerprintHandler.enableSensor();
        FingerprintHandler.stopNaviMode();
        FingerprintHandler.setImageCaptureMode(true);
    }

    @Test
    public void enrolledFingerSwipedReturns31ToTheCaller() {
        enrolled("A", 0);
        FingerScanActivity caller = Robolectric.buildActivity(FingerScanActivity.class).setup().get();
        IntentForResult verify = next(caller, FingerScanVerifyActivity.class);
        FingerScanVerifyActivity screen = start(verify);
        swipe("A");
        assertEquals(VERIFY_OK, shadowOf(screen).getResultCode());
        shadowOf(caller).receiveResult(verify.intent, VERIFY_OK, null);
        assertEquals(VERIFY_OK, shadowOf(caller).getResultCode());
        assertTrue(caller.isFinishing());
    }

    @Test
    public void mismatchAndFaultShowTheirTextAndCount() {
        enrolled("A", 0);
        start(next(Robolectric.buildActivity(FingerScanActivity.class).setup().get(), FingerScanVerifyActivity.class));
        Dialog shown = ShadowDialog.getLatestDialog();
        swipe("B");
        assertEquals(app.getString(R.string.txt_verify_error_mismatch), text(shown, R.id.verify_tv));
        assertEquals("1" + app.getString(R.string.count), text(shown, R.id.alert_sub));
        swipe(FingerprintHandler.SHORT);
        assertEquals(app.getString(R.string.txt_verify_error_short), text(shown, R.id.verify_tv));
        assertEquals("2" + app.getString(R.string.count2), text(shown, R.id.alert_sub));
    }

    @Test
    public void fiveMissesOfferTheBackupLockWhichVerifies() {
        enrolled("A", 0);
        FingerScanVerifyActivity screen = start(next(Robolectric.buildActivity(FingerScanActivity.class).setup().get(),
                FingerScanVerifyActivity.class));
        for (int i = 0; i < 5; i++) {
            swipe("B");
        }
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.txt_verify_5_fail_popup_title), shadowOf(retry).getTitle().toString());
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        IntentForResult backup = next(screen, FingerScanConfirmLockPassword.class);
        shadowOf(screen).receiveResult(backup.intent, Activity.RESULT_OK, null);
        assertEquals(VERIFY_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void noFingerEnrolledLeadsThroughEmptyDataDialogAndHelpToRegistration() {
        FingerScanActivity caller = Robolectric.buildActivity(FingerScanActivity.class).setup().get();
        AlertDialog empty = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.empty_data_dlg_titile), shadowOf(empty).getTitle().toString());
        empty.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        IntentForResult help = next(caller, FingerScanHelpActivity.class);
        FingerScanHelpActivity helpScreen = Robolectric.buildActivity(FingerScanHelpActivity.class, help.intent).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(helpScreen).getResultCode());
        shadowOf(caller).receiveResult(help.intent, Activity.RESULT_CANCELED, null);

        IntentForResult enrol = next(caller, FingerScanRegisterActivity.class);
        Robolectric.buildActivity(FingerScanRegisterActivity.class, enrol.intent).setup();
        ShadowLooper.idleMainLooper();
        assertTrue(FingerprintHandler.swipe("A")); // registration waits for the first swipe
    }

    @Test
    public void secretModeFlagsReachVerify() {
        enrolled("A", 0);
        SystemProperties.set("persist.vega.secretmode", "1");
        Intent secret = new Intent(app, FingerScanActivity.class).putExtra("app_protection", true);
        FingerScanVerifyActivity unlocked = start(next(Robolectric.buildActivity(FingerScanActivity.class, secret).setup().get(),
                FingerScanVerifyActivity.class));
        assertEquals(VERIFY_OK, shadowOf(unlocked).getResultCode()); // secret mode already open: no swipe

        SystemProperties.set("persist.vega.secretmode", "0");
        Intent panel = new Intent(app, FingerScanActivity.class).putExtra("from_secret_panel", true);
        FingerScanVerifyActivity closed = start(next(Robolectric.buildActivity(FingerScanActivity.class, panel).setup().get(),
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

    private static void swipe(String finger) {
        assertTrue(FingerprintHandler.swipe(finger));
        ShadowLooper.idleMainLooper();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static IntentForResult next(Activity from, Class<?> to) {
        IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(to.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    /** A finger enrolled on the sensor with its row, and a PIN backup lock, as a finished enrolment leaves them. */
    private void enrolled(String finger, int index) {
        FingerprintHandler.OnEnrolEventListener quiet = (FingerprintHandler.OnEnrolEventListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] { FingerprintHandler.OnEnrolEventListener.class },
                (proxy, method, args) -> null);
        for (int step = 0; step < 4; step++) {
            new FingerprintHandler(app).requestEnrol(index, step, quiet);
            swipe(finger);
        }
        ContentValues row = new ContentValues();
        row.put("_type", 1);
        app.getContentResolver().insert(ContentUris.withAppendedId(FingerprintHandler.TEMPLATE_URI, index), row);
        util.setFingerScanBackupLockPin(app, "1234");
        util.setFingerScanBackupLock(app, util.FINGERPRINT_BACKUPLOCK_PIN);
    }
}
