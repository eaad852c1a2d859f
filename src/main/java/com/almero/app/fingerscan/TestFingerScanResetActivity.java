/*
 * Opens a non-cancelable dialog at creation asking whether to reset stored fingerprints, and
 * finishes the activity whichever button is chosen. Reset walks the index list from FingerScanUtil
 * and asks FingerprintHandler to delete each template. When a template deletion succeeds, it also
 * deletes that template's row at TEMPLATE_URI, and each failure shows a toast. Afterwards it turns
 * the finger-scan sound setting on.
 */
package com.almero.app.fingerscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.crucialtec.biometric.FingerprintHandler;
import com.almero.app.fingerscan.utils.FingerScanUtil;

import java.util.ArrayList;

public class TestFingerScanResetActivity extends Activity {
	private final String TAG = TestFingerScanResetActivity.class.getSimpleName();

	private Context mContext;
	private AlertDialog.Builder builder;
	private FingerScanUtil mFingerUtil;

	private final void LOGD(String key, String msg) {
		FingerScanUtil.LOGD(key, msg);
	}

	private final void LOGV(String key, String msg) {
		FingerScanUtil.LOGV(key, msg);
	}

	private final void LOGE(String key, String msg){
		FingerScanUtil.LOGE(key, msg);
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mContext = this;
		mFingerUtil = new FingerScanUtil(mContext);
		resetForVerifyFingerPrintDlg();
	}

	public void resetForVerifyFingerPrintDlg() {
		builder = new AlertDialog.Builder(mContext, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		builder.setTitle(mContext.getString(R.string.title_fingerscan_reset));
		builder.setMessage(mContext.getString(R.string.reset_for_verify_message));

		builder.setPositiveButton(R.string.btn_fingerprint_reset, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Templates are removed synchronously on the main thread before the dialog closes
				// and the activity finishes.
				removeFingerPrint();
				dialog.dismiss();
				finish();
			}
		});

		builder.setNegativeButton(R.string.btn_fingerscan_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});

		builder.setCancelable(false);
		builder.create();
		builder.show();
	}
	
	public void removeFingerPrint() {
		LOGD(TAG, "removeFingerPrint() ");
		FingerprintHandler fingerprintHandler = new FingerprintHandler(this);
		ArrayList<String> fingerIndexArray = mFingerUtil.getFingerScanIndexArray(mContext);
		// Each entry is parsed as an int, so a non-numeric entry throws NumberFormatException and
		// stops the loop. For example, entries "1" and "3" delete templates 1 and 3.
		for(int delIndex=0; delIndex < fingerIndexArray.size(); delIndex++) {
			int fingerIndex = Integer.parseInt(fingerIndexArray.get(delIndex));
			LOGV(TAG, "index: "+fingerIndex);
			LOGV(TAG, "DIALOG_ITEM_REMOVE fingerIndex : "+fingerIndex);
			// The provider row is deleted only after its template deletion succeeds, so a failed
			// template keeps its row. A deleteNum of zero or less means no row matched that id.
			if (!fingerprintHandler.requestDeleteTemplate( fingerIndex )) { 
				Toast alertToast = Toast.makeText(this, "Unable delete the fingerprint template." , Toast.LENGTH_SHORT);
	    		alertToast.show();
			}
			else {
				ContentResolver cr = getContentResolver();
				int deleteNum = cr.delete(
				ContentUris.withAppendedId(FingerprintHandler.TEMPLATE_URI, fingerIndex ), null,	null);
				if( deleteNum <= 0 ) {
					Toast alertToast = Toast.makeText(this, "Can not delete template information." , Toast.LENGTH_SHORT);
					alertToast.show();		
				}
			}
		}
		// Runs after the loop even if some deletions failed.
		mFingerUtil.setFingerScanSound(mContext, true);
	}
}
