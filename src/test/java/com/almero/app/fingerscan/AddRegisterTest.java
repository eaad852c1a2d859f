package com.almero.app.fingerscan;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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

import com.almero.app.fingerscan.utils.FingerScanUtil;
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

/** Job 7: managing one hand (FingerScanAddRegisterActivity), with the real verify screen and the sensor stand-in's finger. */
@RunWith(RobolectricTestRunner.class)
public class AddRegisterTest {

    private static final String KEY_MODE_TYPE = "key_Mode_type";
    private static final int ADD_LEFT = 15;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void bumperOnWithBackupLock() {
        SystemProperties.set("persist.finger.bumper.state", "1");
        FingerprintHandler.enableSensor();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)); // the device's battery, unplugged
        new FingerScanUtil(app).setFingerScanBackupLock(app, 1);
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

    private int[] rows() {
        TreeSet<Integer> rows = new TreeSet<>();
        try (Cursor c = app.getContentResolver().query(FingerprintHandler.TEMPLATE_URI,
                new String[] {"_finger_index"}, null, null, null)) {
            while (c.moveToNext()) rows.add(c.getInt(0));
        }
        return rows.stream().mapToInt(Integer::intValue).toArray();
    }

    private int[] templates() {
        int[] templates = new int[10];
        new FingerprintHandler(app).getEnrolledFingerList(templates, 10);
        return Arrays.stream(templates).filter(i -> i >= 0).toArray();
    }

    private static FingerScanAddRegisterActivity open(int mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FingerScanAddRegisterActivity.class)
                .putExtra(KEY_MODE_TYPE, mode);
        return Robolectric.buildActivity(FingerScanAddRegisterActivity.class, intent).setup().get();
    }

    /** Opens the options dialog for the left hand and picks one item. */
    private static FingerScanAddRegisterActivity option(int item) {
        FingerScanAddRegisterActivity add = open(ADD_LEFT);
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New registration", shadowOf(options).getItems()[0].toString());
        shadowOf(options).clickOnItem(item);
        shadowOf(getMainLooper()).idle();
        return add;
    }

    /** Runs the verify screen the caller started, swipes finger, and hands its result back. */
    private static void verify(Activity caller, String finger) {
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(FingerScanVerifyActivity.class.getName(), started.intent.getComponent().getClassName());
        ShadowActivity verify = shadowOf(Robolectric.buildActivity(FingerScanVerifyActivity.class, started.intent).setup().get());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(FingerprintHandler.swipe(finger));
        shadowOf(getMainLooper()).idle();
        assertEquals(31, verify.getResultCode());
        shadowOf(caller).receiveResult(started.intent, verify.getResultCode(), verify.getResultIntent());
        shadowOf(getMainLooper()).idle();
    }

    /** The registration screen the caller started, with its mode. */
    private static Intent registration(Activity caller, int mode) {
        Intent register = shadowOf(caller).getNextStartedActivity();
        assertEquals(FingerScanRegisterActivity.class.getName(), register.getComponent().getClassName());
        assertEquals(mode, register.getIntExtra(KEY_MODE_TYPE, -1));
        assertTrue(caller.isFinishing());
        return register;
    }

    @Test
    public void addLeftWithNoneStoredVerifiesThenEnrolsFirstFreeLeftSlot() {
        enrol(5, "right thumb");
        FingerScanAddRegisterActivity add = open(ADD_LEFT);
        verify(add, "right thumb");
        Intent register = registration(add, ADD_LEFT);

        Robolectric.buildActivity(FingerScanRegisterActivity.class, register).setup();
        for (int step = 0; step < 4; step++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
            assertTrue(FingerprintHandler.swipe("left thumb"));
            shadowOf(getMainLooper()).idle();
        }
        assertArrayEquals(new int[] {0, 5}, templates());
    }

    @Test
    public void optionsLeadToNewRegistrationImproveRateAndRemoveLeft() {
        enrol(0, "left thumb");
        enrol(1, "left index");
        enrol(5, "right thumb");

        FingerScanAddRegisterActivity add = option(0);
        verify(add, "left index");
        registration(add, 31);

        add = option(1);
        verify(add, "left thumb");
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.popup_improve_recognition_rate_sub, 3), shadowOf(notice).getMessage());
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        registration(add, 33);

        add = option(2);
        verify(add, "right thumb");
        assertArrayEquals(new int[] {5}, rows());
        assertArrayEquals(new int[] {5}, templates());
        assertTrue(add.isFinishing());
    }

    @Test
    public void removeRefusedWhileAnotherAppUsesTheFingerAndOneHandIsStored() {
        enrol(0, "left thumb");
        Settings.Secure.putInt(app.getContentResolver(), "fingerscan_used_flag", 16); // the safe box
        FingerScanAddRegisterActivity add = option(2);
        assertEquals(app.getString(R.string.popup_remove_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(shadowOf(add).getNextStartedActivity());
        assertArrayEquals(new int[] {0}, rows());
    }
}
