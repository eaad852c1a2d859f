/*
 * Lets the user pick a fingerprint security level from a radio group and writes it through
 * FingerprintHandler when OK is pressed. The level read at startup is kept both as the current
 * level and as the chosen level, and onCheckedChanged replaces the chosen level as the selection
 * changes, so pressing OK with no change writes back the same level.
 */
package com.almero.app.fingerscan;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.crucialtec.biometric.FingerprintHandler;

public class TestMenuSetSecurityLevelActivity extends Activity implements RadioGroup.OnCheckedChangeListener{
		
	private final String TAG = TestMenuSetSecurityLevelActivity.class.getSimpleName(); 
	private FingerprintHandler fingerprintHandler = null;
	private RadioGroup mRdoGrp;
	/**
	 * Read once in onCreate; the default option maps back to it.
	 */
	private int mCurrentLevel;
	/**
	 * Level written on OK; it starts equal to mCurrentLevel.
	 */
	private int mSetLevel;
	
	@Override
		protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.testmenu_fingerprint_set_level);
		
		Window mWindow = getWindow();
		WindowManager.LayoutParams lp = mWindow.getAttributes();
		// Lets this screen appear above the lock screen.
		lp.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;	
		mWindow.setAttributes(lp);
		
		fingerprintHandler = new FingerprintHandler();
		
		mCurrentLevel = fingerprintHandler.getSecurityLevel();
		mSetLevel = mCurrentLevel;
		
		Log.v(TAG, "Current Level = "+mCurrentLevel);
		
		mRdoGrp = (RadioGroup)findViewById(R.id.radioGroup);
		mRdoGrp.setOnCheckedChangeListener(this);
		
		if(mCurrentLevel == 3){		// [Low] level menu is only shown when the current level is 3
			RadioButton mRbtn = (RadioButton)findViewById(R.id.low_level);
			mRbtn.setVisibility(View.VISIBLE);
		}
		
		Button button_ok = (Button)findViewById(R.id.button_ok);
		button_ok.setOnClickListener(new View.OnClickListener() {

			@Override
				public void onClick(View v) {
				Log.v(TAG,"Set Level = "+mSetLevel);
				
				fingerprintHandler.setSecurityLevel(mSetLevel);
				Toast.makeText(TestMenuSetSecurityLevelActivity.this, "Set level to "+mSetLevel, Toast.LENGTH_LONG).show();
				
				// The activity closes right after writing, so each visit sets the level at most
				// once.
				finish();
			}
			
		});
		
	}

	
	@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Maps options to levels, e.g. choosing lower_level sets 1; an unknown id leaves the
		// previous choice unchanged.
		switch (checkedId) {
		case R.id.default_level:
				mSetLevel = mCurrentLevel;
			break;
		case R.id.low_level:
				mSetLevel = 2;
			break;
		case R.id.lower_level:
				mSetLevel = 1;
			break;
		case R.id.lowest_level:
				mSetLevel = 0;
			break;
		default:
			break;
		}
	}
}
