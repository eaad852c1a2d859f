/*
 * Runs a four-step fingerprint enrolment into the fixed template slot 9 and records the result in
 * the template content provider. onCreate prepares the views and starts step 0. If slot 9 already
 * holds a template, it asks the user to delete it or leave. Each successful OnEnrol callback
 * advances enrolCount, marks a step image and requests the next step; a failure shows a toast and,
 * after the alert fades, requests the same step again. After the fourth success a row is inserted
 * for slot 9 and the activity finishes, while a content observer keeps a cursor on the provider
 * current and a perf lock is acquired in onResume and released in onPause.
 */
package com.almero.app.fingerscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crucialtec.biometric.FingerprintHandler;
import com.almero.app.fingerscan.utils.FingerScanUtil;

import org.codeaurora.Performance;

public class TestMenuEnrolActivity extends Activity implements FingerprintHandler.OnEnrolEventListener {
	private final String TAG = TestMenuEnrolActivity.class.getSimpleName();
	private Context mContext;
	/**
	 * Template slot for the test finger; enrol requests, the insert, the existence check and the
	 * delete all use this index.
	 */
	private final int TEST_CODE_FIXED_INDEX = 9;
	/**
	 * 1000*60*10 = 600000 ms, ten minutes; used both as the perf lock duration and as the renewal
	 * delay.
	 */
	private final int CPU_CONTROL_TIMER = 1000*60*10;

	private int fingerIndex = TEST_CODE_FIXED_INDEX;

	private FingerScanUtil mFingerUtil;
	private Performance mPerf;

	private TextView Alert;
	private ImageView Fingerprint;
	private ImageView FingerGuide;

	private ImageView EnrollStepOne;
	private ImageView EnrollStepTwo;
	private ImageView EnrollStepThree;
	private ImageView EnrollStepFour;

	private FingerprintHandler fingerprintHandler = null;

	private FingerprintHandler.Requester requester = null;

	private Cursor managedCursor = null;

	/**
	 * Keeps managedCursor current when template data changes; if requery fails, the old cursor is
	 * unregistered and closed and a fresh query with a new registration replaces it.
	 */
	private final ContentObserver contentObserver = new ContentObserver(
			new Handler()) {
		@Override
		public void onChange(boolean _selfChange) {
			super.onChange(_selfChange);

			if (managedCursor != null && !managedCursor.requery()) {
				managedCursor.unregisterContentObserver(this);
				managedCursor.close();

				registerContentObserver();
			}
		}
	};

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Each message releases the current lock, takes a new one for CPU_CONTROL_TIMER and
			// schedules the next message after the same delay, so once a message arrives the lock
			// is renewed every ten minutes.
			if(mPerf == null){
				mPerf = new Performance();
			}
			mPerf.perfLockRelease();
			mPerf.perfLockAcquire(CPU_CONTROL_TIMER, new int[] { 0x704 });
			sendEmptyMessageDelayed(0, CPU_CONTROL_TIMER);
		};
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Together with FLAG_SHOW_WHEN_LOCKED below, lets the enrolment screen appear over the
		// lock screen.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		Window mWindow = getWindow();
		WindowManager.LayoutParams lp = mWindow.getAttributes();
		lp.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
		mWindow.setAttributes(lp);

		mContext = this;
		mFingerUtil = new FingerScanUtil(mContext);
		fingerprintHandler = new FingerprintHandler(this);
		registerContentObserver();

		fingerIndex = TEST_CODE_FIXED_INDEX;

		// Created here so onResume, which runs after onCreate, can acquire the lock without a null
		// check.
		mPerf = new Performance();

		this.setContentView(R.layout.enrol_try_dialog);
		this.setTheme(R.style.EnrollTheme);

		Fingerprint = (ImageView) findViewById(R.id.Fingerprint);
		FingerGuide = (ImageView) findViewById(R.id.FingerprintAni);
		Alert = (TextView) findViewById(R.id.Alert);

		// Enroll Step measures
		EnrollStepOne = (ImageView) findViewById(R.id.imageView_enroll_step_1);
		EnrollStepTwo = (ImageView) findViewById(R.id.imageView_enroll_step_2);
		EnrollStepThree = (ImageView) findViewById(R.id.imageView_enroll_step_3);
		EnrollStepFour = (ImageView) findViewById(R.id.imageView_enroll_step_4);

		fingerprintHandler.SetADCValues(16, 21, 44);

        // Step 0 draws no check mark and starts the first enrol request; the dialog below appears
        // while that request is already pending.
        enrolCount = 0;
        updateEnrolStep(0);
        handleEnrolStep(0);
        // An existing template in slot 9 must be dealt with first: the dialog either deletes it or
        // closes the activity.
        if(isTestFingerprint() == true)
        {
        	showEmptyDataDlg();
        }
	}

	@Override
	protected void onDestroy() {
		// The observer is unregistered before closing so no change notification reaches a closed
		// cursor.
		if(managedCursor != null) {
			managedCursor.unregisterContentObserver(contentObserver);
            managedCursor.close();
            managedCursor = null;
		}

        if(requester != null && requester.cancel()) {
            requester = null;
        }

		super.onDestroy();
	}

	protected void onPause() {
		super.onPause();

		// Image capture mode is turned on in onResume and off here, tying it to the foreground
		// period of this activity.
		FingerprintHandler.setImageCaptureMode(false);

		if(mPerf != null)
			mPerf.perfLockRelease();

		mFingerUtil.setCurrentNaviMode(mContext);
	}

	protected void onResume() {
		super.onResume();

		mPerf.perfLockAcquire(CPU_CONTROL_TIMER, new int[] { 0x704 });

		FingerprintHandler.setImageCaptureMode(true);
	}

	/**
	 * Prepares the screen for a step: hides the alert, restarts the finger guide animation and
	 * marks the matching step image.
	 */
	private void updateEnrolStep(int enrolCount) {
		Alert.setVisibility(View.INVISIBLE);

		int animatinResId = -1;

		Animation animation = AnimationUtils.loadAnimation(this, R.anim.enrol_hand_ani);
        Log.e(TAG, "updateEnrolStep() animation : " + animation + ", animatinResId : " + animatinResId);
        FingerGuide.startAnimation(animation);

        drawEnrolStepImageView(enrolCount);
	}

	/**
	 * Marks the image for step N as checked for N from 1 to 4; 0 or any other value changes
	 * nothing, and earlier marks are not cleared here.
	 */
	private void drawEnrolStepImageView(int enrolCount) {
		switch (enrolCount) {
		case 1:
			EnrollStepOne.setImageResource(R.drawable.btp_check_f);
			break;
		case 2:
			EnrollStepTwo.setImageResource(R.drawable.btp_check_f);
			break;
		case 3:
			EnrollStepThree.setImageResource(R.drawable.btp_check_f);
			break;
		case 4:
			EnrollStepFour.setImageResource(R.drawable.btp_check_f);
			break;
		}
	}

    /**
     * If the query returns null, managedCursor stays null and no observer is registered, so later
     * changes go unnoticed.
     */
    private void registerContentObserver() {
        managedCursor = getContentResolver().query(FingerprintHandler.TEMPLATE_URI,
                new String[] {
                        "_type", "_finger_index",
                        "_component_name"
                }, null, null, null);
        if (managedCursor != null) {
            managedCursor.registerContentObserver(contentObserver);
        }
    }

    /**
     * Count of successful enrol steps, 0 to 4; it is both the step number passed to
     * handleEnrolStep and the check mark to draw.
     */
    private int enrolCount = 0;

    /**
     * Requests enrolment only for steps 0 to 3 and returns whether a request was created; step 4
     * or above returns false and leaves requester unchanged, which ends the sequence.
     */
    private boolean handleEnrolStep(int enrolStep) {
        Log.d(TAG, "handleEnrolStep() step : " + enrolStep);
        boolean handled = false;

        switch (enrolStep) {
        case 0:
        case 1:
        case 2:
        case 3:
            requester = fingerprintHandler.requestEnrol(fingerIndex, enrolStep, this);
            handled = (requester != null);
            break;
        }

        return handled;
    }

    @Override
    public void OnFingerPresent() {
        Log.d(TAG, "OnFingerPresent()");
    }

    @Override
    public void OnFingerScanning(int x, int y) {
        Log.d(TAG, "OnFingerPresent()");
    }

    @Override
    public void OnFingerScanned(int quality, int snr, int noise, int lineSkip) {
        Log.d(TAG, "OnFingerPresent()");

        // The guide animation stops once a scan completes; updateEnrolStep restarts it for the
        // next step.
        FingerGuide.clearAnimation();
        FingerGuide.setVisibility(View.GONE);

    }

    @Override
    public void OnProcess() {

        Alert.clearAnimation();
        Alert.setVisibility(View.VISIBLE);

        SpannableStringBuilder str = new SpannableStringBuilder();
        str.delete(0, str.length());
        str.append(getResources().getString(R.string.recognizing));
        TextAppearanceSpan style = new TextAppearanceSpan(this, R.style.enrol_recognizing, -1);
        str.setSpan(style, 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        Alert.setText(str);
    }

    @Override
    public void OnFingerLeave() {
    }

    @Override
    public void OnEnrol(FingerprintHandler.RESULT result) {
        // Example: on the fourth success enrolCount becomes 4, the last check mark is drawn,
        // handleEnrolStep(4) makes no request, and the template row is inserted before finishing.
        if (result == FingerprintHandler.RESULT.SUCCESS) {
            if (++enrolCount <= 4) {
                updateEnrolStep(enrolCount);
                handleEnrolStep(enrolCount);
                if (enrolCount == 4) {

                    ContentValues updateValues = new ContentValues();
                    // The row at TEMPLATE_URI/9 is what isTestFingerprint later finds, which
                    // triggers the delete dialog on the next start.
                    updateValues.put("_type", 1);

                    Uri insertUri = getContentResolver().insert(
                            ContentUris.withAppendedId(FingerprintHandler.TEMPLATE_URI, fingerIndex),
                            updateValues);

                    Log.e(TAG, "insertUri : " + insertUri);
                    if (insertUri == null) {
                        Toast toast = Toast.makeText(this,
                                "Can not insert template information.", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                    enrolCount =0;
                    fingerIndex = TEST_CODE_FIXED_INDEX;

                    finish();
                }
            }
        } else {
            // A failure leaves enrolCount unchanged, so the same step is requested again.
            SpannableStringBuilder str = new SpannableStringBuilder();
            str.delete(0, str.length());

            int message;
            switch (result) {
            case SWIPE_TOO_FAST:
                message = R.string.swipe_fast;
                break;
            case SWIPE_TOO_SLOW:
                message = R.string.swipe_slow;
                break;
            case SHORT_SWIPE:
                message = R.string.short_swipe;
                break;
            case OUT_OF_SKEWNESS:
                message = R.string.out_of_skewness;
                break;
            case ALIGN_CENTER:
                message = R.string.align_center;
                break;
            case INVALID_FINGERPRINT:
                message = R.string.invalid_fingerprint;
                break;
            case IO_EXCEPTION:
                message = R.string.io_exception;
                break;
            case OUT_OF_MEMORY:
                message = R.string.out_of_memory;
                break;
            case ALREADY_ENROLLED:
                message = R.string.already_enrolled;
                break;
            case DIFFERENT_FINGER:
                message = R.string.not_same_finger;
                break;
            // Any result not listed above falls back to the fingerprint_not_enough message.
            default:
                message = R.string.fingerprint_not_enough;
                break;
            }
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
            toast.show();

            Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    // The retry waits for the fade-out to end, then hides the alert, redraws the
                    // same step and requests it again.
                    updateEnrolStep(enrolCount);
                    handleEnrolStep(enrolCount);
                }
            });

            Alert.startAnimation(animation);
        }
    }

	@Override
	public void OnFingerCaptureInit() {
	}

	/**
	 * Returns true when the provider holds at least one row for slot 9, false when the query finds
	 * none.
	 */
	private boolean isTestFingerprint()
	{
		boolean ret = false;
		Uri contentUri = ContentUris.withAppendedId(FingerprintHandler.TEMPLATE_URI, TEST_CODE_FIXED_INDEX);

		Cursor contentCursor = getContentResolver().query(contentUri, new String[] { "_type", "_component_name" }, null, null, null);
		if(contentCursor.getCount() == 0)
		{
			if(contentCursor != null)
				contentCursor.close();
		}
		else
		{
			ret = true;
			contentCursor.close();
		}
		return ret;
	}

	/**
	 * Deletes the template through the handler first and removes the provider row only if that
	 * succeeds, so a failed handler delete leaves the row in place.
	 */
	private void removeTestFingerprint()
	{
		if(fingerprintHandler == null)
		{
			fingerprintHandler = new FingerprintHandler(mContext);
		}
		if(fingerprintHandler.requestDeleteTemplate(TEST_CODE_FIXED_INDEX) == false)
		{
			Log.v("CommonReceiver", "Fail delete test finger");
		}
		else
		{
			int ret = 0;
	        Uri deleteUri = ContentUris.withAppendedId(FingerprintHandler.TEMPLATE_URI, TEST_CODE_FIXED_INDEX);
	        ret = getContentResolver().delete(deleteUri, null, null);

			Log.v("CommonReceiver", "Success delete test finger = " + ret);
		}
	}

	private void  showEmptyDataDlg() {
		Log.d(TAG, "showEmptyDataDlg()");
		AlertDialog.Builder deleteContactsDlg = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

		deleteContactsDlg.setTitle(R.string.empty_test_data_dlg_titile);
		deleteContactsDlg.setMessage(R.string.empty_test_data_dlg_message);
		deleteContactsDlg.setPositiveButton(R.string.empty_test_dlg_btn_txt,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						removeTestFingerprint();
						Toast toast = Toast.makeText(TestMenuEnrolActivity.this, R.string.deleted_test_finger_msg_txt, Toast.LENGTH_SHORT);
						toast.show();
						dialog.dismiss();
					}
				});
		deleteContactsDlg.setNegativeButton (android.R.string.cancel, new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog, int which) {
				 finish();
			 }
			});
		// Back and outside touches cannot dismiss the dialog: the positive button deletes the test
		// finger and leaves the pending enrolment running, and the negative button closes the
		// activity.
		deleteContactsDlg.setCancelable(false);
		deleteContactsDlg.create();
		deleteContactsDlg.show();
	}
}
