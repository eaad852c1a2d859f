/*
 * Shows a dark-themed dialog asking whether to cancel registration and reports the choice to the
 * caller as an activity result. The positive button gives RESULT_OK, and the negative button or a
 * dismiss gives RESULT_CANCELED. The mode extra picks one of two messages and is kept across
 * recreation through the saved state. While resumed, the activity also watches the bumper state
 * and finishes with FingerScanUtil.RESULT_BUMPER_OFF when the bumper is off or a bumper broadcast
 * arrives.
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
import android.view.Window;

import com.almero.app.fingerscan.utils.FingerScanUtil;

public class FingerScanCancelRegisterDialog extends Activity {
	private final String TAG = FingerScanCancelRegisterDialog.class.getSimpleName();

	/** Id of the cancel-register dialog */
	private final int DIALOG_CANCEL_REGISTER = 0;
	/**
	 * Key for both the intent extra and the saved state; FingerScanChangeBackupLock passes its
	 * mode under the same string.
	 */
	private final String KEY_MODE_TYPE = "key_Mode_type";

	private Context mContext;
	private int mMode;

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
		mContext = this;
		mFingerUtil = new FingerScanUtil(mContext);
		// After recreation only the mode is read back and showDialog is not called again, because
		// the managed-dialog mechanism restores a dialog that was already shown.
		if (savedInstanceState != null) {
			mMode = savedInstanceState.getInt(KEY_MODE_TYPE);
		} else {
			// A missing extra gives 0, which matches neither 10 nor 37, so the dialog shows the
			// second message.
			mMode = getIntent().getIntExtra(KEY_MODE_TYPE, 0);
			showDialog(DIALOG_CANCEL_REGISTER);
		}
	}

	private final int TYPE_SETTINGS_REGISTER = 10; // Finger scan register (Security settings)
	private final int TYPE_GOOGLE_ACCOUNT_NEW_REGISTER = 37;
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_CANCEL_REGISTER:
			AlertDialog.Builder builder;
			// Modes 37 and 10 get popup_register_cancel_message; any other mode, e.g. 0 or 30,
			// gets popup_register_cancel_message_2 under the same title.
			if (mMode == TYPE_GOOGLE_ACCOUNT_NEW_REGISTER || mMode == TYPE_SETTINGS_REGISTER) {
				LOGV(TAG, "TYPE_GOOGLE_ACCOUNT_NEW_REGISTER ");
				builder = new AlertDialog.Builder(mContext, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
				builder.setTitle(mContext.getString(R.string.popup_register_cancel_title));
				builder.setMessage(mContext.getString(R.string.popup_register_cancel_message));
			} else {
				LOGV(TAG, "! TYPE_GOOGLE_ACCOUNT_NEW_REGISTER  ");
				builder = new AlertDialog.Builder(mContext, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
				builder.setTitle(mContext.getString(R.string.popup_register_cancel_title));
				builder.setMessage(mContext.getString(R.string.popup_register_cancel_message_2));
			}

			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					setResult(RESULT_OK);
					finish();
				}
			});
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					setResult(RESULT_CANCELED);
					finish();
				}
			});
			// Cancelling with back or a touch outside reports RESULT_CANCELED, the same as the
			// negative button.
			builder.setOnCancelListener(new CancelListener());
			dialog = builder.create();
			break;

		}
		return dialog;
	}

	class CancelListener implements DialogInterface.OnCancelListener {
		public void onCancel(DialogInterface dialog) {
			dialog.dismiss();
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_MODE_TYPE, mMode);
	}


	@Override
	protected void onResume() {
		super.onResume();
		// A bumper state of 0 means the bumper is off
		if (mFingerUtil.getFingerScanBumperState(mContext) == mFingerUtil.BUMPER_STATE_OFF) {
			interrupted();
		}
		// Registered on each resume and removed in onPause so the pair stays balanced, because
		// unregistering a receiver that is not registered throws.
		registerReceiver(mBumperStateReceiver, mFingerUtil.getBumperIntentFilter());
	}

	BroadcastReceiver mBumperStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			LOGV(TAG, "intent.getAction() - " + intent.getAction());
			interrupted();
			finish();
		}
	};


	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mBumperStateReceiver);
	}
	
	/**
	 * Replaces any result set earlier, since the last setResult before the activity finishes is
	 * the one the caller gets.
	 */
	public void interrupted() {
		LOGV(TAG, "interrupted() - FingerScanUtil.RESULT_BUMPER_OFF");
		setResult(FingerScanUtil.RESULT_BUMPER_OFF);
		finish();
	}
}
