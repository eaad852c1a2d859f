/*
 * Serves the fingerprint template file and database file to other processes as read-only, and
 * offers call() methods that read or write the backup lock and overwrite those same files.
 * openFile requires mUtil.checkFingerScan to be true. It picks the folder by the URI suffix: tpl
 * files come from the app files folder, and db files come from the databases folder beside it.
 * call() checks isSystemCaller before dispatching any method. copyToCsfp and copyToDatabase write
 * the fixed names csfp.tpl and btp.db in those same folders. Query, insert, update and delete all
 * throw.
 */
package com.almero.app.fingerscan.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.util.Log;

import com.almero.app.fingerscan.utils.FingerScanUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FingerFilesProvider extends ContentProvider {
	
	private final String TAG = FingerFilesProvider.class.getSimpleName();

	public static final Uri CONTENT_URI = Uri.parse("content://" + "com.almero.app.fingerscan.provider" + "/");
	
	// Provider method list
	private static final String METHOD_GET_BACKUP_LOCK = "getBackupLock";
	/**
	 * These are the method names that call() dispatches on; any other name does nothing here.
	 */
	private static final String METHOD_SET_BACKUP_LOCK = "setBackupLock";
	private static final String METHOD_COPY_TO_CSFP = "copyToCsfp";
	private static final String METHOD_COPY_TO_DB = "copyToDatabase";
	
	// Provider's extra key list
	private static final String KEY_FOR_BACKUP_LOCK_STATE = "backup_lock_state";
	/**
	 * Extras keys: the lock state int, its pin or pattern string, and the raw bytes for each file
	 * copy.
	 */
	private static final String KEY_FOR_BACKUP_LOCK_DATA = "backup_lock_data";
	private static final String KEY_FOR_TPL = "csfp";
	private static final String KEY_FOR_DB = "btp";
	
	private FingerScanUtil mUtil;
	
	@Override
	public boolean onCreate() {
	    // openFile and every backup lock method use mUtil, so it must exist before any request
	    // arrives.
	    mUtil = new FingerScanUtil(getContext());
		return false;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}


	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Log.v(TAG, "openFile");
		// Nothing is served until the fingerprint check passes; the failure message runs the check
		// again to show its result.
		if(!mUtil.checkFingerScan(getContext())){
			throw new FileNotFoundException(" FingerScanUtil.checkFingerScan - " + mUtil.checkFingerScan(getContext()));
		}
		
		// The suffix is matched against the whole URI string, so a URI ending in /csfp.tpl
		// resolves its path under the files folder.
		if (uri.toString().endsWith("tpl")) {
			File file = inside(getContext().getFilesDir(), uri.getPath());
			if (file.exists()) 
				return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
			else {
				try {
					// A missing file is created empty so the caller still gets a readable
					// descriptor; if creation fails, the method falls through to the final
					// FileNotFoundException.
					file.createNewFile();
					return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else if (uri.toString().endsWith("db")) {
			// The databases directory sits next to the files directory
			String dbPathName = getContext().getFilesDir().getPath();
			// Strips the last path segment and appends databases, so /data/data/pkg/files becomes
			// /data/data/pkg/databases.
			dbPathName = dbPathName.substring(0, dbPathName.lastIndexOf("/"));
			dbPathName += "/databases";
			File dbFile = inside(new File(dbPathName), uri.getPath());

			if (dbFile.exists()) 
				return ParcelFileDescriptor.open(dbFile, ParcelFileDescriptor.MODE_READ_ONLY);
			else {
				try {
					File file = new File(dbPathName);
					// The databases folder may not exist yet, so it is created before the empty
					// file.
					if (!file.exists())
							file.mkdirs();
					dbFile.createNewFile();
					return ParcelFileDescriptor.open(dbFile, ParcelFileDescriptor.MODE_READ_ONLY);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		throw new FileNotFoundException(uri.getPath());
	}

	// The opened file stays inside its folder
	private File inside(File dir, String path) throws FileNotFoundException {
		try {
			// Canonicalizing resolves .. and symlinks before the prefix check, so a path such as
			// /../shared_prefs/x ends up outside dir and is refused. The appended separator also
			// refuses dir itself and any sibling folder whose name starts with dir's name.
			File file = new File(dir, path).getCanonicalFile();
			if (file.getPath().startsWith(dir.getCanonicalPath() + File.separator))
				return file;
		} catch (IOException e) {
			e.printStackTrace();
		}
		throw new FileNotFoundException(path);
	}

	// This app, system apps and apps signed with this system app's key may call it
	private boolean isSystemCaller() {
		int uid = Binder.getCallingUid();
		if (uid == Process.myUid())
			return true;
		PackageManager pm = getContext().getPackageManager();
		String[] packages = pm.getPackagesForUid(uid);
		// Any package that shares the calling uid and is a system app, or is signed with the same
		// key as this package, is enough. Packages that cannot be found are skipped, and a uid
		// with no packages is refused.
		for (int i = 0; packages != null && i < packages.length; i++) {
			try {
				if ((pm.getApplicationInfo(packages[i], 0).flags & ApplicationInfo.FLAG_SYSTEM) != 0
						|| pm.checkSignatures(getContext().getPackageName(), packages[i]) == PackageManager.SIGNATURE_MATCH)
					return true;
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		return false;
	}

	/**
	 * All four table operations throw, so this provider serves data only through openFile and
	 * call.
	 */
	@Override
	public Cursor query(Uri url, String[] projection, String selection,
			String[] selectionArgs, String sort) {
		throw new RuntimeException("Operation not supported");
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		throw new RuntimeException("Operation not supported");
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		throw new RuntimeException("Operation not supported");
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		throw new RuntimeException("Operation not supported");
	}
	
	public Bundle getBackupLock() {
		Log.v(TAG, "getBackupLock()");
		Bundle bundle = new Bundle();
		// The bundle always carries the state; a pin or pattern string is added only when the
		// state matches that lock type, and otherwise no data key is set.
		int backupLockState = mUtil.getFingerScanBackupLock(getContext());
		bundle.putInt(KEY_FOR_BACKUP_LOCK_STATE, backupLockState);
		
		Log.v(TAG, "backupLockState - " + backupLockState + " (0:disable 1:pin 2: pattern)");
		
		if (backupLockState == mUtil.FINGERPRINT_BACKUPLOCK_PATTERN) {
			String lockPattern = mUtil.getFingerScanBackupLockPattern(getContext());
			bundle.putString(KEY_FOR_BACKUP_LOCK_DATA, lockPattern);
		} else if (backupLockState == mUtil.FINGERPRINT_BACKUPLOCK_PIN) {
			String lockPin = mUtil.getFingerScanBackupLockPin(getContext());
			bundle.putString(KEY_FOR_BACKUP_LOCK_DATA, lockPin);
		}

		return bundle;
	}
	
	public void setBackupLock(Bundle bundle) {
		Log.v(TAG, "setBackupLock()");
		// Missing extras read as state 0 and null data.
		int backupLockState = bundle.getInt(KEY_FOR_BACKUP_LOCK_STATE);
		String backupLockData = bundle.getString(KEY_FOR_BACKUP_LOCK_DATA);
		
		// The state is stored before its data; for states other than pin or pattern, any
		// previously stored pin or pattern is left in place.
		mUtil.setFingerScanBackupLock(getContext(), backupLockState);
		if (backupLockState == mUtil.FINGERPRINT_BACKUPLOCK_PIN) {
			mUtil.setFingerScanBackupLockPin(getContext(), backupLockData);
		} else if (backupLockState == mUtil.FINGERPRINT_BACKUPLOCK_PATTERN) {
			// Pattern data arrives as a string and is converted by mUtil.stringToPattern before it
			// is stored.
			mUtil.setFingerScanBackupLockPattern(getContext(), mUtil.stringToPattern(backupLockData));
		}
	}

	public void copyToCsfp(Bundle bundle) {
		Log.v(TAG, "copyToCsfp()");
		// The bytes replace the whole file because FileOutputStream opens it truncated; write
		// errors are only printed, so the caller is not told.
		byte[] byteTpl = bundle.getByteArray(KEY_FOR_TPL);
		
		File csfpFile = new File(getContext().getFilesDir(), "csfp.tpl");
        if (!csfpFile.exists()) {
                try {
                    csfpFile.createNewFile();
                } catch (IOException e) {
                    Log.e(TAG, "IOException - csfp.createNewFile()");
                    e.printStackTrace();
                }
        }
		
		try {
			FileOutputStream fos = new FileOutputStream(csfpFile);
			fos.write(byteTpl);
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void copyToDatabase(Bundle bundle) {
		Log.v(TAG, "copyToDatabase()");
        byte[] byteTpl = bundle.getByteArray(KEY_FOR_DB);
        // This is the same databases folder that openFile derives, created here if missing, so the
        // written btp.db is the file that openFile serves for that name.
        String dbPathName = getContext().getFilesDir().getPath();
        dbPathName = dbPathName.substring(0, dbPathName.lastIndexOf("/"));
        dbPathName += "/databases";
        File btpFile;
        if (new File(dbPathName).exists()) {
                btpFile = new File(dbPathName, "btp.db");
        } else {
                new File(dbPathName).mkdirs();
                btpFile = new File(dbPathName, "btp.db");
        }
        
    	// btpDB names the same file as btpFile.
    	File btpDB = new File(dbPathName, "btp.db");
        if (!btpDB.exists()) {
                try {
                    btpDB.createNewFile();
                } catch (IOException e) {
                    Log.e(TAG, "IOException - btp.createNewFile()");
                    e.printStackTrace();
                }
        }

        try {
            FileOutputStream fos = new FileOutputStream(btpFile);
            fos.write(byteTpl);
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
	}

	 @Override
	public Bundle call(String method, String arg, Bundle extras) {
		// The caller check runs before any dispatch, so a refused caller gets a SecurityException
		// even for an unknown method name.
		if (!isSystemCaller()) {
			throw new SecurityException("Caller is not a system app: " + Binder.getCallingUid());
		}
		if (method.equals(METHOD_GET_BACKUP_LOCK)) {
			return getBackupLock();
		} else if (method.equals(METHOD_SET_BACKUP_LOCK)) {
			setBackupLock(extras);
		} else if (method.equals(METHOD_COPY_TO_DB)) {
			copyToDatabase(extras);
		} else if (method.equals(METHOD_COPY_TO_CSFP)) {
			copyToCsfp(extras);
		}
		// Only getBackupLock returns its own bundle; the other methods and unknown names return
		// what ContentProvider.call gives, which by default is null.
		return super.call(method, arg, extras);
	}
}
