/*
 * Shows the screen that follows a successful fingerprint registration. It stores 1 under the
 * secure setting fingerscan_enroll, wires an OK button and a secret button, and shows the secret
 * button only in settings-register mode. The mode comes from the launching intent the first time
 * and from saved state after recreation, so onResume shows the same buttons either way. While
 * resumed it listens for bumper broadcasts, and any broadcast, or a bumper already off, ends the
 * screen with RESULT_BUMPER_OFF. Both buttons finish with RESULT_OK.
 */
package com.almero.app.fingerscan;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.almero.app.fingerscan.utils.FingerScanUtil;

public class FingerScanSuccessRegisterActivity extends Activity implements View.OnClickListener {
	// Simple class name use for log tag
	private final String TAG = FingerScanSuccessRegisterActivity.class.getSimpleName();
	/**
	 * Intent extra key that carries the mode; the launcher must use this exact string.
	 */
	private final String KEY_MODE_TYPE = "key_Mode_type";
	/**
	 * Only this mode shows the secret button; any other value, including the default 0 when the
	 * extra is absent, hides it.
	 */
	private final int TYPE_SETTINGS_REGISTER = 10;
	
	//Check FingerPrint for FingerScan service
	private final String CHECK_FINGERPRINT = "fingerscan_enroll";
	
	private Context mContext;
	private int mMode;
	
	private Button mBtnSecret;
	private Button mBtnOk;
	
	private FingerScanUtil mFingerUtil;
	
	private final void LOGD(String tag, String s) {FingerScanUtil.LOGD(tag, s);}
	private final void LOGV(String tag, String s) {FingerScanUtil.LOGV(tag, s);}
	private final void LOGE(String tag, String s) {FingerScanUtil.LOGE(tag, s);}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_register_success_activity);
		
		mContext = this;
		// Created here because onResume uses it to read the bumper state and to build the
		// receiver's filter.
		mFingerUtil = new FingerScanUtil(mContext);
		/** Save CHECK_FINGERPRINT value */
		Settings.Secure.putInt(getContentResolver(), CHECK_FINGERPRINT, 1);
		mBtnSecret = (Button) findViewById(R.id.btn_secret);
		mBtnSecret.setOnClickListener(this);
		mBtnOk =  (Button)findViewById(R.id.btn_ok);
		mBtnOk.setOnClickListener(this);
		
		// After recreation the mode comes from the "mode" key written in onSaveInstanceState, not
		// from the intent.
		if (savedInstanceState != null) {
			mMode = savedInstanceState.getInt("mode");
			LOGD(TAG," onCreate() savedInstanceState != null mMode "+mMode);
	    }
		else {
			mMode = getIntent().getIntExtra(KEY_MODE_TYPE, 0);
			LOGD(TAG," onCreate() mMode "+mMode);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_secret:
			// The wizard starts as a separate activity, and this screen then closes with
			// RESULT_OK, so the caller sees a normal success.
			Intent intent = new Intent("com.almero.app.secret.SETUP_WIZARD");
			startActivity(intent);
			setResult(RESULT_OK);			
			finish();
			break;
			
		case R.id.btn_ok:
			setResult(RESULT_OK);
			finish();
			break;
			
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key must match the one read back in onCreate, or a recreated screen falls back to
		// mode 0.
		outState.putInt("mode", mMode);
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        // Leave at once if the bumper is already detached (state 0),
        // then watch for bumper state changes
        if ( mFingerUtil.getFingerScanBumperState(mContext) == mFingerUtil.BUMPER_STATE_OFF)
        	interrupted();
        
        // Registered on every resume and paired with the unregister in onPause, so broadcasts are
        // handled only while the screen is in front.
        registerReceiver(mBumperStateReceiver, mFingerUtil.getBumperIntentFilter());
        setButtonVisibility();
        
    }

	/**
	 * INVISIBLE rather than GONE keeps the button's space in the layout, so the OK button does not
	 * move between modes.
	 */
	private void setButtonVisibility() {
		if(mMode == TYPE_SETTINGS_REGISTER){
			mBtnSecret.setVisibility(View.VISIBLE);
		}else{
			mBtnSecret.setVisibility(View.INVISIBLE);
		}
	}
	
    @Override
    protected void onPause() {
        super.onPause();
        // Stop watching for bumper state changes
        unregisterReceiver(mBumperStateReceiver);
    }
    
	/**
	 * Reacts to every broadcast matched by the bumper filter without checking its contents; any
	 * bumper change counts as an interruption.
	 */
	BroadcastReceiver mBumperStateReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			LOGV(TAG, "intent.getAction() - " + intent.getAction());
			interrupted();
			finish();
		}
	};	
    
    /**
     * RESULT_BUMPER_OFF lets the caller tell an interruption apart from RESULT_OK.
     */
    public void interrupted(){
    	LOGV(TAG, "interrupted() - FingerScanUtil.RESULT_BUMPER_OFF");
    	setResult(FingerScanUtil.RESULT_BUMPER_OFF);
    	finish();
    }
    
}
