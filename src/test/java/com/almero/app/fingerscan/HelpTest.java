/*
 * Opens the paged help screen with a mode extra and drives the guide dialog it shows. The previous
 * and next buttons step through the four titles of R.array.top_msg_title and are disabled at
 * either end, and the neutral button closes the screen. Whether closing starts anything depends on
 * the mode: 10 reopens registration with the same mode, while 14 starts nothing.
 */
package com.almero.app.fingerscan;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemProperties;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The paged help (FingerScanHelpActivity). */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    /**
     * Spelled with this exact case; the started registration intent is read back under the same
     * key at the end of the first test.
     */
    private static final String KEY_MODE_TYPE = "key_Mode_type";

    @Before
    public void bumperOn() {
        // Set before every test, ahead of any activity being built.
        SystemProperties.set("persist.finger.bumper.state", "1");
    }

    private static FingerScanHelpActivity open(int mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FingerScanHelpActivity.class)
                .putExtra(KEY_MODE_TYPE, mode);
        FingerScanHelpActivity help = Robolectric.buildActivity(FingerScanHelpActivity.class, intent).setup().get();
        // Runs posted main-looper work so the guide dialog exists before a test takes the latest
        // alert dialog.
        shadowOf(getMainLooper()).idle();
        return help;
    }

    @Test
    public void prevAndNextPageThroughFourGuidesThenCloseReopensRegistration() {
        FingerScanHelpActivity help = open(10);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView title = (TextView) dialog.findViewById(R.id.guide_title);
        Button prev = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        Button next = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        String[] titles = help.getResources().getStringArray(R.array.top_msg_title);

        assertEquals(titles[0], title.getText().toString());
        assertFalse(prev.isEnabled());
        // Three clicks move from page 0 to pages 1, 2 and 3, so there are four guides in all;
        // after the third, next is disabled.
        for (int page = 1; page < 4; page++) {
            next.performClick();
            assertEquals(titles[page], title.getText().toString());
        }
        assertFalse(next.isEnabled());
        prev.performClick();
        assertEquals(titles[2], title.getText().toString());
        assertTrue(dialog.isShowing());

        // The neutral button is the close action; with mode 10 it starts registration and finishes
        // the help screen.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(getMainLooper()).idle();
        Intent register = shadowOf(help).getNextStartedActivity();
        assertEquals(FingerScanRegisterActivity.class.getName(), register.getComponent().getClassName());
        assertEquals(10, register.getIntExtra(KEY_MODE_TYPE, -1));
        assertTrue(help.isFinishing());
    }

    @Test
    public void closeFromSettingsHelpOpensNothing() {
        FingerScanHelpActivity help = open(14);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(help).getNextStartedActivity());
        assertTrue(help.isFinishing());
    }
}
