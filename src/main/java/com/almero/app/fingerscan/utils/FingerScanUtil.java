/*
 * Gathers the fingerprint scanner's helper logic: settings keys, activity names and request codes;
 * template queries; backup-lock storage; and sensor and rear-touch control. Enrolled templates are
 * read from the FingerprintHandler.TEMPLATE_URI provider, and each row's `_finger_index` tells
 * which hand it belongs to: 0–4 is left and 5–9 is right. Backup-lock choice and secrets, the
 * sound flag and the per-app usage bit flags live in Settings.Secure, while the bumper state lives
 * in a persistent system property. The removal methods combine these pieces: they delete
 * templates, reset the backup lock once the other hand has no index, then reapply the navigation
 * mode.
 */
package com.almero.app.fingerscan.utils;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextThemeWrapper;

import com.almero.stubs.LockPatternUtils;
import com.almero.stubs.RearTouch;
import com.android.internal.widget.LockPatternView;
import com.crucialtec.biometric.FingerprintHandler;
import com.google.android.collect.Lists;
import com.almero.app.fingerscan.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FingerScanUtil {

    /**
     * Log tag passed to the LOG* helpers; it comes from the class's simple name, so it follows a
     * rename.
     */
    private final String TAG = FingerScanUtil.class.getSimpleName();
    
    /**
     * When false, every LOGV, LOGE, LOGI, LOGD and LOGA call becomes a no-op, because each helper
     * checks this flag before calling Log.
     */
    public final static boolean DEBUG = true;
	
	public final String KEY_MODE_TYPE = "key_Mode_type";
	public final String KEY_INDEX = "finger_Index";
	
    public final int TYPE_EMPTY_DATA_HELP = 1;
    public final int TYPE_EMPTY_DATA_REGISTER = 2;
    public final int TYPE_EMPTY_DATA_ADD_REGISTER = 3;
    public final int TYPE_RESET_DATA_REGISTER = 4;

	public final String PACKAGE_NAME = "com.almero.app.fingerscan";
	public final String ACTIVITY_SETTINGS_REGISTER = "com.almero.app.fingerscan.FingerScanRegisterActivity";
	public final String ACTIVITY_SETTINGS_ADD_REGISTER = "com.almero.app.fingerscan.FingerScanAddRegisterActivity";
	public final String ACTIVITY_SETTINGS_RESET_REGISTER = "com.almero.app.fingerscan.FingerScanResetActivity";
    public final String ACTIVITY_SETTINGS_HELP = "com.almero.app.fingerscan.FingerScanHelpActivity";
	public final String ACTIVITY_SETTINGS_ENROL = "com.almero.app.fingerscan.FingerScanEnrolActivity";
	public final String ACTIVITY_SETTINGS_VERIFY = "com.almero.app.fingerscan.FingerScanVerifyActivity";
	public final String ACTIVITY_SETTINGS_CHANGE_BACKUP_LOCK = "com.almero.app.fingerscan.FingerScanChangeBackupLock";
	public final String ACTIVITY_BACKUP_LOCK_REGISTER = "com.almero.app.fingerscan.FingerScanChooseLockGeneric";
	public final String ACTIVITY_GOOGLE_ACCOUNT = "com.almero.app.fingerscan.GoogleAccountVerifyActivity";

	public final int TYPE_SETTINGS_REGISTER = 10;
    public final int TYPE_SETTINGS_RESET_REGISTER = 12;
	public final int TYPE_SETTINGS_SOUND = 13;
    public final int TYPE_SETTINGS_HELP = 14;
    public final int TYPE_SETTINGS_ADD_REGISTER_LEFT = 15;
    public final int TYPE_SETTINGS_ADD_REGISTER_RIGHT = 16;
    public final int TYPE_SETTINGS_CHANGE_BACKUP_LOCK = 30;	
	public final int TYPE_SETTINGS_NEW_REGISTER_LEFT = 31;
	public final int TYPE_SETTINGS_NEW_REGISTER_RIGHT = 32;
	public final int TYPE_SETTINGS_RECOGNITION_RATE_LEFT = 33;
	public final int TYPE_SETTINGS_RECOGNITION_RATE_RIGHT = 34;
	public final int TYPE_SETTINGS_REMOVE_REGISTER_LEFT = 35;
	public final int TYPE_SETTINGS_REMOVE_REGISTER_RIGHT = 36;
	public final int TYPE_GOOGLE_ACCOUNT_NEW_REGISTER = 37;
	/**
	 * Results of checkFingerScanLeftRight; LEFT_RIGHT_FINGERPRINT equals LEFT_FINGERPRINT plus
	 * RIGHT_FINGERPRINT (1 + 2 = 3).
	 */
	public final int NOT_FINGERPRINT = 0;
	public final int LEFT_FINGERPRINT = 1;
	public final int RIGHT_FINGERPRINT = 2;
	public final int LEFT_RIGHT_FINGERPRINT = 3;
	
	public final int TYPE_SETTINGS_RESET_USE_APP = 15;
	public final int TYPE_ACCESS_OTHER_APP = 0;
	public final int TYPE_ACCESS_OTHER_APP_ADD_REGISTER = 20;
	public final int TYPE_VERIFY_FOR_RESET = 40;
	public final int TYPE_VERIFY_FOR_RESET_USED_OTHERAPP = 41;
	
	public final int RESULT_OTHER_APP_FINGERSCAN_FAIL = 101;
	
	public final int RESULT_VERIFY_OK = 31;
	public final int RESULT_ENROL_OK = 32;
	public final int RESULT_ADD_ENROL_OK = 33;
	
	public static final int RESULT_BUMPER_OFF = 20;

	public final String KEY_PREFERENCE_REGISTER = "fingerscan_register_settings";
	public final String KEY_PREFERENCE_ADD_REGISTER = "fingerscan_add_register_settings";
	public final String KEY_PREFERENCE_RESET_REGISTER = "fingerscan_reset_settings";
	public final String KEY_PREFERENCE_SOUND = "fingerscan_sound_settings";
	public final String KEY_PREFERENCE_HELP = "fingerscan_help_settings";
	
	/**
	 * Limits exposed for callers; no method shown here checks against them.
	 */
	public final int MAX_REGISTER_COUNT = 10;
    public final int MAX_WRONG_PATTERN_PIN = 5;
    
    /**
     * Value of the per-user "rear_touch" system setting that means rear touch is on; any other
     * value makes setCurrentNaviMode stop navigation mode instead.
     */
    private final int REAR_TOUCH_ON = 1;
    
    private final int NAVI_TOUCH_PAD_MODE = 1;
    private final int NAVI_TRACK_PAD_MODE = 2;
    private final int NAVI_MOUSE_MODE     = 3;
    
    /**
     * Navigation mode values compared against FingerprintHandler.currentNaviMode() or the
     * "rear_touch_mode" setting; only the focus value picks a different touch-mode sequence.
     */
    private final int REAR_TOUCH_FOCUS_MODE = 2;
    private final int REAR_TOUCH_HARDKEY_MODE = 1;
    
    /**
     * Touch modes passed to RearTouch.setTouchMode; the navi-mode methods use only FOCUS, GESTURE
     * and OFF.
     */
    private final int TOUCH_MODE_OFF             =  -1;
    private final int TOUCH_MODE_NORMAL             =  0;
    private final int TOUCH_MODE_HIGH_SENSITIVE     =  1;
    private final int TOUCH_MODE_PEN                =  2;
    private final int TOUCH_MODE_GESTURE            =  5;
    private final int TOUCH_MODE_FOCUS            =  6;
    
    
    /**
     * Panel selector for RearTouch.setTouchMode; every call here targets the rear panel.
     */
    private final int TYPE_FRONT = 0;
    private final int TYPE_REAR  = 1;

    public final String FINGERPRINT_BACKUP_LOCK_FALLBACK = "fingerscan_backup_lock_fallback";
    public final String FINGERPRINT_SOUND = "fingerscan_sound";

    public final String FINGERSCAN_BUMPER_STATE = "fingerscan_bumper_state";
    public final String ACTION_BUMPER_ON = "com.almero.app.fingerscan.bumper.test.on";
    public final String ACTION_BUMPER_OFF = "com.almero.app.fingerscan.bumper.test.off";
    public final String ACTION_FINGERSCAN_ERASE_ALL_BY_USER = "com.almero.intent.action.FINGERSCAN_ERASE_ALL_BY_USER";
    
    public final int BUMPER_STATE_OFF = 0;
    public final int BUMPER_STATE_ON = 1;

	private final String CONFIRM_CREDENTIALS = "confirm_credentials";
	public final String FINGERPRINT_BACKUP_ENABLE = "fingerscan_backup_lock_enable";
	public final String FINGERPRINT_BACKUP_PIN = "fingerscan_backup_lock_pin";
	public final String FINGERPRINT_BACKUP_PATTERN = "fingerscan_backup_lock_pattern";
	public final String FINGERPRINT_BACKUP_PASSWORD = "fingerscan_backup_lock_password";

	/**
	 * Values stored under FINGERPRINT_BACKUP_ENABLE; 0 means no backup lock, and the template
	 * checks skip the provider query in that case.
	 */
	public final int FINGERPRINT_BACKUPLOCK_UNLOCK = 0;
	public final int FINGERPRINT_BACKUPLOCK_PIN = 1;
	public final int FINGERPRINT_BACKUPLOCK_PATTERN = 2;
	public final int FINGERPRINT_BACKUPLOCK_PASSWORD = 3;
	
    private final String FPC1080_SYSFS_PATH = "/sys/bus/spi/drivers/fpc1080/spi3.0/nav_settings";
    private final String BTP_INPUT_MODE = "btp_input_mode";
    
	/**
	 * Already ends with a separator, and readBTPMode appends another separator before the
	 * attribute name.
	 */
	private String sysFsAttributePath = FPC1080_SYSFS_PATH + File.separator;
	
	/**
	 * Static, so every instance and caller in the process sees the same value.
	 */
	public static boolean callingLockScreen = false;
	public String KEY_CALLING_LOCKSCREEN = "CallingLockScreen";
    // Flags of the apps that use the fingerprint scan
	public byte LOCK_SCREEN = 1;
	/**
	 * Each flag is a distinct power of two, so setFingerScanUsed can OR flags together into one
	 * int and clear them separately.
	 */
	public byte SECRET_MODE_LOCK = 2;
	public byte SECRET_MODE_APP_LOCK = 4;
	public byte MESSAGE_LOCK = 8;
	public byte SAFEBOX_LOCK = 16;
	/**
	 * The arrays copy the flag values when the instance is built, so later changes to the
	 * non-final byte fields do not reach them.
	 */
	public final byte[] FINGERSCAN_OTHERAPP_BYTE = {LOCK_SCREEN, SECRET_MODE_LOCK, SECRET_MODE_APP_LOCK, MESSAGE_LOCK, SAFEBOX_LOCK};
	/**
	 * Only this two-flag subset is consulted by checkFingerScanUsedApp and
	 * checkFingerScanUsedAppFlag.
	 */
	public final byte[] FINGERSCAN_OTHERAPP_BYTE_FOR_EF63 = {SECRET_MODE_LOCK, SAFEBOX_LOCK};
	
    /**
     * Provider table read by isSecretMode; its first row's "is_registration" column drives the
     * result.
     */
    Uri CONTENT_URI = Uri.parse("content://com.almero.app.secret.settings/table_secret_mode_settings");
    /**
     * Context given at construction; setFingerScanUsed, isSecretMode and the two removal methods
     * use it, while the other methods use the context passed to them.
     */
    private Context mContext;
    /**
     * Secure setting that the removal methods set to 0 when they reset the backup lock.
     */
    private final String CHECK_FINGERPRINT = "fingerscan_enroll";
    public FingerScanUtil(Context context) {
        mContext = context;
    }
    
    /**
     * Returns NOT_FINGERPRINT without touching the provider when no backup lock is set. Otherwise
     * it collects every `_finger_index` string and marks left if "0" is present and right if "5"
     * is present. Other indices such as "3" or "7" do not count. Example: rows "0", "2", "5" give
     * flags {1,1} and so LEFT_RIGHT_FINGERPRINT; rows "1", "6" give {0,0} and stay
     * NOT_FINGERPRINT.
     */
    public int checkFingerScanLeftRight(Context mContext){
        LOGV(TAG,"checkFingerScanLeftRight() ");
        int checkFingerPrint = NOT_FINGERPRINT;

        if(getFingerScanBackupLock(mContext) != FINGERPRINT_BACKUPLOCK_UNLOCK) {
            LOGV(TAG,"getFingerScanBackupLock != 0");
            Cursor c = mContext.getContentResolver().query(
                    FingerprintHandler.TEMPLATE_URI,
                    new String[] {"_type", "_finger_index", "_component_name"},
                    null, null, null);
            
            ArrayList<String> indexArray = new ArrayList<String>();
            
            // A null cursor leaves the list empty, so the result stays NOT_FINGERPRINT.
            if (c != null){
                if (c.moveToFirst()) {
                    do {
                        indexArray.add(c.getString(c.getColumnIndex("_finger_index")));
                        LOGV(TAG,"FINGER_INDEX :: "+c.getString(c.getColumnIndex("_finger_index")));
                    } while (c.moveToNext());
                }
            }
            
            // Slot 0 records index "0" and slot 1 records index "5"; repeated rows only set the
            // same slot again.
            int []indexArray_Array = {0,0};
            for(int i=0; i<indexArray.size(); i++){
                if(indexArray.get(i).equals("0")){
                    indexArray_Array[0] = 1;
                }else if(indexArray.get(i).equals("5")){
                    indexArray_Array[1] = 1;
                }
            }
            if (c != null)
                c.close();
            
            if (indexArray_Array[0] == 1 && indexArray_Array[1] == 0)
                checkFingerPrint = LEFT_FINGERPRINT;
            else if (indexArray_Array[0] == 0 && indexArray_Array[1] == 1)
                checkFingerPrint = RIGHT_FINGERPRINT;
            else if (indexArray_Array[0] == 1 && indexArray_Array[1] == 1)
                checkFingerPrint = LEFT_RIGHT_FINGERPRINT;
            
        }
        return checkFingerPrint;
        

    }

    /**
     * True only when a backup lock is set and the template provider returns at least one row. A
     * null cursor or an unset backup lock gives false.
     */
    public boolean checkFingerScan(Context mContext) {
        LOGV(TAG,"checkFingerScan() ");
        boolean checkFingerPrint = false;

        if(getFingerScanBackupLock(mContext) != FINGERPRINT_BACKUPLOCK_UNLOCK) {
            LOGV(TAG,"getFingerScanBackupLock != 0");
            Cursor c = mContext.getContentResolver().query(
                    FingerprintHandler.TEMPLATE_URI,
                    new String[] {"_type", "_finger_index", "_component_name"},
                    null, null, null);
            
            if (c != null){
                if(c.getCount() > 0)
                    checkFingerPrint = true;
                c.close();
            }
        }
        return checkFingerPrint;
        
    }

    /**
     * Counts every template row regardless of hand; a null cursor counts as 0, which
     * broadcastFingerScanReset treats as no fingerprints.
     */
    public int getFingerScanSize(Context mContext) {
        Cursor c = mContext.getContentResolver().query(
                FingerprintHandler.TEMPLATE_URI,
                new String[] {"_type", "_finger_index", "_component_name"},
                null, null, null);
        int nCount = 0;
        if (c != null){
            nCount = c.getCount();
            LOGV(TAG,"getCount: " + nCount);
            c.close();
        }
        return nCount;
    }
    /**
     * Returns the raw `_finger_index` strings in cursor order, including duplicates; the list is
     * empty, never null, when the query returns no cursor. The removal methods parse these strings
     * with Integer.parseInt, so the column is expected to hold decimal integers.
     */
    public ArrayList<String> getFingerScanIndexArray(Context mContext){
        Cursor c = mContext.getContentResolver().query(
                FingerprintHandler.TEMPLATE_URI,
                new String[] {"_type", "_finger_index", "_component_name"},
                null, null, null);
        
        ArrayList<String> indexArray = new ArrayList<String>();
        
        if (c != null){
            if (c.moveToFirst()) {
                do {
                    indexArray.add(c.getString(c.getColumnIndex("_finger_index")));
                    LOGV(TAG,"FINGER_INDEX :: "+c.getString(c.getColumnIndex("_finger_index")));
                } while (c.moveToNext());
            }
            c.close();
        }
        
        return indexArray;
    }
    
    /**
     * Builds an explicit intent for the backup-lock chooser activity, flagged as a fingerprint
     * fallback and told not to confirm credentials first.
     */
    public Intent getBtpEnrollmentIntent(Context context) {
    	Intent intent = new Intent().setClassName(
            "com.almero.app.fingerscan", ACTIVITY_BACKUP_LOCK_REGISTER);
    	intent.putExtra(FINGERPRINT_BACKUP_LOCK_FALLBACK, true);
    	intent.putExtra(CONFIRM_CREDENTIALS, false);
        return intent;
    }
    
    /**
     * The context must be an Activity because the helper is built from a cast; any other Context
     * throws ClassCastException. The return value is whatever launchConfirmationActivity reports,
     * and the bumper, app and new-register values are passed through unchanged.
     */
    public boolean runKeyguardConfirmation(Context context,int request, boolean bumper_state, int whichApp, boolean newRegister) {
        LOGV(TAG,"runKeyguardConfirmation() bumper " + bumper_state + ", app " + whichApp + ", newRegister " + newRegister);
        Resources res = context.getResources();
        return new FingerScanChooseLockSettingsHelper((Activity) context) 
                .launchConfirmationActivity(request, 
                        res.getText(R.string.master_clear_gesture_prompt),
                        res.getText(R.string.master_clear_gesture_explanation),
                        bumper_state, whichApp, newRegister);
    }

    /**
     * Encodes each cell as one byte, row * 3 + column, on a 3x3 grid, then builds a String from
     * those bytes. Example: cells (0,0), (1,1), (2,2) become bytes 0, 4, 8. A null pattern gives
     * an empty string, which the pattern check treats as no stored pattern.
     */
    public String patternToString(List<LockPatternView.Cell> pattern) {
        if (pattern == null) {
            return "";
        }
        final int patternSize = pattern.size();

        byte[] res = new byte[patternSize];
        for (int i = 0; i < patternSize; i++) {
            LockPatternView.Cell cell = pattern.get(i);
            res[i] = (byte) (cell.getRow() * 3 + cell.getColumn());
        }
        return new String(res);
    }

    /**
     * Inverse of patternToString: byte 5 gives row 5 / 3 = 1 and column 5 % 3 = 2. It reads the
     * string's bytes in the default charset and throws if the string is null.
     */
    public List<LockPatternView.Cell> stringToPattern(String string) {
        List<LockPatternView.Cell> result = Lists.newArrayList();

        final byte[] bytes = string.getBytes();
        for (int i = 0; i < bytes.length; i++) {
            byte b = bytes[i];
            result.add(LockPatternView.Cell.of(b / 3, b % 3));
        }
        return result;
    }

    /**
     * Stores one of the FINGERPRINT_BACKUPLOCK_* values; the getters default to
     * FINGERPRINT_BACKUPLOCK_UNLOCK when nothing is stored.
     */
    public void setFingerScanBackupLock(Context context, int enabled) {
    	Settings.Secure.putInt(context.getContentResolver(), FINGERPRINT_BACKUP_ENABLE, enabled);
    }
    
    public int getFingerScanBackupLock(Context context) {
    	return Settings.Secure.getInt(context.getContentResolver(), FINGERPRINT_BACKUP_ENABLE, FINGERPRINT_BACKUPLOCK_UNLOCK);
    }

    public boolean isFingerScanBackupLock(Context context) {
    	return Settings.Secure.getInt(context.getContentResolver(), FINGERPRINT_BACKUP_ENABLE, FINGERPRINT_BACKUPLOCK_UNLOCK) != FINGERPRINT_BACKUPLOCK_UNLOCK;
    }

    public void setFingerScanBackupLockPin(Context context, String pin) {
        Settings.Secure.putString(context.getContentResolver(), FINGERPRINT_BACKUP_PIN, pin);
    }
    
    public String getFingerScanBackupLockPin(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), FINGERPRINT_BACKUP_PIN);
    }
    
    /**
     * A null or empty stored PIN never matches, so an unset PIN rejects every input, including an
     * empty one.
     */
    public boolean checkFingerScanBackupLockPin(Context context, String backupPin) {
        String pin = getFingerScanBackupLockPin(context);
        boolean confirmPin = false;
        if( pin != null && !pin.isEmpty() && pin.equals(backupPin) ) {
            confirmPin = true;
        }
        return confirmPin;
    }
    
    /**
     * Stores the byte-encoded form from patternToString; passing null stores an empty string.
     */
    public void setFingerScanBackupLockPattern(Context context, List<LockPatternView.Cell> pattern) {
        String stringPattern = patternToString(pattern);
        Settings.Secure.putString(context.getContentResolver(), FINGERPRINT_BACKUP_PATTERN, stringPattern);
    }

    public String getFingerScanBackupLockPattern(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), FINGERPRINT_BACKUP_PATTERN);
    }
    
    /**
     * Encodes the candidate pattern the same way as setFingerScanBackupLockPattern and compares
     * the strings. An empty stored value, including the one left by storing a null pattern,
     * rejects every candidate.
     */
    public boolean checkFingerScanBackupLockPattern(Context context, List<LockPatternView.Cell> pattern) {
    	LOGV(TAG,"checkFingerScanBackupLockPattern");
        String oldPattern = getFingerScanBackupLockPattern(context);
        String oldString = patternToString(pattern);
        boolean confirmPattern = false;
        if( oldPattern != null && !oldPattern.isEmpty() && oldPattern.equals(oldString) ) {
            confirmPattern = true;
        }
        return confirmPattern;
    }
    
    public void setFingerScanBackupLockPassword(Context context, String password) {
        Settings.Secure.putString(context.getContentResolver(), FINGERPRINT_BACKUP_PASSWORD, password);
    }

    public String getFingerScanBackupLockPassword(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), FINGERPRINT_BACKUP_PASSWORD);
    }
    
    /**
     * Same rule as the PIN check: a match needs a stored, non-empty password equal to the
     * argument.
     */
    public boolean checkFingerScanBackupLockPassword(Context context, String oldPassword) {
        String password = getFingerScanBackupLockPassword(context);
        boolean confirmPassword = false;
        if(password != null && !password.isEmpty() && password.equals(oldPassword)) {
            confirmPassword = true;
        }
        return confirmPassword;
    }
    
    /**
     * Reads the first line of the btp_input_mode sysfs attribute, keeps the text after its first
     * space if there is one, and parses the rest as an int. Example: a line "mode 2" gives "2", so
     * 2 is returned. A missing file or a read error is printed and 0 is returned; the reader is
     * closed in every case.
     */
    public int readBTPMode() {
        BufferedReader reader = null;
        int btp_mode = 0;
        if(sysFsAttributePath != null) {
            try {
                String  data = null;
                reader = new BufferedReader(new FileReader(sysFsAttributePath+File.separator+BTP_INPUT_MODE));
                data = reader.readLine();
                int index = data.indexOf(' ');
                if (index >= 0) {
                    data = data.substring(index+1);
                }
                btp_mode = Integer.valueOf(data);
            } catch(FileNotFoundException e) {
                e.printStackTrace();
            } catch(IOException e) {
                e.printStackTrace();
            } finally {
                if(reader != null) {
                    try {
                        reader.close();
                    } catch(IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
        return btp_mode;
    }

    /**
     * Sound defaults to on: an unset setting reads as 1 and so returns true.
     */
    public boolean getFingerScanSound(Context context) {
    	return Settings.Secure.getInt(context.getContentResolver(), FINGERPRINT_SOUND, 1) != 0;
    }
    
    /**
     * Stores 1 or 0, matching the non-zero test in getFingerScanSound.
     */
    public void setFingerScanSound(Context context, boolean checkSound) {
    	if (checkSound) {
        	Settings.Secure.putInt(context.getContentResolver(), FINGERPRINT_SOUND, 1);
        } else {
        	Settings.Secure.putInt(context.getContentResolver(), FINGERPRINT_SOUND, 0);
        }
    }
    
    /**
     * Does nothing while the screen is off. When the screen is on and the per-user "rear_touch"
     * setting equals REAR_TOUCH_ON, it reads the current navigation mode from FingerprintHandler.
     * Focus mode sends FOCUS then OFF to the rear panel; any other mode sends GESTURE then OFF.
     * Any other rear_touch value stops navigation mode.
     */
    public void setCurrentNaviMode(Context context)
    {

        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = pm.isScreenOn();

        if(!isScreenOn)
        {
            LOGV(TAG,"Navi mode not setting while LCD off");
        }
        else
        {
            FingerprintHandler fingerprint = new FingerprintHandler();
            DevicePolicyManager mDPM = (DevicePolicyManager) context.getSystemService(
                    Context.DEVICE_POLICY_SERVICE);

            try{
                // getIntForUser without a default throws SettingNotFoundException when
                // "rear_touch" is absent; the catch below then swallows it, so neither the touch
                // mode nor the navi mode is changed.
                int result = Settings.System.getIntForUser(context.getContentResolver(), "rear_touch", UserHandle.USER_CURRENT);
                LOGV(TAG,"result = "+result);

                if(result == REAR_TOUCH_ON){
                    
                    if(fingerprint!=null) {	
                        int mode=0;
                
                                mode = FingerprintHandler.currentNaviMode();
                                LOGV(TAG,"current Mode = "+mode);
                            
                           // The two calls run in this order in both branches, with OFF always
                           // last.
                           if(mode== REAR_TOUCH_FOCUS_MODE) {
                             RearTouch.setTouchMode(mDPM, TYPE_REAR, TOUCH_MODE_FOCUS);
                             RearTouch.setTouchMode(mDPM, TYPE_REAR, TOUCH_MODE_OFF);                         
                           }else{                                           
                             RearTouch.setTouchMode(mDPM, TYPE_REAR, TOUCH_MODE_GESTURE);
                             RearTouch.setTouchMode(mDPM, TYPE_REAR, TOUCH_MODE_OFF);  
                           }
                    }
                }else{
                    FingerprintHandler.stopNaviMode();
                }

            } catch (Settings.SettingNotFoundException e) {
            }
        }
    }
    
    /**
     * Switches the sensor through FingerprintHandler's static enable or disable calls, regardless
     * of screen state.
     */
    public void enableSensor(Context context, boolean enable) {
        FingerprintHandler fingerprint = new FingerprintHandler();
        if(fingerprint!=null) {
            if(enable)
                FingerprintHandler.enableSensor();
            else
                FingerprintHandler.disableSensor();
        }
    }
    
    /**
     * Enabling is skipped while the screen is off, but disabling always runs. When enabling, the
     * sensor is switched on first and then the rear-touch mode is applied as in
     * setCurrentNaviMode. With firstboot set, the mode comes from the stored "rear_touch_mode"
     * setting rather than from the handler's live mode.
     */
    public void enableSensorwithsetNaviMode(Context context, boolean enable, boolean firstboot)
    {

        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            boolean isScreenOn = pm.isScreenOn();

        if(enable && !isScreenOn)
          {

           LOGV(TAG,"Navi mode not setting while LCD off");
          }
        else
         {
            FingerprintHandler fingerprint = new FingerprintHandler();
            if(fingerprint!=null) {
                if(enable) {
                    int mode;
                    DevicePolicyManager mDPM = (DevicePolicyManager) context.getSystemService(
                            Context.DEVICE_POLICY_SERVICE);

                    // Runs before the settings lookup, so a missing "rear_touch" or
                    // "rear_touch_mode" setting leaves the sensor enabled with no touch mode
                    // applied.
                    FingerprintHandler.enableSensor();
                    try{
                        int result = Settings.System.getIntForUser(context.getContentResolver(), "rear_touch", UserHandle.USER_CURRENT);
                        if(result == REAR_TOUCH_ON) {
                            if(firstboot){
                                mode = Settings.System.getIntForUser(context.getContentResolver(), "rear_touch_mode", UserHandle.USER_CURRENT);
                                LOGV(TAG,"Secure Setting Mode = "+mode);
                            }else{
                                mode = FingerprintHandler.currentNaviMode();
                                LOGV(TAG,"Current Mode1 = "+mode);
                            }
                            if(mode== REAR_TOUCH_FOCUS_MODE)
                            {
                              RearTouch.setTouchMode(mDPM, TYPE_REAR, TOUCH_MODE_FOCUS);
                              RearTouch.setTouchMode(mDPM, TYPE_REAR, TOUCH_MODE_OFF);                         
                            }else{                                           
                              RearTouch.setTouchMode(mDPM, TYPE_REAR, TOUCH_MODE_GESTURE);
                              RearTouch.setTouchMode(mDPM, TYPE_REAR, TOUCH_MODE_OFF);  
                            }
                        }
                    } catch (Settings.SettingNotFoundException e) {
                    }
                } else {
                    FingerprintHandler.disableSensor();
                }
            }
         }
    }
    
    /**
     * Enables the sensor before asking the handler, built with the given context and true, to
     * restore the fingerprint data.
     */
    public void restoreFingerPrintFile(Context context) {
        FingerprintHandler fingerprint = new FingerprintHandler(context, true);
        if(fingerprint!=null)
        {
            FingerprintHandler.enableSensor();
            fingerprint.RestoreFingerPrint();
        }
    }
    
    // Broadcasts an erase-all when no fingerprint is registered any more
    public void broadcastFingerScanReset(Context context){
        int fingerIndexSize = getFingerScanSize(context);
        LOGD(TAG, "Registerd fingerscan cnt =  " + fingerIndexSize);
        if(fingerIndexSize <= 0){
            Intent intent = new Intent("com.almero.intent.action.FINGERSCAN_ERASE_ALL");
            context.sendBroadcast(intent);
        }
        
    }
    
    public static final void LOGV(String tag, String string) { 
        if(DEBUG)
          Log.v(tag, string);
    }
    public static final void LOGE(String tag, String string) {
        if(DEBUG)
          Log.e(tag, string);
    }
    public static final void LOGI(String tag, String string) {
        if(DEBUG)
          Log.i(tag, string);
    }
    public static final void LOGD(String tag, String string) { 
        if(DEBUG)
          Log.d(tag, string);
    }
    /**
     * Type "v", "e", "i" or "d" picks the log level; any other type logs nothing, and a null type
     * throws even when DEBUG is set.
     */
    public static final void LOGA(String type, String tag, String string) {
        if(DEBUG){
            if(type.equals("v"))
                Log.v(tag, string);
            else if(type.equals("e"))
                Log.e(tag, string);
            else if(type.equals("i"))
                Log.i(tag, string);
            else if(type.equals("d"))
                Log.d(tag, string);
        }
      }
    
    
	/**
	 * Delegates to LockPatternUtils, built fresh from the given context on each call.
	 */
	public final boolean checkKeyguardLock(Context context) {

		LOGV(TAG,"checkKeyguardLock()");
		LockPatternUtils mLockPatternUtils = new LockPatternUtils(context);
		return mLockPatternUtils.isLockFingerprintEnabled();
	}
	

    // Check operation of using app
	public boolean checkFingerScanUsedApp(Context mContext){
		boolean checkUsed = true;
		
		int value = Settings.Secure.getInt(mContext.getContentResolver(), "fingerscan_used_flag", 0);
        for(int i = 0; i<FINGERSCAN_OTHERAPP_BYTE_FOR_EF63.length; i++ ){
            if( (value & FINGERSCAN_OTHERAPP_BYTE_FOR_EF63[i])== FINGERSCAN_OTHERAPP_BYTE_FOR_EF63[i]){
		        return checkUsed;
		    }
		}
		
		SecretBoxContentsHelper secretBoxContentsHelper = new SecretBoxContentsHelper(mContext);
		checkUsed = secretBoxContentsHelper.isSecretBoxUsed(mContext);
		
		return checkUsed;
	}

	/**
	 * For each of the two flags, masks the stored value and compares the result with the argument.
	 * Example: a stored value of 18 with OtherApp 16 gives 18 & 2 = 2, which fails, then 18 & 16 =
	 * 16, which matches, so it returns true. With OtherApp 0, any stored value lacking either bit
	 * also returns true.
	 */
	public boolean checkFingerScanUsedAppFlag(Context mContext, byte OtherApp){
		boolean checkUsed = false;
		int value = Settings.Secure.getInt(mContext.getContentResolver(), "fingerscan_used_flag", 0);
		for(int i = 0; i<FINGERSCAN_OTHERAPP_BYTE_FOR_EF63.length; i++ ){
            if( (value & FINGERSCAN_OTHERAPP_BYTE_FOR_EF63[i])== OtherApp){
		        checkUsed = true;
		        break;
		    }
		}
		
		return checkUsed;
	}
	// Check operation of using app
	public void setFingerScanUsed(int value, boolean used){
		LOGV(TAG,"setFingerScanUsed = "+value +" used = "+used);
		int FingerScanUsed = Settings.Secure.getInt(mContext.getContentResolver(), "fingerscan_used_flag", 0);
		if(used){
			if(value == 0){
				FingerScanUsed = value;
			}
			else{
				// The byte cast keeps only the low eight bits of the result.
				FingerScanUsed = (byte) (FingerScanUsed | value);
			}
		}
		else
			FingerScanUsed = (byte) ((0xFFFF ^ value) & FingerScanUsed);
		
		Settings.Secure.putInt(mContext.getContentResolver(), "fingerscan_used_flag", FingerScanUsed);
	}
	
	/**
	 * The state is kept in the persist.finger.bumper.state system property, not in Settings; the
	 * removal methods read the same property directly.
	 */
	public void setFingerScanBumperState(Context context, int state){
		SystemProperties.set("persist.finger.bumper.state", String.valueOf(state));
	}
	
	public int getFingerScanBumperState(Context context){
		return SystemProperties.getInt("persist.finger.bumper.state", BUMPER_STATE_OFF);
	}
	
	/**
	 * Matches both bumper test actions, so one receiver can handle on and off.
	 */
	public IntentFilter getBumperIntentFilter(){
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_BUMPER_ON);
		intentFilter.addAction(ACTION_BUMPER_OFF);
		return intentFilter;
	}
	
	/**
	 * Reads only the first row of the secret-mode table: a non-zero "is_registration" gives true.
	 * A null or empty cursor gives false, and a missing column throws IllegalArgumentException
	 * from getColumnIndexOrThrow.
	 */
	public boolean isSecretMode(){
    	boolean isSecretMode = false;
    	Cursor cur = mContext.getContentResolver().query(CONTENT_URI, null, null, null, null);
    	
        if(cur != null && cur.getCount() > 0 && cur.moveToFirst()) {
    			int mode = cur.getInt(cur.getColumnIndexOrThrow("is_registration"));
    			if(mode == 0) {
                    LOGV(TAG,"isSecretMode - "+mode);
    			    isSecretMode = false;
    			} else {
    			    LOGV(TAG,"isSecretMode - "+mode);
    			    isSecretMode = true;
    			}
    		}
    	if(cur != null)
    		cur.close();
	    return isSecretMode;
	}

	/**
	 * Wraps the context in a ContextThemeWrapper with the literal theme resource id.
	 */
	public ContextThemeWrapper getAlmeroContext(Context context){

		return new ContextThemeWrapper(context, 16974597);
	}
	/**
	 * Removes every template whose index is 0–4. With the bumper state off, it deletes only the
	 * provider rows and logs failures without stopping. With the bumper on, each index first goes
	 * to requestDeleteTemplate, and a failure there or in the row delete returns false at once,
	 * skipping the reset and navi-mode steps. If no index 5 was seen, the sound, backup lock, PIN,
	 * pattern, password and enrol flag are reset and the user erase-all broadcast is sent.
	 */
	public boolean removeFingerPrintLeft(){
        LOGD(TAG,"removeFingerPrintLeft() ");
        FingerprintHandler fingerprint = new FingerprintHandler(mContext);
        boolean checkResetFingerPrint = true;
        int value = SystemProperties.getInt("persist.finger.bumper.state", BUMPER_STATE_OFF);
        
        ArrayList<String> indexArray = getFingerScanIndexArray(mContext);
        
        for(int i=0; i<indexArray.size(); i++){
            // Throws NumberFormatException if a stored index is not a decimal integer.
            int index =  Integer.parseInt(indexArray.get(i));
            LOGV(TAG,"index: " + index);
            if(index >= 0 && index < 5){
                LOGV(TAG,"DIALOG_ITEM_REMOVE fingerIndex : "+index);
                if(value == BUMPER_STATE_OFF){
                    LOGV(TAG,"bumper_state == 0, getContentResolver().delete");
                    int res = mContext.getContentResolver().delete(
                            ContentUris.withAppendedId(FingerprintHandler.TEMPLATE_URI, index), null, null);
                    if (res <= 0) {
                        LOGV(TAG,"Can not delete template information.");
                    }
                } else {
                    boolean success = fingerprint.requestDeleteTemplate(index);
                    if (success) {
                        LOGV(TAG,"requestDeleteTemplate = true   getContentResolver().delete");
                        int res = mContext.getContentResolver().delete(
                                ContentUris.withAppendedId(FingerprintHandler.TEMPLATE_URI, index), null, null);
                        if (res <= 0) {
                            LOGV(TAG,"Can not delete template information.");
                            return false;
                        }
                    } else {
                        LOGV(TAG,"Unable delete the fingerprint template.");
                        return false;
                    }
                }
            }
            // Only index 5 marks a right-hand template here, so right-hand indices 6–9 alone still
            // allow the full reset.
            if(index == 5)
                checkResetFingerPrint = false;
        }
        
        // Clearing the backup lock to UNLOCK makes checkFingerScan and checkFingerScanLeftRight
        // report nothing afterwards, even if templates remain.
        if(checkResetFingerPrint){
            setFingerScanSound(mContext, true);
            setFingerScanBackupLock(mContext, FINGERPRINT_BACKUPLOCK_UNLOCK);
            setFingerScanBackupLockPin(mContext, null);
            setFingerScanBackupLockPattern(mContext, null);
            setFingerScanBackupLockPassword(mContext, null);
            Settings.Secure.putInt(mContext.getContentResolver(), CHECK_FINGERPRINT, 0);
            mContext.sendBroadcast(new Intent(ACTION_FINGERSCAN_ERASE_ALL_BY_USER));
        }
        
        // Runs on every path that reaches the end, whether or not the reset happened.
        setCurrentNaviMode(mContext);
        
        return true;
	}
	/**
	 * Mirror of removeFingerPrintLeft for indices 5–9, with the same bumper-state branching and
	 * early false returns. The reset of sound, backup lock and secrets, the enrol flag and the
	 * broadcast happens only when no index 0 is present.
	 */
	public boolean removeFingerPrintRight(){
        LOGD(TAG,"removeFingerPrintRight() ");
        FingerprintHandler fingerprint = new FingerprintHandler(mContext);
        boolean checkResetFingerPrint = true;
        int value = SystemProperties.getInt("persist.finger.bumper.state", BUMPER_STATE_OFF);
        
        ArrayList<String> indexArray = getFingerScanIndexArray(mContext);
        
        for(int i=0; i<indexArray.size(); i++){
            int index =  Integer.parseInt(indexArray.get(i));
            LOGV(TAG,"index: " + index);
            if(index >= 5 && index < 10){
                LOGV(TAG,"DIALOG_ITEM_REMOVE fingerIndex : "+index);
                if(value == BUMPER_STATE_OFF){
                    LOGV(TAG,"bumper_state == 0, getContentResolver().delete");
                    int res = mContext.getContentResolver().delete(
                            ContentUris.withAppendedId(FingerprintHandler.TEMPLATE_URI, index), null, null);
                    if (res <= 0) {
                        LOGV(TAG,"Can not delete template information.");
                    }
                } else {
                    boolean success = fingerprint.requestDeleteTemplate(index);
                    if (success) {
                        LOGV(TAG,"requestDeleteTemplate = true   getContentResolver().delete");
                        int res = mContext.getContentResolver().delete(
                                ContentUris.withAppendedId(FingerprintHandler.TEMPLATE_URI, index), null, null);
                        if (res <= 0) {
                            LOGV(TAG,"Can not delete template information.");
                            return false;
                        }
                    } else {
                        LOGV(TAG,"Unable delete the fingerprint template.");
                        return false;
                    }
                }
            }
            // Only index 0 counts as a remaining left-hand template here, so left indices 1–4
            // alone still allow the full reset.
            if(index == 0)
                checkResetFingerPrint = false;
        }
        
        if(checkResetFingerPrint){
            setFingerScanSound(mContext, true);
            setFingerScanBackupLock(mContext, FINGERPRINT_BACKUPLOCK_UNLOCK);
            setFingerScanBackupLockPin(mContext, null);
            setFingerScanBackupLockPattern(mContext, null);
            setFingerScanBackupLockPassword(mContext, null);
            Settings.Secure.putInt(mContext.getContentResolver(), CHECK_FINGERPRINT, 0);
            mContext.sendBroadcast(new Intent(ACTION_FINGERSCAN_ERASE_ALL_BY_USER));
        }
        
        // Reapplied after the deletions, so a screen-off state leaves the rear-touch mode
        // untouched.
        setCurrentNaviMode(mContext);
        
        return true;
	}
}
