/*
 * Handles broadcasts for the fingerprint feature: starting an LCD observer service after boot,
 * deleting stored fingerprint templates (one fixed test slot or every enrolled one), recording a
 * fingerprint-used flag in secure settings, and reacting to a bumper being attached or removed.
 * Template deletion works in two steps: the sensor handler is asked to drop the template, and the
 * matching row in the template content provider is removed only when that succeeds. The bumper
 * branches first store the new bumper state, then either open the bumper dialog activity or show a
 * toast, depending on a per-dialog checkbox setting and on whether any finger is enrolled.
 */
package com.almero.app.fingerscan.receiver;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.IFingerScanService;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.provider.Settings.Global;
import android.provider.Settings.Secure;
import android.util.Log;
import android.widget.Toast;

import com.crucialtec.biometric.FingerprintHandler;
import com.almero.app.fingerscan.FingerScanVerifyActivity;
import com.almero.app.fingerscan.R;
import com.almero.app.fingerscan.service.FingerScanLcdObserverService;
import com.almero.app.fingerscan.utils.FingerScanUtil;

import java.util.ArrayList;
import java.util.List;

public class CommonReceiver extends BroadcastReceiver {
	
	private final String ACTION_TESTCODE_DELETE_FINGER = "com.almero.action.fingerscan.testmenu.deletefinger";
	private final String ACTION_FINGERPRINT_SERVICECODE_DELETE_ALL = "com.almero.action.fingerprint.deleteall";
    private final String ACTION_FINGERPRINT_USED_UDPATE = "com.almero.action.fingerscan.used.update";
    
    String SECRET_MODE  ="com.almero.secretmode.set";
    String KEYGUARD_INFLATE ="keyguardInflate";
	
	private final String TAG = CommonReceiver.class.getSimpleName();
	
	private final String KEY_BUMPER_CONNECTED_DIALOG = "key_bumper_connected_dialog";
	private final String KEY_BUMPER_DISCONNECTED_DIALOG = "key_fingerscan_bumper_disconnected_dialog";
	private final String DIALOG_BUMPER = "com.almero.app.fingerscan.FingerScanBumperDialog";
	private final String BUMPER_CONNECTED_STATE = "bumper_connected_state";
	/**
	 * These values serve two purposes. They are the checkbox values read from secure settings, and
	 * they are also the disconnected (0) and connected (1) values stored as bumper state and sent
	 * as the dialog extra.
	 */
	private final int UNCHECKED = 0;
	private final int CHECKED = 1;
	private final int DISCONNECTED = UNCHECKED;
	private final int CONNECTED = CHECKED;
	

    private final void LOGV(String tag, String msg) {
        FingerScanUtil.LOGV(tag, msg);
    }
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// A new helper is built for every broadcast; no state is kept between calls to onReceive.
		FingerScanUtil mFingerUtil = new FingerScanUtil(context);
		String action = intent.getAction();
		Log.v(TAG, "ACTION = " + action);
		if(Intent.ACTION_BOOT_COMPLETED.equals(action)){
			context.startService(new Intent(context, FingerScanLcdObserverService.class));
		} else if (ACTION_TESTCODE_DELETE_FINGER.equals(action)) {
			Log.v(TAG, "removeFingerPrint() ");
			// The test-menu finger always sits at template index 9. The provider is queried first
			// so the sensor is only asked to delete when a row exists at that index.
			int TEST_CODE_FIXED_INDEX = 9;
			
			Cursor testcode_cursor = context.getContentResolver().query(ContentUris.withAppendedId(FingerprintHandler.TEMPLATE_URI, TEST_CODE_FIXED_INDEX),
					new String[]{"_type", "_component_name"}, null, null, null);
			// A null cursor counts as zero rows, so nothing is deleted in that case.
			int testcode_count = testcode_cursor != null ? testcode_cursor.getCount() : 0;
			if(testcode_cursor != null) testcode_cursor.close();
			if(testcode_count != 0){
			
				FingerprintHandler fingerprintHandler = new FingerprintHandler(context);
				// The provider row is deleted only after the sensor reports the template gone. On
				// failure, both copies are left untouched.
				boolean isDeleted = fingerprintHandler.requestDeleteTemplate(TEST_CODE_FIXED_INDEX);
				if(!isDeleted){	
					Log.v(TAG, "Fail delete test finger");
				} else {
					int result = context.getContentResolver().delete(ContentUris.withAppendedId(FingerprintHandler.TEMPLATE_URI, TEST_CODE_FIXED_INDEX), null, null);
					Log.v(TAG, "Success delete test finger = " + result);
				}
			}

		} else if (ACTION_FINGERPRINT_SERVICECODE_DELETE_ALL.equals(action)) {
			int ret=0;
			boolean isDeleted=false;
			FingerprintHandler fingerprintHandler = new FingerprintHandler(context);
			// Indices arrive as strings and are parsed one by one. A non-numeric entry throws
			// NumberFormatException and ends the loop early.
			ArrayList<String> indexArray = mFingerUtil.getFingerScanIndexArray(context);
			
			for (int i=0; i < indexArray.size(); i++) {
				int index = Integer.parseInt(indexArray.get(i));
				// A failed sensor delete is only logged. The loop moves on to the next index and
				// leaves that provider row in place.
				isDeleted = fingerprintHandler.requestDeleteTemplate(index);
				if(!isDeleted){
					Log.e(TAG, "Unable delete the fingerprint template.");
				} else {
					ret = context.getContentResolver().delete(ContentUris.withAppendedId(FingerprintHandler.TEMPLATE_URI, index), null, null);
					if(ret > 0) {
					} else {
						Log.e(TAG, "Can not delete template information.");
					}
				}
			}
			
			// This runs after the loop no matter how many deletions failed. The backup lock is set
			// to unlock, the stored PIN, pattern and password are cleared, and a reset is
			// broadcast.
			mFingerUtil.setFingerScanBackupLock(context, mFingerUtil.FINGERPRINT_BACKUPLOCK_UNLOCK);
			mFingerUtil.setFingerScanBackupLockPin(context, null);
			mFingerUtil.setFingerScanBackupLockPattern(context, null);
			mFingerUtil.setFingerScanBackupLockPassword(context, null);
			mFingerUtil.broadcastFingerScanReset(context);

        }else if(ACTION_FINGERPRINT_USED_UDPATE.equals(action)){
            Log.v(TAG, "ACTION_FINGERPRINT_USED_UDPATE");
            int used_flag;
            int curFlag;

            // A missing extra stores 0.
            used_flag = intent.getIntExtra("fingerprint_used_flag", 0);
            Log.v(TAG, "used_flag = " + used_flag);
            Secure.putInt(context.getContentResolver(), "fingerscan_used_flag", used_flag);
            // The value is read back only so the log shows what settings actually hold.
            curFlag = Secure.getInt(context.getContentResolver(), "fingerscan_used_flag", 0);
            Log.v(TAG, "current flag = " + curFlag);
        }else if(SECRET_MODE.equals(action)){
			Log.e(TAG, " SECRET_MODE()   KEYGUARD_INFLATE ::  "+intent.getBooleanExtra(KEYGUARD_INFLATE, false));
			boolean lockscreen = intent.getBooleanExtra(KEYGUARD_INFLATE, false);
			FingerScanVerifyActivity finger=(FingerScanVerifyActivity) FingerScanVerifyActivity.mActiveContext;
			Log.e(TAG, "mActiveContext :: "+finger);
					
		} else if("com.almero.app.fingerscan.bumper.test.on".equals(action)){
			LOGV(TAG, "ACTION_BUMPER_ON");
			// The dialog appears only when this checkbox setting is not 1 and no finger is
			// enrolled. In every other case a toast is shown instead.
			int state = Secure.getInt(context.getContentResolver(), KEY_BUMPER_CONNECTED_DIALOG, 0);
			boolean isEnrolled = mFingerUtil.checkFingerScan(context);
			// Bumper state is saved before the early returns below, so it is recorded even when
			// the dialog is suppressed.
			mFingerUtil.setFingerScanBumperState(context, CONNECTED);
			LOGV(TAG, "checkbox state - " + state);
			if(state != CHECKED && (!isEnrolled)){
				IFingerScanService service = IFingerScanService.Stub.asInterface(ServiceManager.getService("fingerscan"));
				try {
					// The dialog is suppressed in three cases: test code is active, a setup wizard
					// is on top, or the device is not yet provisioned. If the remote call throws,
					// these checks are skipped and the dialog is shown.
					if (service.onTestCode() || checkSetupWizardPkgName(context)) {
						return;
					} else if(checkSetupWizardProvision(context)){
						return;
					}
				} catch (RemoteException e) {
				}
				Intent intentForBumper = new Intent();
				intentForBumper.setClassName(context, DIALOG_BUMPER);
				// A receiver has no activity task of its own, so NEW_TASK is required. CLEAR_TASK
				// replaces any dialog task already open.
				intentForBumper.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intentForBumper.putExtra(BUMPER_CONNECTED_STATE, CONNECTED);
				context.startActivity(intentForBumper);
			} else {
				Toast.makeText(mFingerUtil.getAlmeroContext(context), context.getResources().getString(R.string.toast_bumper_on), Toast.LENGTH_SHORT).show();
			}
		} else if("com.almero.app.fingerscan.bumper.test.off".equals(action)){
			LOGV(TAG, "ACTION_BUMPER_OFF");
			// This is the reverse of the attach case: the disconnect dialog is shown only when a
			// finger is enrolled and its own checkbox setting is not 1.
			int state = Secure.getInt(context.getContentResolver(), KEY_BUMPER_DISCONNECTED_DIALOG, 0);
			boolean isEnrolled = mFingerUtil.checkFingerScan(context);
			mFingerUtil.setFingerScanBumperState(context, DISCONNECTED);
			LOGV(TAG, "checkbox state - " + state);
			if(state != CHECKED && isEnrolled){
				Intent intentForBumper = new Intent();
				intentForBumper.setClassName(context, DIALOG_BUMPER);
				intentForBumper.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intentForBumper.putExtra(BUMPER_CONNECTED_STATE, DISCONNECTED);
				context.startActivity(intentForBumper);
			} else {
				Toast.makeText(mFingerUtil.getAlmeroContext(context), context.getResources().getString(R.string.toast_bumper_off), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Returns true when the package of the single top running task matches either of the two
	 * setup-wizard package names.
	 */
	private boolean checkSetupWizardPkgName(Context context){
		ActivityManager am = (ActivityManager) context.getSystemService( Context.ACTIVITY_SERVICE );
		List<RunningTaskInfo> info = am.getRunningTasks(1);
		ComponentName topActivity = info.get(0).topActivity;
		boolean ret = false;
		if (topActivity.getPackageName().equals("com.almero.setupwizard") || topActivity.getPackageName().equals("com.google.android.setupwizard")) {
			Log.e(TAG, "not show secret case popup on setup wizard !! pkgName = " + topActivity.getPackageName());
			ret = true;
		}
		return ret;
	}
	/**
	 * A provisioned flag of 0, or a missing one, returns true, meaning setup has not finished.
	 */
	private boolean checkSetupWizardProvision(Context context){
		int state = Global.getInt(context.getContentResolver(), Global.DEVICE_PROVISIONED, 0);
		Log.e(TAG, "checkSetupWizardProvision state == " + state);
		return state == 0;
	}
}
