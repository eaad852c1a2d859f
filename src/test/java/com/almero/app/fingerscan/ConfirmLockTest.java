/*
 * Checks the backup-lock confirmation flow. FingerScanChooseLockSettingsHelper picks a confirm
 * screen for the stored lock type; the test opens that screen from the started intent, enters a
 * PIN, password or pattern, and reads the header text and the result code. Five misses either lock
 * entry for thirty seconds, and that lockout survives relaunching the screen, or, when an account
 * exists, offer an account sign-in whose result finishes the confirm screen. setUp stores bumper
 * state 1 and builds a plain caller activity. tearDown resets the bumper and both static lockout
 * deadlines, so a lockout in one test cannot block the next.
 */
package com.almero.app.fingerscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemProperties;
import android.widget.TextView;

import com.android.internal.widget.LockPatternView;
import com.almero.app.fingerscan.utils.FingerScanChooseLockSettingsHelper;
import com.almero.app.fingerscan.utils.FingerScanUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;

/** Confirm the backup lock (PIN, password, pattern) and, after five misses, the account fallback. */
@RunWith(RobolectricTestRunner.class)
public class ConfirmLockTest {
    /**
     * Any request code works here; launchConfirm checks that the started request carries this one.
     */
    private static final int REQUEST = 7;
    private Application app;
    private FingerScanUtil util;
    private Activity caller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        util = new FingerScanUtil(app);
        SystemProperties.set("persist.finger.bumper.state", "1");
        // The caller is a plain activity that exists only to launch for a result, so its shadow
        // records what the helper started.
        caller = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        SystemProperties.set("persist.finger.bumper.state", "0");
        // Both deadlines are static fields, so without zeroing them a lockout from one test would
        // carry over to later tests in the same process.
        FingerScanConfirmLockPassword.sLockoutDeadline = 0;
        FingerScanConfirmLockPattern.sLockoutDeadline = 0;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches the confirmation for the stored lock and opens the screen it starts. */
    private Activity launchConfirm(Class<? extends Activity> expected) {
        // The helper must report that it started something, with REQUEST as the request code and
        // expected as the target. The target is then built from that same intent, and the looper
        // is idled so its posted setup has run.
        assertTrue(new FingerScanChooseLockSettingsHelper(caller)
                .launchConfirmationActivity(REQUEST, null, null, true, 0, false));
        IntentForResult next = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(REQUEST, next.requestCode);
        assertEquals(expected.getName(), next.intent.getComponent().getClassName());
        Activity confirm = Robolectric.buildActivity(expected, next.intent).setup().get();
        idle();
        return confirm;
    }

    /**
     * Setting the text and firing IME_ACTION_NEXT submits the entry the same way the keyboard's
     * action key would.
     */
    private static void enter(Activity confirm, String secret) {
        TextView entry = (TextView) confirm.findViewById(R.id.password_entry);
        entry.setText(secret);
        entry.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_NEXT);
    }

    /**
     * The value is stored first and PIN is then selected as the lock type; the helper chooses
     * which confirm screen to launch from that type.
     */
    private void storePin(String pin) {
        util.setFingerScanBackupLockPin(app, pin);
        util.setFingerScanBackupLock(app, util.FINGERPRINT_BACKUPLOCK_PIN);
    }

    @Test
    public void confirmPinAndPasswordRightPassesWrongShowsError() {
        storePin("1234");
        Activity confirm = launchConfirm(FingerScanConfirmLockPassword.class);
        assertEquals(confirm.getString(R.string.lockpassword_confirm_your_pin_header), Fingers.header(confirm));
        enter(confirm, "4321");
        // A wrong PIN swaps the header for the wrong-entry message and leaves the screen open for
        // another try.
        assertEquals(confirm.getString(R.string.lockpattern_need_to_unlock_wrong), Fingers.header(confirm));
        assertFalse(confirm.isFinishing());
        enter(confirm, "1234");
        assertTrue(confirm.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());

        // Switching the stored type to password reuses the same confirm activity class, now with
        // the password header.
        util.setFingerScanBackupLockPassword(app, "abc12");
        util.setFingerScanBackupLock(app, util.FINGERPRINT_BACKUPLOCK_PASSWORD);
        confirm = launchConfirm(FingerScanConfirmLockPassword.class);
        assertEquals(confirm.getString(R.string.lockpassword_confirm_your_password_header), Fingers.header(confirm));
        enter(confirm, "abc12");
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
    }

    @Test
    public void confirmPatternRightPassesWrongShowsError() {
        // The stored pattern runs through cells (0,0), (1,0), (2,0) and (2,1). The first draw uses
        // a different four-cell path, so it is rejected.
        util.setFingerScanBackupLockPattern(app, Arrays.asList(LockPatternView.Cell.of(0, 0),
                LockPatternView.Cell.of(1, 0), LockPatternView.Cell.of(2, 0), LockPatternView.Cell.of(2, 1)));
        util.setFingerScanBackupLock(app, util.FINGERPRINT_BACKUPLOCK_PATTERN);
        Activity confirm = launchConfirm(FingerScanConfirmLockPattern.class);
        Fingers.draw(confirm, new int[][] {{0, 0}, {0, 1}, {0, 2}, {1, 2}});
        assertEquals(confirm.getString(R.string.lockpattern_need_to_unlock_wrong), Fingers.header(confirm));
        assertFalse(confirm.isFinishing());
        Fingers.draw(confirm, new int[][] {{0, 0}, {1, 0}, {2, 0}, {2, 1}});
        assertTrue(confirm.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
    }

    @Test
    public void fiveMissesWithNoAccountLockTheEntryForThirtySecondsAcrossARelaunch() {
        storePin("1234");
        Activity confirm = launchConfirm(FingerScanConfirmLockPassword.class);
        // Five wrong entries with no account on the device switch the header to the five-failure
        // title and disable the field, rather than offering an account.
        for (int i = 0; i < 5; i++) {
            enter(confirm, "0000");
        }
        assertEquals(confirm.getString(R.string.txt_verify_5_fail_popup_title), Fingers.header(confirm));
        assertFalse(confirm.findViewById(R.id.password_entry).isEnabled());
        // The relaunched activity is a new instance, yet it is still disabled, because the static
        // deadline outlives the old one.
        confirm = launchConfirm(FingerScanConfirmLockPassword.class);
        assertFalse(confirm.findViewById(R.id.password_entry).isEnabled());
        // Advancing the looper clock by 30 seconds runs the pending re-enable, after which the
        // right PIN passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        enter(confirm, "1234");
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());

        // The pattern screen gets the same treatment: after five wrong draws the view is disabled,
        // and it accepts the right pattern 30 seconds later.
        util.setFingerScanBackupLockPattern(app, Arrays.asList(LockPatternView.Cell.of(0, 0),
                LockPatternView.Cell.of(1, 0), LockPatternView.Cell.of(2, 0), LockPatternView.Cell.of(2, 1)));
        util.setFingerScanBackupLock(app, util.FINGERPRINT_BACKUPLOCK_PATTERN);
        confirm = launchConfirm(FingerScanConfirmLockPattern.class);
        for (int i = 0; i < 5; i++) {
            Fingers.draw(confirm, new int[][] {{0, 0}, {0, 1}, {0, 2}, {1, 2}});
        }
        assertFalse(confirm.findViewById(R.id.lockPattern).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Fingers.draw(confirm, new int[][] {{0, 0}, {1, 0}, {2, 0}, {2, 1}});
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
    }

    @Test
    public void noLockStartsNoConfirmation() {
        // With no backup lock stored, the helper returns false and starts no activity.
        assertFalse(new FingerScanChooseLockSettingsHelper(caller)
                .launchConfirmationActivity(REQUEST, null, null, true, 0, false));
        assertNull(shadowOf(caller).getNextStartedActivityForResult());
    }

    /**
     * Fills in the login and password fields, presses OK, runs queued work, and then advances the
     * clock one second so work delayed by up to a second also runs.
     */
    private static void signIn(Activity verify, String name, String password) {
        ((TextView) verify.findViewById(R.id.login)).setText(name);
        ((TextView) verify.findViewById(R.id.password)).setText(password);
        verify.findViewById(R.id.ok).performClick();
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void fiveMissesOfferAccountWhoseOwnPasswordPasses() {
        AccountManager accounts = AccountManager.get(app);
        // One registered authenticator and one account with a known password make the five-miss
        // path offer account sign-in instead of the timed lockout.
        shadowOf(accounts).addAuthenticator("com.google");
        Account account = new Account("owner@example.com", "com.google");
        accounts.addAccountExplicitly(account, "s3cret", null);
        storePin("1234");
        Activity confirm = launchConfirm(FingerScanConfirmLockPassword.class);
        // Four misses show no dialog; the offer appears only on the fifth.
        for (int i = 0; i < 4; i++) {
            enter(confirm, "0000");
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        enter(confirm, "0000");
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(confirm.getString(R.string.confirm_password_msg), shadowOf(offer).getMessage().toString());
        // Accepting the offer starts GoogleAccountVerifyActivity for a result from the confirm
        // screen.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        IntentForResult next = shadowOf(confirm).getNextStartedActivityForResult();
        assertEquals(GoogleAccountVerifyActivity.class.getName(), next.intent.getComponent().getClassName());

        Activity verify = Robolectric.buildActivity(GoogleAccountVerifyActivity.class, next.intent).setup().get();
        String refused = verify.getString(R.string.vpn_auth_error_dialog_msg);
        // A wrong password and an empty one both leave the refusal message showing and keep the
        // screen open. The 2-second idle between the two attempts lets delayed work from the first
        // attempt finish.
        signIn(verify, account.name, "wrong");
        assertEquals(refused, ((TextView) verify.findViewById(R.id.description)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        signIn(verify, account.name, "");
        assertEquals(refused, ((TextView) verify.findViewById(R.id.description)).getText().toString());
        assertFalse(verify.isFinishing());
        signIn(verify, account.name, "s3cret");
        assertTrue(verify.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());

        // Robolectric does not pass the finished activity's result back to its caller, so the
        // shadow delivers it. The confirm screen then finishes with RESULT_OK itself.
        shadowOf(confirm).receiveResult(next.intent, Activity.RESULT_OK, null);
        assertTrue(confirm.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
    }
}
