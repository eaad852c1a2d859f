package com.almero.app.fingerscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import com.almero.app.fingerscan.item.AppItem;
import com.almero.app.fingerscan.widget.FingerEx;
import com.crucialtec.biometric.FingerprintHandler;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Quick launcher: link an app to an enrolled finger, then launch it with that finger. */
@RunWith(RobolectricTestRunner.class)
public class QuickLauncherTest {

    /**
     * A launchable activity of another package; its flattened name is what the link step writes
     * into _component_name.
     */
    private static final ComponentName NOTES = new ComponentName("org.example.notes", "org.example.notes.Main");

    private final Application app = RuntimeEnvironment.getApplication();

    /** Another app with a launcher activity, as the launcher list would find it. */
    @Before
    public void installNotesApp() {
        // Registers the activity and a MAIN/LAUNCHER filter for it, so a package-manager query for
        // launcher activities returns it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(NOTES);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(NOTES, launcher);
        // Background loading runs inline on the calling thread, so the app list is filled before
        // the tests read it; one test replaces this executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Clicks position in the list of the dialog shown last. */
    private static void choose(int listId, int position) {
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(listId);
        // No view is passed, and the position doubles as the item id; the main looper then runs so
        // the click's dialogs and writes are finished.
        list.performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
    }

    /** Right hand (shown first): finger index 5 to 9. */
    private static FingerEx rightFinger(Activity a, int index) {
        // The right-hand layout holds fingers 5 to 9 in order, so index 7 is child 2.
        return (FingerEx) ((ViewGroup) a.findViewById(R.id.right_finger_layout)).getChildAt(index - 5);
    }

    @Test
    public void enrolLinksChosenAppToFingerThenRemoveDeletesIt() {
        // Finger 7 is enrolled with _type 1 and no component, so its button starts as
        // ENROLLED_BUTTON.
        Fingers.enrol(7, "thumb", 1, null);
        FingerScanQLEnrolActivity a = Robolectric.buildActivity(FingerScanQLEnrolActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        FingerEx finger = rightFinger(a, 7);
        assertEquals(FingerEx.StatementType.ENROLLED_BUTTON, finger.getCurrentButtonState());

        finger.performClick();
        choose(R.id.AppAssignListView, 0);
        ListView apps = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.AppLinkListView);
        // Searched by component, not by position, since the list holds whatever launcher apps are
        // installed; stays -1 if NOTES is absent.
        int notes = -1;
        for (int i = 0; i < apps.getAdapter().getCount(); i++) {
            if (NOTES.flattenToString().equals(((AppItem) apps.getAdapter().getItem(i)).componentName)) {
                notes = i;
            }
        }
        choose(R.id.AppLinkListView, notes);
        Cursor row = app.getContentResolver().query(ContentUris.withAppendedId(FingerprintHandler.TEMPLATE_URI, 7),
                new String[] {"_type", "_component_name"}, null, null, null);
        // Linking rewrote finger 7's row to _type 2 with the chosen component.
        assertTrue(row.moveToFirst());
        assertEquals(2, row.getInt(0));
        assertEquals(NOTES.flattenToString(), row.getString(1));
        row.close();
        assertEquals(FingerEx.StatementType.APPLICATION_BUTTON, finger.getCurrentButtonState());

        finger.performClick();
        // Item 2 of the action list asks for confirmation; its positive button removes both the
        // sensor template and the row, and the button returns to UNENROLLED_BUTTON.
        choose(R.id.AppAssignListView, 2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, new FingerprintHandler(app).getTemplateCount());
        Cursor rows = app.getContentResolver().query(FingerprintHandler.TEMPLATE_URI, null, null, null, null);
        assertEquals(0, rows.getCount());
        rows.close();
        assertEquals(FingerEx.StatementType.UNENROLLED_BUTTON, finger.getCurrentButtonState());
    }

    @Test
    public void enrolUnenrolledFingerOpensNoDialog() {
        Fingers.enrol(7, "thumb", 1, null);
        FingerScanQLEnrolActivity a = Robolectric.buildActivity(FingerScanQLEnrolActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Dialog before = ShadowDialog.getLatestDialog();
        // Finger 6 has no template, so clicking it leaves the latest dialog unchanged.
        rightFinger(a, 6).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void enrolAfterLoadingCancelledShowsFingersAndAnEmptyAppList() {
        Fingers.enrol(7, "thumb", 2, NOTES.flattenToString());
        // An executor that drops its tasks means loading never runs, leaving only the dialog shown
        // during setup to cancel.
        ShadowPausedAsyncTask.overrideExecutor(loading -> { });
        FingerScanQLEnrolActivity a = Robolectric.buildActivity(FingerScanQLEnrolActivity.class).setup().get();
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        // Even with loading cancelled, finger 7's state comes from its _type 2 row, and the app
        // list it opens is empty.
        assertEquals(FingerEx.StatementType.APPLICATION_BUTTON, rightFinger(a, 7).getCurrentButtonState());

        rightFinger(a, 7).performClick();
        choose(R.id.AppAssignListView, 0);
        assertEquals(0, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.AppLinkListView)).getCount());
    }

    @Test
    public void verifyLinkedFingerStartsItsApp() {
        Fingers.enrol(7, "thumb", 2, NOTES.flattenToString());
        FingerScanQLVerifyActivity a = Robolectric.buildActivity(FingerScanQLVerifyActivity.class).setup().get();
        // A true return shows that the verify screen's request was already waiting right after
        // setup.
        assertTrue(FingerprintHandler.swipe("thumb"));
        ShadowLooper.idleMainLooper();
        assertEquals(NOTES, shadowOf(a).getNextStartedActivity().getComponent());
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void verifyMismatchShowsErrorAndEndsAfterMaxRetry() {
        Fingers.enrol(7, "thumb", 2, NOTES.flattenToString());
        // With max_retry 2, each of the two wrong swipes shows the mismatch toast, and the
        // one-second idle runs delayed work before the next swipe.
        Intent intent = new Intent(app, FingerScanQLVerifyActivity.class).putExtra("max_retry", 2);
        FingerScanQLVerifyActivity a = Robolectric.buildActivity(FingerScanQLVerifyActivity.class, intent).setup().get();
        for (int i = 0; i < 2; i++) {
            assertTrue(FingerprintHandler.swipe("index"));
            ShadowLooper.idleMainLooper();
            assertEquals(app.getString(R.string.verify_mismatch), ShadowToast.getTextOfLatestToast());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // After the retries the screen still waits on an alert dialog; its negative button
        // finishes with RESULT_CANCELED, error_code EXCEED_MAX_RETRY and no app started.
        assertFalse(a.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertEquals(FingerprintHandler.RESULT.EXCEED_MAX_RETRY.errorCode,
                shadowOf(a).getResultIntent().getIntExtra("error_code", 0));
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }
}
