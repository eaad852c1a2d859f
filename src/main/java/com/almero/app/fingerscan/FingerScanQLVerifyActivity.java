/*
 * Runs a fingerprint verification screen that, on a match, launches the app whose component name
 * is stored with the matched finger's template, then reports the outcome and finishes. onCreate
 * reads the retry limit and an optional reply Message from the intent, and opens a template cursor
 * watched by a ContentObserver. onResume starts a verify request unless no templates exist, and
 * onPause cancels the pending one. OnVerify either launches and finishes, or shows a toast, fades
 * the alert and asks again through requestVerify, which counts attempts and offers a retry dialog
 * once the limit is passed.
 */
package com.almero.app.fingerscan;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.crucialtec.biometric.FingerprintHandler;
import com.crucialtec.biometric.FingerprintHandler.RESULT;
import com.almero.app.fingerscan.utils.FingerScanUtil;
import com.almero.app.fingerscan.widget.FingerprintView;

public class FingerScanQLVerifyActivity extends Activity implements
		FingerprintHandler.OnVerifyEventListener, View.OnClickListener {
	private final String TAG = FingerScanQLVerifyActivity.class.getSimpleName();

	enum ACTION {
		ACTIVITY_RESULT, RESUME_MESSAGE
	};

	private final int DEFAULT_MAX_RETRY = 3;

	private TextView Alert;
	private FingerprintView Fingerprint;

	private boolean isPause = false;
	private boolean retryVerification = true;
	/**
	 * Number of requestVerify calls allowed before the retry dialog appears; onCreate replaces the
	 * default with the "max_retry" extra.
	 */
	private int retryCount = DEFAULT_MAX_RETRY;
	/**
	 * Incremented on every requestVerify call, including the one that exceeds the limit; onPause
	 * takes one back when it cancels a pending request.
	 */
	private int attempCount = 0;

	/**
	 * Switched to RESUME_MESSAGE only when the intent carries a resumeMessage; setResultAndFinish
	 * uses it to pick how the outcome is reported.
	 */
	private ACTION requestAction = ACTION.ACTIVITY_RESULT;
	private FingerprintHandler.Requester requester = null;
	private Cursor managedCursor = null;
	/**
	 * Buffer handed to every verify request and drawn by OnFingerScanned; onDestroy recycles it.
	 */
	private Bitmap capturedBitmap = Bitmap.createBitmap(500, 500,
			Bitmap.Config.ALPHA_8);

	/**
	 * Code reported on back press; it stays USER_CANCEL until a verification succeeds.
	 */
	private RESULT error = RESULT.USER_CANCEL;
	private Message resumeMessage = null;

	private FingerprintHandler fingerprintHandler;

	private final void LOGV(String TAG, String msg) {
		FingerScanUtil.LOGV(TAG, msg);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		setContentView(R.layout.layout_quicklauncher_verify);

		String title = null;

		Intent intent = getIntent();
		if (intent != null) {
			String action = intent.getAction();
			if ("btp.intent.action.verify".equals(action)) {
			}
			title = intent.getStringExtra("title");
			retryCount = intent.getIntExtra("max_retry", DEFAULT_MAX_RETRY);
			resumeMessage = intent.getParcelableExtra("resumeMessage");
			if (resumeMessage != null) {
				requestAction = ACTION.RESUME_MESSAGE;
			}

		}

		// UI 구성
		Fingerprint = (FingerprintView) findViewById(R.id.Fingerprint);
		Alert = (TextView) findViewById(R.id.Alert);

		if (title != null) {
			TextView Title = (TextView) findViewById(R.id.Title);
			Title.setText(title);
		}


		fingerprintHandler = new FingerprintHandler(this);

		// Opening the template cursor here lets onResume finish at once with NOT_FOUND_TEMPLATE
		// when the query returned null or no rows.
		registerContentObserver();
	}

	@Override
	protected void onPause() {
		super.onPause();
		isPause = true;
		if (requester != null) {
			// The request is cleared and the attempt refunded only when cancel reports success;
			// Math.max keeps the count from going below zero.
			if (requester.cancel()) {
				requester = null;
				attempCount = Math.max(0, attempCount - 1);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// With no enrolled templates there is nothing to match, so verification is never started.
		if (managedCursor == null || managedCursor.getCount() == 0) {
			setResultAndFinish(RESULT.NOT_FOUND_TEMPLATE);
		} else {
			// Cleared before requesting, so that the fade-out callback in OnVerify may request
			// again while the screen is visible.
			isPause = false;
			requestVerify();
		}
	}

	@Override
	public void onBackPressed() {
		setResultAndFinish(error);
	}

	@Override
	protected void onDestroy() {
		if (managedCursor != null) {
			// The observer is detached before the cursor is closed, so no change callback runs
			// against a closed cursor.
			managedCursor.unregisterContentObserver(contentObserver);
			managedCursor.close();
			managedCursor = null;
		}

		if (Fingerprint != null) {
			Fingerprint.setImage(null);
		}

		if (capturedBitmap != null) {
			if (!capturedBitmap.isRecycled()) {
				capturedBitmap.recycle();
			}
			capturedBitmap = null;
		}

		super.onDestroy();
	}

	/**
	 * Fingerprint Capture Event Listener Method
	 * <p>
	 */

	public void OnFingerPresent() {
	}

	public void OnFingerScanning(int x, int y) {
	}

	public void OnFingerScanned(int left, int top, int right, int bottom) {
		Fingerprint.setImageAndRect(capturedBitmap, false, left, top, right, bottom);
	}

	public void OnProcess() {
		Alert.setVisibility(View.VISIBLE);
		Alert.setText(R.string.recognizing);
	}

	/**
	 * Fingerprint Capture Event Listener Method
	 * <p>
	 */

	public void OnFingerLeave() {
	}

	/**
	 * On success the matched finger's app is launched before finishing; every other result shows a
	 * message and retries after the fade-out.
	 */
	public void OnVerify(RESULT resultCode, int fingerIndex) {
		if (resultCode == RESULT.SUCCESS) {
			
			startApplication(fingerIndex);

			error = RESULT.SUCCESS;
			setResultAndFinish(error);

		} else {
			int resid = 0;
			if (resultCode == RESULT.SWIPE_TOO_FAST) {
				resid = R.string.swipe_fast;
			} else if (resultCode == RESULT.SWIPE_TOO_SLOW) {
				resid = R.string.swipe_slow;
			} else if (resultCode == RESULT.SHORT_SWIPE) {
				resid = R.string.short_swipe;
			} else if (resultCode == RESULT.OUT_OF_SKEWNESS) {
				resid = R.string.out_of_skewness;
			} else if (resultCode == RESULT.ALIGN_CENTER) {
				resid = R.string.align_center;
			} else if (resultCode == RESULT.NOT_FOUND_TEMPLATE) {
				resid = R.string.not_found_template;
			} else if (resultCode == RESULT.INVALID_FINGERPRINT) {
				resid = R.string.invalid_fingerprint;
			} else if (resultCode == RESULT.IO_EXCEPTION) {
				resid = R.string.io_exception;
			} else if (resultCode == RESULT.OUT_OF_MEMORY) {
				resid = R.string.out_of_memory;
			} else {
				resid = R.string.verify_mismatch;
			}

			Toast toast = Toast.makeText(this, resid, Toast.LENGTH_LONG);
			toast.show();

			Animation animation = AnimationUtils.loadAnimation(this,
					android.R.anim.fade_out);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					Fingerprint.setImage(null);
					Alert.setVisibility(View.INVISIBLE);

					// While paused no new request is made here; onResume starts the next one
					// instead.
					if (!isPause) {
						requestVerify();
					}
				}
			});
			Alert.startAnimation(animation);
		}
	}

	public void OnFingerCaptureInit() {
	}

	/**
	 * 등록된 지문 정보가 없을 경우 꼭 인증해야 하는 경우를 위해 처리 한다.
	 */
	private void checkTemplateData() {
		// Acts only while visible; if paused, onResume repeats the same template check.
		if (!isPause) {
			if (managedCursor == null || managedCursor.getCount() == 0) {
				setResultAndFinish(RESULT.NOT_FOUND_TEMPLATE);
			}
		}
	}

	/**
	 * 지문 정보가 등록, 변경 내역을 추적한다.
	 */
	private void registerContentObserver() {
		// Only "_type" is projected because this cursor serves for row counts and change
		// notifications.
		managedCursor = getContentResolver().query(
				FingerprintHandler.TEMPLATE_URI, new String[] { "_type" },
				null, null, null);
		if (managedCursor != null) {
			managedCursor.registerContentObserver(contentObserver);
		}
	}

	/**
	 * 결과를 전송 한다.
	 */
	private void setResultAndFinish(RESULT error) {

		Intent resultIntent = new Intent();

		// In ACTIVITY_RESULT mode success gives RESULT_OK with error_code 0, anything else
		// RESULT_CANCELED with the result's errorCode; both branches return so finish runs once.
		switch (requestAction) {
		case ACTIVITY_RESULT:
			switch (error) {
			case SUCCESS:
				resultIntent.putExtra("error_code", 0);
				setResult(RESULT_OK, resultIntent);
				finish();
				return;
			default:
				resultIntent.putExtra("error_code", error.errorCode);
				setResult(RESULT_CANCELED, resultIntent);
				finish();
				return;
			}
		// The error code is written into the caller's own Message data and sent back to its
		// replyTo Messenger; without a Messenger nothing is sent, yet the activity still finishes.
		case RESUME_MESSAGE:
			if (resumeMessage != null) {
				Log.d(TAG,
						"setResultAndFinish() resumeMessage : "
								+ resumeMessage + ", data : "
								+ resumeMessage.getData().toString());

				Messenger messenger = resumeMessage.replyTo;
				Log.d(TAG, "setResultAndFinish() messenger : " + messenger
						+ ", error : " + error);
				if (messenger != null) {
					resumeMessage.getData().putInt("error_code",
							error.errorCode);
					try {
						messenger.send(resumeMessage);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
			break;
		}
		finish();
	}

	/**
	 * 지문 scan이 요청 된다.
	 */
	private boolean requestVerify() {
		// Post-increment check: with retryCount 3, calls seeing attempCount 0, 1 and 2 start
		// requests; the fourth sees 3, which is not below 3, and goes to the retry branch.
		if (attempCount++ < retryCount) {
			requester = fingerprintHandler.requestVerify(this, capturedBitmap);

			if (requester != null) {
				return true;
			}
		} else {
			// 거절된 사용자일 경우 재시도
			if (retryVerification) {
				showRetryDialog();
			} else {
				setResultAndFinish(RESULT.EXCEED_MAX_RETRY);
			}
		}
		// Returns false both after the limit and when the handler returned no requester.
		return false;
	}

	/**
	 * 거절된 사용자일 경우 재시도 한다.
	 */
	private void showRetryDialog() {

		AlertDialog dialog = new AlertDialog.Builder(this).setMessage(R.string.verify_retry)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Resetting the count gives the user a fresh round of retryCount attempts.
						attempCount = 0;
						requestVerify();
						dialog.dismiss();
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Declining reports EXCEED_MAX_RETRY through the same path as any other
						// failure.
						setResultAndFinish(RESULT.EXCEED_MAX_RETRY);
						dialog.dismiss();
					}
				}).create();

		dialog.show();
	}

	/**
	 * ContentObserver for the fingerprint templates
	 */
	private final ContentObserver contentObserver = new ContentObserver(
			new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// If the cursor cannot be requeried it is closed and replaced by a fresh query with
			// the observer attached again; the template count is then checked, finishing if all
			// templates were removed.
			if (!managedCursor.requery()) {
				managedCursor.unregisterContentObserver(this);
				managedCursor.close();

				registerContentObserver();
			}

			checkTemplateData();
		}
	};

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
	
		default:
			break;
		}
	}

	private void startApplication(int fingerIndex)
	{	
		Log.v(TAG, "startApplication() fingerIndex:" + fingerIndex);
		
		// Looks up the template row for the matched finger to read its stored component name.
		Cursor cursor = getContentResolver().query(
				FingerprintHandler.TEMPLATE_URI, new String[] { "_type",
						"_finger_index", "_component_name" }, "_finger_index=?",
				new String[] { String.valueOf(fingerIndex) }, null);

		String strApplication = null;
		
		if (cursor != null) {
			
			// Only the first row for this finger index is read.
			cursor.moveToFirst();
			strApplication = cursor.getString(cursor
							.getColumnIndex("_component_name"));
			
		}
		if (cursor != null) {
			cursor.close();
		}

		// component name is stored as "package/class"
		String[] temp = stringParsing(strApplication, "/");
		
		if(temp != null) {
			Intent i = new Intent();
			i.setClassName(temp[0], temp[1]);
			startActivity(i);
		}
	}
	
	private String[] stringParsing(String strSrc, String strDelimeter)
	{
		Log.v(TAG, "stringParsing");
		String[] temp = null;
		
		if(strSrc != null && strDelimeter != null) {
		
			// split takes a regular expression; "/" has no special meaning there, so it splits
			// literally.
			temp = strSrc.split(strDelimeter);
			for(int i=0;i<temp.length;i++)
				Log.v(TAG, i + "    ," + temp[i]);
		}
			
		return temp;
	}
	
}
