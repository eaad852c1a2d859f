package com.almero.app.fingerscan;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemProperties;
import android.provider.Settings;

import com.almero.stubs.LockPatternUtils;
import com.crucialtec.biometric.FingerprintHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.TreeSet;

/** Job 8: reset (FingerScanResetActivity), with the real verify screen and the sensor stand-in's finger. */
@RunWith(RobolectricTestRunner.class)
public class ResetTest {

    private static final String KEY_MODE_TYPE = "key_Mode_type";
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void bumperOnAndThreeFingers() {
        SystemProperties.set("persist.finger.bumper.state", "1");
        FingerprintHandler.enableSensor();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)); // the device's battery, unplugged
        enrol(0, "left thumb");
        enrol(1, "left index");
        enrol(5, "right thumb");
    }

    /** A finger enrolled as registration does it: four sensor steps, then its template row. */
    private void enrol(int index, String finger) {
        FingerprintHandler sensor = new FingerprintHandler(app);
        FingerprintHandler.OnEnrolEventListener quiet = (FingerprintHandler.OnEnrolEventListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {FingerprintHandler.OnEnrolEventListener.class}, (p, m, a) -> null);
        for (int step = 0; step < 4; step++) {
            sensor.requestEnrol(index, step, quiet);
            FingerprintHandler.swipe(finger);
            shadowOf(getMainLooper()).idle();
        }
        ContentValues row = new ContentValues();
        row.put("_type", 1);
        app.getContentResolver().insert(ContentUris.withAppendedId(FingerprintHandler.TEMPLATE_URI, index), row);
    }

    /** Template rows and sensor templates, as "rows / templates". */
    private String stored() {
        TreeSet<Integer> rows = new TreeSet<>();
        try (Cursor c = app.getContentResolver().query(FingerprintHandler.TEMPLATE_URI,
                new String[] {"_finger_index"}, null, null, null)) {
            while (c.moveToNext()) rows.add(c.getInt(0));
        }
        int[] templates = new int[10];
        new FingerprintHandler(app).getEnrolledFingerList(templates, 10);
        return rows + " / " + Arrays.toString(Arrays.stream(templates).filter(i -> i >= 0).toArray());
    }

    private static FingerScanResetActivity open(int mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FingerScanResetActivity.class)
                .putExtra(KEY_MODE_TYPE, mode);
        return Robolectric.buildActivity(FingerScanResetActivity.class, intent).setup().get();
    }

    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Runs the verify screen the caller started, swipes finger, and hands its result back. */
    private static Intent verify(Activity caller, String finger) {
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(FingerScanVerifyActivity.class.getName(), started.intent.getComponent().getClassName());
        ShadowActivity verify = shadowOf(Robolectric.buildActivity(FingerScanVerifyActivity.class, started.intent).setup().get());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(FingerprintHandler.swipe(finger));
        shadowOf(getMainLooper()).idle();
        assertEquals(31, verify.getResultCode());
        shadowOf(caller).receiveResult(started.intent, verify.getResultCode(), verify.getResultIntent());
        shadowOf(getMainLooper()).idle();
        return started.intent;
    }

    @Test
    public void verifyThenEveryFingerRemoved() {
        FingerScanResetActivity reset = open(0);
        assertEquals(app.getString(R.string.reset_for_verify_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(40, verify(reset, "right thumb").getIntExtra(KEY_MODE_TYPE, -1));
        assertEquals("[] / []", stored());
        assertTrue(reset.isFinishing());
    }

    @Test
    public void fingerprintScreenLockAsksFirstThenKeepsOnlyTheVerifiedFinger() {
        Settings.Secure.putInt(app.getContentResolver(), LockPatternUtils.KEY_QUALITY, LockPatternUtils.QUALITY_FINGERPRINT);
        FingerScanResetActivity reset = open(0);
        assertEquals(app.getString(R.string.reset_used_otherapp_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(41, verify(reset, "left index").getIntExtra(KEY_MODE_TYPE, -1));

        assertEquals(app.getString(R.string.reset_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals("[0, 1, 5] / [0, 1, 5]", stored());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("[1] / [1]", stored());
        assertTrue(reset.isFinishing());
    }

    @Test
    public void removeRightRemovesIndicesFiveToNineOnly() {
        enrol(9, "right little");
        FingerScanResetActivity reset = open(36);
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("[0, 1] / [0, 1]", stored());
        assertTrue(reset.isFinishing());
    }
}
