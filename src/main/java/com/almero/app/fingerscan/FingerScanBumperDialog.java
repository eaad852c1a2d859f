/*
 * Shows a dialog that reports the fingerprint bumper as connected or disconnected, chosen by an
 * int extra. onCreate inflates the matching layout and sets mWhat, then showBumperDialog builds
 * the dialog; each button, cancel and interruption finishes the activity. A checkbox writes a
 * per-dialog flag to Settings.Secure whenever it changes. While resumed, a receiver closes the
 * dialog on either bumper test broadcast, and onResume finishes when the measured bumper state no
 * longer matches the dialog shown.
 */
package com.almero.app.fingerscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.almero.app.fingerscan.utils.FingerScanUtil;

/**
 * The Class FingerScanBumperDialog.
 */
public class FingerScanBumperDialog extends Activity {

	private final String TAG = FingerScanBumperDialog.class.getSimpleName();
	/**
	 * Addressed by class name string, so the help activity is started without a direct class
	 * reference.
	 */
	private final String ACTIVITY_SETTINGS_HELP = "com.almero.app.fingerscan.FingerScanHelpActivity";
	private final String KEY_MODE_TYPE = "key_Mode_type";
	private final int TYPE_SETTINGS_REGISTER = 0x0a;	
	
	/**
	 * Extra values from the launcher; onResume also compares these same 0 and 1 values with
	 * getFingerScanBumperState.
	 */
	private final String BUMPER_CONNECTED_STATE = "bumper_connected_state";
	private final int DISCONNECTED = 0;
	private final int CONNECTED = 1;
	

	private TextView mMessage;
	private CheckBox mCheckBox;
	private View mSubView;
	private Dialog mDialog;
	private Context mContext;
	private FingerScanUtil mUtil;

	/** The m what. */
	private int mWhat = -1;

	/**
	 * Internal mWhat codes, which differ from the extra's values: extra 0 (disconnected) gives
	 * mWhat 2, and extra 1 gives mWhat 1.
	 */
	private final int BUMPER_CONNECTED = 1;
	private final int BUMPER_DISCONNECTED = 2;

	/**
	 * Secure setting keys written as 1 or 0 from the checkbox, one key per dialog type.
	 */
	private final String KEY_BUMPER_CONNECTED_DIALOG = "key_bumper_connected_dialog";
	private final String KEY_BUMPER_DISCONNECTED_DIALOG = "key_fingerscan_bumper_disconnected_dialog";

	/**
	 * The m on checked change listener.
	 */
	CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			LOGV(TAG, "isChecked " + isChecked);
			// mWhat picks which key the checkbox controls, so one listener serves both layouts.
			if (mWhat == BUMPER_DISCONNECTED) {
				if (isChecked)
					Settings.Secure.putInt(getContentResolver(),
							KEY_BUMPER_DISCONNECTED_DIALOG, 1);
				else
					Settings.Secure.putInt(getContentResolver(),
							KEY_BUMPER_DISCONNECTED_DIALOG, 0);
			} else if (mWhat == BUMPER_CONNECTED) {
				if (isChecked)
					Settings.Secure.putInt(getContentResolver(),
							KEY_BUMPER_CONNECTED_DIALOG, 1);
				else
					Settings.Secure.putInt(getContentResolver(),
							KEY_BUMPER_CONNECTED_DIALOG, 0);
			}
		}
	};

	/** The mon cancel listener. */
	DialogInterface.OnCancelListener monCancelListener = new DialogInterface.OnCancelListener() {
		// Cancelling by back or an outside touch ends the activity, so it never stays open with no
		// dialog.
		public void onCancel(DialogInterface dialog) {
			LOGV(TAG, "onCancel()");
			finish();
		}
	};

	/** The m on dismiss listener. */
	DialogInterface.OnDismissListener mOnDismissListener = new DialogInterface.OnDismissListener() {
		public void onDismiss(DialogInterface dialog) {
			LOGV(TAG, "onDismiss()");
			finish();
		}
	};

	/**
	 * Logv.
	 * 
	 * @param tag
	 *            the tag
	 * @param msg
	 *            the msg
	 */
	private void LOGV(String tag, String msg) {
		FingerScanUtil.LOGV(tag, msg);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mContext = this;
		mUtil = new FingerScanUtil(mContext);
		// A missing extra gives -1, which matches neither branch and leaves mWhat at -1.
		int connectedState = getIntent().getIntExtra(BUMPER_CONNECTED_STATE, -1);
		
		if(connectedState == DISCONNECTED) {
			LOGV(TAG,"BUMPER_CONNECTED_STATE - " + connectedState);			
			LayoutInflater inflater = getLayoutInflater();
			mSubView = inflater.inflate(R.layout.layout_bumper_off_dialog, null);
			mMessage = (TextView) mSubView.findViewById(R.id.bumper_msg);
			mCheckBox = (CheckBox) mSubView.findViewById(R.id.bumper_checkbox);
			mCheckBox.setOnCheckedChangeListener(mOnCheckedChangeListener);
			mWhat = BUMPER_DISCONNECTED;
		}		
		else if(connectedState == CONNECTED) {
			LOGV(TAG,"BUMPER_CONNECTED_STATE - " + connectedState);
			LayoutInflater inflater = getLayoutInflater();
			mSubView = inflater.inflate(R.layout.layout_bumper_on_dialog, null);
			mMessage = (TextView) mSubView.findViewById(R.id.bumper_msg);
			mCheckBox = (CheckBox) mSubView.findViewById(R.id.bumper_checkbox);
			mCheckBox.setOnCheckedChangeListener(mOnCheckedChangeListener);
			mWhat = BUMPER_CONNECTED;
		}

		// If the restored checked state differs from the layout default, setChecked fires the
		// listener and writes the setting again.
		if (savedInstanceState == null) {
			// do nothing
		} else {
			mCheckBox.setChecked(savedInstanceState.getBoolean("checkbox"));
		}
		showBumperDialog(mWhat);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The bumper may have changed while the activity was not resumed; for example, a connected
		// dialog finishes if the state now reads 0.
		if (mWhat == BUMPER_CONNECTED && mUtil.getFingerScanBumperState(mContext) == DISCONNECTED) {
			LOGV(TAG, "onResume getFingerScanBumperState(mContext) == 0");
			finish();
		} else if (mWhat == BUMPER_DISCONNECTED && mUtil.getFingerScanBumperState(mContext) == CONNECTED) {
			LOGV(TAG, "onResume getFingerScanBumperState(mContext) == 1");
			finish();
		}

		// The receiver is registered only while resumed and removed in onPause, so the two calls
		// must stay paired.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.almero.app.fingerscan.bumper.test.on");
		intentFilter.addAction("com.almero.app.fingerscan.bumper.test.off");
		registerReceiver(mBumperStateReceiver, intentFilter);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mBumperStateReceiver);		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Dismissing a still-showing dialog before the window goes away keeps it from being
		// reported as leaked.
		if (mDialog != null) {
			if (mDialog.isShowing())
				mDialog.dismiss();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("checkbox", mCheckBox.isChecked());
	}
	
	/**
	 * Interrupted.
	 * 
	 * @param what
	 *            the what
	 */
	public void interrupted(int what) {
		LOGV(TAG, "interrupted() what - " + what);
		// Both cases act the same way: they close the dialog and finish only while it is showing,
		// so a call made before show or after dismissal does nothing.
		switch (what) {
		case BUMPER_DISCONNECTED:
			if (mDialog != null) {
				if (mDialog.isShowing()) {
					mDialog.dismiss();
					finish();
				}
			}
			break;
		case BUMPER_CONNECTED:
			if (mDialog != null) {
				if (mDialog.isShowing()) {
					mDialog.dismiss();
					finish();
				}
			}
			break;
		}
	}

	/**
	 * Show bumper dialog.
	 * 
	 * @param what
	 *            the what
	 */
	public void showBumperDialog(int what) {
		LOGV(TAG, "showBumperDialog() what - " + what);
		AlertDialog.Builder builder = new AlertDialog.Builder(this, android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		int title;
		int message;

		switch (what) {
		case BUMPER_DISCONNECTED:
			// Bumper_off dialog
			title = R.string.bumper_disconnected_dlg_title;
			// The disconnected message is parsed with Html.fromHtml so its markup renders, while
			// the connected message is set as a plain resource.
			mMessage.setText(Html.fromHtml(getString(R.string.bumper_disconnected_dlg_message)));
			builder.setTitle(title);
			builder.setView(mSubView);
			builder.setPositiveButton(R.string.btn_fingerscan_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
			mDialog = builder.create();
			mDialog.setOnCancelListener(monCancelListener);
			break;
		case BUMPER_CONNECTED:
			// bumper_on dialog
			title = R.string.bumper_connected_dlg_title;
			message = R.string.bumper_connected_dlg_message_not_enrolled;
			builder.setTitle(title);
			mMessage.setText(message);
			builder.setView(mSubView);
			builder.setPositiveButton(R.string.bumper_connected_dlg_btn_enrol,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent();
							// Opens help in settings-register mode as a separate task step with no
							// result expected, then closes this dialog activity.
							intent.setClassName(mContext, ACTIVITY_SETTINGS_HELP);
							intent.putExtra(KEY_MODE_TYPE, TYPE_SETTINGS_REGISTER);
							startActivity(intent);
							finish();
						}
					})
					.setNegativeButton(R.string.bumper_dlg_btn_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							});
			mDialog = builder.create();
			mDialog.setOnCancelListener(monCancelListener);
			break;
		}
		// The dialog is shown right away; its lifetime is tied to this activity through the
		// listeners and onDestroy.
		mDialog.show();
	}

	BroadcastReceiver mBumperStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			LOGV(TAG, "intent.getAction() - " + intent.getAction() + ", mWhat - " + mWhat);
			// Either test action closes the dialog the same way, whichever dialog is showing.
			String bumperTestOff = "com.almero.app.fingerscan.bumper.test.off";
			if( bumperTestOff.equals(intent.getAction()))
				interrupted(mWhat);
			else {
				String bumperTestOn = "com.almero.app.fingerscan.bumper.test.on";
				if( bumperTestOn.equals(intent.getAction()))
					interrupted(mWhat);
			}
		}
	};
}
