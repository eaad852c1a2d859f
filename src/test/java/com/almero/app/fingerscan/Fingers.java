package com.almero.app.fingerscan;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.almero.app.fingerscan.utils.FingerScanUtil;
import com.crucialtec.biometric.FingerprintHandler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.TreeSet;

/** Steps the tests share: the sensor stand-in's finger and templates, the device's battery, the lock screens' input. */
final class Fingers {

    private Fingers() {
    }

    /** One swipe of finger, which a waiting request takes; then the main looper runs. */
    static void swipe(String finger) {
        assertTrue(FingerprintHandler.swipe(finger));
        shadowOf(getMainLooper()).idle();
    }

    /** What from started for a result, checked to be the activity to. */
    static IntentForResult next(Activity from, Class<?> to) {
        IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(to.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    /** A finger enrolled as registration does it: four sensor steps, then its template row (_type 1). */
    static void enrol(int index, String finger) {
        ContentValues row = new ContentValues();
        row.put("_type", 1);
        enrol(index, finger, row);
    }

    /** As enrol(index, finger), with the row's _type and _component_name as the quick launcher keeps them. */
    static void enrol(int index, String finger, int type, String component) {
        ContentValues row = new ContentValues();
        row.put("_type", type);
        row.put("_component_name", component);
        enrol(index, finger, row);
    }

    private static void enrol(int index, String finger, ContentValues row) {
        Context app = RuntimeEnvironment.getApplication();
        FingerprintHandler sensor = new FingerprintHandler(app);
        FingerprintHandler.OnEnrolEventListener quiet = (FingerprintHandler.OnEnrolEventListener) Proxy.newProxyInstance(
                Fingers.class.getClassLoader(), new Class<?>[] {FingerprintHandler.OnEnrolEventListener.class}, (p, m, a) -> null);
        for (int step = 0; step < 4; step++) {
            sensor.requestEnrol(index, step, quiet);
            swipe(finger);
        }
        app.getContentResolver().insert(ContentUris.withAppendedId(FingerprintHandler.TEMPLATE_URI, index), row);
    }

    /** A finger enrolled with its row, and a PIN backup lock (1234), as a finished enrolment leaves them. */
    static void enrolWithPin(int index, String finger) {
        enrol(index, finger);
        Context app = RuntimeEnvironment.getApplication();
        FingerScanUtil util = new FingerScanUtil(app);
        util.setFingerScanBackupLockPin(app, "1234");
        util.setFingerScanBackupLock(app, util.FINGERPRINT_BACKUPLOCK_PIN);
    }

    /** The finger indexes of the template rows, in order. */
    static int[] rows() {
        TreeSet<Integer> rows = new TreeSet<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(FingerprintHandler.TEMPLATE_URI,
                new String[] {"_finger_index"}, null, null, null)) {
            while (c.moveToNext()) rows.add(c.getInt(0));
        }
        return rows.stream().mapToInt(Integer::intValue).toArray();
    }

    /** The finger indexes the sensor holds templates for, in order. */
    static int[] templates() {
        int[] templates = new int[10];
        new FingerprintHandler(RuntimeEnvironment.getApplication()).getEnrolledFingerList(templates, 10);
        return Arrays.stream(templates).filter(i -> i >= 0).toArray();
    }

    /** The device's sticky battery broadcast: unplugged. */
    static void battery() {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
                new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
    }

    /** Puts the sensor stand-in's device state back: on, capturing images, no navigation mode, security level 3. */
    static void resetSensor() {
        FingerprintHandler.enableSensor();
        FingerprintHandler.stopNaviMode();
        FingerprintHandler.setImageCaptureMode(true);
        new FingerprintHandler().setSecurityLevel(3);
    }

    /** Runs the verify screen the caller started, swipes finger, hands its result back; returns the started intent. */
    static Intent verify(Activity caller, String finger) {
        IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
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

    /** Types text into the password entry and presses the next button. */
    static void enter(Activity activity, String text) {
        ((TextView) activity.findViewById(R.id.password_entry)).setText(text);
        activity.findViewById(R.id.next_button).performClick();
    }

    static String header(Activity activity) {
        return ((TextView) activity.findViewById(R.id.headerText)).getText().toString();
    }

    /** Draws cells on the pattern pad with touches, as a finger would. */
    static void draw(Activity activity, int[][] cells) {
        View pad = activity.findViewById(R.id.lockPattern);
        pad.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        pad.layout(0, 0, 600, 600);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= cells.length; i++) {
            int[] c = cells[Math.min(i, cells.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, action, c[1] * 200 + 100, c[0] * 200 + 100, 0));
        }
    }

    /** What window shows, drawn into a bitmap; needs @GraphicsMode(NATIVE). */
    static Bitmap drawn(View window) {
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The contrast ratio of two colours as WCAG counts it: 1 for the same, 21 for black on white. */
    static double contrast(int a, int b) {
        double la = Color.luminance(a) + 0.05, lb = Color.luminance(b) + 0.05;
        return Math.max(la, lb) / Math.min(la, lb);
    }
}
