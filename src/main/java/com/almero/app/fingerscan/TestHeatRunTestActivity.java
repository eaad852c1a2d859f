/*
 * Runs a heat-run cycle on the fingerprint sensor by alternating a pending verify request with
 * idle gaps, driven by delayed messages on one Handler. onCreate starts the first request and
 * schedules ON_TIME. Each ON_TIME counts a finished on period, cancels the request and schedules
 * OFF_TIME one second later. Each OFF_TIME requests again for a period one second longer than the
 * last. After ten on periods the activity finishes with RESULT_OK, and the back key finishes it
 * with RESULT_CANCELED; the verify listener callbacks are empty, so scan results play no part.
 */
package com.almero.app.fingerscan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

import com.crucialtec.biometric.FingerprintHandler;

public class TestHeatRunTestActivity extends Activity implements FingerprintHandler.OnVerifyEventListener{
	private final String TAG 								= "TestHeatRunTestActivity";
	private FingerprintHandler 								fingerprintHandler;
	private Context 										mContext;
	private final int 										ON_TIME	 					= 1;
	private final int 										OFF_TIME 					= 0;
	private final int 										SENSOR_OFF_TIME			= 1000;
	private final int										SENSOR_ON_TIME				= 1000;

	/**
	 * Number of completed on periods; it sets the length of the next on period and stops the test
	 * at 10.
	 */
	private int 											mOnCount;
	private FingerprintHandler.Requester					requester				= null;
	/**
	 * Capture target handed to every verify request; created once and reused across all cycles.
	 */
	private Bitmap 											capturedBitmap 			= Bitmap.createBitmap(500, 500, Bitmap.Config.ALPHA_8);

	private TextView 										mStatusTxt;
	private TextView 										mOnCntTxt;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case OFF_TIME:
				// Off period is over: turn the sensor on for a growing period
				if(mOnCount >= 10){
					Uri err_url = Uri.parse("content://Fingerscan Aging Test!!");
					Intent i = new Intent(null, err_url);
					TestHeatRunTestActivity.this.setResult(Activity.RESULT_OK, i);
					finish();
					break;
				}

				Log.v(TAG, "requester = " + requester);
				VerifyRequest();

				// On periods grow by one second per cycle: after 3 completed periods the sensor
				// stays on for (3+1)*1000 = 4000 ms. Ten periods of 1 to 10 seconds add up to 55
				// seconds on, plus nine 1-second off gaps.
				mHandler.sendEmptyMessageDelayed(ON_TIME, (mOnCount+1)*SENSOR_ON_TIME);
				mStatusTxt.setText(getString(R.string.test_on) + " during " + (((mOnCount+1)*SENSOR_ON_TIME)/1000) + " seconds");
				break;
			case ON_TIME:
				// On period is over: count it and turn the sensor off
				mOnCount++;
				Log.v(TAG, "mOnCount = " + mOnCount);
				mOnCntTxt.setText(getString(R.string.test_sensor_on_cnt) + " : " + String.valueOf(mOnCount));

				if(mOnCount >= 10){
					Uri err_url = Uri.parse("content://Fingerscan Aging Test!!");
					Intent i = new Intent(null, err_url);
					TestHeatRunTestActivity.this.setResult(Activity.RESULT_OK, i);
					finish();
					break;
				}

				// requester is cleared only when cancel succeeds, and VerifyRequest issues a new
				// request only while requester is null, so a failed cancel leaves the old request
				// in place for the next on period.
				if(requester != null && requester.cancel()) {
					requester = null;
				}
				mHandler.sendEmptyMessageDelayed(OFF_TIME, SENSOR_OFF_TIME);
				mStatusTxt.setText(getString(R.string.test_off) + " during " + (SENSOR_OFF_TIME/1000) + " seconds");
				break;
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.test_heatrun);
		fingerprintHandler = new FingerprintHandler(this);
		VerifyRequest();
		// The first on period lasts SENSOR_ON_TIME, matching (0+1)*1000 in the OFF_TIME branch.
		mHandler.sendEmptyMessageDelayed(ON_TIME, SENSOR_ON_TIME);

		mStatusTxt = (TextView)findViewById(R.id.Status);
		mOnCntTxt = (TextView)findViewById(R.id.OnCnt);

		mStatusTxt.setText(getString(R.string.test_on));
		mOnCntTxt.setText(getString(R.string.test_sensor_on_cnt) + " : " + String.valueOf(mOnCount));
	}

	protected void onDestroy() {
		super.onDestroy();

		// Pending messages are dropped so the cycle does not call back into a destroyed activity
		// or start a new request.
		if(mHandler.hasMessages(ON_TIME))
			mHandler.removeMessages(ON_TIME);
		if(mHandler.hasMessages(OFF_TIME))
			mHandler.removeMessages(OFF_TIME);

		if(requester != null && requester.cancel()) {
			requester = null;
		}

	}

	/**
	 * Keeps at most one request outstanding: a call while one exists does nothing.
	 */
	private void VerifyRequest(){
		if (requester == null)
			requester = fingerprintHandler.requestVerify(TestHeatRunTestActivity.this, capturedBitmap);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:
			Uri err_url = Uri.parse("content://Canceled fingerscan Aging Test!!");
			Intent i = new Intent(null, err_url);
			setResult(Activity.RESULT_CANCELED, i);
			finish();
			break;
		}
		// Returns true for every key, so all key presses are consumed here, not only back.
		return true;
	}

	@Override
	public void OnFingerCaptureInit() {
	}

	@Override
	public void OnFingerPresent() {
	}

	@Override
	public void OnFingerScanning(int progress, int totalCount) {
	}

	@Override
	public void OnFingerScanned(int quality, int snr, int width, int height) {
	}

	@Override
	public void OnProcess() {
	}

	@Override
	public void OnVerify(FingerprintHandler.RESULT result, int id) {
	}

	@Override
	public void OnFingerLeave() {
	}
}
