/*
 * Lets other apps mark and query which of them use fingerprint scanning, and ask whether a
 * fingerprint is enrolled, all through call(). The used flags are bits of one int stored in the
 * Settings.Secure key fingerscan_used_flag; setFingerScanUsed edits it and getFingerScanUsed tests
 * it. A SQLite table seeded with a saved-fingerprint row and a used-fingerscan row holds a
 * parallel flag, which the DB variants read and write and call() does not use. The table
 * operations return null or 0 and change nothing.
 */
package com.almero.app.fingerscan.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.almero.app.fingerscan.utils.FingerScanUtil;

public class FingerSharedDataProvider extends ContentProvider{
	private final String TAG = FingerSharedDataProvider.class.getSimpleName();
	public static final String AUTHORITY = "com.almero.app.fingerscan.shared.provider";
	private static final String DB_NAME = "fingerscan_shared.db";
	private static final int DB_VERSION = 1;
	
	private static final String SHARED_TABLE = "sharedtable";
	
	public static final String DEFAULT_SORT_ORDER = "_finger_index ASC"; 
	
	// Provider method list
	private static final String METHOD_SET_USED_APP = "setFingerScanUsedAppDB";
	private static final String METHOD_GET_USED_APP = "getFingerScanUsedAppDB";
	private static final String METHOD_GET_FINGERPRINT = "getFingerPrint";
	
	// Provider's extra key list
	private static final String KEY_FOR_FLAG = "used_fingerscan_app_flag";
	private static final String KEY_FOR_STATE = "used_fingerscan_app_state";
	private static final String KEY_FOR_ENROLL_STATE = "saved_fingerprint_flag";
	
	
	/**
	 * Each app constant is a distinct bit (1, 2, 4, 8 and 16), so several can be combined with OR
	 * into one flag.
	 */
	public byte LOCK_SCREEN = 0x0001;
	public byte SECRET_MODE_LOCK = 0x0002;
	public byte SECRET_MODE_APP_LOCK = 0x0004;
	public byte MESSAGE_LOCK = 0x0008;
	public byte SAFEBOX_LOCK = 0x0010;
	
	/**
	 * Holds the same five bits, in declaration order.
	 */
	public final byte[] FINGERSCAN_OTHERAPP_BYTE = {LOCK_SCREEN, SECRET_MODE_LOCK, 
													 SECRET_MODE_APP_LOCK, MESSAGE_LOCK, SAFEBOX_LOCK};
	
	public Context mContext;

	/**
	 * Holds the writable database opened in onCreate, which the DB flag methods query and update
	 * directly.
	 */
	private SQLiteDatabase dbHelper;
	private UriMatcher uriMatcher;
	/**
	 * These codes serve both as UriMatcher results and as the TYPE values of the two seeded rows.
	 */
	private static final int SAVED_FINGERPRINT = 1;
	private static final int USED_FINGERSCAN = 2;
	
	/**
	 * The columns fetched by both DB flag methods.
	 */
	private final String[] selection = new String[] { SharedDataColumn._ID , 
			SharedDataColumn.TYPE , SharedDataColumn.USED_FINGER_NAME , SharedDataColumn.USED_FINGER_DATA};

	@Override
	public boolean onCreate() {
		dbHelper = new DatabaseHelper(getContext(), DB_NAME, null, DB_VERSION).getWritableDatabase();
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH); 
		uriMatcher.addURI(AUTHORITY, SHARED_TABLE + "/#", SAVED_FINGERPRINT); 
		uriMatcher.addURI(AUTHORITY, SHARED_TABLE, USED_FINGERSCAN); 
		mContext = getContext();
		return true;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	 @Override
	public Bundle call(String method, String arg, Bundle extras) {
		Bundle bundle = new Bundle();
		if (method.equals(METHOD_SET_USED_APP)) {
			// Missing extras read as flag 0 and state false; a set request then falls through to
			// super.call.
			int usedAppFinger = extras.getInt(KEY_FOR_FLAG, 0);
			boolean fingerprintUsedState = extras.getBoolean(KEY_FOR_STATE, false);
			setFingerScanUsed(usedAppFinger, fingerprintUsedState);
		} else if(method.equals(METHOD_GET_USED_APP)) {
			int usedAppFinger = extras.getInt(KEY_FOR_FLAG, 0);
			boolean fingerprintUsedState = getFingerScanUsed(usedAppFinger);
			// The answer goes back under the same key that carried the flag in; a flag of 0 always
			// answers true.
			bundle.putBoolean(KEY_FOR_FLAG, fingerprintUsedState);
			return bundle;
		} else if(method.equals(METHOD_GET_FINGERPRINT)) {
			boolean enrollFingerprint = getSavedFingerprint();
			bundle.putBoolean(KEY_FOR_ENROLL_STATE, enrollFingerprint);
			return bundle;
		}
		return super.call(method, arg, extras);
	}
	
	public void setFingerScanUsed(int appFlag, boolean state) {
		Log.v(TAG, "setFingerScanUsed = " + appFlag + " used = " + state);
		// Defaults to 0 when the setting was never written.
		int flag = Settings.Secure.getInt(mContext.getContentResolver(), "fingerscan_used_flag", 0);
		if(state == true) {
			// Setting with appFlag 0 clears every app's bit.
			if(appFlag == 0){
				flag = appFlag;
			} else {
				// The byte cast keeps only the low 8 bits, sign-extended; for example, flag 0x03
				// with appFlag 0x08 gives 0x0B.
				flag = (byte) (flag | appFlag);
			}
		} else if(state == false) {
			// Clearing removes appFlag's bits; for example, flag 0x0B with appFlag 0x02 gives
			// 0x09.
			flag = (byte) (~(appFlag) & 0x0000ffff & flag);
		}
		Settings.Secure.putInt(mContext.getContentResolver(), "fingerscan_used_flag", flag);
	}

	public boolean getFingerScanUsed(int appFlag) {
		Log.v(TAG, "getFingerScanUsed = " + appFlag);
		int flag = Settings.Secure.getInt(mContext.getContentResolver(), "fingerscan_used_flag", 0);
		// Returns true only when every bit of appFlag is set; flag 0x09 answers true for 0x08 and
		// for 0x01, and false for 0x0C.
		if((appFlag & flag) == appFlag){
			Log.v(TAG, "getFingerScanUsed return true");
			return true;
		}
		Log.v(TAG, "getFingerScanUsed return false");
		return false;
	}
	
	public void setFingerScanUsedDB(int appFinger, boolean state) {
		Log.v(TAG, "setFingerScanUsedDB = " + appFinger + " used = " + state);
		// Reads the rows of type USED_FINGERSCAN and updates the first one by its _id, using the
		// same bit rules as setFingerScanUsed.
		Cursor c = dbHelper.query(SHARED_TABLE, selection, SharedDataColumn.TYPE +"=?",
				new String[] { String.valueOf(USED_FINGERSCAN) }, null, null,
				null);

		if (c != null) {
			c.moveToFirst();
			int flag = c.getInt(c.getColumnIndex(SharedDataColumn.USED_FINGER_DATA));
			if(state == true) {
				if(appFinger == 0){
					flag = appFinger;
				} else {
					flag = (byte) (flag | appFinger);
				}
			} else if(state == false) {
				flag  = (byte) (~(appFinger) & 0x0000ffff & flag);
			}
			int _id = c.getInt(c.getColumnIndex(SharedDataColumn._ID));
			ContentValues values = new ContentValues();
			values.put(SharedDataColumn.USED_FINGER_DATA, flag);
			dbHelper.update(SHARED_TABLE, values, SharedDataColumn._ID + " = ?" , new String[] { String.valueOf(_id) });
			c.close();
		}
	}
	
	public boolean getFingerScanUsedDB(int appFinger) {
		Log.v(TAG, "getFingerScanUsedDB flag = " + appFinger);
		Cursor c = dbHelper.query(SHARED_TABLE, selection, SharedDataColumn.TYPE +"=?",
				new String[] { String.valueOf(USED_FINGERSCAN) }, null, null,
				null);
	
		if( c != null) {
			c.moveToFirst();
			// Tests the stored column with the same every-bit rule as getFingerScanUsed; the
			// cursor is closed before the test.
			int flag = c.getInt(c.getColumnIndex(SharedDataColumn.USED_FINGER_DATA));
			c.close();
			Log.v(TAG, "getFingerScanUsedDB getDBflag: "+flag );
			if((appFinger & flag) == appFinger){
				Log.v(TAG, "getFingerScanUsed return true");
				return true;
			}
		}
	
		Log.v(TAG, "getFingerScanUsed return false");
		return false;
	}
	
	public boolean getSavedFingerprint() {
		Log.v(TAG, "getSavedFingerprint ");
		// A new FingerScanUtil is made on each call, and the answer is its checkFingerScan result.
		FingerScanUtil mFingerUtil = new FingerScanUtil(mContext);
		boolean isEnrolled = mFingerUtil.checkFingerScan(mContext);
		Log.v(TAG, "isEnrolled " + isEnrolled);
		return isEnrolled;
	}
	
	/**
	 * Opens fingerscan_shared.db and creates the shared table on first open; onUpgrade does
	 * nothing, so only onCreate ever shapes the table.
	 */
	class DatabaseHelper extends SQLiteOpenHelper {  

		private static final String CREATE_SHARED_TABLE = "CREATE TABLE IF NOT EXISTS " + SHARED_TABLE
				+ "(" + SharedDataColumn._ID
				+ " integer primary key autoincrement, " 
				+ SharedDataColumn.TYPE
				+ " INTEGER NOT NULL DEFAULT 0 ," 
				+ SharedDataColumn.USED_FINGER_NAME
				+ " TEXT ,"
				+ SharedDataColumn.USED_FINGER_DATA
				+ " INTEGER NOT NULL DEFAULT 0);";

		public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		    super(context, name, factory, version);  
		}  
		  
		@Override  
		public void onCreate(SQLiteDatabase db) {  
		    // Seeds two rows, of types 1 and 2, each with an empty name and data 0, so the DB flag
		    // methods find a row to read.
		    db.execSQL(CREATE_SHARED_TABLE);

		    ContentValues values = new ContentValues();
		    // Saved fingerprint
			values.put(SharedDataColumn.TYPE, SAVED_FINGERPRINT);
			values.put(SharedDataColumn.USED_FINGER_NAME, "");
			values.put(SharedDataColumn.USED_FINGER_DATA, 0);
			db.insert(SHARED_TABLE, null, values);

			values.clear();
			// Used fingerscan 
            values.put(SharedDataColumn.TYPE, USED_FINGERSCAN);
            values.put(SharedDataColumn.USED_FINGER_NAME, "");
			values.put(SharedDataColumn.USED_FINGER_DATA, 0);
			db.insert(SHARED_TABLE, null, values);

			values.clear();
		}  
		  
		@Override   
		public void onUpgrade(SQLiteDatabase Db, int fromVer, int toVer) {  

		}  
	}

	public interface SharedDataColumn {

		/**
		 * The unique ID for a row.
		 * <P>
		 * Type: INTEGER
		 * </P>
		 */
		String _ID = "_id";
		
		/**
		 * The type of saved data
		 * <P>
		 * Type: INTEGER 1: saved fingerprint, 2: used fingerscan apps
		 * </P>
		 */
		String TYPE = "type";

		/**
		 * Used finger name.
		 * <P>
		 * Type: TEXT
		 * </P>
		 */
		String USED_FINGER_NAME = "used_finger_name";

		/**
		 * Used finger data.
		 * <P>
		 * Type: INTEGER (int)
		 * </P>
		 */
		String USED_FINGER_DATA = "used_finger_data";
	}
}
