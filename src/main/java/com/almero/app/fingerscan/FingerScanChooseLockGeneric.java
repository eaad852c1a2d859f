/*
 * Lets the user choose a lock method (off, none, biometric weak, pattern, PIN, password or
 * fingerprint) during fingerprint registration or a backup-lock change. onCreate has the existing
 * credential confirmed through the settings helper unless the intent says not to.
 * updatePreferencesOrFinish then either jumps straight to a requested quality or shows the picker,
 * with entries below the required quality disabled. A picked entry goes through
 * updateUnlockMethodAndFinish, which raises the quality by device policy, keystore and encryption
 * rules and then starts the password or pattern screen or clears the lock. Child results return to
 * onActivityResult, and an off bumper state or a matching broadcast ends the activity with
 * RESULT_BUMPER_OFF.
 */
package com.almero.app.fingerscan;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.security.KeyStore;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.crucialtec.biometric.FingerprintHandler;
import com.almero.app.fingerscan.utils.FingerScanAppHandler;
import com.almero.app.fingerscan.utils.FingerScanChooseLockSettingsHelper;
import com.almero.app.fingerscan.utils.FingerScanUtil;

import libcore.util.MutableBoolean;

public class FingerScanChooseLockGeneric extends PreferenceActivity {
    private static final String KEY_UNLOCK_SET_OFF = "unlock_set_off";
    private static final String KEY_UNLOCK_SET_NONE = "unlock_set_none";
    private static final String KEY_UNLOCK_SET_BIOMETRIC_WEAK = "unlock_set_biometric_weak";
    private static final String KEY_UNLOCK_SET_PATTERN = "unlock_set_pattern";
    private static final String KEY_UNLOCK_SET_PIN = "unlock_set_pin";
    private static final String KEY_UNLOCK_SET_PASSWORD = "unlock_set_password";
    private static final String KEY_UNLOCK_SET_FINGERPRINT = "unlock_set_fingerprint";
    private static final String KEY_UNLOCK_BACKUP_INFO = "unlock_backup_info";
    private static final String TAG = FingerScanChooseLockGeneric.class.getSimpleName();
    /**
     * Request code for the credential confirmation launched from onCreate; its OK result is what
     * sets mPasswordConfirmed in onActivityResult.
     */
    private static final int CONFIRM_EXISTING_REQUEST = 100;
    /**
     * Lower bound for the minimum length passed to the password screen; the larger of this and the
     * device policy minimum is used.
     */
    private static final int MIN_PASSWORD_LENGTH = 4;
    /**
     * Intent extra that, when true, shows only pattern, PIN, password and the backup info entry,
     * and makes child screens report back under FINGERSCAN_FALLBACK_REQUEST instead of forwarding
     * their result.
     */
    public static final String FINGERPRINT_BACKUP_LOCK_FALLBACK = "fingerscan_backup_lock_fallback";
    private static final String FINISH_PENDING = "finish_pending";
    private static final String CONFIRM_CREDENTIALS = "confirm_credentials";
    public static final String MINIMUM_QUALITY_KEY = "minimum_quality";
    /**
     * Gates updateUnlockMethodAndFinish, which throws if this is still false; it becomes true when
     * no confirmation is needed or when confirmation succeeds.
     */
    private boolean mPasswordConfirmed = false;
    /**
     * Stays true while the confirmation activity is open, so a recreated activity restored from
     * saved state does not launch it a second time.
     */
    private boolean mWaitingForConfirmation = false;


    /**
     * Floor applied when the keystore is non-empty or storage is encrypted, so those cases never
     * offer anything weaker than a numeric PIN.
     */
    private final int MIN_PASSWORD_QUALITY = DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
    private final int FINGERSCAN_FALLBACK_REQUEST = 102;
    private static final String PASSWORD_CONFIRMED = "password_confirmed";
    private static final String WAITING_FOR_CONFIRMATION = "waiting_for_confirmation";
    public static final int RESULT_CODE_INIT = 100;
    private DevicePolicyManager mDPM;
    private KeyStore mKeyStore;
    private FingerScanChooseLockSettingsHelper mChooseLockSettingsHelper;
    /**
     * Set after a successful fallback result; onResume (or onCreate after recreation) sees it and
     * finishes the activity.
     */
    private boolean mFinishPending;
    /**
     * Holds RESULT_CANCELED after a cancelled or unknown child result; onResume finishes only if
     * that is set and no preference screen was ever built, then resets it to RESULT_CODE_INIT.
     */
    private int mResultCode = RESULT_CODE_INIT;

    private FingerScanUtil mFingerUtil;

    public final String KEY_MODE_TYPE = "key_Mode_type";
    public final String KEY_INDEX = "finger_Index";
    private final int TYPE_SETTINGS_REGISTER = 10;
    public final int TYPE_SETTINGS_CHANGE_BACKUP_LOCK = 30;
    public final int TYPE_GOOGLE_ACCOUNT_NEW_REGISTER = 37;

    private final int REQUEST_CANCEL_REGISTER_DLG = 70;
    private final int REQUEST_SUCCESS_REGISTER_DLG = 71;
    private final int REQUEST_CANCEL_REGISTER_GOOGLE_ACCOUNT_DLG = 72;

    /**
     * Registration mode from the intent or saved state; TYPE_SETTINGS_CHANGE_BACKUP_LOCK changes
     * back handling, the title and the post-result toast, and the value is passed on to child
     * screens.
     */
    private int mMode = -1;
    private int mFingerIndex = -1;

    private final String LOCK_TYPE = "lock_type";

    /**
     * Lock type extra for the password screen: 1 when PIN was picked, 3 for password, otherwise
     * whatever it held before (initially -1).
     */
    private int mWhat = -1;

    /**
     * Debounce flag: cleared for 300 ms after each handled click by onPreferenceTreeClick, and
     * reset by mHandler and onResume.
     */
    private boolean isClickable = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.v(TAG, "onCreate()");

        mFingerUtil = new FingerScanUtil(this);
        mDPM = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        mKeyStore = KeyStore.getInstance();
        mChooseLockSettingsHelper = new FingerScanChooseLockSettingsHelper(this);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // The extra defaults to true, so confirmation is required unless a caller such as this
        // class's own child launches passes false.
        boolean confirmCredentials = getIntent().getBooleanExtra(CONFIRM_CREDENTIALS, true);
        mPasswordConfirmed = !confirmCredentials;
        if (savedInstanceState != null) {
        	Log.v(TAG, "savedInstanceState != null()");
        	mPasswordConfirmed = savedInstanceState.getBoolean(PASSWORD_CONFIRMED);
            mWaitingForConfirmation = savedInstanceState.getBoolean(WAITING_FOR_CONFIRMATION);
            mFinishPending = savedInstanceState.getBoolean(FINISH_PENDING);
            // A finish was pending when the activity was torn down, so the recreated instance
            // closes immediately instead of showing the picker again.
            if (mFinishPending) {
                mFinishPending = false;
                finish();
            }
            mMode = savedInstanceState.getInt(KEY_MODE_TYPE);
            mFingerIndex = savedInstanceState.getInt(KEY_INDEX);
        } else {
        	mPasswordConfirmed = !confirmCredentials;
            mMode = getIntent().getIntExtra(KEY_MODE_TYPE, 0);
            Log.v(TAG, " onCreate()    mMode : " + mMode);
            mFingerIndex = getIntent().getIntExtra(KEY_INDEX,0);
        }

        Log.v(TAG, "onCreate() mMode :" + mMode );

        if (mPasswordConfirmed) {
        	Log.v(TAG, "mPasswordConfirmed ");
            updatePreferencesOrFinish();
        } else if (!mWaitingForConfirmation) {
        	Log.v(TAG, "!mWaitingForConfirmation ");
			FingerScanChooseLockSettingsHelper helper = new FingerScanChooseLockSettingsHelper(this);
			// Returns false when nothing was launched, treated here as no existing credential to
			// confirm; otherwise the result arrives later as CONFIRM_EXISTING_REQUEST.
			if (!helper.launchConfirmationActivity(CONFIRM_EXISTING_REQUEST, null, null, true, 0, false)) {
				Log.v(TAG, "!launchConfirmationActivity ");
		    	// no password set.  so no need to confirm
		    	mPasswordConfirmed = true;
		    	updatePreferencesOrFinish();
			} else {
				Log.v(TAG, "launchConfirmationActivity ");
		    	// launched the confirmation activity
		    	mWaitingForConfirmation = true;
			}
    	}
    }

    @Override
    public void onBackPressed() {
    	Log.d(TAG, "onBackPressed() mMode :" + mMode);
    	
    	// Only the backup-lock change mode leaves with a plain back; every other mode asks through
    	// FingerScanCancelRegisterDialog, whose OK result finishes this activity in
    	// onActivityResult.
    	if(mMode == TYPE_SETTINGS_CHANGE_BACKUP_LOCK){
    		super.onBackPressed();
    	}
		else if(mMode == TYPE_GOOGLE_ACCOUNT_NEW_REGISTER){
		  	Intent intent = new Intent();
	    	intent.setClass(this, FingerScanCancelRegisterDialog.class);
	    	intent.putExtra(KEY_INDEX, mFingerIndex);
	    	intent.putExtra(KEY_MODE_TYPE, mMode);
	    	startActivityForResult(intent,REQUEST_CANCEL_REGISTER_GOOGLE_ACCOUNT_DLG);
		}
		else{
	    	Intent intent = new Intent();
	    	intent.setClass(this, FingerScanCancelRegisterDialog.class);
	    	intent.putExtra(KEY_INDEX, mFingerIndex);
	    	intent.putExtra(KEY_MODE_TYPE, mMode);
	    	startActivityForResult(intent,REQUEST_CANCEL_REGISTER_DLG);
		}

    }

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		boolean result = false;
		
		Log.v(TAG, "onPreferenceTreeClick()");
		
		 // While a click from the last 300 ms is still being handled, further clicks are swallowed
		 // and reported as unhandled.
		 if(!isClickable){
		 	Log.v(TAG, "return false");
			result = false;
		 }else{
			result = true;

	        final String key = preference.getKey();

	        if (KEY_UNLOCK_SET_OFF.equals(key)) {
	            // Both off and none map to the unspecified quality; the boolean reaches
	            // setLockScreenDisabled, true for off and false for none.
	            updateUnlockMethodAndFinish(DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED, true);
	        } else if (KEY_UNLOCK_SET_NONE.equals(key)) {
	            updateUnlockMethodAndFinish(DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED, false);
	        } else if (KEY_UNLOCK_SET_BIOMETRIC_WEAK.equals(key)) {
	            updateUnlockMethodAndFinish(DevicePolicyManager.PASSWORD_QUALITY_BIOMETRIC_WEAK, false);
	        } else if (KEY_UNLOCK_SET_PATTERN.equals(key)) {
	            updateUnlockMethodAndFinish(DevicePolicyManager.PASSWORD_QUALITY_SOMETHING, false);
	        } else if (KEY_UNLOCK_SET_PIN.equals(key)) {
	        	mWhat = 1;
	        	Log.v(TAG, "onPreferenceTreeClick() mWhat " + mWhat);
	            updateUnlockMethodAndFinish(DevicePolicyManager.PASSWORD_QUALITY_NUMERIC, false);
	        } else if (KEY_UNLOCK_SET_PASSWORD.equals(key)) {
	        	mWhat = 3;
	        	Log.v(TAG, "onPreferenceTreeClick() mWhat " + mWhat);	        	
	            updateUnlockMethodAndFinish(DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC, false);
	        } else if (KEY_UNLOCK_SET_FINGERPRINT.equals(key)) {
	            // fingerprint quality
	            updateUnlockMethodAndFinish(16384, false);
	        } else {
	            // If we don't recognize the key, it's not an unlock method at all (probably it's used
	            // for some other settings).
	        	result = false;
	        }
		 	// Set even for unrecognized keys, so any click starts the 300 ms lockout.
		 	isClickable = false;
		 	mHandler.sendEmptyMessageDelayed(0, 300);
		 }

        return result;
	}
	
	 /**
	  * Created with the default constructor while the activity is being constructed, so it uses
	  * the main thread's looper and handleMessage runs on the UI thread.
	  */
	 Handler mHandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				isClickable = true;
			}
			 
		 };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	Log.v(TAG, "onActivityResult()"
    			+ "resultCode : " + requestCode +
    			"  resultCode :" + resultCode  );
// A bumper-off result from any child screen is passed up unchanged and ends this activity, ahead
// of any request-code handling.
if(resultCode == FingerScanUtil.RESULT_BUMPER_OFF) {
	Log.v(TAG, "onActivityResult() RESULT_BUMPER_OFF");
			setResult(FingerScanUtil.RESULT_BUMPER_OFF);
			finish();
		} else {
			mWaitingForConfirmation = false;
			if (requestCode == CONFIRM_EXISTING_REQUEST && resultCode == RESULT_OK) {
				mPasswordConfirmed = true;
				updatePreferencesOrFinish();
			} else if(requestCode == FINGERSCAN_FALLBACK_REQUEST) {
				Log.v(TAG, "FINGERSCAN_FALLBACK_REQUEST");
				if (resultCode == RESULT_OK) {
					Log.v(TAG, "RESULT_OK");
					// On a successful fallback the temporary gallery is cleared and the result is
					// recorded; in backup-lock change mode only a toast is shown here, and the
					// actual finish happens in onResume through mFinishPending.
					mChooseLockSettingsHelper.utils().deleteTempGallery();
					setResult(resultCode);
					mResultCode = resultCode;
					mFinishPending = true;
					if(mMode == TYPE_SETTINGS_CHANGE_BACKUP_LOCK){
						final Toast alertToast = Toast.makeText(
							 mFingerUtil.getAlmeroContext(getApplicationContext()), R.string.toast_change_backuplock, Toast.LENGTH_SHORT);
						alertToast.show();
					}
					else{
						setResult(RESULT_OK);
						finish();
					}
				} else {
					Log.v(TAG, "RESULT_CANCELED");
					setResult(RESULT_CANCELED);
					mResultCode = RESULT_CANCELED;
				}
			} else if(requestCode == REQUEST_CANCEL_REGISTER_DLG) {
				switch (resultCode) {
				case RESULT_OK:
					Log.v(TAG, "onActivityResult() OK");
					finish();
					break;
				case RESULT_CANCELED:
					Log.v(TAG, "onActivityResult() CANCELED : ");
					break;
				}
			}  else if(requestCode == REQUEST_CANCEL_REGISTER_GOOGLE_ACCOUNT_DLG) {
				switch (resultCode) {
				case RESULT_OK:
					Log.v(TAG, "onActivityResult() OK");

					finish();
					break;
				case RESULT_CANCELED:
					Log.v(TAG, "onActivityResult() CANCELED : ");
					break;
				}
			} else if(requestCode == REQUEST_SUCCESS_REGISTER_DLG) {
				switch (resultCode) {
				case RESULT_OK:
					Log.v(TAG, "onActivityResult() OK");
					setResult(RESULT_OK);
					finish();
					break;
				case RESULT_CANCELED:
					Log.v(TAG, "onActivityResult() CANCELED : ");
					setResult(RESULT_CANCELED);
					finish();
					break;
				}
			} else {
				setResult(RESULT_CANCELED);
				mResultCode = RESULT_CANCELED;
				finish();
			}
		}

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.v(TAG, "onSaveInstanceState()");
        
        
        // These five values are exactly what onCreate reads back when savedInstanceState is
        // non-null.
        outState.putBoolean(PASSWORD_CONFIRMED, mPasswordConfirmed);
        outState.putBoolean(WAITING_FOR_CONFIRMATION, mWaitingForConfirmation);
        outState.putBoolean(FINISH_PENDING, mFinishPending);
        outState.putInt(KEY_MODE_TYPE, mMode);
        outState.putInt(KEY_INDEX, mFingerIndex);
    }

    private void updatePreferencesOrFinish() {
    	Log.v(TAG, "updatePreferencesOrFinish()"); 
        Intent intent = getIntent();
        // A caller-supplied password type skips the picker entirely and goes straight to the
        // matching lock screen.
        int quality = intent.getIntExtra("lockscreen.password_type", -1);
        if (quality == -1) {
        	// With no minimum in the intent this is -1, and upgradeQualityForDPM then raises it to
        	// at least the policy quality, e.g. to PASSWORD_QUALITY_UNSPECIFIED when no policy
        	// applies.
        	quality = intent.getIntExtra("minimum_quality", -1);
            MutableBoolean allowBiometric = new MutableBoolean(false);
            quality = upgradeQuality(quality, allowBiometric);

            PreferenceScreen prefScreen = getPreferenceScreen();
            if (prefScreen != null) {
                // Clears earlier entries so that a second call, e.g. after confirmation succeeds,
                // does not add the picker items twice.
                prefScreen.removeAll();
            }
            // Add options for lock/unlock.

            addPreferencesFromResource(R.xml.security_settings_picker);
            setContentView(R.layout.fingerprint_fallback_preference_header);
            
            Log.v(TAG, "KTB Mode = " + mMode );
            
            
            if(mMode == TYPE_SETTINGS_CHANGE_BACKUP_LOCK){
            	setTitle(R.string.fingerscan_backup_lock);
            }

            disableUnusablePreferences(quality, allowBiometric);
        } else {
            updateUnlockMethodAndFinish(quality, false);
        }
    }

    /**
     * Applies three raises in order: device policy minimum, then keystore floor, then encryption
     * floor. Example: UNSPECIFIED with a policy of SOMETHING and a non-empty keystore becomes
     * SOMETHING and then NUMERIC, and encryption leaves NUMERIC unchanged. Only when
     * allowBiometric is null (the updateUnlockMethodAndFinish path) and the value after the first
     * two steps is BIOMETRIC_WEAK does the encryption raise get skipped.
     */
    private int upgradeQuality(int quality, MutableBoolean allowBiometric) {
    	Log.v(TAG, "upgradeQuality()"); 
    	
        quality = upgradeQualityForDPM(quality);
        quality = upgradeQualityForKeyStore(quality);
        int newQuality = upgradeQualityForEncryption(quality);
        if (newQuality > quality) {
        	Log.v(TAG, "ENTER 1"); 
            if (allowBiometric == null && quality == DevicePolicyManager.PASSWORD_QUALITY_BIOMETRIC_WEAK) {
                // Keep biometric weak quality instead of the encryption upgrade.
                return quality;
            }
        }
        quality = newQuality;

        return quality;
    }

    private int upgradeQualityForDPM(int quality) {
    	Log.v(TAG, "upgradeQualityForDPM()"); 
        // Compute minimum quality requirements based on DPM policies.
        int minQuality = mDPM.getPasswordQuality(null);
        if (quality < minQuality) quality = minQuality;

        return quality;
    }

    private int upgradeQualityForEncryption(int quality) {
    	Log.v(TAG, "upgradeQualityForEncryption()"); 
        // Encrypted devices cannot be unencrypted
        int encryptionStatus = mDPM.getStorageEncryptionStatus();
        // Both the active and the activating states count as encrypted.
        boolean encrypted = (encryptionStatus == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE
                || encryptionStatus == DevicePolicyManager
                        .ENCRYPTION_STATUS_ACTIVATING);

        if (encrypted) {
            if (quality < MIN_PASSWORD_QUALITY) {
                quality = MIN_PASSWORD_QUALITY;
            }
        }
        return quality;
    }

    private int upgradeQualityForKeyStore(int quality) {
    	Log.v(TAG, "upgradeQualityForKeyStore()"); 
        if (mKeyStore == null) {
            // On devices which don't have a KeyStore, allow all modes.
            return quality;
        }
        
        // A non-empty KeyStore requires at least a PIN
        if (!mKeyStore.isEmpty() && quality < MIN_PASSWORD_QUALITY) {
            return MIN_PASSWORD_QUALITY;
        }

        return quality;
    }

    /**
     * Disables preferences that are less secure than required quality.
     *
     * @param quality the requested quality.
     * @param allowBiometric whether biometric is a allowable weak lock option.
     */
    private void disableUnusablePreferences(
            int quality, MutableBoolean allowBiometric) {
    	Log.v(TAG, "disableUnusablePreferences()"); 
        final PreferenceScreen entries = getPreferenceScreen();
        final boolean onlyShowFallback = getIntent()
                .getBooleanExtra(FINGERPRINT_BACKUP_LOCK_FALLBACK, false);

        // Walks from the end because removePreference shifts later indices; a forward loop would
        // skip the entry after each removal.
        for (int i = entries.getPreferenceCount() - 1; i >= 0; --i) {
            Preference pref = entries.getPreference(i);
            if (pref instanceof PreferenceScreen) {
                final String key = ((PreferenceScreen) pref).getKey();

                Log.v(TAG, "KEY = " + key); 
                
                boolean enabled = true;
                boolean visible = true;

                if (KEY_UNLOCK_SET_OFF.equals(key)) {
                    // Each entry stays enabled only while the required quality is no higher than
                    // its own. Example: with NUMERIC, off, none and pattern are disabled, while
                    // PIN (<= NUMERIC) and password (<= COMPLEX) stay enabled.
                    enabled = quality <= DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
                } else if (KEY_UNLOCK_SET_NONE.equals(key)) {
                    enabled = quality <= DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
                } else if (KEY_UNLOCK_SET_PATTERN.equals(key)) {
                    enabled = quality <= DevicePolicyManager.PASSWORD_QUALITY_SOMETHING;
                } else if (KEY_UNLOCK_SET_PIN.equals(key)) {
                    enabled = quality <= DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
                } else if (KEY_UNLOCK_SET_PASSWORD.equals(key)) {
                    enabled = quality <= DevicePolicyManager.PASSWORD_QUALITY_COMPLEX;
                } else if (KEY_UNLOCK_SET_FINGERPRINT.equals(key)) {
    				Log.v(TAG, "PASSWORD_QUALITY_FINGERPRINT"); 
    				// Uses the same constant that the fingerprint click passes, so this entry is
    				// disabled once the required quality exceeds 16384, e.g. at SOMETHING or
    				// above.
    				enabled = quality <= 16384;
                }

                // In fallback mode, entries outside allowedForFallback are removed rather than
                // disabled; the remaining ones still get the quality check.
                if (!visible || onlyShowFallback && !allowedForFallback(key)) {
                    entries.removePreference(pref);
                } else if (!enabled) {
                    pref.setSummary(R.string.unlock_set_unlock_disabled_summary);
                    pref.setEnabled(false);
                }
            }
        }
    }

    /**
     * Check if the key is an unlock method that is allowed for Backup lock fallback
     *
     * @param key the key for the preference
     */
    private boolean allowedForFallback(String key) {
    	Log.v(TAG, "allowedForFallback()"); 
        return KEY_UNLOCK_BACKUP_INFO.equals(key)
                || KEY_UNLOCK_SET_PATTERN.equals(key)
                || KEY_UNLOCK_SET_PIN.equals(key)
                || KEY_UNLOCK_SET_PASSWORD.equals(key);
    }

    void updateUnlockMethodAndFinish(
            int quality, boolean disabled) {
    	Log.v(TAG, "updateUnlockMethodAndFinish()"); 	
    	
        // Sanity check. We should never get here without confirming user's existing password.
        if (!mPasswordConfirmed) {
            throw new IllegalStateException("Tried to update password without confirming it");
        }
        final boolean isFingerscanBackupLockFallback =
                getIntent().getBooleanExtra(FINGERPRINT_BACKUP_LOCK_FALLBACK, false);


        // Passing null lets a biometric weak choice survive the encryption raise; policy and
        // keystore raises still apply.
        quality = upgradeQuality(quality, null);

        // This branch covers NUMERIC and every higher quality, such as alphabetic or complex.
        // Example: a policy minimum length of 6 gives neededLength 6, and a minimum of 0 gives 4.
        if (quality >= DevicePolicyManager.PASSWORD_QUALITY_NUMERIC) {
            final int minLength = mDPM.getPasswordMinimumLength(null);
            final int neededLength = Math.max(MIN_PASSWORD_LENGTH, minLength);
            final int maxLength = mDPM.getPasswordMaximumLength(quality);
            Intent intent = new Intent().setClass(this, FingerScanChooseLockPassword.class);
            intent.putExtra("lockscreen.password_type", quality);
            intent.putExtra("lockscreen.password_min", neededLength);
            intent.putExtra("lockscreen.password_max", maxLength);
            intent.putExtra(CONFIRM_CREDENTIALS, false);
            intent.putExtra(KEY_MODE_TYPE, mMode);
            intent.putExtra(LOCK_TYPE, mWhat);
            intent.putExtra(FINGERPRINT_BACKUP_LOCK_FALLBACK, isFingerscanBackupLockFallback);
            // In fallback mode the child reports back to this activity, which stays open to handle
            // FINGERSCAN_FALLBACK_REQUEST; otherwise the child's result is forwarded to this
            // activity's caller and this activity finishes right away.
            if (isFingerscanBackupLockFallback) {
                startActivityForResult(intent, FINGERSCAN_FALLBACK_REQUEST);
                return;
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(intent);
        } else if (quality == DevicePolicyManager.PASSWORD_QUALITY_SOMETHING) {
            // Read here but not passed to the pattern screen.
            boolean required = mChooseLockSettingsHelper.utils().isPatternEverChosen();
        	Intent intent = new Intent();
        	intent.setClass(this, FingerScanChooseLockPattern.class);
            intent.putExtra("key_lock_method", "pattern");
            intent.putExtra(CONFIRM_CREDENTIALS, false);
            intent.putExtra(KEY_MODE_TYPE, mMode);
            intent.putExtra(FINGERPRINT_BACKUP_LOCK_FALLBACK, isFingerscanBackupLockFallback);
            if (isFingerscanBackupLockFallback) {
                startActivityForResult(intent, FINGERSCAN_FALLBACK_REQUEST);
                return;
            }
            intent.putExtra("lock_pattern_password", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(intent);
        } else if (quality == DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED) {
            mChooseLockSettingsHelper.utils().clearLock(false);
            mChooseLockSettingsHelper.utils().setLockScreenDisabled(disabled);
            setResult(RESULT_OK);
        }
        finish();
    }

    @Override
    public void onResume() {
    	Log.v(TAG, "onResume()"); 
        super.onResume();
        // Re-enables clicks in case the activity was paused before the debounce message arrived.
        isClickable=true;
        
        int state = mFingerUtil.getFingerScanBumperState(this);
		// Checks the current state before registering for changes, so a bumper already off when
		// returning to the activity also ends it.
		if(state == mFingerUtil.BUMPER_STATE_OFF) {
			interrupted();
		}
		// Registered on every resume and unregistered in onPause, so the receiver is active only
		// while the activity is in the foreground.
		this.registerReceiver(mBumperStateReceiver, mFingerUtil.getBumperIntentFilter());
		
        if (mFinishPending) {
            mFinishPending = false;
            finish();
        }
        
        if(getPreferenceScreen() == null && mResultCode == RESULT_CANCELED){
        	finish();
        	mResultCode = RESULT_CODE_INIT;
        	
        }
    }
    
    /**
     * Asks the fingerprint handler to delete the template and removes its row from the template
     * provider only if that succeeds; either failure is reported with a toast.
     */
    public void removeFingerPrintIndex(int fingerIndex) {
		FingerprintHandler handler;
		
		Log.v(TAG, "removeFingerPrintIndex() index :" + fingerIndex);
		
        FingerScanAppHandler fingerprintAppHandler = new FingerScanAppHandler(this);
        handler = fingerprintAppHandler.getFingerHandler();
        
        
        boolean result = handler.requestDeleteTemplate(fingerIndex);
        if(result == false) {
			final Toast alertToast = Toast.makeText(
				this, "Unable delete the fingerprint template.", Toast.LENGTH_SHORT);
			alertToast.show();
        } else {
			
	    	int delete = getContentResolver().delete(ContentUris.withAppendedId(FingerprintHandler.TEMPLATE_URI, fingerIndex), null, null);
	    	if(delete <= 0) {
				final Toast toast = Toast.makeText(
						this, "Can not delete template information.", Toast.LENGTH_SHORT);
				toast.show();
	    	}
        }
	}
    

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		switch (item.getItemId()) {
		    case android.R.id.home:
		    	// The action bar Up button is routed through onBackPressed, so it shows the same
		    	// cancel dialog as the back key.
		    	onBackPressed();
		    	ret = true;
		    	break;
		    default:
		    	ret = super.onOptionsItemSelected(item);
		    	break;
		}
		return ret;
	}
    
    /**
     * Upserts the row for mFingerIndex with _type set to 1: if no row matches, it inserts at the
     * index URI and returns 1 (0 if the insert returned null); otherwise it returns the number of
     * rows updated.
     */
    private int insertDB(){
    	ContentValues valsForWrite = new ContentValues();
    	valsForWrite.put("_type", 1);
    	int count = 0;
    	
    	Cursor managedCursor = this.getApplicationContext().getContentResolver().query(FingerprintHandler.TEMPLATE_URI,
                new String[] { "_type", "_finger_index", "_component_name" },
                "_finger_index=?",
                new String[] {String.valueOf(mFingerIndex)}, null);

        if (managedCursor == null || managedCursor.getCount() == 0) {
        	Log.e(TAG, "managedCursor == null || managedCursor.getCount() == 0");
        	
        	count = 1;
        	
        	if(getContentResolver().insert(ContentUris.withAppendedId(FingerprintHandler.TEMPLATE_URI, mFingerIndex),valsForWrite) == null) {
        		count = 0;
        	}
        }
        else {
        	Log.e(TAG, "managedCursor.getCount() != 0");
        	
        	count = getContentResolver().update(ContentUris.withAppendedId(FingerprintHandler.TEMPLATE_URI, mFingerIndex),valsForWrite, "_finger_index=?",
        			new String[] {String.valueOf(mFingerIndex)});
        }
        
        if (managedCursor != null) {
        	managedCursor.close();
        }
        
        return count;
    }

	@Override
    protected void onPause() {
		super.onPause();
		this.unregisterReceiver(mBumperStateReceiver);
	}

	/**
	 * Any broadcast matching the bumper intent filter ends the activity with RESULT_BUMPER_OFF,
	 * whatever its action.
	 */
	BroadcastReceiver mBumperStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.v(TAG, "intent.getAction() - " + intent.getAction());
			
			interrupted();
			finish();
		}
	};
	
	/**
	 * Sets RESULT_BUMPER_OFF before finishing so the caller can see why the flow ended;
	 * onActivityResult relays the same code from child screens.
	 */
	public void interrupted() {
		Log.v(TAG, "interrupted() - FingerScanUtil.RESULT_BUMPER_OFF");
		
		setResult(FingerScanUtil.RESULT_BUMPER_OFF);
		finish();
	}


}
