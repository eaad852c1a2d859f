/*
 * Drives the fingerprint security overview screen under Robolectric. open() builds the settings
 * activity, runs the main looper and lays out its preference list, so that row(i) and states() can
 * inflate rows and read their state text. Content providers registered under the other apps'
 * authorities, together with the secure lock-quality setting, decide what each row shows. The
 * tests check the four states, that the screen comes back after save and restore, and that setting
 * up a lock from a NONE row marks that row with the finger icon.
 */
package com.almero.app.fingerscan;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemProperties;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.almero.stubs.LockPatternUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The security overview's rows (secret mode, lock screen, secret box, messages) and clicks. */
@RunWith(RobolectricTestRunner.class)
public class SecureSettingsTest {

    /** Stand-in for another app's settings provider: one row, one column. Test-only. */
    public abstract static class OtherApp extends ContentProvider {
        private final String column;
        private final int value;
        OtherApp(String column, int value) { this.column = column; this.value = value; }
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the URI, projection and selection. Any query gets a fresh cursor holding one
         * row, with value in the single named column, so the screen reads the same lock type
         * however it asks.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {column});
            cursor.addRow(new Object[] {value});
            return cursor;
        }
        /**
         * The other provider calls do nothing and return null or zero, because the screen is only
         * checked on what it reads.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The secret-mode app, with a pattern lock (lock_type 1). */
    public static class SecretModeApp extends OtherApp { public SecretModeApp() { super("lock_type", 1); } }

    /** The safe-box app, with a password lock (setting_type 3). */
    public static class SafeBoxApp extends OtherApp { public SafeBoxApp() { super("setting_type", 3); } }

    /**
     * The restore test replaces this controller with one built from the saved bundle.
     */
    private ActivityController<FingerScanSecureSettingsActivity> controller;
    private ListView list;

    @Before
    public void bumperOn() {
        // Runs before each test, so every screen opens with this property at 1, the same bumper
        // state the launcher test sets.
        SystemProperties.set("persist.finger.bumper.state", "1");
    }

    private void open() {
        controller = Robolectric.buildActivity(FingerScanSecureSettingsActivity.class).setup();
        // Runs the work posted during setup, so the fragment's view and list exist before they are
        // looked up.
        shadowOf(getMainLooper()).idle();
        list = (ListView) controller.get().getFragmentManager().findFragmentById(android.R.id.content)
                .getView().findViewById(android.R.id.list);
        // A measure spec of 0 is unspecified mode with no size limit. The list is then laid out at
        // 1080 by 1920 so getView has a sized parent.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
    }

    private View row(int i) {
        // Passing a null convertView makes the adapter build a fresh row on every call, so a row
        // read after resume shows the current state rather than a reused view.
        return list.getAdapter().getView(i, null, list);
    }

    private String[] states() {
        String[] states = new String[4];
        // Assumes at least four rows, because it asks the adapter for positions 0 to 3.
        for (int i = 0; i < 4; i++) {
            states[i] = ((TextView) row(i).findViewById(R.id.state)).getText().toString();
        }
        return states;
    }

    @Test
    public void rowsReadNoneWithoutOtherApps() {
        open();
        // With no provider for either app and no lock quality stored, every row reports NONE.
        assertEquals("[NONE, NONE, NONE, NONE]", java.util.Arrays.toString(states()));
    }

    @Test
    public void screenRestoredAfterProcessDeathShowsItsRows() {
        open();
        Bundle saved = new Bundle();
        // Saving the state and then calling setup(saved) builds a new activity from the bundle, as
        // after the process was killed. The check is that the restored fragment still holds four
        // preferences.
        controller.saveInstanceState(saved);
        controller = Robolectric.buildActivity(FingerScanSecureSettingsActivity.class).setup(saved);
        shadowOf(getMainLooper()).idle();
        assertEquals(4, ((PreferenceFragment) controller.get().getFragmentManager().findFragmentById(android.R.id.content))
                .getPreferenceScreen().getPreferenceCount());
    }

    @Test
    public void rowsShowOtherAppsLocksAndScreenLock() {
        Robolectric.buildContentProvider(SecretModeApp.class).create("com.almero.app.secret.settings");
        Robolectric.buildContentProvider(SafeBoxApp.class).create("com.almero.app.safebox");
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                LockPatternUtils.KEY_QUALITY, DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
        open();
        // Trace: secret mode's lock_type 1 gives PATTERN in row 0, and numeric lock quality gives
        // PIN in row 1. The safe box's setting_type 3 gives PASSWORD in row 2, and messages, which
        // has no source, stays NONE.
        assertEquals("[PATTERN, PIN, PASSWORD, NONE]", java.util.Arrays.toString(states()));
    }

    @Test
    public void clickOnNoneRowOpensSetupAndMarksFingerUsedOnSuccess() {
        open();
        // Row 2, the secret box, reads NONE because no provider is registered. Clicking it
        // therefore asks to set a lock up.
        list.performItemClick(row(2), 2, list.getAdapter().getItemId(2));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(controller.get().getString(R.string.secure_settings_setup_message),
                shadowOf((AlertDialog) dialog).getTitle().toString());
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        // Confirming the dialog starts the secret box lock-screen action for a result, and
        // RESULT_OK is then delivered back as the setup succeeding.
        ShadowActivity.IntentForResult setup = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals("com.almero.app.safebox.lockscreen", setup.intent.getAction());
        shadowOf(controller.get()).receiveResult(setup.intent, android.app.Activity.RESULT_OK, null);
        // Takes the activity through pause and resume, as on return from the setup screen, before
        // the finger mark is read from fresh rows.
        controller.pause().resume();
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.image_finger_mark).getVisibility());
        // Only the row that was set up gains the mark; row 0 keeps it invisible.
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.image_finger_mark).getVisibility());
    }
}
