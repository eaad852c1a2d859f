/*
 * Runs fingerprint verification against stored templates and reports the outcome either as an
 * activity result or by sending a Message back to its replyTo Messenger. onCreate reads the title,
 * retry limit and optional resume message, and opens a cursor over the template URI whose observer
 * finishes with NOT_FOUND_TEMPLATE if templates disappear while running. onResume starts a verify
 * request; OnVerify finishes on success or shows a message and a fade-out whose end starts the
 * next attempt. attempCount against retryCount bounds each round, after which a retry dialog or
 * EXCEED_MAX_RETRY follows.
 */
package com.almero.app.fingerscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.crucialtec.biometric.FingerprintHandler;
import com.almero.app.fingerscan.utils.FingerScanUtil;
import com.almero.app.fingerscan.widget.FingerprintView;

import org.codeaurora.Performance;

public class TestMenuVerifyActivity extends Activity implements FingerprintHandler.OnVerifyEventListener, View.OnClickListener
{
	/**
	 * Chooses how setResultAndFinish delivers the result.
	 */
	enum ACTION {
		ACTIVITY_RESULT,
		RESUME_MESSAGE
	}
			
	private final String TAG = TestMenuVerifyActivity.class.getSimpleName(); 

	private FingerprintHandler fingerprintHandler;
	
	private FingerprintView Fingerprint;
	private TextView Alert;
	private final int DEFAULT_MAX_RETRY = 3; 
	
	/**
	 * Set in onPause and cleared in onResume only when templates exist; it stops the observer from
	 * finishing and the animation from starting a new attempt.
	 */
	private boolean isPause = false;
	/**
	 * Once a round is used up, true shows the retry dialog and false fails at once.
	 */
	private boolean retryVerification = true;
	/**
	 * Maximum attempts per round, taken from the "max_retry" extra.
	 */
	private int retryCount = DEFAULT_MAX_RETRY;
	/**
	 * Attempts started in the current round; raised in requestVerify, reset to 0 by the dialog's
	 * OK, and lowered when onPause cancels a pending request.
	 */
	private int attempCount = 0;
	private ACTION requestAction = ACTION.ACTIVITY_RESULT;
	/**
	 * Result reported on back press; it starts as USER_CANCEL and becomes SUCCESS only after a
	 * successful verify.
	 */
	private FingerprintHandler.RESULT error = FingerprintHandler.RESULT.USER_CANCEL;
	
	/**
	 * When present, the result is sent back through its replyTo instead of setResult.
	 */
	private Message resumeMessage = null;
	/**
	 * Handle of the pending request, kept so onPause can cancel it.
	 */
	private FingerprintHandler.Requester requester = null;
	
	/**
	 * Only its row count is used, as the number of stored templates.
	 */
	private Cursor managedCursor = null;
	
	private FingerScanUtil mFingerUtil;
	private Context mContext;
		
	/**
	 * 600000 ms, ten minutes.
	 */
	private final int CPU_CONTROL_TIMER = 600000; // Control CPU during this time
	private Performance mPerf;
	
	private void checkTemplateData() {
		// Skipped while paused, because onResume checks the count itself before verifying.
		if (isPause == false && (managedCursor == null || managedCursor.getCount() == 0)) {
			setResultAndFinish(FingerprintHandler.RESULT.NOT_FOUND_TEMPLATE);
		}
	}

	private void registerContentObserver() {
		managedCursor = getContentResolver().query(FingerprintHandler.TEMPLATE_URI, new String[]{"_type"}, null, null, null);		
		if (managedCursor != null) {
			managedCursor.registerContentObserver(contentObserver);
		}	
	}
	
	private final ContentObserver contentObserver = new ContentObserver(new Handler()) {
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// If requery fails, a fresh cursor is opened and the observer moves to it before the
			// count is checked.
			if (managedCursor != null && managedCursor.requery() == false) {
				managedCursor.unregisterContentObserver(this);
				managedCursor.close();
				registerContentObserver();
			}
			checkTemplateData();
		}
	};
	
	/**
	 * Buffer passed to each verify request for the captured image, drawn by OnFingerScanned and
	 * recycled in onDestroy.
	 */
	private Bitmap capturedBitmap = Bitmap.createBitmap(500, 500, Bitmap.Config.ALPHA_8);
	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		setContentView(R.layout.verify_template);

		Window mWindow = getWindow();
		WindowManager.LayoutParams lp = mWindow.getAttributes();
		lp.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;	
		mWindow.setAttributes(lp);
		
		mContext = this;
		mFingerUtil = new FingerScanUtil(mContext);
				
		final Intent intent = getIntent();
		String title = null;
		if (intent != null) {				
			title = intent.getStringExtra("title");			
			// Falls back to 3 attempts when the extra is absent.
			retryCount = intent.getIntExtra("max_retry", DEFAULT_MAX_RETRY);
			resumeMessage = intent.getParcelableExtra("resumeMessage");
			if (resumeMessage != null) {
				requestAction = ACTION.RESUME_MESSAGE;
			}
		}

		Fingerprint = (FingerprintView) findViewById(R.id.Fingerprint); // Display scanned image
		Alert = (TextView) findViewById(R.id.Alert);
		
		if (title != null) {
			TextView Title = (TextView) findViewById(R.id.Title);
			Title.setText(title);
		}
					
		fingerprintHandler = new FingerprintHandler(this);
		// Must run before onResume, which reads managedCursor's count to decide whether to verify.
		registerContentObserver();
		
		mPerf = new Performance();
	}	
	
	@Override
	protected void onPause()
	{
		super.onPause();

		// Capture mode is switched off here and back on in onResume.
		FingerprintHandler.setImageCaptureMode(false);
		
		if (mPerf != null) {
			mPerf.perfLockRelease();
		}
		
		mFingerUtil.setCurrentNaviMode(mContext);
		
		isPause = true;
		// The attempt is given back only if cancelling succeeded, e.g. pausing during the first
		// attempt turns 1 into 0, so the full count is still available after resuming.
		if (requester != null && requester.cancel() == true) {
			requester = null;
			attempCount = Math.max(0, attempCount - 1);
		}
	}	
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Control CPU frequency for CPU_CONTROL_TIMER ms
		mPerf.perfLockAcquire(CPU_CONTROL_TIMER, new int[]{ 0x704 });		
		// The perf lock acquired here is released in onPause.
		FingerprintHandler.setImageCaptureMode(true);
		
		// With no cursor or no templates there is nothing to match, so the screen ends at once.
		if (managedCursor != null && managedCursor.getCount() != 0) {
			isPause = false;
			requestVerify();
		}
		else {
			setResultAndFinish(FingerprintHandler.RESULT.NOT_FOUND_TEMPLATE);
		}
	}
		
	@Override
	public void onBackPressed()
	{
		// Reports USER_CANCEL unless a verify already succeeded.
		setResultAndFinish(error);
	}
			
	@Override
	protected void onDestroy()
	{
		// The observer is removed before closing so it does not outlive the cursor.
		if (managedCursor != null) {
			managedCursor.unregisterContentObserver(contentObserver);
			managedCursor.close();
			managedCursor = null;
		}
		
		if (Fingerprint != null) {
			// Clears the view's reference before the bitmap it shows is recycled.
			Fingerprint.setImage(null);
		}
		
		if (capturedBitmap != null) {
			if (capturedBitmap.isRecycled() == false) {
				capturedBitmap.recycle();
			}
			
			capturedBitmap = null;			
		}
		
		super.onDestroy();
	}
	
	public void OnFingerPresent()
	{
		
	}
	
	public void OnFingerScanning(int percent, int remainingTime)
	{
		
	}
	
	public void OnFingerScanned(int left, int top, int right, int bottom)
	{
		Fingerprint.setImageAndRect(capturedBitmap, false, left, top, right, bottom);
	}
	
	public void OnProcess()
	{
		Alert.setVisibility(View.VISIBLE);
		Alert.setText(R.string.recognizing);
	}
	
	public void OnFingerLeave()
	{
		
	}
	
	public void OnVerify(FingerprintHandler.RESULT result, int userId)
	{
		
		if (result == FingerprintHandler.RESULT.SUCCESS) {	
			error = FingerprintHandler.RESULT.SUCCESS;
			setResultAndFinish(error);
		}
		else
		{
			// Each known failure gets its own message; any other result is shown as a mismatch.
			int messageId;
			if (result == FingerprintHandler.RESULT.SWIPE_TOO_FAST) {
				messageId = R.string.swipe_fast;
			}
			else if (result == FingerprintHandler.RESULT.SWIPE_TOO_SLOW) {
				messageId = R.string.swipe_slow;
			}
			else if (result == FingerprintHandler.RESULT.SHORT_SWIPE) {
				messageId = R.string.short_swipe;
			}
			else if (result == FingerprintHandler.RESULT.OUT_OF_SKEWNESS) {
				messageId = R.string.out_of_skewness;
			}
			else if (result == FingerprintHandler.RESULT.ALIGN_CENTER) {
				messageId = R.string.align_center;
			}
			else if (result == FingerprintHandler.RESULT.NOT_FOUND_TEMPLATE) {
				messageId = R.string.not_found_template;
			}
			else if (result == FingerprintHandler.RESULT.INVALID_FINGERPRINT) {
				messageId = R.string.invalid_fingerprint;
			}
			else if (result == FingerprintHandler.RESULT.IO_EXCEPTION) {
				messageId = R.string.io_exception;
			}
			else if (result == FingerprintHandler.RESULT.OUT_OF_MEMORY) {
				messageId = R.string.out_of_memory;
			}
			else {
				messageId = R.string.verify_mismatch;
			}
						
			Toast toast = Toast.makeText(this, messageId, Toast.LENGTH_LONG);			
			toast.show();

			// The next attempt waits until the fade-out ends, so the failure message stays visible
			// first.
			Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
			animation.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation)
				{
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation)
				{
					Fingerprint.setImage(null);	// clear previous image
					Alert.setVisibility(View.INVISIBLE);
					
					// While paused the next attempt is left to onResume.
					if (isPause == false)
					{
						requestVerify();
					}
				}
			});
			
			Alert.setVisibility(View.VISIBLE);
			Alert.startAnimation(animation);
		}
	}
	
	public void OnFingerCaptureInit()
	{
		
	}

	@Override
	public void onClick(View v)
	{
		
		
	}
	
	private void setResultAndFinish(FingerprintHandler.RESULT error) {
		Intent data = new Intent();
		// ACTIVITY_RESULT returns after finish, giving RESULT_OK with error_code 0 on success or
		// RESULT_CANCELED with the result's errorCode; it never reaches the trailing finish.
		switch (requestAction) {
			case ACTIVITY_RESULT:
				switch (error) {
					case SUCCESS:
						data.putExtra("error_code", 0);
						setResult(Activity.RESULT_OK, data);
						finish();
						return;
						
					default:
						data.putExtra("error_code", error.errorCode);
						setResult(Activity.RESULT_CANCELED, data);
						finish();
						return;
					}
				
			case RESUME_MESSAGE:
				// error_code is added to the message's own data bundle and sent to replyTo; with
				// no replyTo nothing is sent, and a RemoteException is only logged, but the
				// activity still finishes.
				if (resumeMessage != null) {
					Log.d(TAG, "setResultAndFinish() resumeMessage : " + resumeMessage + ", data : " + resumeMessage.getData().toString());
					Messenger messenger = resumeMessage.replyTo;
					Log.d(TAG, "setResultAndFinish() messenger : " + messenger + ", error : " + error);
					if (messenger != null) {
						resumeMessage.getData().putInt("error_code", error.errorCode);
						
						try
						{
							messenger.send(resumeMessage);		
						}
						catch (RemoteException e)
						{							
							e.printStackTrace();
						}
					}				
				}
				break;
		}
		
		finish();
	}
	
	private boolean requestVerify() {
		// Post-increment compares the old count: with retryCount 3, calls at counts 0, 1 and 2
		// start attempts and the fourth sees 3 < 3 fail; a null requester also returns false.
		if (attempCount++ < retryCount) {			
			requester = fingerprintHandler.requestVerify(this, capturedBitmap);
			if (requester != null) {		
				return true;
			}
		}
		else if (retryVerification) {
			showRetryDialog();
		}
		else {
			setResultAndFinish(FingerprintHandler.RESULT.EXCEED_MAX_RETRY);
		}
		
		return false;
	}
	
	private void showRetryDialog() {
		AlertDialog dialog = new AlertDialog.Builder(this)
									.setMessage(R.string.verify_retry)
									.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Starts a new round with the full retry count.
											attempCount = 0;
											requestVerify();									
											dialog.dismiss();
										}
									})
									.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											setResultAndFinish(FingerprintHandler.RESULT.EXCEED_MAX_RETRY);
											dialog.dismiss();
										}
									})
									.create();		
		dialog.show();
	}
	
	private static final int CPU_CONTROL_RESET = 0;
	/**
	 * On each CPU_CONTROL_RESET message it releases and reacquires the perf lock, creating
	 * Performance if needed, and schedules itself again after CPU_CONTROL_TIMER ms.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			Log.v(TAG, "Timer Reset");
			if (mPerf == null) {
				mPerf = new Performance();
			}
			mPerf.perfLockRelease();
			mPerf.perfLockAcquire(CPU_CONTROL_TIMER, new int[]{ 0x704 });
			this.sendEmptyMessageDelayed(CPU_CONTROL_RESET, CPU_CONTROL_TIMER);
		}
	};
}
