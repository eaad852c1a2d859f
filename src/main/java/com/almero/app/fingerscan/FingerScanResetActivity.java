/*
 * Removes stored fingerprint templates after the user confirms in a dialog, with no layout of its
 * own beyond those dialogs. onCreate picks the first dialog from the keyguard check and the mode
 * extra. The two reset dialogs start FingerScanVerifyActivity for a result, and onActivityResult
 * either deletes every template or asks again before deleting all but the verified one. The remove
 * dialog deletes one hand's indices (0–4 left, 5–9 right). When the other hand has none stored, it
 * also clears the backup-lock settings and broadcasts an erase. mMode and mFingerIndex are the
 * shared state and are kept in the saved-instance bundle.
 */
package com.almero.app.fingerscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemProperties;
import android.provider.Settings;
import android.view.Window;
import android.widget.Toast;

import com.crucialtec.biometric.FingerprintHandler;
import com.almero.app.fingerscan.utils.FingerScanUtil;

import java.util.ArrayList;

public class FingerScanResetActivity extends Activity {

	/**
	 * Passed as the tag to every log call, which goes through the private wrappers at the bottom
	 * of the class.
	 */
	private final String TAG = FingerScanResetActivity.class.getSimpleName();
	
	private FingerScanUtil mFingerUtil;
	private Context mContext;

	/**
	 * Extra key read from the launching intent in onCreate and written when starting
	 * FingerScanVerifyActivity, each time carrying one of the TYPE_ values below.
	 */
	private final String KEY_MODE_TYPE = "key_Mode_type";
	private final int TYPE_VERIFY_FOR_RESET = 40;
	private final int TYPE_VERIFY_FOR_RESET_USED_OTHERAPP = 41;
	/**
	 * Result code from the verify activity that both onActivityResult branches treat as success.
	 */
	private final int RESULT_VERIFY_OK = 31;	
	private final int TYPE_SETTINGS_REMOVE_REGISTER_LEFT = 35;
	private final int TYPE_SETTINGS_REMOVE_REGISTER_RIGHT = 36;
	/**
	 * Despite their names, these two are request codes for startActivityForResult;
	 * onActivityResult branches on them.
	 */
	private final int RESULT_VERIFY = 21;
	private final int RESULT_USED_OTHERAPP = 22;	
	
	/**
	 * Holds 0 when the extra is absent; 35 or 36 selects DIALOG_REMOVE and any other value selects
	 * the verify dialog.
	 */
	private int mMode;
	
	private final String RESET_FINGERSCAN_INDEX = "resetIndex";
	/**
	 * Stays -1 until a verify result carries the resetIndex extra; removeFingerPrintUseOtherApp
	 * keeps only a stored index equal to it.
	 */
	private int mFingerIndex = -1;

	/**
	 * Ids passed to showDialog and switched on in onCreateDialog.
	 */
	private final int DIALOG_RESET_FINGERPRINT_USED_OTHER_APP = 0;
	private final int DIALOG_RESET_FOR_VERIFY_FINGERPRINT = 1;
	private final int DIALOG_RESET_FINGERPRINT = 2;
	private final int DIALOG_REMOVE = 3;

	/**
	 * Settings.Secure key written as 0 when a one-hand removal leaves no fingerprints on the other
	 * hand.
	 */
	private final String CHECK_FINGERPRINT = "fingerscan_enroll";

	
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		mContext = this;
		// Created on every creation path, because the removal methods called later from dialogs
		// and results all use it.
		mFingerUtil = new FingerScanUtil(mContext);
				
		// On recreation the mode and the verified index are restored. The dialog is not shown
		// again here, since dialogs opened with showDialog are restored by the Activity itself.
		if(savedInstanceState != null)
		{
			LOGV(TAG, "savedInstanceState != null ");
			mMode = savedInstanceState.getInt("MODE");						
			mFingerIndex = savedInstanceState.getInt(RESET_FINGERSCAN_INDEX, -1);
		} else {
			
			// A missing extra gives 0, which falls through to the verify-for-reset dialog.
			mMode = getIntent().getIntExtra(KEY_MODE_TYPE, 0);
			LOGV(TAG, "mMode :" + mMode);		
			// When checkKeyguardLock returns true, mMode is ignored and the user must verify
			// first, so one fingerprint is kept.
			if(mFingerUtil.checkKeyguardLock(mContext)) {
				showDialog(DIALOG_RESET_FINGERPRINT_USED_OTHER_APP);
			} else {
			LOGV(TAG, "checkKeyguardLock false ");
			if(mMode == TYPE_SETTINGS_REMOVE_REGISTER_LEFT
					|| mMode == TYPE_SETTINGS_REMOVE_REGISTER_RIGHT)
			{	
				showDialog(DIALOG_REMOVE);
			} else {
					showDialog(DIALOG_RESET_FOR_VERIFY_FINGERPRINT);
			}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		LOGD(TAG, "onSaveInstanceState()");
		// The mode is kept across recreation so the DIALOG_REMOVE buttons still know which hand to
		// remove, and the verified index so DIALOG_RESET_FINGERPRINT still keeps that finger.
		outState.putInt("MODE", mMode);
		outState.putInt(RESET_FINGERSCAN_INDEX, mFingerIndex);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		LOGD(TAG, "onActivityResult() ");
		// Any returned intent overwrites mFingerIndex, even on cancel; an intent without the extra
		// resets it to -1.
		if(data != null)
		{	
			mFingerIndex = data.getIntExtra(RESET_FINGERSCAN_INDEX, -1);
				
		}

		if(requestCode == RESULT_VERIFY)
		{
			switch(resultCode)
			{
			// RESULT_CANCELED is what the verify activity returns when it finishes without setting
			// a result, for example on back.
			case RESULT_CANCELED:
			{
				LOGV(TAG, "onActivityResult() RESULT_CANCELED : ");
				finish();
				break;
			}
			case RESULT_VERIFY_OK:
			{
				LOGV(TAG, "onActivityResult() OK");
				// Full reset: every stored template is deleted before the activity closes.
				removeFingerPrint();
				finish();
				break;
			}
			default:
			{
				finish();
				LOGV(TAG, "onActivityResult() default ");
				break;			
			}
			}
		} else if(requestCode == RESULT_USED_OTHERAPP)
		{			

		switch(resultCode)
			{
			case RESULT_CANCELED:
			{
				LOGV(TAG, "onActivityResult() RESULT_CANCELED : ");
				finish();
				break;
			}
			case RESULT_VERIFY_OK:
			{
				LOGV(TAG, "onActivityResult() OK");
				// The activity stays open here; the confirm button of DIALOG_RESET_FINGERPRINT
				// then deletes every template except mFingerIndex.
				showDialog(DIALOG_RESET_FINGERPRINT);
				break;
			}
			default:
			{
				finish();
				LOGV(TAG, "onActivityResult() default ");
				break;			
			}
			}
		}
		
	}

	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// The Activity calls this once per id and caches the result; an unknown id returns null.
		Dialog dialog = null;
		switch(id)
		{
		case DIALOG_RESET_FINGERPRINT_USED_OTHER_APP:
		{
			AlertDialog.Builder bld = new AlertDialog.Builder(mContext,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
			bld.setTitle(mContext.getString(R.string.title_fingerscan_reset));
			bld.setMessage(mContext.getString(R.string.reset_used_otherapp_message));
			bld.setPositiveButton(R.string.btn_fingerprint_before_reset, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {						
					
					Intent in = new Intent(); 
					in.setClass(FingerScanResetActivity.this, FingerScanVerifyActivity.class);
					// The cast holds because onCreate sets mContext to this activity.
					in.putExtra(KEY_MODE_TYPE, TYPE_VERIFY_FOR_RESET_USED_OTHERAPP);
                    ((FingerScanResetActivity)mContext).startActivityForResult(in, RESULT_USED_OTHERAPP);
                    
					dialog.dismiss();
				}
			});
			bld.setNegativeButton(R.string.btn_fingerscan_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			});
			// With back disabled, the buttons are the only way out, and each one either launches
			// verification or finishes.
			bld.setCancelable(false);
			dialog = bld.create();								
			break;
		}
		case DIALOG_RESET_FOR_VERIFY_FINGERPRINT:
		{
			AlertDialog.Builder bld = new AlertDialog.Builder(mContext,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
			bld.setTitle(mContext.getString(R.string.title_fingerscan_reset));
			bld.setMessage(mContext.getString(R.string.reset_for_verify_message));
			bld.setPositiveButton(R.string.btn_fingerprint_reset, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {						

					Intent in = new Intent(); 
					in.setClass(FingerScanResetActivity.this, FingerScanVerifyActivity.class);
					in.putExtra(KEY_MODE_TYPE, TYPE_VERIFY_FOR_RESET);
                    ((FingerScanResetActivity)mContext).startActivityForResult(in, RESULT_VERIFY);
                    
					dialog.dismiss();
				}
			});
			bld.setNegativeButton(R.string.btn_fingerscan_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			});
			bld.setCancelable(false);
			dialog = bld.create();
			break;
		}
		
		case DIALOG_RESET_FINGERPRINT:
		{
			AlertDialog.Builder bld = new AlertDialog.Builder(mContext,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
			bld.setTitle(mContext.getString(R.string.title_fingerscan_reset));
			bld.setMessage(mContext.getString(R.string.reset_message));
			bld.setPositiveButton(R.string.btn_fingerprint_reset, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					removeFingerPrintUseOtherApp();
					
					dialog.dismiss();
					finish();						
				}
			});
			bld.setNegativeButton(R.string.btn_fingerscan_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			});
			bld.setCancelable(false);
			dialog = bld.create();								
			break;
		}
		case DIALOG_REMOVE:
		{
			AlertDialog.Builder bld = new AlertDialog.Builder(mContext,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
			bld.setTitle(mContext.getString(R.string.popup_remove_title));
			bld.setMessage(mContext.getString(R.string.popup_remove_sub));
			bld.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {						
					// onCreate shows this dialog only for mode 35 or 36, and after recreation
					// mMode comes back from the bundle, so one of these branches runs.
					if(mMode == TYPE_SETTINGS_REMOVE_REGISTER_LEFT)
					{

						removeFingerPrintLeft();
						
						dialog.dismiss();
						finish();					
					}else if(mMode == TYPE_SETTINGS_REMOVE_REGISTER_RIGHT)
					{
						removeFingerPrintRight();
						
						dialog.dismiss();
						finish();
					}
				}
			});
			bld.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			});
			bld.setCancelable(false);
			dialog = bld.create();
			break;
		}
		default:
			break;
		}
		return dialog;
	}
	
	/**
	 * Runs after a successful RESULT_VERIFY. For each stored index, it first asks the handler to
	 * delete the template and removes the provider row only if that succeeds. A failure shows a
	 * toast and the loop moves on to the next index.
	 */
	public void removeFingerPrint()
	{
		LOGD(TAG, "removeFingerPrint() ");
		FingerprintHandler fingerprintHandler = new FingerprintHandler(this);
		ArrayList<String> indexArray = mFingerUtil.getFingerScanIndexArray(mContext);

	    for(int i = 0; i < indexArray.size(); i++) {
	    	
	        // Integer.parseInt throws NumberFormatException if the util returns a non-numeric
	        // entry.
	        int index = Integer.parseInt(indexArray.get(i));
	        LOGV(TAG, "index: " +index);

	        if (!fingerprintHandler.requestDeleteTemplate(index)) {
	        	LOGV(TAG, "requestDeleteTemplate = false");

	            Toast alertToast = Toast
	                    .makeText(this,
	                            "Unable delete the fingerprint template.",
	                            Toast.LENGTH_SHORT);
	            alertToast.show();
	        } else {
	        	
	        	LOGV(TAG, "requestDeleteTemplate = true   getContentResolver().delete");
	            // The row is addressed by appending the index to TEMPLATE_URI; for example, index
	            // 3 targets TEMPLATE_URI/3.
	            int deleteCount = getContentResolver()
	                    .delete(ContentUris.withAppendedId(
	                            FingerprintHandler.TEMPLATE_URI, index), null,
	                            null);
	            if (deleteCount <= 0) {
	                Toast toast = Toast.makeText(this,
	                        "Can not delete template information.",
	                        Toast.LENGTH_SHORT);
	                toast.show();
	            }
	        }
	        
	    }

	    // Runs after the deletions, so the navigation mode is set from the new template state; the
	    // scan sound is then switched back on.
	    mFingerUtil.setCurrentNaviMode(mContext);

		mFingerUtil.setFingerScanSound(mContext,true);		
	}
	
	/**
	 * Same deletion steps as removeFingerPrint, but it skips the index just verified. It does not
	 * touch the scan sound.
	 */
	public void removeFingerPrintUseOtherApp()
	{
		LOGD(TAG, "removeFingerPrint() mFingerIndex :" +mFingerIndex);
		FingerprintHandler fingerprintHandler = new FingerprintHandler(this);
		ArrayList<String> indexArray = mFingerUtil.getFingerScanIndexArray(mContext);
		
	    for(int i = 0; i < indexArray.size(); i++) {
	    	
	        int index = Integer.parseInt(indexArray.get(i));
	        LOGV(TAG, "index: " +index);

	        // keep the fingerprint that was just verified
	        if(index != mFingerIndex)
			{
				LOGV(TAG, "DIALOG_ITEM_REMOVE fingerIndex : " +index);
				
				
				if (!fingerprintHandler.requestDeleteTemplate(index)) {
					LOGV(TAG, "requestDeleteTemplate = false");

		            Toast alertToast = Toast
		                    .makeText(this,
		                            "Unable delete the fingerprint template.",
		                            Toast.LENGTH_SHORT);
		            alertToast.show();
		        } else {

					LOGV(TAG, "requestDeleteTemplate = true   getContentResolver().delete");
		            int deleteCount = getContentResolver()
		                    .delete(ContentUris.withAppendedId(
		                            FingerprintHandler.TEMPLATE_URI, index),
		                            null, null);
		            if (deleteCount <= 0) {
		                Toast toast = Toast.makeText(this,
		                        "Can not delete template information.",
		                        Toast.LENGTH_SHORT);
		                toast.show();
		            }
		        }
			}	        
	    }
	    
	    mFingerUtil.setCurrentNaviMode(mContext);
				
	}
	
	/**
	 * Deletes left-hand indices 0–4. It also scans every stored index for a right-hand one to
	 * decide whether the global fingerprint settings must be reset. Failures here are only logged,
	 * with no per-index toast.
	 */
	public void removeFingerPrintLeft()
	{
		LOGD(TAG, "removeFingerPrintLeft() ");
		FingerprintHandler fingerprintHandler = new FingerprintHandler(this);
		boolean checkResetFingerPrint = true;
		
		// Read once per call; when the property is missing, the default counts as bumper off.
		int bumper_state = SystemProperties.getInt("persist.finger.bumper.state", mFingerUtil.BUMPER_STATE_OFF);	
		
		ArrayList<String> indexArray = mFingerUtil.getFingerScanIndexArray(mContext);
		
	    for(int i = 0; i < indexArray.size(); i++) {
	    	
	        int index = Integer.parseInt(indexArray.get(i));
	        LOGV(TAG, "index: " +index);
	        	
			// indices 0-4 hold the left-hand fingers
			if(index >= 0 && index < 5)
			{
				LOGV(TAG, "DIALOG_ITEM_REMOVE fingerIndex : " +index);

				// With the bumper off, only the provider row is deleted and the handler's
				// requestDeleteTemplate is not called; otherwise both are done, in that order.
				if (bumper_state == mFingerUtil.BUMPER_STATE_OFF) {
					LOGV(TAG, "bumper_state == 0, getContentResolver().delete");
					int deleteCount = getContentResolver().delete(
							ContentUris.withAppendedId(
									FingerprintHandler.TEMPLATE_URI, index),
							null, null);
					if (deleteCount <= 0) {
						LOGV(TAG, "Can not delete template information.");
					}
				} else {
					if (!fingerprintHandler.requestDeleteTemplate(index)) {
						LOGV(TAG, "Unable delete the fingerprint template.");
					} else {

						LOGV(TAG,
								"requestDeleteTemplate = true   getContentResolver().delete");
						int deleteCount = getContentResolver()
								.delete(ContentUris.withAppendedId(
										FingerprintHandler.TEMPLATE_URI, index),
										null, null);
						if (deleteCount <= 0) {
							LOGV(TAG, "Can not delete template information.");
						}
					}
				}
	        }
			// This check runs for every stored index, not only removed ones. Finding a right-hand
			// index (5 to 9) keeps the settings reset below from running.
			if (index >= 5 && index < 10){
				checkResetFingerPrint = false;
			}
	    }	    
		
		// Shown after the loop whether or not any deletion succeeded.
		Toast toast = Toast.makeText(mContext, R.string.toast_remove, Toast.LENGTH_SHORT);
		toast.show();		

		// Example: stored {1, 6} finds 6 and skips the reset, while stored {0, 2} leaves the flag
		// true, so sound, backup lock, PIN, pattern, password and the enroll flag are all reset.
		if(checkResetFingerPrint)
		{
			
			mFingerUtil.setFingerScanSound(mContext,true);
			LOGV(TAG, "setFingerScanSound");

			// The backup lock is set to unlock before its PIN, pattern and password are cleared to
			// null.
			mFingerUtil.setFingerScanBackupLock(mContext, mFingerUtil.FINGERPRINT_BACKUPLOCK_UNLOCK);
			LOGV(TAG, "setFingerScanBackupLock");

			mFingerUtil.setFingerScanBackupLockPin(mContext, null);
			LOGV(TAG, "setFingerScanBackupLockPin");

			mFingerUtil.setFingerScanBackupLockPattern(mContext, null);
			LOGV(TAG, "setFingerScanBackupLockPattern.");

			mFingerUtil.setFingerScanBackupLockPassword(mContext, null);
			LOGV(TAG, "setFingerScanBackupLockPassword.");
			
			Settings.Secure.putInt(getContentResolver(), CHECK_FINGERPRINT, 0);		

			// Tells other components that every fingerprint is now gone; it is sent only when no
			// right-hand index was found.
			sendBroadcast(new Intent("com.almero.intent.action.FINGERSCAN_ERASE_ALL_BY_USER"));
		}
		
	    // Runs whether or not the reset happened, after all deletions.
	    mFingerUtil.setCurrentNaviMode(mContext);

	}
	
	/**
	 * Mirror of removeFingerPrintLeft for indices 5–9. Any left-hand index (0–4) still stored
	 * blocks the settings reset.
	 */
	public void removeFingerPrintRight()
	{
		LOGD(TAG, "removeFingerPrintRight() ");
		FingerprintHandler fingerprintHandler = new FingerprintHandler(this);
		boolean checkResetFingerPrint = true;
		
		int bumper_state = SystemProperties.getInt("persist.finger.bumper.state", mFingerUtil.BUMPER_STATE_OFF);
		
		ArrayList<String> indexArray = mFingerUtil.getFingerScanIndexArray(mContext);
		
	    for(int i = 0; i < indexArray.size(); i++) {
	    	
	        int index = Integer.parseInt(indexArray.get(i));
	        LOGV(TAG, "index: " +index);

			// indices 5-9 hold the right-hand fingers
			if (index >= 5 && index < 10) {
				LOGV(TAG, "DIALOG_ITEM_REMOVE fingerIndex : " + index);

				if (bumper_state == mFingerUtil.BUMPER_STATE_OFF) {
					LOGV(TAG, "bumper_state == 0, getContentResolver().delete");
					int deleteCount = getContentResolver().delete(
							ContentUris.withAppendedId(
									FingerprintHandler.TEMPLATE_URI, index),
							null, null);
					if (deleteCount <= 0) {
						LOGV(TAG, "Can not delete template information.");
					}
				} else {
					if (!fingerprintHandler.requestDeleteTemplate(index)) {
						LOGV(TAG, "Unable delete the fingerprint template.");
					} else {

						LOGV(TAG,
								"requestDeleteTemplate = true   getContentResolver().delete");
						int deleteCount = getContentResolver()
								.delete(ContentUris.withAppendedId(
										FingerprintHandler.TEMPLATE_URI, index),
										null, null);
						if (deleteCount <= 0) {
							LOGV(TAG, "Can not delete template information.");
						}
					}
				}
			}
			// This check runs for every stored index. Finding a left-hand index (0 to 4) keeps the
			// settings reset below from running.
			if (index >= 0 && index < 5) {
				checkResetFingerPrint = false;
			}
	        
	    }

		Toast toast = Toast.makeText(mContext, R.string.toast_remove, Toast.LENGTH_SHORT);
		toast.show();
		
		// Example: stored {7} leaves the flag true and resets everything, while stored {2, 7}
		// deletes 7 but keeps the settings because 2 remains.
		if(checkResetFingerPrint)
		{
				
			mFingerUtil.setFingerScanSound(mContext,true);

			mFingerUtil.setFingerScanBackupLock(mContext, mFingerUtil.FINGERPRINT_BACKUPLOCK_UNLOCK);

			mFingerUtil.setFingerScanBackupLockPin(mContext, null);

			mFingerUtil.setFingerScanBackupLockPattern(mContext, null);

			mFingerUtil.setFingerScanBackupLockPassword(mContext, null);
			
			// Same Secure key that removeFingerPrintLeft clears, so either hand's removal leaves
			// it at 0 once both hands are empty.
			Settings.Secure.putInt(getContentResolver(), CHECK_FINGERPRINT, 0);		
	
			sendBroadcast(new Intent("com.almero.intent.action.FINGERSCAN_ERASE_ALL_BY_USER"));
		}
		
	    mFingerUtil.setCurrentNaviMode(mContext);
	}

	/**
	 * The logging wrappers forward to FingerScanUtil's static methods, so output filtering is
	 * decided there.
	 */
	private final void LOGD(String tag, String msg) {
        FingerScanUtil.LOGD(tag, msg);
    }

    private final void LOGV(String tag, String msg) {
        FingerScanUtil.LOGV(tag, msg);
    }

    private final void LOGE(String tag, String msg) {
        FingerScanUtil.LOGE(tag, msg);
    }	
}
