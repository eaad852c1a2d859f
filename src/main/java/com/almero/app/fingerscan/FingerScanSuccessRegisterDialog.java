/*
 * Shows the success message for a fingerprint registration as an alert dialog, in an activity
 * without a title bar. The launch mode picks the dialog: settings-register mode (10) offers OK or
 * a lock-screen button, and other modes offer only OK. Building either dialog stores 1 under the
 * secure setting fingerscan_enroll. The lock-screen button opens the system new-password screen
 * for a result; onActivityResult then checks a FingerScanUtil flag, may show a toast and closes.
 * Bumper broadcasts, or a bumper already off on resume, end the activity with RESULT_BUMPER_OFF.
 */
package com.almero.app.fingerscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.app.fingerscan.utils.FingerScanUtil;

public class  FingerScanSuccessRegisterDialog extends Activity {
	// Simple class name use for log tag
	private final String TAG = FingerScanSuccessRegisterDialog.class.getSimpleName();
	/**
	 * Same extra key and settings-register mode value as the register success activity, so one
	 * launcher intent works for both.
	 */
	private final String KEY_MODE_TYPE = "key_Mode_type";
	private final int TYPE_SETTINGS_REGISTER = 10;
	//Check FingerPrint for FingerScan service
	private final String CHECK_FINGERPRINT = "fingerscan_enroll";
	
	private Context mContext;
	
	private AlertDialog.Builder builder;
	/**
	 * Custom view attached to whichever dialog is built. mTopTit and mTopMsg point into it, so it
	 * must be inflated before onCreateDialog runs.
	 */
	View dialogCustomSub;	
	
	private TextView mTopTit;
	private TextView mTopMsg;
	
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_SUCCESS_DIALOG_SET_KEYGUARD  = 0;
    private static final int DIALOG_SUCCESS_DIALOG = 1;    
    
    /**
     * Request code for the new-password screen; onActivityResult acts only on this code.
     */
    private int REQUEST_LOCKSCREEN_FINGERSCAN = 3;
    
	private FingerScanUtil mFingerUtil;
	private final void LOGD(String tag, String s) {FingerScanUtil.LOGD(tag, s);}
	private final void LOGV(String tag, String s) {FingerScanUtil.LOGV(tag, s);}
	private final void LOGE(String tag, String s) {FingerScanUtil.LOGE(tag, s);}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		
		
		mContext = this;
		mFingerUtil = new FingerScanUtil(mContext);
		
		 // On recreation only the view is inflated and showDialog is not called again. The
		 // Activity managed-dialog mechanism restores dialogs shown through showDialog and calls
		 // onCreateDialog again, which needs mTopTit and mTopMsg to exist.
		 if (savedInstanceState != null) {
			 dialogCustomSub = getLayoutInflater().inflate(R.layout.layout_register_success_dialog, null);
			 mTopTit = (TextView) dialogCustomSub.findViewById(R.id.register_success_title);
			 mTopMsg = (TextView) dialogCustomSub.findViewById(R.id.register_success_sub);
	        
	    }else{
	         // The mode is read only here and is not saved, because it only chooses which dialog
	         // is shown first.
	         int mMode = getIntent().getIntExtra(KEY_MODE_TYPE, 0);
	    	 LOGD(TAG," onCreate()    mode : " + mMode		);
	    	 dialogCustomSub = getLayoutInflater().inflate(R.layout.layout_register_success_dialog, null);
	    	 mTopTit = (TextView) dialogCustomSub.findViewById(R.id.register_success_title);
			 mTopMsg = (TextView) dialogCustomSub.findViewById(R.id.register_success_sub);
			 if(mMode == TYPE_SETTINGS_REGISTER){
			    Log.v(TAG,"TYPE_SETTINGS_REGISTER ");
				showDialog(DIALOG_SUCCESS_DIALOG_SET_KEYGUARD);
	         }else{
	        	Log.v(TAG,"! TYPE_SETTINGS_REGISTER  ");
			    showDialog(DIALOG_SUCCESS_DIALOG);
	         }
	    }
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Stays null for an unknown id, which showDialog treats as a failure to create the dialog.
		Dialog dialog = null;
			/** Save CHECK_FINGERPRINT value */
			Settings.Secure.putInt(getContentResolver(), CHECK_FINGERPRINT, 1);
			
	        switch (id) {	        
            case DIALOG_SUCCESS_DIALOG_SET_KEYGUARD:
            	AlertDialog.Builder builder = new AlertDialog.Builder(mContext,AlertDialog.THEME_DEVICE_DEFAULT_DARK);
            	builder.setTitle(mContext.getString(R.string.popup_register_success_title));
            	// Text is set on the shared view before setView attaches it, so the dialog shows
            	// the settings-mode title and subtitle.
            	mTopTit.setText(mContext.getString(R.string.popup_register_success_message_title));
            	mTopMsg.setText(mContext.getString(R.string.popup_register_success_message_sub));
                builder.setView(dialogCustomSub);
            	builder.setPositiveButton(R.string.popup_register_success_ok_btn, new DialogInterface.OnClickListener() {
            		
            		@Override
            		public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        setResult(RESULT_OK);
            			finish();
            		}
            	});
            	
                // Unlike OK, this button does not finish: the activity waits for the new-password
                // screen, and onActivityResult closes it. RESULT_OK is set first, so the caller
                // still sees success.
                builder.setNegativeButton(R.string.popup_register_success_lock_btn, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						setResult(RESULT_OK);
						Intent intent = new Intent();

						intent.setAction("android.app.action.SET_NEW_PASSWORD");
						startActivityForResult(intent, REQUEST_LOCKSCREEN_FINGERSCAN);
					}
				});
            	// With cancel turned off, Back and touches outside do not close the dialog; only
            	// its buttons or a bumper interruption end the activity.
            	builder.setCancelable(false);
            	dialog = builder.create();
                break;
            case DIALOG_SUCCESS_DIALOG:
            	LOGD(TAG," DIALOG_SUCCESS_DIALOG");
            	AlertDialog.Builder builder2 = new AlertDialog.Builder(mContext,AlertDialog.THEME_DEVICE_DEFAULT_DARK);
            	builder2.setTitle(mContext.getString(R.string.popup_register_success_title));
            	// Only the title view changes here, so the subtitle keeps whatever the layout
            	// defines.
            	mTopTit.setText(mContext.getString(R.string.popup_register_success_message_set_keyguard));
                builder2.setView(dialogCustomSub);
            	builder2.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            		
            		@Override
            		public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        setResult(RESULT_OK);
            			finish();
            		}
            	});
            	builder2.setCancelable(false);
            	dialog = builder2.create();
                break;
                
            default:
                break;
	        }
	        // The managed-dialog mechanism caches the returned dialog for this id, so the dialog
	        // is normally built once per activity instance.
	        return dialog;
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LOGD(TAG, "onActivityResult() resultCode :" + resultCode);
		boolean checkLockScreenLock = false;
		if(requestCode == REQUEST_LOCKSCREEN_FINGERSCAN){
			
			// Asks FingerScanUtil whether the flag for the first entry of FINGERSCAN_OTHERAPP_BYTE
			// is set. The toast appears only when it is, whatever resultCode the password screen
			// returned.
			checkLockScreenLock = mFingerUtil.checkFingerScanUsedAppFlag(mContext, mFingerUtil.FINGERSCAN_OTHERAPP_BYTE[0]);
			if (checkLockScreenLock) {
				Toast toast = Toast.makeText(mContext, R.string.toast_success_lockscreen, Toast.LENGTH_SHORT);
				toast.show();				
			}
			// The activity closes after any return from the password screen, keeping the RESULT_OK
			// set by the lock button.
			finish();
		}
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        // Leave at once if the bumper is already detached (state 0),
        // then watch for bumper state changes
        if ( mFingerUtil.getFingerScanBumperState(mContext) == mFingerUtil.BUMPER_STATE_OFF)
        	interrupted();
        
        // Registered while resumed and removed in onPause, so broadcasts are handled only in the
        // foreground.
        registerReceiver(mBumperStateReceiver, mFingerUtil.getBumperIntentFilter());
    }
	
    @Override
    protected void onPause() {
        super.onPause();
        // Stop watching for bumper state changes
        unregisterReceiver(mBumperStateReceiver);
    }
    
	/**
	 * Any broadcast that matches the bumper filter counts as an interruption; the intent's extras
	 * are not examined.
	 */
	BroadcastReceiver mBumperStateReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			LOGV(TAG, "intent.getAction() - " + intent.getAction());
			interrupted();
			finish();
		}
	};	
    
    /**
     * Sets RESULT_BUMPER_OFF so the caller can tell an interruption apart from RESULT_OK.
     */
    public void interrupted(){
    	LOGV(TAG, "interrupted() - FingerScanUtil.RESULT_BUMPER_OFF");
    	setResult(FingerScanUtil.RESULT_BUMPER_OFF);
    	finish();
    }
    
}
