/*
 * Exercises two content providers through their authorities with ContentResolver.call and
 * openFileDescriptor, as another app would reach them. The shared-data provider stores used-app
 * flags per value and reports whether a finger is enrolled. The files provider sets and returns
 * the backup lock, and it refuses a caller whose uid maps to a package without FLAG_SYSTEM. It
 * also writes template bytes into csfp.tpl, restores template rows from a database image, and
 * opens files in its folder once a finger is enrolled.
 */
package com.almero.app.fingerscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;

import com.crucialtec.biometric.FingerprintHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** FingerSharedDataProvider and FingerFilesProvider, reached by other apps through their authorities. */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {

    /**
     * Authority of the shared-data provider; FILES below is the files provider.
     */
    private static final Uri SHARED = Uri.parse("content://com.almero.app.fingerscan.shared.provider");
    private static final Uri FILES = Uri.parse("content://com.almero.app.fingerscan.provider");

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private static Bundle extras(String key, int value) {
        Bundle b = new Bundle();
        b.putInt(key, value);
        return b;
    }

    /**
     * Sends the flag under used_fingerscan_app_flag and reads the answer back under that same key
     * in the returned bundle.
     */
    private boolean used(int flag) {
        return resolver.call(SHARED, "getFingerScanUsedAppDB", null, extras("used_fingerscan_app_flag", flag))
                .getBoolean("used_fingerscan_app_flag");
    }

    private boolean enrolled() {
        return resolver.call(SHARED, "getFingerPrint", null, null).getBoolean("saved_fingerprint_flag");
    }

    /**
     * Enrols finger 0 with its template row and turns on the backup lock secure setting, the state
     * the enrolment and file tests start from.
     */
    private static void enrolWithBackupLock() {
        Fingers.enrol(0, "thumb");
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "fingerscan_backup_lock_enable", 1);
    }

    @Test
    public void sharedDataRoundTripsUsedFlagAndReportsEnrolment() {
        // Flag 8 is set on, so 8 reads back true while 16, never set, stays false; the same bundle
        // with state false then clears 8.
        Bundle set = extras("used_fingerscan_app_flag", 8);
        set.putBoolean("used_fingerscan_app_state", true);
        resolver.call(SHARED, "setFingerScanUsedAppDB", null, set);
        assertTrue(used(8));
        assertFalse(used(16));
        set.putBoolean("used_fingerscan_app_state", false);
        resolver.call(SHARED, "setFingerScanUsedAppDB", null, set);
        assertFalse(used(8));

        assertFalse(enrolled());
        enrolWithBackupLock();
        assertTrue(enrolled());
    }

    @Test
    public void filesProviderGetsAndSetsTheBackupLock() {
        // State 1 with PIN data 4321; getBackupLock with no calling uid set returns both as they
        // were stored.
        Bundle pin = extras("backup_lock_state", 1);
        pin.putString("backup_lock_data", "4321");
        resolver.call(FILES, "setBackupLock", null, pin);
        Bundle lock = resolver.call(FILES, "getBackupLock", null, null);
        assertEquals(1, lock.getInt("backup_lock_state"));
        assertEquals("4321", lock.getString("backup_lock_data"));
    }

    @Test
    public void backupLockIsForSystemAppsOnly() {
        Bundle pin = extras("backup_lock_state", 1);
        pin.putString("backup_lock_data", "4321");
        resolver.call(FILES, "setBackupLock", null, pin);
        installApp("com.example.notes", 10077, 0);
        installApp("com.example.backup", 10078, ApplicationInfo.FLAG_SYSTEM);
        // The calling uid decides access: 10078 maps to a package flagged FLAG_SYSTEM and may
        // read, while 10077 maps to one without it and gets a SecurityException.
        ShadowBinder.setCallingUid(10078);
        assertEquals("4321", resolver.call(FILES, "getBackupLock", null, null).getString("backup_lock_data"));
        ShadowBinder.setCallingUid(10077);
        try {
            resolver.call(FILES, "getBackupLock", null, null);
            fail("an app that is not a system app read the backup lock");
        } catch (SecurityException expected) {
        }
    }

    /**
     * installPackage makes the package known and setPackagesForUid maps the uid to it, so a binder
     * calling uid resolves to this package and its flags.
     */
    private static void installApp(String name, int uid, int flags) {
        PackageInfo app = new PackageInfo();
        app.packageName = name;
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = name;
        app.applicationInfo.uid = uid;
        app.applicationInfo.flags = flags;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackagesForUid(uid, name);
    }

    @Test
    public void copyToCsfpWritesTheTemplateFile() throws Exception {
        Bundle tpl = new Bundle();
        tpl.putByteArray("csfp", "3=ring\n".getBytes(StandardCharsets.UTF_8));
        resolver.call(FILES, "copyToCsfp", null, tpl);
        File csfp = new File(RuntimeEnvironment.getApplication().getFilesDir(), "csfp.tpl");
        assertEquals("3=ring\n", new String(Files.readAllBytes(csfp.toPath()), StandardCharsets.UTF_8));
        assertEquals(1, new FingerprintHandler(RuntimeEnvironment.getApplication()).getTemplateCount());
    }

    @Test
    public void openTemplateFileNeedsAnEnrolledFinger() throws Exception {
        Uri tpl = Uri.withAppendedPath(FILES, "csfp.tpl");
        try {
            // With no finger enrolled, opening the template file fails with FileNotFoundException
            // instead of returning a descriptor.
            resolver.openFileDescriptor(tpl, "r");
            fail("opened with no finger enrolled");
        } catch (FileNotFoundException expected) {
        }
        enrolWithBackupLock();
        File csfp = new File(RuntimeEnvironment.getApplication().getFilesDir(), "csfp.tpl");
        // ISO_8859_1 maps each byte to one char, so comparing the strings compares the file on
        // disk and the served bytes exactly.
        assertEquals(new String(Files.readAllBytes(csfp.toPath()), StandardCharsets.ISO_8859_1), read(tpl));
    }

    @Test
    public void openFileKeepsToItsFolder() {
        enrolWithBackupLock();
        try {
            // A relative segment that climbs out of the files folder must be refused, and the
            // check below shows that no file appeared beside that folder either.
            resolver.openFileDescriptor(Uri.withAppendedPath(FILES, "../outside.tpl"), "r");
            fail("opened a file outside the files folder");
        } catch (FileNotFoundException expected) {
        }
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir().getParentFile(), "outside.tpl").exists());
    }

    @Test
    public void copyToDatabaseRestoresTheTemplateRowsAndOpenFileServesThem() throws Exception {
        // Builds a database image with a template table, one row for finger 5 and version 1, then
        // hands its bytes to copyToDatabase under btp.
        File backup = new File(RuntimeEnvironment.getApplication().getCacheDir(), "backup.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(backup, null);
        db.execSQL("CREATE TABLE template (_finger_index INTEGER PRIMARY KEY, _type INTEGER, _component_name TEXT, _app_title TEXT)");
        db.execSQL("INSERT INTO template (_finger_index, _type) VALUES (5, 1)");
        db.setVersion(1);
        db.close();
        Bundle extras = new Bundle();
        extras.putByteArray("btp", Files.readAllBytes(backup.toPath()));
        resolver.call(FILES, "copyToDatabase", null, extras);
        // Turns on the backup lock setting, as enrolWithBackupLock does, before enrolled() is
        // checked against the restored row.
        Settings.Secure.putInt(resolver, "fingerscan_backup_lock_enable", 1);
        assertTrue(enrolled());
        assertEquals(new String(extras.getByteArray("btp"), StandardCharsets.ISO_8859_1), read(Uri.withAppendedPath(FILES, "btp.db")));
    }

    private String read(Uri uri) throws Exception {
        // Reads the whole descriptor as ISO_8859_1 text and fails on an empty file, so an empty
        // served file never passes a comparison.
        ParcelFileDescriptor fd = resolver.openFileDescriptor(uri, "r");
        try (FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
            String text = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
            assertFalse(text.isEmpty());
            return text;
        }
    }
}
