/*
 * Drives the bumper on and off broadcasts through the app's receiver under Robolectric and checks
 * what they change: the persisted bumper state property, the connected dialog and its checkbox,
 * the toast shown in the dialog's place, and the result code an open verify screen finishes with.
 * setUp makes the device look provisioned, with the launcher as the top task, before each test.
 * send() posts a broadcast and then drains the main looper, so the receiver and any activity it
 * starts have run before the assertions.
 */
package com.almero.app.fingerscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemProperties;
import android.provider.Settings;
import android.widget.CheckBox;

import com.almero.app.fingerscan.utils.FingerScanUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** Bumper attach and detach through CommonReceiver's bumper.test.on and bumper.test.off. */
@RunWith(RobolectricTestRunner.class)
public class BumperTest {

    private Application app;

    @Before
    public void setUp() {
        // Each test gets a fresh Robolectric application, so properties set in one test are
        // re-established here rather than inherited.
        app = RuntimeEnvironment.getApplication();
        // A provisioned device with the launcher on top, as CommonReceiver finds it.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
        // The single fake running task puts the launcher in front, so code that checks the top
        // activity sees the home screen.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName("com.android.launcher", "com.android.launcher.Launcher");
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
    }

    /**
     * The suffix completes the bumper test action, so "on" and "off" give the two actions. Idling
     * the main looper afterwards runs the receiver and any queued work before the caller asserts.
     */
    private void send(String bumper) {
        app.sendBroadcast(new Intent("com.almero.app.fingerscan.bumper.test." + bumper));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void bumperOnWithNoFingerShowsConnectedDialogUntilItsCheckboxIsSet() {
        // The first bumper-on with no enrolled finger records state 1 and starts the dialog
        // activity instead of showing a toast.
        send("on");
        assertEquals("1", SystemProperties.get("persist.finger.bumper.state"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(FingerScanBumperDialog.class.getName(), started.getComponent().getClassName());
        // Building an activity from the started intent shows its AlertDialog, which ShadowDialog
        // then returns as the latest dialog.
        FingerScanBumperDialog dialog = Robolectric.buildActivity(FingerScanBumperDialog.class, started).setup().get();
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        assertEquals(app.getString(R.string.bumper_connected_dlg_title), shadowOf(shown).getTitle().toString());

        ((CheckBox) shown.findViewById(R.id.bumper_checkbox)).setChecked(true);
        // With the checkbox set, a second bumper-on finishes the open dialog, starts nothing new
        // and shows the toast instead.
        send("on");
        assertTrue(dialog.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.toast_bumper_on), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bumperOffClosesOpenVerifyScreenWithResult20() {
        // A verify screen that stays open needs these preconditions: bumper already on, one
        // enrolled finger, the backup lock enabled, and the battery setup from Fingers.battery.
        SystemProperties.set("persist.finger.bumper.state", "1");
        Fingers.enrol(0, "thumb");
        Settings.Secure.putInt(app.getContentResolver(), "fingerscan_backup_lock_enable", 1);
        Fingers.battery();
        FingerScanVerifyActivity verify = Robolectric.buildActivity(FingerScanVerifyActivity.class).setup().get();
        // Posted startup work runs here, so the not-finishing check sees the screen after it has
        // settled.
        ShadowLooper.idleMainLooper();
        assertTrue(!verify.isFinishing());

        // Bumper-off writes 0 to the property, and the open verify screen finishes itself with
        // RESULT_BUMPER_OFF.
        send("off");
        assertEquals("0", SystemProperties.get("persist.finger.bumper.state"));
        assertTrue(verify.isFinishing());
        assertEquals(FingerScanUtil.RESULT_BUMPER_OFF, shadowOf(verify).getResultCode());
    }
}
