/*
 * Drives fingerprint enrolment through FingerScanRegisterActivity. register() starts it with a
 * mode extra, and swipe() feeds finger names or fault codes through Fingers.swipe. The tests
 * follow the chain of started activities (lock chooser, password chooser, success screen, cancel
 * dialog), building each from its intent and handing results back with receiveResult. They then
 * read the template provider, or the handler's enrolled list, to check which slots hold templates.
 * Every test starts with bumper state 1 and Fingers.battery, and the sensor is reset afterwards.
 */
package com.almero.app.fingerscan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.SystemProperties;
import android.preference.Preference;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.almero.app.fingerscan.utils.FingerScanUtil;
import com.crucialtec.biometric.FingerprintHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Enrol a finger through FingerScanRegisterActivity, with the sensor stand-in's finger. */
@RunWith(RobolectricTestRunner.class)
public class EnrolTest {
    /**
     * This is the intent extra key for the registration mode; the tests pass 10, 20 and 31.
     */
    private static final String MODE = "key_Mode_type";
    private final Application app = RuntimeEnvironment.getApplication();
    private final FingerScanUtil util = new FingerScanUtil(app);

    @Before
    public void bumperOnAndBattery() {
        SystemProperties.set("persist.finger.bumper.state", "1");
        Fingers.battery();
    }

    @After
    public void sensorBack() {
        Fingers.resetSensor();
    }

    @Test
    public void fourSwipesThenOkChoosePinAndSuccessWritesRowAndBackupLock() {
        // The device has a lock screen, so the policy gives the PIN its maximum length.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SECURE_LOCK_SCREEN, true);
        // Four accepted swipes from the same finger complete the steps and show the OK button,
        // which leads on to choosing a backup lock.
        FingerScanRegisterActivity reg = register(10);
        swipe("A", 4);
        reg.findViewById(R.id.button_ok).performClick();

        IntentForResult generic = Fingers.next(reg, FingerScanChooseLockGeneric.class);
        FingerScanChooseLockGeneric gen = Robolectric.buildActivity(FingerScanChooseLockGeneric.class, generic.intent).setup().get();
        ShadowLooper.idleMainLooper();
        // click() finds the PIN row by its preference key, not by its position in the list.
        click(gen.getListView(), "unlock_set_pin");
        IntentForResult password = Fingers.next(gen, FingerScanChooseLockPassword.class);
        FingerScanChooseLockPassword pw = Robolectric.buildActivity(FingerScanChooseLockPassword.class, password.intent).setup().get();
        // The PIN is typed twice, once to choose it and once to confirm it, before the chooser
        // reports RESULT_OK.
        Fingers.enter(pw, "1234");
        Fingers.enter(pw, "1234");
        assertEquals(Activity.RESULT_OK, shadowOf(pw).getResultCode());
        // Robolectric does not pass a finished activity's result back to its caller, so each
        // caller is handed the result by hand before it can move on.
        shadowOf(gen).receiveResult(password.intent, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(gen).getResultCode());
        assertTrue(gen.isFinishing());

        shadowOf(reg).receiveResult(generic.intent, Activity.RESULT_OK, null);
        Intent success = shadowOf(reg).getNextStartedActivity();
        assertEquals(FingerScanSuccessRegisterActivity.class.getName(), success.getComponent().getClassName());
        FingerScanSuccessRegisterActivity done = Robolectric.buildActivity(FingerScanSuccessRegisterActivity.class, success).setup().get();
        done.findViewById(R.id.btn_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(done).getResultCode());

        // The new template sits at finger index 0 with _type 1, and the chosen PIN becomes the
        // backup lock.
        Cursor row = app.getContentResolver().query(FingerprintHandler.TEMPLATE_URI, new String[] { "_type" },
                "_finger_index=?", new String[] { "0" }, null);
        assertTrue(row.moveToFirst());
        assertEquals(1, row.getInt(0));
        row.close();
        assertEquals(util.FINGERPRINT_BACKUPLOCK_PIN, util.getFingerScanBackupLock(app));
        assertEquals("1234", util.getFingerScanBackupLockPin(app));
    }

    @Test
    public void otherFingerAndFaultsShowTheirErrorAndDoNotCountAsSteps() {
        FingerScanRegisterActivity reg = register(10);
        TextView text = (TextView) reg.findViewById(R.id.register_tv);
        // Finger B after A gives the skewness error, and TOO_SLOW gives its own text. Neither
        // counts as a step, so three more A swipes (four accepted in all) still bring up OK.
        swipe("A", 1);
        swipe("B", 1);
        assertEquals(app.getString(R.string.txt_verify_error_skewness), text.getText().toString());
        swipe(FingerprintHandler.TOO_SLOW, 1);
        assertEquals(app.getString(R.string.txt_verify_error_tooslow), text.getText().toString());
        swipe("A", 3);
        assertEquals(View.VISIBLE, reg.findViewById(R.id.button_ok).getVisibility());
    }

    @Test
    public void tenFailuresShowRetryDialogWhoseOkRestartsInTheNewLeftSlot() {
        Fingers.enrolWithPin(0, "A");
        FingerScanRegisterActivity reg = register(31); // new left registration: slot 0
        // Ten TOO_FAST faults in a row bring up the retry dialog, and its OK restarts enrolment
        // inside the same activity.
        swipe(FingerprintHandler.TOO_FAST, 10);
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.popup_register_fail_title), shadowOf(retry).getTitle().toString());
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        swipe("A", 4); // the same finger again into slot 0, not a right-hand slot
        assertEquals(View.VISIBLE, reg.findViewById(R.id.button_ok).getVisibility());
        reg.findViewById(R.id.button_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
        // templates() returns two entries. {0, -1} shows a template in slot 0 and nothing in the
        // second entry, so no other slot was filled.
        assertArrayEquals(new int[] { 0, -1 }, templates());
    }

    @Test
    public void backAfterFourAddedShowsCancelDialogWhoseOkRollsBack() {
        Fingers.enrolWithPin(0, "A");
        // With slot 0 taken, finger B goes into slot 1, as the {0, 1} list shows before back is
        // pressed.
        FingerScanRegisterActivity reg = register(20); // add register: the first free slot
        swipe("B", 4);
        assertArrayEquals(new int[] { 0, 1 }, templates());

        // Back after a completed capture opens a separate confirmation activity. Passing its
        // RESULT_OK back makes the register screen drop slot 1 and finish with RESULT_CANCELED.
        reg.onBackPressed();
        IntentForResult cancel = Fingers.next(reg, FingerScanCancelRegisterDialog.class);
        FingerScanCancelRegisterDialog dlg = Robolectric.buildActivity(FingerScanCancelRegisterDialog.class, cancel.intent).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Activity.RESULT_OK, shadowOf(dlg).getResultCode());
        shadowOf(reg).receiveResult(cancel.intent, Activity.RESULT_OK, null);

        assertArrayEquals(new int[] { 0, -1 }, templates());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(reg).getResultCode());
        assertTrue(reg.isFinishing());
    }

    private FingerScanRegisterActivity register(int mode) {
        // The activity is built with the mode extra, then the looper is idled so its startup work
        // runs before any swipe arrives.
        Intent start = new Intent(app, FingerScanRegisterActivity.class).putExtra(MODE, mode);
        FingerScanRegisterActivity reg = Robolectric.buildActivity(FingerScanRegisterActivity.class, start).setup().get();
        ShadowLooper.idleMainLooper();
        return reg;
    }

    private static void swipe(String finger, int times) {
        for (int i = 0; i < times; i++) {
            Fingers.swipe(finger);
        }
    }

    /**
     * Searches the adapter linearly for a Preference with the given key and clicks it, passing the
     * index as both position and id. It throws AssertionError when no row matches, so a renamed
     * key makes the test fail.
     */
    private static void click(ListView list, String key) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    /**
     * Asks the handler for at most two enrolled finger indices in a fresh two-element array.
     * Callers compare the whole array, so the order the handler writes the indices in matters.
     */
    private int[] templates() {
        int[] list = new int[2];
        new FingerprintHandler(app).getEnrolledFingerList(list, 2);
        return list;
    }
}
