/*
 * Sends each receiver action as a real broadcast and checks its effect on template rows in the
 * FingerprintHandler content provider, the backup-lock secure settings, the used flag, the started
 * service and the sensor's on/off status. send() drains the main looper after each broadcast, so
 * the receiver has finished before the assertions run. rows() counts the provider rows for one
 * finger index. The @After hook restores the sensor through Fingers.resetSensor, so a test that
 * switches it off does not affect the next one.
 */
package com.almero.app.fingerscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.PowerManager;
import android.provider.Settings;

import com.almero.app.fingerscan.service.FingerScanLcdObserverService;
import com.crucialtec.biometric.FingerprintHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** CommonReceiver's actions, sent as broadcasts to the manifest's receiver, and the LCD observer. */
@RunWith(RobolectricTestRunner.class)
public class CommonReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    /**
     * The index is appended to the template URI as an id, so the row count is 0 or 1 for one slot.
     * The cursor is closed in finally even if getCount throws.
     */
    private int rows(int index) {
        Cursor c = app.getContentResolver().query(ContentUris.withAppendedId(FingerprintHandler.TEMPLATE_URI, index), null, null, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    @After
    public void sensorOn() {
        // This runs after every test, including those that leave the sensor on, because
        // lcdObserverTurnsSensorOffWithScreenAndOnAgain turns it off partway through.
        Fingers.resetSensor();
    }

    @Test
    public void deleteFingerRemovesOnlyTheTestFingerAtIndex9() {
        // With thumb at 0 and test at 9, the delete-finger action must remove only row 9, so the
        // handler's count drops from 2 to 1.
        Fingers.enrol(0, "thumb");
        Fingers.enrol(9, "test");
        send(new Intent("com.almero.action.fingerscan.testmenu.deletefinger"));
        assertEquals(0, rows(9));
        assertEquals(1, rows(0));
        assertEquals(1, new FingerprintHandler(app).getTemplateCount());
    }

    @Test
    public void deleteAllRemovesEveryFingerAndTheBackupLockAndAnnouncesIt() {
        Fingers.enrol(0, "thumb");
        Fingers.enrol(5, "index");
        Settings.Secure.putInt(app.getContentResolver(), "fingerscan_backup_lock_enable", 1);
        Settings.Secure.putString(app.getContentResolver(), "fingerscan_backup_lock_pin", "1234");
        // Delete-all must clear both provider rows and the handler count, set the backup-lock
        // enable to 0 (the -1 default would mean the key is missing), remove the PIN, and send the
        // erase-all broadcast, which is searched for among every broadcast the shadow recorded.
        send(new Intent("com.almero.action.fingerprint.deleteall"));
        assertEquals(0, new FingerprintHandler(app).getTemplateCount());
        assertEquals(0, rows(0) + rows(5));
        assertEquals(0, Settings.Secure.getInt(app.getContentResolver(), "fingerscan_backup_lock_enable", -1));
        assertNull(Settings.Secure.getString(app.getContentResolver(), "fingerscan_backup_lock_pin"));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.almero.intent.action.FINGERSCAN_ERASE_ALL".equals(i.getAction())));
    }

    @Test
    public void usedUpdateStoresTheFlag() {
        // The extra's integer is copied into the secure setting unchanged. Reading back 10 rather
        // than the 0 default shows the value was written.
        send(new Intent("com.almero.action.fingerscan.used.update").putExtra("fingerprint_used_flag", 10));
        assertEquals(10, Settings.Secure.getInt(app.getContentResolver(), "fingerscan_used_flag", 0));
    }

    @Test
    public void bootStartsTheLcdObserver() {
        // Boot completion must start the LCD observer service, found as the next service the
        // application shadow recorded.
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(FingerScanLcdObserverService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void lcdObserverTurnsSensorOffWithScreenAndOnAgain() {
        // The observer service is created before any screen broadcast is sent. isInteractive on
        // the PowerManager shadow is set to match each broadcast before it is sent.
        Robolectric.buildService(FingerScanLcdObserverService.class).create();
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        shadowOf(pm).setIsInteractive(false);
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        assertFalse(FingerprintHandler.sensorStatus());
        shadowOf(pm).setIsInteractive(true);
        send(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(FingerprintHandler.sensorStatus());
    }
}
