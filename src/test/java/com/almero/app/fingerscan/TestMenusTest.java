/*
 * Exercises the factory test activities one at a time, feeding finger swipes through
 * FingerprintHandler.swipe, whose boolean result tells whether the sensor was listening. Tests
 * seed enrolled fingers through Fingers and advance the main looper by set amounts with idle() to
 * step through timed on and off periods. Results are read back from views, toasts, dialogs, the
 * enrolled-finger list, the template provider and secure settings. resetSensor runs after every
 * test so sensor state from one test does not carry into the next.
 */
package com.almero.app.fingerscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.almero.app.fingerscan.widget.FingerprintView;
import com.crucialtec.biometric.FingerprintHandler;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The factory test menus, each started as its own activity, with the stand-in's finger. */
@RunWith(RobolectricTestRunner.class)
public class TestMenusTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void restoreSensor() {
        Fingers.resetSensor();
    }

    private static void idle(long millis) {
        // Moves the looper clock forward by millis and runs every task that falls due on the way,
        // so timed steps fire in order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(Activity a, int id) {
        // Casts the found view to TextView; an id missing from the layout throws instead of
        // returning empty text.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void enrolFourSwipesStoreTestFingerAtNineAndDrawFourChecks() {
        TestMenuEnrolActivity a = Robolectric.buildActivity(TestMenuEnrolActivity.class).setup().get();
        int[] steps = {R.id.imageView_enroll_step_1, R.id.imageView_enroll_step_2,
                R.id.imageView_enroll_step_3, R.id.imageView_enroll_step_4};
        // Each thumb swipe must be accepted and must turn the next step image into btp_check_f.
        // After the fourth swipe the activity finishes on its own.
        for (int i = 0; i < 4; i++) {
            assertTrue(FingerprintHandler.swipe("thumb"));
            ShadowLooper.idleMainLooper();
            ImageView check = (ImageView) a.findViewById(steps[i]);
            assertEquals(R.drawable.btp_check_f, shadowOf(check.getDrawable()).getCreatedFromResId());
        }
        assertTrue(a.isFinishing());
        int[] enrolled = new int[2];
        // Asks for up to two enrolled ids. The first holds 9, the slot the test finger goes into,
        // and the -1 in the second shows no other finger is enrolled.
        new FingerprintHandler(app).getEnrolledFingerList(enrolled, 2);
        assertEquals(9, enrolled[0]);
        assertEquals(-1, enrolled[1]);
        // Reads the template row at id 9 from the template provider, whose _type column must read
        // 1.
        Cursor row = app.getContentResolver().query(
                ContentUris.withAppendedId(FingerprintHandler.TEMPLATE_URI, 9), new String[] {"_type"}, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals(1, row.getInt(0));
        row.close();
    }

    @Test
    public void enrolFaultShowsItsMessageAndAsksForTheSameStepAgain() {
        TestMenuEnrolActivity a = Robolectric.buildActivity(TestMenuEnrolActivity.class).setup().get();
        FingerprintHandler.swipe("thumb");
        ShadowLooper.idleMainLooper();
        // A different finger on step 2 is rejected with the not-same-finger toast instead of
        // advancing.
        assertTrue(FingerprintHandler.swipe("index"));
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.not_same_finger), ShadowToast.getTextOfLatestToast());
        // Lets a second pass before the retry swipe.
        idle(1000);
        assertTrue(FingerprintHandler.swipe("thumb"));
        ShadowLooper.idleMainLooper();
        // Step 2 gets its check on the retry while step 3 keeps btp_check_n, so the rejected swipe
        // neither cost a step nor skipped one.
        assertEquals(R.drawable.btp_check_f, shadowOf(
                ((ImageView) a.findViewById(R.id.imageView_enroll_step_2)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.btp_check_n, shadowOf(
                ((ImageView) a.findViewById(R.id.imageView_enroll_step_3)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void enrolWithLeftoverTestFingerOffersToDeleteIt() {
        // Slot 9 already holds a finger when the menu opens, so it starts with a dialog.
        // Confirming it deletes that finger's template and provider row and shows the deleted
        // toast.
        Fingers.enrol(9, "thumb");
        Robolectric.buildActivity(TestMenuEnrolActivity.class).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, new FingerprintHandler(app).getTemplateCount());
        assertEquals(0, Fingers.rows().length);
        assertEquals(app.getString(R.string.deleted_test_finger_msg_txt), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void verifySwipeDrawsCapturedImageAndShowsResult() {
        Fingers.enrol(9, "thumb");
        TestMenuVerifyActivity a = Robolectric.buildActivity(TestMenuVerifyActivity.class).setup().get();
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD) != 0);
        // A finger other than the enrolled thumb gives the mismatch toast.
        assertTrue(FingerprintHandler.swipe("index"));
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.verify_mismatch), ShadowToast.getTextOfLatestToast());
        idle(1000);
        assertTrue(FingerprintHandler.swipe("thumb"));
        ShadowLooper.idleMainLooper();
        Bitmap image = ((FingerprintView) a.findViewById(R.id.Fingerprint)).getImageBitmap();
        assertNotNull(image);
        boolean drawn = false;
        // Checks every fifth pixel along the image's middle row for any non-zero colour, stopping
        // at the first, to show the swipe was drawn.
        for (int x = 0; x < image.getWidth() && !drawn; x += 5) {
            drawn = image.getPixel(x, image.getHeight() / 2) != 0;
        }
        assertTrue(drawn);
        // On the screen, the image's brightest point reads against the ground beside it.
        View view = a.findViewById(R.id.Fingerprint);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Renders the whole decor view to a bitmap, so the view is checked as it appears on
        // screen, not only as its own bitmap.
        Bitmap screen = Fingers.drawn(a.getWindow().getDecorView());
        // y is the window row through the view's middle. brightest starts at black and ends as the
        // lightest pixel across the view's width on that row.
        int y = at[1] + view.getHeight() / 2, brightest = Color.BLACK;
        for (int x = at[0]; x < at[0] + view.getWidth(); x++) {
            if (Color.luminance(screen.getPixel(x, y)) > Color.luminance(brightest)) brightest = screen.getPixel(x, y);
        }
        // The pixel one in from the view's left edge serves as the ground. The ratio
        // Fingers.contrast reports between it and the brightest pixel must be at least 3.
        assertTrue(Fingers.contrast(brightest, screen.getPixel(at[0] + 1, y)) >= 3);
        // Drawn at its own size, centred: the row through the view's middle spans as the image's middle row does.
        int first = -1, last = -1, from = -1, to = -1;
        // first and last bound the screen pixels on row y whose ratio to the ground is 2 or more.
        // from and to below bound the pixels in the image's middle row that have any alpha.
        for (int x = 0; x < view.getWidth(); x++) {
            if (Fingers.contrast(screen.getPixel(at[0] + x, y), screen.getPixel(at[0] + 1, y)) >= 2) {
                if (first < 0) first = x;
                last = x;
            }
        }
        for (int x = 0; x < image.getWidth(); x++) {
            if (Color.alpha(image.getPixel(x, image.getHeight() / 2)) > 0) {
                if (from < 0) from = x;
                to = x;
            }
        }
        assertEquals(to - from, last - first, 2);
        // Centring trace: a 400-pixel view holding a 200-pixel image puts the image's left edge at
        // 100. An image span starting at from 30 should then start on screen at 130, within 2
        // pixels.
        assertEquals(view.getWidth() / 2 - image.getWidth() / 2 + from, first, 2);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // A missing error_code extra would read -1, so 0 shows the screen set it.
        assertEquals(0, shadowOf(a).getResultIntent().getIntExtra("error_code", -1));
    }

    @Test
    public void setSecurityLevelLowerThenOkSetsLevelOne() {
        TestMenuSetSecurityLevelActivity a = Robolectric.buildActivity(TestMenuSetSecurityLevelActivity.class).setup().get();
        // The low_level group is shown on this first launch.
        assertEquals(View.VISIBLE, a.findViewById(R.id.low_level).getVisibility());
        ((RadioButton) a.findViewById(R.id.lower_level)).performClick();
        a.findViewById(R.id.button_ok).performClick();
        // Choosing lower_level and pressing OK stores level 1 through FingerprintHandler and
        // closes the screen.
        assertEquals(1, new FingerprintHandler().getSecurityLevel());
        assertTrue(a.isFinishing());

        a = Robolectric.buildActivity(TestMenuSetSecurityLevelActivity.class).setup().get();
        // Reopened with level 1 already set, the group is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.low_level).getVisibility());
        a.findViewById(R.id.button_ok).performClick(); // no choice keeps the current level
        assertEquals(1, new FingerprintHandler().getSecurityLevel());
    }

    @Test
    public void sensorOnOffAlternatesOnAndOffPeriods() {
        ActivityController<TestSensorOnOffActivity> c = Robolectric.buildActivity(TestSensorOnOffActivity.class).setup();
        TestSensorOnOffActivity a = c.get();
        ((EditText) a.findViewById(R.id.ev_on_time)).setText("2");
        ((EditText) a.findViewById(R.id.ev_off_time)).setText("3");
        ((ToggleButton) a.findViewById(R.id.on_off)).setChecked(true);
        // With an on time of 2 and an off time of 3, checking the toggle starts with an on period,
        // during which a swipe is accepted.
        assertEquals("Sensor on during 2 seconds", text(a, R.id.description));
        assertTrue(FingerprintHandler.swipe("thumb"));
        idle(2000);
        // At 2 s the sensor goes off and rejects swipes; 3 s later it is on again.
        assertEquals("Sensor off during 3 seconds", text(a, R.id.description));
        assertFalse(FingerprintHandler.swipe("thumb"));
        idle(3000);
        assertEquals("Sensor on during 2 seconds", text(a, R.id.description));
        assertTrue(FingerprintHandler.swipe("thumb"));
        // Takes the activity through pause, stop and destroy while the cycle is still running.
        c.pause().stop().destroy();
    }

    @Test
    public void sensorOnTimeZeroOrEmptyShowsToastAndUnchecksToggle() {
        TestSensorOnOffActivity a = Robolectric.buildActivity(TestSensorOnOffActivity.class).setup().get();
        ToggleButton toggle = (ToggleButton) a.findViewById(R.id.on_off);
        // The on-time field as the layout supplies it is refused. A toast appears, the toggle is
        // unchecked again, and the description reads Sensor off.
        toggle.setChecked(true);
        assertEquals("Sensor on time is wrong!!", ShadowToast.getTextOfLatestToast());
        assertFalse(toggle.isChecked());
        assertEquals("Sensor off", text(a, R.id.description));
        ((EditText) a.findViewById(R.id.ev_on_time)).setText("");
        // An explicitly empty on time is refused the same way.
        toggle.setChecked(true);
        assertFalse(toggle.isChecked());
    }

    @Test
    public void heatRunCountsOnPeriodsUpToTenThenFinishes() {
        TestHeatRunTestActivity a = Robolectric.buildActivity(TestHeatRunTestActivity.class).setup().get();
        // Trace: at 1 s the count reads 1 and swipes are rejected. At 2 s the on period of 2
        // seconds is listening, at 4 s the count reads 2, and at 5 s the sensor listens again.
        idle(1000);
        assertEquals(app.getString(R.string.test_sensor_on_cnt) + " : 1", text(a, R.id.OnCnt));
        assertFalse(FingerprintHandler.swipe("thumb"));
        idle(1000);
        assertEquals(app.getString(R.string.test_on) + " during 2 seconds", text(a, R.id.Status));
        assertTrue(FingerprintHandler.swipe("thumb"));
        idle(2000);
        assertEquals(app.getString(R.string.test_sensor_on_cnt) + " : 2", text(a, R.id.OnCnt));
        idle(1000);
        assertTrue(FingerprintHandler.swipe("thumb")); // the third on period listens again
        // After 61 s more, 66 s from the start, the count has reached 10 and the activity has
        // finished with RESULT_OK.
        idle(61000);
        assertEquals(app.getString(R.string.test_sensor_on_cnt) + " : 10", text(a, R.id.OnCnt));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void resetRemovesEveryTemplateAndItsRow() {
        // Fingers sit at slots 2 and 7. The reset dialog shows on start, and confirming it must
        // remove both templates and both rows.
        Fingers.enrol(2, "thumb");
        Fingers.enrol(7, "index");
        TestFingerScanResetActivity a = Robolectric.buildActivity(TestFingerScanResetActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, new FingerprintHandler(app).getTemplateCount());
        assertEquals(0, Fingers.rows().length);
        // getInt returns the default 0 when the setting is absent, so reading 1 shows the reset
        // wrote fingerscan_sound.
        assertEquals(1, Settings.Secure.getInt(app.getContentResolver(), "fingerscan_sound", 0));
        assertTrue(a.isFinishing());
    }
}
