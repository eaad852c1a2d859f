/*
 * Runs a timed on/off cycle of the fingerprint sensor for testing. Checking the toggle reads the
 * on and off durations in seconds from the two fields, starts a swipe test and posts ON_TIME after
 * the on period. mHandler then alternates: on ON_TIME it cancels the request and posts OFF_TIME,
 * and on OFF_TIME it restarts the request and posts ON_TIME again. requester is the shared state;
 * it is non-null while a swipe test is outstanding, and VerifyRequest starts a new one only when
 * it is null. Unchecking the toggle or destroying the activity removes both pending messages and
 * cancels the request.
 */
package com.almero.app.fingerscan;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.crucialtec.biometric.FingerprintHandler;

public class TestSensorOnOffActivity extends Activity implements CompoundButton.OnCheckedChangeListener, FingerprintHandler.OnVerifyEventListener, FingerprintHandler.OnSwipeTestEventListener {

	/**
	 * Message codes for mHandler: OFF_TIME fires when the off period ends, and ON_TIME fires when
	 * the on period ends.
	 */
	private static final int OFF_TIME = 0;
	private static final int ON_TIME = 1;
	
	private static final String TAG = "TestSensorOnOffActivity";
	
	private FingerprintHandler.Requester requester = null;
	private FingerprintHandler fingerprintHandler;
	/**
	 * A fixed 500 by 500 single-channel buffer that is passed to every swipe test request.
	 */
	private Bitmap capturedBitmap = Bitmap.createBitmap(500, 500, Bitmap.Config.ALPHA_8);
	
	private ToggleButton onoffBtn;
	private EditText onTimeEV;
	private EditText offTimeEV;
	private TextView mDescription;
	
	private int sensor_on_time;
	private int sensor_off_time;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.testsensor_onoff);
		
		onoffBtn = (ToggleButton) findViewById(R.id.on_off);
		onoffBtn.setOnCheckedChangeListener(this);
		
		onTimeEV = (EditText) findViewById(R.id.ev_on_time);
		offTimeEV = (EditText) findViewById(R.id.ev_off_time);
		onTimeEV.setText("0");
		offTimeEV.setText("0");
		
		mDescription = (TextView)findViewById(R.id.description);
		mDescription.setText("Sensor off");
		
		fingerprintHandler = new FingerprintHandler(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Pending messages are removed before cancelling, or a queued OFF_TIME would start a new
		// request after the activity is gone.
		if(mHandler.hasMessages(ON_TIME)) {
			mHandler.removeMessages(ON_TIME);
		}
		if(mHandler.hasMessages(OFF_TIME)) {
			mHandler.removeMessages(OFF_TIME);
		}
		
		// requester is cleared only when cancel() returns true; otherwise it stays set and
		// VerifyRequest will not start another request.
		if (requester != null && requester.cancel())
		{
			requester = null;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
		if(isChecked) {
			try {
				// A parse failure in either field sets sensor_on_time to 0, so the check below
				// rejects it; an on field of "abc" or an empty off field both end up rejected.
				sensor_on_time = Integer.parseInt(onTimeEV.getText().toString());
				sensor_off_time = Integer.parseInt(offTimeEV.getText().toString());
			} catch (NumberFormatException e) {
				sensor_on_time = 0;
			}
			if(sensor_on_time <= 0) {
				Toast.makeText(this, "Sensor on time is wrong!!", Toast.LENGTH_SHORT).show();
				// Unchecking here re-enters this listener with isChecked false, which clears any
				// pending messages.
				onoffBtn.setChecked(false);
			} else {
				VerifyRequest();
				// Durations are in seconds, so an on time of 5 posts ON_TIME after 5000 ms.
				mHandler.sendEmptyMessageDelayed(ON_TIME, (sensor_on_time * 1000));
				mDescription.setText("Sensor on during " + sensor_on_time + " seconds");
			}
		}
		else {
			if(mHandler.hasMessages(ON_TIME)) {
				mHandler.removeMessages(ON_TIME);
			}
			if(mHandler.hasMessages(OFF_TIME)) {
				mHandler.removeMessages(OFF_TIME);
			}
			if (requester != null && requester.cancel())
			{
				requester = null;
			}
		}
	}

	private void VerifyRequest(){
		if (requester == null)
		{
			requester = fingerprintHandler.requestSwipeTest(this, capturedBitmap);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			// Back ends the activity with RESULT_CANCELED and consumes the key; onDestroy then
			// stops the cycle.
			case KeyEvent.KEYCODE_BACK:
				Log.v(TAG, "Back Key");
				setResult(RESULT_CANCELED);
				finish();
				break;
			default:
				return super.onKeyDown(keyCode, event);
		}
		return true;
	}
	
	// Alternates between the on period and the off period
	private Handler mHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	        super.handleMessage(msg);
	        
	        switch(msg.what) {
	        case OFF_TIME:
        		
        		VerifyRequest();
        		mHandler.sendEmptyMessageDelayed(ON_TIME, ((sensor_on_time) * 1000));
        		mDescription.setText("Sensor on during " + sensor_on_time + " seconds");
	        		
        		break;
	        	
	        case ON_TIME:
	        
	        	if (requester != null && requester.cancel())
	        	{
	        		requester = null;
	        	}
	        	// An off time of 0 posts OFF_TIME with no delay, so the sensor restarts at once.
	        	mHandler.sendEmptyMessageDelayed(OFF_TIME, ((sensor_off_time) * 1000));
	        	mDescription.setText("Sensor off during " + sensor_off_time + " seconds");
	        		
	        	break;
	        }
		}
	};

	/**
	 * The sensor callbacks do nothing, because the cycle is driven only by the timer; OnSwipeTest
	 * only logs.
	 */
	@Override
	public void OnFingerPresent() {
		
	}

	@Override
	public void OnFingerScanned(int arg0, int arg1, int arg2, int arg3) {
		
	}

	@Override
	public void OnFingerScanning(int arg0, int arg1) {
		
	}

	@Override
	public void OnProcess() {
		
	}

	@Override
	public void OnFingerLeave() {
		
	}

	@Override
	public void OnVerify(FingerprintHandler.RESULT arg0, int arg1) {
		
	}

	@Override
	public void OnSwipeTest(FingerprintHandler.RESULT arg0) {
		Log.v(TAG, "OnSwipeTest");
		
	}

	@Override
	public void OnFingerCaptureInit() {
		
	}
}
