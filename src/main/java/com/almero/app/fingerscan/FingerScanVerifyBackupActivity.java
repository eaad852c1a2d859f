/*
 * Runs the keyguard confirmation through FingerScanUtil without any visible layout of its own and
 * turns its outcome into this activity's result. Confirmation starts only on first creation, so
 * recreation does not open a second prompt. A child result of RESULT_BUMPER_OFF passes through for
 * any request code. For the backup-lock request, RESULT_OK becomes RESULT_VERIFY_OK (31) and
 * anything else becomes RESULT_CANCELED. Back presses and bumper broadcasts while resumed also end
 * the activity.
 */
package com.almero.app.fingerscan;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.almero.app.fingerscan.utils.FingerScanUtil;

public class FingerScanVerifyBackupActivity extends Activity {
	// Simple class name use for log tag
	private final String TAG = FingerScanVerifyBackupActivity.class.getSimpleName();
	
	/**
	 * Custom success code returned in place of RESULT_OK, so callers must check for 31.
	 */
	public final int RESULT_VERIFY_OK = 31;
	/**
	 * Request code given to runKeyguardConfirmation and matched in onActivityResult.
	 */
	public final int REQUEST_FINGERSCAN_BACKUP_LOCK = 10;
	
	/**Common use*/
    public Context mContext;
    /**
     * Stays -1 only until onCreate reads the extra, which defaults to 0 when absent. It is not
     * saved, so a recreated instance keeps -1.
     */
    private int mIconImage = -1;
    private final String KEY_ICON_IMAGE = "icon_image";
    
    //FingerScanUtil 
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
		
		if (savedInstanceState == null) {
			LOGV(TAG, "savedInstanceState == null " );
			mIconImage = getIntent().getIntExtra(KEY_ICON_IMAGE, 0);
			LOGV(TAG, "mIconImage " + mIconImage);
			// The icon value is passed through unchanged to FingerScanUtil.
			mFingerUtil.runKeyguardConfirmation(mContext,REQUEST_FINGERSCAN_BACKUP_LOCK, false, mIconImage, false);
			
		} else {
			LOGV(TAG, "savedInstanceState != null " );
		}
	}
	
	@Override
    protected void onStop() {
    	LOGD(TAG, "onStop()");
        super.onStop();
    }
	
	@Override
    protected void onDestroy() {
		LOGD(TAG, "onDestroy()");
        super.onDestroy();
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LOGD(TAG, "onActivityResult() resultCode :" + resultCode);
		LOGD(TAG, "");
		// Checked before the request code, so a bumper interruption reported by the child always
		// wins.
		if(resultCode == FingerScanUtil.RESULT_BUMPER_OFF){
			LOGV(TAG, "onActivityResult() RESULT_BUMPER_OFF");
			setResult(FingerScanUtil.RESULT_BUMPER_OFF);
			finish();
		}else if (requestCode == REQUEST_FINGERSCAN_BACKUP_LOCK) {
			// Any result other than RESULT_OK, including the child being cancelled, is reported as
			// RESULT_CANCELED.
			if (resultCode == RESULT_OK) {
				setResult(RESULT_VERIFY_OK);
			} else {
				setResult(RESULT_CANCELED);
			}
			finish();
		}
	}
	
	@Override
	public void onBackPressed() {
		LOGD(TAG, "onBackPressed()");
		// An explicit RESULT_CANCELED makes Back behave the same as a failed confirmation.
		setResult(RESULT_CANCELED);
		finish();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.v(TAG,"onSaveInstanceState()");
    }

	
	 @Override
	    protected void onResume() {
	        super.onResume();
	        // Watches bumper changes only while resumed; onPause unregisters it.
	        registerReceiver(mBumperStateReceiver, mFingerUtil.getBumperIntentFilter());
	    }
		
	    @Override
	    protected void onPause() {
	        super.onPause();
	        unregisterReceiver(mBumperStateReceiver);
	    }
	    
		/**
		 * Any matching broadcast ends the activity with RESULT_BUMPER_OFF, whatever state the
		 * confirmation is in.
		 */
		BroadcastReceiver mBumperStateReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				LOGV(TAG, "intent.getAction() - " + intent.getAction());
				interrupted();
				finish();
			}
		};	
	    
	    public void interrupted(){
	    	LOGV(TAG, "interrupted() - FingerScanUtil.RESULT_BUMPER_OFF");
	    	setResult(FingerScanUtil.RESULT_BUMPER_OFF);
	    	finish();
	    }
	    
}
