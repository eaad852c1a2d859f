/*
 * Sends the user through FingerScanVerifyActivity and, if verification succeeds, opens the
 * enrollment screen in change-backup-lock mode (30), then finishes. A RESULT_BUMPER_OFF from the
 * verify step is passed on to this activity's caller, and any other result just ends the activity.
 */
package com.almero.app.fingerscan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.almero.app.fingerscan.utils.FingerScanUtil;

public class FingerScanChangeBackupLock extends Activity {
	
	private final String TAG = FingerScanChangeBackupLock.class.getSimpleName();

	private final String KEY_MODE_TYPE = "key_Mode_type";
	private final int TYPE_SETTINGS_CHANGE_BACKUP_LOCK = 30;
	private final int RESULT_VERIFY_OK = 31;
	private final int REQUEST_VERIFY = 21;

	private FingerScanUtil mFingerUtil;

	private final void LOGD(String tag, String msg) {
		FingerScanUtil.LOGD(tag, msg);
	}
	
	private final void LOGV(String tag, String msg) {
		FingerScanUtil.LOGV(tag, msg);
	}
	
	private final void LOGE(String tag, String msg) {
		FingerScanUtil.LOGE(tag, msg);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		mFingerUtil = new FingerScanUtil(this) ;
		
		// The verify screen is started only on a fresh create, because after recreation the
		// pending result still arrives and a second launch would stack another verify screen.
		if (savedInstanceState != null) {
			LOGV(TAG, "savedInstanceState != null ");
		} else {
			LOGV(TAG, "savedInstanceState == null ");
			Intent intent = new Intent();
			intent.setClass(this, FingerScanVerifyActivity.class);
			startActivityForResult(intent, REQUEST_VERIFY);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
		LOGD(TAG, "onActivityResult() ");
		// Checked before the request code, so a bumper-off result ends this activity whatever
		// request it answers.
		if(resultCode == FingerScanUtil.RESULT_BUMPER_OFF){
			LOGV(TAG, "onActivityResult() RESULT_BUMPER_OFF");
			setResult(FingerScanUtil.RESULT_BUMPER_OFF);
			finish();
		}else {
			if (requestCode == REQUEST_VERIFY) {
				LOGV(TAG, "============== result "+resultCode);
				switch (resultCode) {
				// Only 31 counts as success; RESULT_OK, RESULT_CANCELED and every other code fall
				// to default and finish without setting a result.
				case RESULT_VERIFY_OK:
					LOGV(TAG, "onActivityResult()REQUEST_VERIFY OK");
					Intent intnet = mFingerUtil.getBtpEnrollmentIntent(this);
					intnet.putExtra(KEY_MODE_TYPE, TYPE_SETTINGS_CHANGE_BACKUP_LOCK);
					// Started without a result, so once this activity finishes the enrollment
					// screen runs on its own.
					startActivity(intnet);
					finish();
					break;
					
				default:
					finish();
					break;
				}
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		LOGD(TAG, "onSaveInstanceState() ");
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onBackPressed() {
		LOGD(TAG, "onBackPressed()");
	}
}
