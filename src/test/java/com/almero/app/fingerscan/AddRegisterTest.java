/*
 * Robolectric tests for FingerScanAddRegisterActivity. Each test opens it with a hand's mode,
 * verifies an enrolled finger through the Fingers helper, and checks which
 * FingerScanRegisterActivity it starts or which rows and templates remain. Before each test, setup
 * turns the bumper property on, enables the sensor, sets up the battery and stores backup lock
 * kind 1. The helpers chain together. open starts the activity and option picks one item of its
 * options dialog. registration checks the started register intent and that the caller is
 * finishing, and improve runs the whole improve-rate path and returns a live register screen.
 */
package com.almero.app.fingerscan;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;
import android.provider.Settings;
import android.widget.TextView;

import com.almero.app.fingerscan.utils.FingerScanUtil;
import com.crucialtec.biometric.FingerprintHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** Managing one hand (FingerScanAddRegisterActivity), with the real verify screen and the sensor stand-in's finger. */
@RunWith(RobolectricTestRunner.class)
public class AddRegisterTest {

    /**
     * The extra key and mode values the add screen reads, 15 for the left hand and 16 for the
     * right.
     */
    private static final String KEY_MODE_TYPE = "key_Mode_type";
    private static final int ADD_LEFT = 15;
    private static final int ADD_RIGHT = 16;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void bumperOnWithBackupLock() {
        SystemProperties.set("persist.finger.bumper.state", "1");
        FingerprintHandler.enableSensor();
        Fingers.battery();
        new FingerScanUtil(app).setFingerScanBackupLock(app, 1);
    }

    private static FingerScanAddRegisterActivity open(int mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FingerScanAddRegisterActivity.class)
                .putExtra(KEY_MODE_TYPE, mode);
        return Robolectric.buildActivity(FingerScanAddRegisterActivity.class, intent).setup().get();
    }

    /** Opens the options dialog for one hand and picks one item. */
    private static FingerScanAddRegisterActivity option(int hand, int item) {
        FingerScanAddRegisterActivity add = open(hand);
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        // Checks the first item's label, so a wrong dialog fails here rather than at the click.
        assertEquals("New registration", shadowOf(options).getItems()[0].toString());
        shadowOf(options).clickOnItem(item);
        // Idling the main looper runs the work the click posted before the caller goes on.
        shadowOf(getMainLooper()).idle();
        return add;
    }

    /** The registration screen the caller started, with its mode. */
    private static Intent registration(Activity caller, int mode) {
        Intent register = shadowOf(caller).getNextStartedActivity();
        assertEquals(FingerScanRegisterActivity.class.getName(), register.getComponent().getClassName());
        // The default of -1 makes a missing mode extra fail this comparison.
        assertEquals(mode, register.getIntExtra(KEY_MODE_TYPE, -1));
        assertTrue(caller.isFinishing());
        return register;
    }

    /** Improve recognition rate for one hand: verify with finger, accept the notice, open the registration screen. */
    private FingerScanRegisterActivity improve(int hand, String finger, int mode) {
        FingerScanAddRegisterActivity add = option(hand, 1);
        Fingers.verify(add, finger);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        // The expected notice is the resource string formatted with the argument 4.
        assertEquals(app.getString(R.string.popup_improve_recognition_rate_sub, 4), shadowOf(notice).getMessage());
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // The register screen is built from the intent the add screen really started, so the mode
        // reaches it as the activity sent it.
        FingerScanRegisterActivity reg = Robolectric.buildActivity(FingerScanRegisterActivity.class, registration(add, mode)).setup().get();
        shadowOf(getMainLooper()).idle();
        return reg;
    }

    @Test
    public void addLeftWithNoneStoredVerifiesThenEnrolsFirstFreeLeftSlot() {
        Fingers.enrol(5, "right thumb");
        FingerScanAddRegisterActivity add = open(ADD_LEFT);
        Fingers.verify(add, "right thumb");
        Intent register = registration(add, ADD_LEFT);

        Robolectric.buildActivity(FingerScanRegisterActivity.class, register).setup();
        for (int step = 0; step < 4; step++) {
            // Each swipe comes after 500 ms of main-looper time, and the looper is idled
            // afterwards so the swipe is handled before the next one.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
            assertTrue(FingerprintHandler.swipe("left thumb"));
            shadowOf(getMainLooper()).idle();
        }
        assertArrayEquals(new int[] {0, 5}, Fingers.templates());
    }

    @Test
    public void optionsLeadToNewRegistrationImproveRateAndRemoveLeft() {
        Fingers.enrol(0, "left thumb");
        Fingers.enrol(5, "right thumb");

        FingerScanAddRegisterActivity add = option(ADD_LEFT, 0);
        Fingers.verify(add, "left thumb");
        registration(add, 31);

        // Improve recognition rate: the same finger again, into the next free slot of its own hand.
        FingerScanRegisterActivity reg = improve(ADD_LEFT, "left thumb", 33);
        for (int step = 0; step < 4; step++) {
            Fingers.swipe("left thumb");
        }
        reg.findViewById(R.id.button_ok).performClick();
        reg = improve(ADD_RIGHT, "right thumb", 34);
        Fingers.swipe("left thumb"); // stored in the other hand: refused
        assertEquals(app.getString(R.string.txt_verify_error_mismatch),
                ((TextView) reg.findViewById(R.id.register_tv)).getText().toString());
        for (int step = 0; step < 4; step++) {
            Fingers.swipe("right thumb");
        }
        reg.findViewById(R.id.button_ok).performClick();
        assertArrayEquals(new int[] {0, 1, 5, 6}, Fingers.rows());
        assertArrayEquals(new int[] {0, 1, 5, 6}, Fingers.templates());

        // Item 2 of the options dialog is the remove action.
        add = option(ADD_LEFT, 2);
        Fingers.verify(add, "right thumb");
        assertArrayEquals(new int[] {5, 6}, Fingers.rows());
        assertArrayEquals(new int[] {5, 6}, Fingers.templates());
        assertTrue(add.isFinishing());
    }

    @Test
    public void removeRefusedWhileAnotherAppUsesTheFingerAndOneHandIsStored() {
        Fingers.enrol(0, "left thumb");
        Settings.Secure.putInt(app.getContentResolver(), "fingerscan_used_flag", 16); // the safe box
        FingerScanAddRegisterActivity add = option(ADD_LEFT, 2);
        assertEquals(app.getString(R.string.popup_remove_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(shadowOf(add).getNextStartedActivity());
        assertArrayEquals(new int[] {0}, Fingers.rows());
    }
}
