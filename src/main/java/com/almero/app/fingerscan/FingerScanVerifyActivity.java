/*
 * Runs a fingerprint verification dialog on top of an otherwise empty activity and reports the
 * outcome through setResult and, when the activity finishes, a result broadcast. onResume decides
 * from system properties, the keyguard, intent flags and the saved attempt count whether to verify
 * at all; if so it schedules requestVerify, whose Requester delivers sensor results back through
 * the OnVerify callbacks. Counted failures are kept in attempCount, shown in the dialog's subtitle
 * and, at five, replaced by a retry dialog that hands off to the backup lock, whose answer returns
 * through onActivityResult. A cursor on the template provider is kept in step with the sensor's
 * enrolled templates, and onPause cancels the pending request and restarts the navigation mode
 * that onResume stopped. Two handlers run the idle timeouts, the delayed requests and the CPU
 * performance lock.
 */
package com.almero.app.fingerscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.util.Log;
import com.almero.stubs.IWindowManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.stubs.LockPatternUtils;
import com.almero.stubs.RearTouch;
import com.crucialtec.biometric.FingerprintHandler;
import com.crucialtec.biometric.FingerprintHandler.RESULT;
import com.crucialtec.biometric.FingerprintHandler.Requester;
import com.almero.app.fingerscan.utils.FingerScanUtil;
import com.almero.app.fingerscan.widget.FingerprintView;

import java.util.Arrays;

import org.codeaurora.Performance;

/**
 * Acts both as the sensor's verify listener and as the click listener for the backup lock button,
 * so sensor results and UI events change the same fields.
 */
public class FingerScanVerifyActivity extends Activity implements FingerprintHandler.OnVerifyEventListener, View.OnClickListener
{
	private final String TAG = FingerScanVerifyActivity.class.getSimpleName();

	/**
	 * Only ACTIVITY_RESULT is ever assigned to requestAction in this class, so setResultAndFinish
	 * always maps a result code before finishing.
	 */
	static enum ACTION  { ACTIVITY_RESULT, RESUME_MESSAGE };

	/**
	 * requestVerify stops asking the sensor once attempCount reaches this value.
	 */
	private final int DEFAULT_MAX_RETRY = 5;
	private final String KEY_MODE_TYPE = "key_Mode_type";
	/**
	 * Mode codes arrive in the KEY_MODE_TYPE intent extra; mode 41 also returns the matched finger
	 * index under RESET_FINGERSCAN_INDEX on success.
	 */
	private final int TYPE_VERIFY_FOR_RESET = 40;
	private final static String RESET_FINGERSCAN_INDEX = "resetIndex";
    private final int TYPE_VERIFY_FOR_RESET_USED_OTHERAPP = 41;
	/**
	 * Result codes returned to the caller: 31 for a match, 101 with an error_code extra for any
	 * other sensor result.
	 */
	private final int RESULT_VERIFY_OK = 31;
	private final int RESULT_OTHER_APP_FINGERSCAN_FAIL = 101;
	/**
	 * Global system properties: a KEY_RUNNING_SERVICE value of "1" makes onResume cancel at once,
	 * and KEY_RUNNING_UI is set to "1" while verification is active and back to "0" wherever it
	 * stops.
	 */
	String KEY_RUNNING_SERVICE = "persist.finger.running.service";
	String KEY_RUNNING_UI = "persist.finger.running.ui";

	/**
	 * True from onPause until onResume or setFingerScanResumeMode finds templates; while set,
	 * OnVerify issues no new request and checkTemplateData does nothing.
	 */
	private boolean isPause = false;
	private int retryCount = DEFAULT_MAX_RETRY;
	/**
	 * Counts failed results other than IGNORE_NOTIFY; it is saved across recreation and reset to 0
	 * only when the retry dialog's Yes button opens the backup lock.
	 */
	private int attempCount = 0;

	private FingerprintHandler fingerprintHandler;
	private FingerprintView imageView;
	private ImageView imageGuideView;
	private ImageView imageScanView;
	private TextView verifyTextView;
	private TextView verifySubTextView;
	private ImageButton backupLockBtn;

	private ACTION requestAction = ACTION.ACTIVITY_RESULT;
	private RESULT error = RESULT.USER_CANCEL;
	private Requester requester = null;
	private Cursor managedCursor = null;

	private AnimationDrawable guideFrame;

	private int currentVerifyMode;
	/**
	 * Request codes for the keyguard confirmation, matched in onActivityResult; with
	 * RESULT_FIRST_USER equal to 1 they evaluate to 30 and 31.
	 */
	private final int RESULT_BACKUP_LOCK = Activity.RESULT_FIRST_USER + 29 ;
	private final int RESULT_INVALID_FILE_FORMAT = Activity.RESULT_FIRST_USER + 30 ;
	private final int TYPE_GOOGLE_ACCOUNT_NEW_REGISTER = 37;
	private final int TYPE_VERIFY = 50;
	private final int TYPE_VERIFYING = 51;
	/**
	 * setImage switches on these codes and on the verify mode codes together, so their values must
	 * stay distinct.
	 */
	private final int TYPE_VERIFY_ERROR_5 = 53;
	private final int MSG_ERROR = 54;

	/**
	 * How long an error message and image stay up before showError restores the prompt of
	 * currentVerifyMode.
	 */
	private final long ERROR_MESSAGE_TIMEOUT = 2000;

	/**
	 * Used only for showError's delayed restore; it is bound to the main looper because the
	 * activity builds it while being constructed.
	 */
	private Handler mHandler = new Handler() ;
	private Performance mPerf;

	private final int INFINITE_LOOP = -1;
	/**
	 * The performance lock duration and the re-arm period of MSG_CPU_CONTROL, in milliseconds.
	 */
	private final int CPU_CONTROL_TIMER = 10 * 60000; // 10 min
	/**
	 * A session with no finger placed for this long is cancelled by MSG_FORCE_FINISH;
	 * OnFingerPresent and the resume paths re-arm it.
	 */
	private final int FORCE_FINISH_TIMER = 2 * 60000; // 2 min

	/**
	 * Codes for mCPUHandler; they only need to be unique within that handler, not against
	 * SendMessageHandler's codes.
	 */
	private final int MSG_CPU_CONTROL = 0;
	private final int MSG_FORCE_FINISH = 1;
	private final int MSG_FORCE_FINISH_RESTART = 2;

	/**
	 * Set from a successful OnVerify and read by setResultAndFinish for mode 41.
	 */
	private int mFingerIndex = -1;
	/**
	 * Holds whichever managed dialog onCreateDialog built last; DIALOG_RETRY builds only when this
	 * is already non-null.
	 */
	Dialog dialog = null;

	private final int DIALOG_RETRY = 0;
	private final int DIALOG_SHOW_VERIFY = 1;
	/**
	 * Codes for SendMessageHandler: the 7 s no-finger timeout, a delayed verify request and the 1
	 * s keyguard recheck.
	 */
	private final int MSG_NOT_VERIFY = 9;
	private final int MSG_REQEUST_VERIFY = 10;
	private final int MSG_REQUEST_LOCKSCEEN_DELAY = 11;

	/**
	 * Read from the icon_image extra with a default of 0; a nonzero value makes the retry dialog
	 * pass isLauncher as true and makes the new-register dialog finish with success.
	 */
	private int mIconImage = -1;
	/**
	 * Combined in onResume with the secret-mode system property to end the session without
	 * scanning.
	 */
	private boolean mSecret;
	private boolean mLauncher;

	boolean checkingExit = false;

	private final String KEY_MODE_SECRET = "app_protection";
	private final String KEY_MODE_LAUCHER = "from_secret_panel";

	//////////////////////////////////////////////////////////////
	//   FOLDER CHECK                                                                                    //
	//////////////////////////////////////////////////////////////
	public static Context mActiveContext;
	/**
	 * Cached by setCurrentFlipState and dropped in onPause.
	 */
	private IWindowManager winManager;

	/**
	 * Lid broadcasts carry a boolean value extra that mReceiver reads into flipState, where true
	 * means open.
	 */
	private String ACTION_LID_SWITCH = "android.intent.action.LID_STATE";
	private final boolean FLIP_OPEN = true;
	private final boolean FLIP_CLOSED = false;
	private boolean flipState;

	//////////////////////////////////////////////////////////////
	//   CHARGING STATE CHECK                                                                   //
	//////////////////////////////////////////////////////////////
	private String ACTION_POWER_DISCONNECTED = "android.intent.action.ACTION_POWER_DISCONNECTED";
	private String ACTION_POWER_CONNECTED = "android.intent.action.ACTION_POWER_CONNECTED";
	/**
	 * Set true by onResume while charging and by the power-connected broadcast, and cleared when
	 * the power-disconnect broadcast dismisses the charging dialog.
	 */
	private boolean isConnected = false;
	/**
	 * Failures since the charging dialog was last shown or power was connected; OnVerify shows
	 * that dialog when it reaches 2.
	 */
	private int mFailCount = 0;

	public Context mContext;

	private FingerScanUtil mFingerUtil;
	
	//////////////////////////////////////////////////////////////
	private final int LID_CLOSED = 0;
	private final int LID_OPEN = 1;
	private final int LID_ABSENT = -1;

	private final String KEY_ICON_IMAGE = "icon_image";
	/**
	 * The window of the most recently built dialog, on which rear touch input is disabled.
	 */
	private Window myWindow;
	private Dialog mConnectedDialog;
	TextView title;
	TextView titleSub;
	private View customTitle;
	private View customSub;

	private final void LOGD(String tag, String msg) {
		FingerScanUtil.LOGD(tag, msg);
	}

	private final void LOGV(String tag, String msg) {
		FingerScanUtil.LOGV(tag, msg);
	}

	private final void LOGE(String tag, String msg) {
		FingerScanUtil.LOGE(tag, msg);
	}

	/**
	 * A finger on the sensor cancels the 7 s backup-lock timeout and restarts the 2-minute
	 * force-finish timer, so an active user is not dismissed.
	 */
	public void OnFingerPresent() {
		LOGD(TAG, "OnFingerPresent()");

		SendMessageHandler.removeMessages(MSG_NOT_VERIFY);

		setMode(TYPE_VERIFYING);
		mCPUHandler.sendEmptyMessage(MSG_FORCE_FINISH_RESTART);
	}

	public void OnFingerScanning(int scanlineX, int direction) {
		LOGD(TAG, "OnFingerScanning()");
	}

	public void OnFingerScanned(int direction, int deadZone, int length,
			int speed) {
		LOGD(TAG, "OnFingerScanned()");
	}

	/**
	 * setMode leaves the views as they are for TYPE_VERIFYING, so this only logs and records the
	 * stage.
	 */
	public void OnProcess() {
		LOGD(TAG, "OnProcess()");
		setMode(TYPE_VERIFYING);
	}

	public void OnFingerLeave() {
	}

	/**
	 * Results are handled only while syncDBNTemplate reports the provider cursor and the sensor
	 * templates agree or could be reconciled; otherwise the callback is dropped without counting.
	 */
	public void OnVerify(RESULT result, int fingerIndex) 
	{
		LOGD(TAG, "OnVerify() fingerIndex :" + fingerIndex);
		if(syncDBNTemplate()) {
			if (result == RESULT.EINVALID_FILE_FORMAT) {
	            LOGE(TAG, "EINVALID_FILE_FORMAT ");   	
	            showErrorDialog();

			} else if (result == RESULT.SUCCESS) {
				// The index is stored before setResultAndFinish because mode 41 reads it there;
				// the sound still plays since finish only requests the end of the activity.
				mFingerIndex = fingerIndex;
				error = RESULT.SUCCESS;
				setResultAndFinish(error);

				// SOUND
				if (mFingerUtil.getFingerScanSound(this)) {
					mVerufySound.play(mSound, 1.0f, 1.0f, 0, 0, 1.0f);
				}
			} else { // ERROR CHECK
				LOGD(TAG, "OnVerify() ERROR :" + result);

				// The -1 defaults survive only for IGNORE_NOTIFY, which never reaches showError.
				int msgTitleId = -1;
				int msgSubId = -1;
				int errorImage = -1;

				if (result == RESULT.SWIPE_TOO_FAST) {
					msgTitleId = R.string.txt_verify_error_toofast;
					msgSubId = R.string.txt_verify_error_toofast_sub;
	                errorImage = R.drawable.fingerscan_help_fail_s_03;
				} else if (result == RESULT.SWIPE_TOO_SLOW) {
					msgTitleId = R.string.txt_verify_error_tooslow;
					msgSubId = R.string.txt_verify_error_tooslow_sub;
	                errorImage = R.drawable.fingerscan_help_fail_s_05;
				} else if (result == RESULT.SHORT_SWIPE) {
					msgTitleId = R.string.txt_verify_error_short;
					msgSubId = R.string.txt_verify_error_short_sub;
	                errorImage = R.drawable.fingerscan_help_fail_s_02;
				} else if (result == RESULT.OUT_OF_SKEWNESS) {
					msgTitleId = R.string.txt_verify_error_skewness;
					msgSubId = R.string.txt_verify_error_skewness_sub;
	                errorImage = R.drawable.fingerscan_help_fail_s_01;
				} else if (result == RESULT.ALIGN_CENTER) {
					msgTitleId = R.string.txt_verify_error_align_center;
					msgSubId = R.string.txt_verify_error_align_center_sub;
	                errorImage = R.drawable.fingerscan_help_fail_s_04;
				} else if (result == RESULT.MISMATCH_TEMPLATE) {
					msgTitleId = R.string.txt_verify_error_mismatch;
					msgSubId = R.string.txt_verify_error_mismatch_sub;
	                errorImage = R.drawable.fingerscan_help_fail_s_01;
				} else if (result == RESULT.IGNORE_NOTIFY) {
					// An ignored notification restores the prompt and is not counted as an
					// attempt.
					setMode(TYPE_VERIFY);
				} else { // DEFAULT (OUT_OF_SKEWNESS)
					msgTitleId = R.string.txt_verify_error_skewness;
					msgSubId = R.string.txt_verify_error_skewness_sub;
	                errorImage = R.drawable.fingerscan_help_fail_s_01;
				}

				// A new request is issued right after each result and before counting, so the
				// sensor keeps listening; requestVerify refuses once attempCount reaches
				// retryCount. On the fifth failure attempCount is still 4 here, a request goes
				// out, attempCount becomes 5 and the branch below cancels it.
				if (!isPause) {
					requestVerify();
				}

				if (result != RESULT.IGNORE_NOTIFY) {
					// Example while charging, starting at mFailCount 0: failures one and two raise
					// mFailCount to 1 and 2; failure three finds it at 2, pauses scanning, shows
					// the charging dialog and resets it to 0; failure four raises it to 1.
					attempCount++;
	                setTitle();
					if (attempCount < retryCount) {
						if ( isConnected(mContext) && mFailCount == 2 && attempCount != 5) {
							LOGD(TAG, "OnVerify()   3=attempCount :"+attempCount);
							setFingerScanPauseMode();
							showConnectedDialog();
							mFailCount = 0;
						}  else {
							mFailCount++;
						}
					} else {
						// At the limit the session switches to the retry dialog and the
						// outstanding request is cancelled so no further result arrives behind it.
						if (attempCount >= 5) {
							SystemProperties.set(KEY_RUNNING_UI, "0");
							setMode(TYPE_VERIFY_ERROR_5);
							showDialog(DIALOG_RETRY);
							if (requester != null) {
								requester.cancel();
								requester = null;
							}
						} else {
							setResultAndFinish(RESULT.EXCEED_MAX_RETRY);
						}
					}
					
					// Runs for every counted failure, including the one that opens the retry
					// dialog, and schedules the prompt restore 2 s later.
					showError(msgTitleId, msgSubId, errorImage); 
				}
			}
		}

	}

	public void OnFingerCaptureInit() {
	}

	/**
	 * Shown when the sensor reports an invalid template file. The managed verify dialog is
	 * dismissed first; OK opens the keyguard confirmation under RESULT_INVALID_FILE_FORMAT, whose
	 * answer reaches onActivityResult, while No and back both finish with RESULT_CANCELED.
	 */
	public void showErrorDialog() {
		if (this.dialog.isShowing()) {
			this.dialog.dismiss();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext,
				AlertDialog.THEME_DEVICE_DEFAULT_DARK);

		builder.setTitle(R.string.title_fingerscan);
		builder.setMessage(R.string.txt_verify_error_invalid);

		builder.setPositiveButton(R.string.btn_fingerscan_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mFingerUtil.runKeyguardConfirmation(mContext,
								RESULT_INVALID_FILE_FORMAT, true, mIconImage,
								false);
						dialog.dismiss();
					}
				}).setNegativeButton(R.string.no,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						setResult(Activity.RESULT_CANCELED);
						finish();
					}
				}).setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
		Dialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Not cancelable, so OK is the only way out: it starts registration in mode 37 and then
	 * finishes with success when mIconImage is nonzero, otherwise with RESULT_CANCELED.
	 */
	public void showNewRegisterDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext,
				AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		builder.setTitle(R.string.popup_new_register_title);
		builder.setMessage(R.string.popup_new_register_invalid_msg);
		builder.setPositiveButton(R.string.btn_fingerscan_ok,	new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(FingerScanVerifyActivity.this, FingerScanRegisterActivity.class);
				intent.putExtra(KEY_MODE_TYPE, TYPE_GOOGLE_ACCOUNT_NEW_REGISTER);
				startActivity(intent);
				dialog.dismiss();

				if (mIconImage != 0) {
					setResultAndFinish(RESULT.SUCCESS);
				} else {
					setResult(Activity.RESULT_CANCELED);
					finish();
				}
			}
		});
		builder.setCancelable(false);
		Dialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Bound to the main looper because it is built during construction of the activity, so its
	 * messages run on the UI thread and can touch views.
	 */
	private Handler SendMessageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_NOT_VERIFY:
				setBackupLockBtnText(true);
				break;
			case MSG_REQEUST_VERIFY:
				requestVerify();
				break;

			// Rechecks the keyguard one second after onResume found it up; if it is still up the
			// session ends as a user cancel, otherwise onResume's decision logic is run again.
			case MSG_REQUEST_LOCKSCEEN_DELAY: {
				LOGD(TAG, "MSG_REQEUST_LOCKSCEEN_DELAY()");
				KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
				boolean checkLockScreen = km.inKeyguardRestrictedInputMode();

				LOGE(TAG, "MSG_REQEUST_LOCKSCEEN_DELAY  checkLockScreen  :: "
						+ checkLockScreen);

				if (checkLockScreen) {
					LOGD(TAG, "MSG_REQEUST_LOCKSCEEN_DELAY() finish");
					SystemProperties.set(KEY_RUNNING_UI, "0");
					setResultAndFinish(RESULT.USER_CANCEL);
				} else {
					LOGD(TAG, "MSG_REQEUST_LOCKSCEEN_DELAY() start Resume");
					onResume();
				} 
			} break;

			default:
				break;
			}
		}
	};

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		// The no-title feature has to be requested before setContentView, which is why it comes
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.layout_verify_dialog_background);
		LOGD(TAG, " onCreate()   myWindow" + myWindow);

		mContext = this;
		mActiveContext = this;

		mFingerUtil = new FingerScanUtil(mContext);

		// These inflated views become the title and body of the DIALOG_SHOW_VERIFY dialog; every
		// verify text and image view is found inside them, so they must exist before setMode
		// writes to them.
		customTitle = getLayoutInflater().inflate(R.layout.layout_verify_dialog_title, null);
		customSub = getLayoutInflater().inflate(R.layout.layout_verify_dialog, null);
		
		title = (TextView)customTitle.findViewById(R.id.alert_title);
		titleSub = (TextView)customTitle.findViewById(R.id.alert_sub);

		//// INIT LAYOUT
		imageGuideView = (ImageView) customSub.findViewById(R.id.verify_guide_iv); 
		imageView = (FingerprintView) customSub.findViewById(R.id.verify_iv);
		imageScanView = (ImageView) customSub.findViewById(R.id.verify_scan_iv);

		verifyTextView = (TextView) customSub.findViewById(R.id.verify_tv);
		verifySubTextView = (TextView) customSub.findViewById(R.id.verify_tv_sub);

		// BACKUP LOCK BUTTON
		backupLockBtn = (ImageButton) customSub.findViewById(R.id.button_backup_lock);
		backupLockBtn.setOnClickListener(this);
		// Hidden at start; MSG_NOT_VERIFY shows it 7 s after a request if no finger has arrived
		// and a backup lock is configured.
		backupLockBtn.setVisibility(View.GONE);

		// On recreation the counters and flags come from the saved bundle and the activity
		// restores its managed dialog itself; on a fresh start they come from the intent and the
		// verify dialog is shown here.
		if (savedInstanceState != null) {
			LOGD(TAG, "savedInstanceState != null ");
			currentVerifyMode = savedInstanceState.getInt("MODE");

			mSecret = savedInstanceState.getBoolean(KEY_MODE_SECRET);
			LOGD(TAG, "mSecret  :" + mSecret);

			mLauncher = savedInstanceState.getBoolean(KEY_MODE_LAUCHER, false);
			LOGD(TAG, " mLauncher getBooleanExtra :" + mLauncher);

			mIconImage = savedInstanceState.getInt(KEY_ICON_IMAGE, 0);
			LOGD(TAG, "mIconImage " + mIconImage);
			attempCount = savedInstanceState.getInt("attempCount");
			mFailCount = savedInstanceState.getInt("mFailCount");
		} else {
			LOGD(TAG, "savedInstanceState == null ");
			mSecret = getIntent().getBooleanExtra(KEY_MODE_SECRET, false);
			LOGD(TAG, "mSecret  :" + mSecret);

			mLauncher = getIntent().getBooleanExtra(KEY_MODE_LAUCHER, false);
			LOGD(TAG, " mLauncher getBooleanExtra :" + mLauncher);

			mIconImage = getIntent().getIntExtra(KEY_ICON_IMAGE, 0);
			LOGD(TAG, "mIconImage " + mIconImage);

			showDialog(DIALOG_SHOW_VERIFY);
		}

		setCurrentFlipState();
		// The handler is created before registerContentObserver so that its initial
		// syncDBNTemplate compares real counts instead of returning false on a null handler.
		fingerprintHandler = new FingerprintHandler(this);
		registerContentObserver();

		mPerf = new Performance();

		Intent intent = getIntent();
		// Assigned after the bundle restore, so the intent's mode replaces any saved MODE value.
		int mode = intent.getIntExtra(KEY_MODE_TYPE, TYPE_VERIFY);
		setMode(mode);
		currentVerifyMode = mode;
		LOGV(TAG, " onCreate()    mode : " + mode);

		// A pool of at most one stream; load returns the sample id that OnVerify plays on success.
		mVerufySound = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
		mSound = mVerufySound.load(this, R.raw.va_ele_result,1);
		filter = new IntentFilter();
	}

	/**
	 * Undoes onResume: receivers are unregistered, KEY_RUNNING_UI goes to 0, isPause is set, the
	 * performance lock is released and pending force-finish, verify and keyguard messages are
	 * removed.
	 */
	@Override
    protected void onPause() {
		super.onPause();
		LOGV(TAG, "onPause()");
		
		LOGV(TAG, "getFlipState() - " + getFlipState());
		unregisterReceiver(mBumperStateReceiver);

		SystemProperties.set(KEY_RUNNING_UI, "0");

		isPause = true;

		if (mPerf != null) {
			mPerf.perfLockRelease();
		}
		if (mCPUHandler.hasMessages(MSG_FORCE_FINISH)) {
			mCPUHandler.removeMessages(MSG_FORCE_FINISH);
		}
		if (SendMessageHandler.hasMessages(MSG_REQEUST_VERIFY)) {
			SendMessageHandler.removeMessages(MSG_REQEUST_VERIFY);
		}
		if (SendMessageHandler.hasMessages(MSG_REQUEST_LOCKSCEEN_DELAY)) {
			SendMessageHandler.removeMessages(MSG_REQUEST_LOCKSCEEN_DELAY);
		}
		if (winManager != null)  {
			winManager = null;
		}		
		unregisterReceiver(mReceiver);

		// The sensor calls run on a separate thread, and their exceptions are caught and ignored
		// so onPause always completes; navigation is restarted in the mode that onResume recorded.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (requester != null && requester.cancel()) {
						requester = null;
					}

					FingerprintHandler.setImageCaptureMode(false);
					FingerprintHandler.startNaviMode(mCurrentNaviMode);
				} catch (Exception e) {
				}
			}
		});
		thread.start();
		// Waits for it, so a quick onResume cannot see its request cancelled or navigation restarted.
		try {
			thread.join();
		} catch (InterruptedException e) {
		}

		// If the screen went off while a lock screen is enabled, the pause is treated as a user
		// cancel and the activity finishes with RESULT_CANCELED.
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		LockPatternUtils lockPatternUtils = new LockPatternUtils(mContext);
		if (!pm.isScreenOn() && !lockPatternUtils.isLockScreenDisabled()) { // abnormal
			LOGV(TAG, "!pm.isScreenOn() && !isLockScreenDisabled()");
			setResultAndFinish(RESULT.USER_CANCEL);
			finish();
		}
	}

	@Override
    protected void onResume() {
		super.onResume();
		LOGD(TAG, "onResume()");

		// Stop NaviMode
		mCurrentNaviMode = FingerprintHandler.currentNaviMode();
		FingerprintHandler.stopNaviMode();

		// Controll Bumper Cover
		int state = mFingerUtil.getFingerScanBumperState(mContext);
		// interrupted sets RESULT_BUMPER_OFF and requests finish; the rest of onResume still runs.
		if (state == mFingerUtil.BUMPER_STATE_OFF) {
			interrupted();
		}

		// Any broadcast matching the bumper filter ends the session through mBumperStateReceiver.
		registerReceiver(mBumperStateReceiver, mFingerUtil.getBumperIntentFilter());

		// TITLE Setting
		setTitle();

		LOGV(TAG, "isConnected = " + isConnected(mContext));

		if (isConnected(mContext)) {
			isConnected = true;
		}

		// UI sequence Setting
		int scretlaucher = SystemProperties.getInt("persist.vega.secretmode", 0);
		LOGD(TAG, " scretlaucher SystemProperties  : " + String.valueOf(scretlaucher));

		String isRunningService = SystemProperties.get(KEY_RUNNING_SERVICE,"0");
		String isRunningUi = SystemProperties.get(KEY_RUNNING_UI, "0");
		LOGV(TAG, "TEST isRunningService :" + isRunningService);
		LOGV(TAG, "TEST isRunningUI :" + isRunningUi);

        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        boolean checkLockScreen = km.inKeyguardRestrictedInputMode();

        LOGE(TAG, " checkLockScreen  :: " + checkLockScreen);

        if (SendMessageHandler.hasMessages(MSG_REQUEST_LOCKSCEEN_DELAY))
        {
            SendMessageHandler.removeMessages(MSG_REQUEST_LOCKSCEEN_DELAY);
        }

        // While the keyguard is up nothing else is decided here; MSG_REQUEST_LOCKSCEEN_DELAY
        // repeats the check after 1000 ms, and any earlier pending check was removed above so only
        // one is queued.
        if (checkLockScreen)
        {
        	SendMessageHandler.sendEmptyMessageDelayed(MSG_REQUEST_LOCKSCEEN_DELAY, 1000);
        }

        else
        {

			// The branches are tested in order and the first match wins: a running verify service
			// cancels with a toast, a secret request while secret mode is 1 succeeds without
			// scanning, a launcher request while it is 0 cancels, five failures show the retry
			// dialog, and otherwise verification starts.
			if (isRunningService.equals("1")) {
				LOGD(TAG, " isRunningService  :: 1 ");
				SystemProperties.set(KEY_RUNNING_UI, "0");
				Toast toast = Toast.makeText(mFingerUtil.getAlmeroContext(mContext), getResources().getString(R.string.txt_is_running_service), Toast.LENGTH_LONG);
				toast.show();
				setResultAndFinish(RESULT.USER_CANCEL);
			} else if (mSecret && scretlaucher == 1) {
				LOGD(TAG, " mSecret && scretlaucher == 1");
				// unlock to secret mode
				SystemProperties.set(KEY_RUNNING_UI, "0");
				setResultAndFinish(RESULT.SUCCESS);
			} else if (mLauncher && scretlaucher == 0) {
				LOGD(TAG, " mLauncher && scretlaucher == 0");
				SystemProperties.set(KEY_RUNNING_UI, "0");
				setResultAndFinish(RESULT.USER_CANCEL);
			} else if (attempCount >= 5) {
				LOGD(TAG, "create attempCount  :" + attempCount + "  failcount :" + mFailCount);
				LOGD(TAG, "create  showDialog(DIALOG_RETRY)");
				SystemProperties.set(KEY_RUNNING_UI, "0");
				setMode(TYPE_VERIFY_ERROR_5);
				showDialog(DIALOG_RETRY);

				if (requester != null) {
					requester.cancel();
					requester = null;
				}

			} else {
				LOGD(TAG, " mLauncher && scretlaucher != 0");
				// CPU & TimeOut control
				mPerf.perfLockAcquire(CPU_CONTROL_TIMER, new int[] { 1796 });
				if (mCPUHandler.hasMessages(MSG_FORCE_FINISH)) { mCPUHandler.removeMessages(MSG_FORCE_FINISH); }
				mCPUHandler.sendEmptyMessageDelayed(MSG_FORCE_FINISH, FORCE_FINISH_TIMER);

				// Image capture mode stays on while verifying; onPause's worker thread turns it
				// off.
				FingerprintHandler.setImageCaptureMode(true);

				// The request is scheduled 300 ms later only when the template cursor has rows,
				// and not while the charging dialog is showing, since dismissing that dialog
				// resumes through setFingerScanResumeMode. An empty or missing cursor ends with
				// NOT_FOUND_TEMPLATE, which setResultAndFinish maps to result 101.
				if (managedCursor != null && managedCursor.getCount() != 0) {
					isPause = false;

					if (mConnectedDialog == null) {
						SendMessageHandler.sendEmptyMessageDelayed( MSG_REQEUST_VERIFY, 300);
					} else if (mConnectedDialog != null && mConnectedDialog.isShowing() == false) {
						SendMessageHandler.sendEmptyMessageDelayed( MSG_REQEUST_VERIFY, 300);
					}
				} else {
					setResultAndFinish(RESULT.NOT_FOUND_TEMPLATE);
				}

				SystemProperties.set(KEY_RUNNING_UI, "1");
			}

        }

		LOGV(TAG, "getFlipState() - " + getFlipState());
		// flip cover check
		int flipState = getFlipState();
		// A closed lid overrides the decision above: the request is cancelled and any queued
		// request removed; mReceiver requests again when the lid opens.
		if (flipState == LID_CLOSED) {
			SystemProperties.set(KEY_RUNNING_UI, "0");
			if (requester != null && requester.cancel()) {
				requester = null;
			}

			if (SendMessageHandler.hasMessages(MSG_REQEUST_VERIFY)) {
				SendMessageHandler.removeMessages(MSG_REQEUST_VERIFY);
			}
		}
		
		// The power and lid actions are registered on each resume and unregistered in onPause.
		if(filter == null) {
			filter = new IntentFilter();
		}
		filter.addAction(ACTION_POWER_DISCONNECTED);
		filter.addAction(ACTION_POWER_CONNECTED);
		filter.addAction(ACTION_LID_SWITCH);
		registerReceiver(mReceiver, filter);
	}
	
	/**
	 * Asks the window manager binder for the Hall sensor state on every call; any failure is
	 * logged and 2 is returned.
	 */
	private int getFlipState() {
        int coverState = 2;
        try {
            IWindowManager iWM = IWindowManager.Stub.asInterface(ServiceManager.getService(Context.WINDOW_SERVICE));
            coverState = iWM.getHallICState();
        } catch (Exception e) {
            LOGE(TAG, "getFlipState() exception");
            e.printStackTrace();
        }
        return coverState;
    }

	@Override
	protected void onStop() {
		super.onStop();
		LOGV(TAG, "onStop()");
	}

	/**
	 * Releases the cursor and its observer, the static context and the sound pool. The result
	 * broadcast is sent only when the activity is really finishing, not when it is destroyed for
	 * recreation.
	 */
	@Override
	protected void onDestroy() {
        LOGD(TAG, "onDestroy()");
        if (managedCursor != null)
        {
            managedCursor.unregisterContentObserver(contentObserver);
            managedCursor.close();
            managedCursor = null;
        }
        mActiveContext = null;
        mVerufySound.release();

        if(isFinishing())
        {
            LOGD(TAG, "onDestroy() isFinishing true   Result: " + messageResult);
            broadcastVerifyResult(messageResult);
        }

        super.onDestroy();
	}

	/**
	 * When the template provider changes, the cursor is requeried; if requery fails it is closed
	 * and rebuilt through registerContentObserver before templates are checked again.
	 */
	private final ContentObserver contentObserver = new ContentObserver(
			new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			if (managedCursor != null && managedCursor.requery() == false) {
				managedCursor.unregisterContentObserver(this);
				managedCursor.close();
				registerContentObserver();
			}
			checkTemplateData();
		}
	};

	/**
	 * Example: a cursor with 0 rows and a sensor count of 2 goes to syncDBNTemplate, while a null
	 * cursor with a sensor count of 0 finishes with NOT_FOUND_TEMPLATE. A null fingerprintHandler
	 * also counts as having templates.
	 */
	private void checkTemplateData() {
		LOGD(TAG, "checkTemplateData()");
		if (isPause == false) {
			if ((managedCursor != null && managedCursor.getCount() != 0)
					|| fingerprintHandler == null || fingerprintHandler.getTemplateCount() > 0) {
				syncDBNTemplate();
			} else {
				setResultAndFinish(RESULT.NOT_FOUND_TEMPLATE);
			}
		}
	}

	/**
	 * Queries only _type and _finger_index; setSyncDBNTemplate reads the finger index column from
	 * this cursor.
	 */
	private void registerContentObserver() {
		LOGD(TAG, "registerContentObserver()");
		managedCursor = getContentResolver().query(FingerprintHandler.TEMPLATE_URI,
					new String[] { "_type",
						"_finger_index" }, null, null, null);

		if (managedCursor != null) {
			managedCursor.registerContentObserver(contentObserver);
		}

		syncDBNTemplate();
	}

	/**
	 * The value broadcast by onDestroy: 0 by default and RESULT_VERIFY_OK (31) after a fingerprint
	 * match or a successful backup lock.
	 */
	private int messageResult = 0;
	/**
	 * Bound to the main looper like SendMessageHandler. MSG_CPU_CONTROL renews the performance
	 * lock and posts itself again every 10 minutes; MSG_FORCE_FINISH cancels the session;
	 * MSG_FORCE_FINISH_RESTART moves the pending timeout 2 minutes ahead.
	 */
	private Handler mCPUHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_CPU_CONTROL:
				if (mPerf == null) {
					mPerf = new Performance();
				}

				mPerf.perfLockRelease();
				mPerf.perfLockAcquire(CPU_CONTROL_TIMER,
						new int[] { 1796 });
				sendEmptyMessageDelayed(MSG_CPU_CONTROL, CPU_CONTROL_TIMER);

				break;
			case MSG_FORCE_FINISH:
				setResult(Activity.RESULT_CANCELED);
				finish();
				break;
			case MSG_FORCE_FINISH_RESTART:
				mCPUHandler.removeMessages(MSG_FORCE_FINISH);
				mCPUHandler.sendEmptyMessageDelayed(MSG_FORCE_FINISH,FORCE_FINISH_TIMER);

				break;
			default:
				break;
			}
		}
	};

	/**
	 * SUCCESS gives 31, with the finger index added in mode 41, and sets messageResult for the
	 * broadcast; USER_CANCEL gives RESULT_CANCELED; any other result, such as NOT_FOUND_TEMPLATE
	 * or EXCEED_MAX_RETRY, gives 101 with that result's errorCode under error_code.
	 */
	private void setResultAndFinish(RESULT error) {
		LOGD(TAG, "setResultAndFinish()   error:" + error);
		Intent returnData = new Intent();

		switch (requestAction) {
		case ACTIVITY_RESULT:
			switch (error) {
			case SUCCESS:
				if (currentVerifyMode == TYPE_VERIFY_FOR_RESET_USED_OTHERAPP) {
					returnData.putExtra(RESET_FINGERSCAN_INDEX, mFingerIndex);
					setResult(RESULT_VERIFY_OK, returnData);
				} else {
					setResult(RESULT_VERIFY_OK);
				}

				messageResult = RESULT_VERIFY_OK;
				finish();
				break;

			case USER_CANCEL:
				setResult(Activity.RESULT_CANCELED);
				finish();
				break;
			default:
				returnData.putExtra("error_code", error.errorCode);
				setResult(RESULT_OTHER_APP_FINGERSCAN_FAIL, returnData);
				finish();
				break;
			}
			break;

		default:
			finish();
			break;
		}
	}

	/**
	 * Each call posts another 7 s no-finger timeout, even when no request is made; OnFingerPresent
	 * removes them all. It returns true only when a request was made and the sensor handler
	 * returned a Requester.
	 */
	private boolean requestVerify() {
		LOGD(TAG, "requestVerify()  ");
		SendMessageHandler.sendEmptyMessageDelayed( MSG_NOT_VERIFY, 7 * 1000); //TIMEOUT CHECK

		if(attempCount < retryCount) {
			LOGD(TAG, "requestVerify()  attempCount :"+attempCount);
			requester = fingerprintHandler.requestVerify(this);
			if (requester != null) {
				return true;
			}
		}

		return false;
	}
	
	//////////////////////////////////////////
	//   CHARGING CHECK                  ////
	//////////////////////////////////////////
	public boolean isConnected(Context mContext) {
	      Intent intent = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	       	       
	      int chargingType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
	      return chargingType == BatteryManager.BATTERY_PLUGGED_AC || chargingType == BatteryManager.BATTERY_PLUGGED_USB; 
	  }

	/**
	 * Shown after scanning has been paused while charging; OK, back, or a power-disconnect
	 * broadcast resumes scanning through setFingerScanResumeMode. It is kept in mConnectedDialog
	 * so onResume can tell whether it is still up.
	 */
	private void showConnectedDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext, AlertDialog.THEME_DEVICE_DEFAULT_DARK);

		builder.setTitle(R.string.connected_dialog_title);
		builder.setMessage(R.string.connected_dialog_msg);

		builder.setPositiveButton(R.string.btn_fingerscan_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
						setFingerScanResumeMode();			
					}
				});
		builder.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				setFingerScanResumeMode();	
			}

		});
		
        mConnectedDialog = builder.create();
        mConnectedDialog.show();
        
		myWindow = mConnectedDialog.getWindow();
        RearTouch.setRearTouchDisable(myWindow, true);

	}
	
	/**
	 * Power connected resets the charging failure count; power disconnected closes the charging
	 * dialog and resumes; the lid switch cancels or restarts the sensor request.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if(ACTION_POWER_DISCONNECTED.equals(action))
			{		
				if (mConnectedDialog != null && mConnectedDialog.isShowing())  {
						mConnectedDialog.dismiss();
						setFingerScanResumeMode();
						isConnected = false;
				}
			} else if (ACTION_POWER_CONNECTED.equals(action)) {
				isConnected = true;
				mFailCount = 0;		
			} else if (ACTION_LID_SWITCH.equals(action)) {
				// A lid broadcast without the value extra defaults to FLIP_CLOSED and is handled
				// as a closed lid.
				flipState = intent.getBooleanExtra("value", FLIP_CLOSED);
				
				LOGD(TAG, " onReceive()   ACTION_LID_SWITCH = " + flipState);
				if (flipState == FLIP_CLOSED) {
					LOGV(TAG, "receiver getFlipState() " + getFlipState());
	
					SystemProperties.set(KEY_RUNNING_UI, "0");
					if( requester != null && requester.cancel()) {
						requester = null;
					}
	
					if(SendMessageHandler.hasMessages(MSG_NOT_VERIFY))
					{
						SendMessageHandler.removeMessages(MSG_NOT_VERIFY);
					}
				} else {
					SystemProperties.set(KEY_RUNNING_UI, "1");
					requestVerify();
				}
			}

			
		}
	};
	
	IntentFilter filter;
	/**
	 * Ends the session with RESULT_BUMPER_OFF for any matching bumper broadcast, without looking
	 * at its contents.
	 */
	BroadcastReceiver mBumperStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			LOGV(TAG, "intent.getAction() - " + intent.getAction());
			interrupted();
			finish();
		}
	};	

	public void interrupted() {
		LOGV(TAG, "interrupted() - FingerScanUtil.RESULT_BUMPER_OFF");
		setResult(FingerScanUtil.RESULT_BUMPER_OFF);
		finish();
	}

	/**
	 * The backup lock button opens the retry dialog and cancels the sensor request so no result
	 * arrives behind the dialog.
	 */
	@Override
	public void onClick(View v) {
		LOGD(TAG, "onClick()");

		switch (v.getId()) {
		case R.id.button_backup_lock:
			showDialog(DIALOG_RETRY);

			if (requester != null && requester.cancel()) {
				requester = null;
			}
			break;
		}
	}

	/**
	 * The activity calls this only the first time each id is shown and reuses the returned dialog
	 * after that. Both ids write to the shared dialog field, so building the retry dialog
	 * dismisses the verify dialog and replaces it in that field.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_RETRY:
			LOGD(TAG, "onCreateDialog() DIALOG_RETRY ");
			if (dialog == null) {
				LOGD(TAG, "DIALOG_RETRY  dialog == null  ");
			} else {
				// Once the retry dialog replaces verification, the screen is allowed to turn off
				// again.
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

				if (dialog.isShowing()) {
					dialog.dismiss();
				}

				LOGD(TAG, "DIALOG_RETRY  dialog != null  ");
				AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);

				builder.setTitle(R.string.txt_verify_5_fail_popup_title);
				builder.setMessage(R.string.txt_verify_5_fail_popup_sub);

				builder.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
									// Yes opens the backup lock confirmation under
									// RESULT_BACKUP_LOCK and resets attempCount, so a later
									// onResume does not show the retry dialog again.
									boolean isLauncher = (mIconImage != 0);
									mFingerUtil.runKeyguardConfirmation(mContext,
											RESULT_BACKUP_LOCK, true, mIconImage, isLauncher);
									attempCount = 0;
				
									dialog.dismiss();
								}
							});

				builder.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									setResult(Activity.RESULT_CANCELED);
									finish();
								}
							});

				builder.setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
								dialog.dismiss();
								setResult(Activity.RESULT_CANCELED);
								finish();
							}
						});
				dialog = builder.create();
				myWindow = dialog.getWindow();
				RearTouch.setRearTouchDisable(myWindow, true);
				}
			break;

		// The verify dialog shows the custom title and body; back cancels it as a user cancel,
		// while touches outside it are ignored.
		case DIALOG_SHOW_VERIFY:
			LOGD(TAG, "onCreateDialog() DIALOG_SHOW_VERIFY ");
			AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			builder.setCustomTitle(customTitle);
			builder.setView(customSub);
			builder.setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						LOGD(TAG, "onCancel");
						setResultAndFinish(RESULT.USER_CANCEL);
					}
				});

			builder.setCancelable(true);
			dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
			myWindow = dialog.getWindow();
			RearTouch.setRearTouchDisable(myWindow, true);
			break;

		default:
			dialog = null;
		}
		return dialog;
	}

	/**
	 * A bumper-off result from the confirmation screen is passed on unchanged.
	 * RESULT_INVALID_FILE_FORMAT with RESULT_OK leads to the new-register dialog, and
	 * RESULT_BACKUP_LOCK with RESULT_OK counts as a match (31, also broadcast). Every other case
	 * finishes, and an unknown request code sets no result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);

		LOGD(TAG, "onActivityResult() resultCode :" + resultCode);

		if(resultCode == FingerScanUtil.RESULT_BUMPER_OFF) { 
			LOGV(TAG, "onActivityResult() RESULT_BUMPER_OFF");
			setResult(FingerScanUtil.RESULT_BUMPER_OFF);
			finish();
			return;
		}

		if (requestCode == RESULT_INVALID_FILE_FORMAT) {
			switch (resultCode) {
			case RESULT_OK: //-1
				showNewRegisterDialog();
				break;

			default:
				setResult(Activity.RESULT_CANCELED);
				finish();
				break;
			}
		} else if (requestCode == RESULT_BACKUP_LOCK) {
			if (resultCode == Activity.RESULT_OK) {
				setResult(RESULT_VERIFY_OK);
				messageResult = RESULT_VERIFY_OK;
				finish();
			}
			///// BACKUP LOCK CONTROL
			else if (resultCode == Activity.RESULT_CANCELED) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
			else {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		} else {
			finish();
		}
	}

	/**
	 * Shows the error texts and image, switching the image views to the error layout, and posts a
	 * restore of currentVerifyMode's prompt after ERROR_MESSAGE_TIMEOUT.
	 */
	private void showError(int msg, int subMsg, int errorImage) 
	{
		verifyTextView.setText(msg);    // 1. ERROR MESSAGE
		verifySubTextView.setText(subMsg);    // 1. ERROR MESSAGE
		setImage(MSG_ERROR);    // 2. WRONG IMAGE
		imageScanView.setImageResource(errorImage); // 3. SEND ERROR IMAGE

		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				setMode(currentVerifyMode);
			}
		}, ERROR_MESSAGE_TIMEOUT);
	}

	/////////////////////////////////////////////////////////////////////////
	////  START UI
	////////////////////////////////////////////////////////////////////////

	public void setMode(int type) {
		LOGD(TAG, "setMode() type :" + type);

		switch (type) {
		case TYPE_VERIFY_FOR_RESET:
		case TYPE_VERIFY_FOR_RESET_USED_OTHERAPP:
			verifyTextView.setText(getString(R.string.txt_verify_before));
			verifySubTextView.setText(getString(R.string.txt_verify_before_sub));
			setImage(type);
			break;

		case TYPE_VERIFY:
			verifyTextView.setText(getString(R.string.txt_verify_before));
			verifySubTextView.setText(getString(R.string.txt_verify_before_sub));
			setImage(type);
			break;

		case TYPE_VERIFYING:
			break;

		case TYPE_VERIFY_ERROR_5:
			verifyTextView.setText(getString(R.string.txt_verify_before));
			verifySubTextView.setText(getString(R.string.txt_verify_before_sub));
			break;
		}
	}

	/**
	 * The guide animation is attached as the view's background and restarted on each call; the
	 * error case stops it so only the scan image stays visible.
	 */
	private void setImage(int type) {
		LOGD(TAG, "setImage() type :" + type);

		switch (type) {
		case TYPE_VERIFY_FOR_RESET:
		case TYPE_VERIFY_FOR_RESET_USED_OTHERAPP:
		case TYPE_VERIFY:
			imageGuideView.setVisibility(View.VISIBLE);
			imageView.setVisibility(View.GONE);
			imageScanView.setVisibility(View.GONE);

			imageGuideView.setBackgroundResource(R.anim.verify_guide);
			guideFrame = (AnimationDrawable) imageGuideView.getBackground();
			guideFrame.start();
			return;

		case MSG_ERROR:
			imageGuideView.setVisibility(View.GONE);
			imageView.setVisibility(View.GONE);
			imageScanView.setVisibility(View.VISIBLE);
			
			if(guideFrame != null) {
				guideFrame.stop();
			}
			return;
		}
	}

	/**
	 * Backup lock settings 1 to 3 show the button and 0 hides it; any other value leaves its
	 * visibility unchanged.
	 */
	private void setBackupLockBtnText(boolean enable)
	{

		if (enable) {
			int backupLock = mFingerUtil.getFingerScanBackupLock(this);

			switch(backupLock) {
				case 1 :
				case 2 :
				case 3 :
					backupLockBtn.setVisibility(View.VISIBLE); 
					break;
					
				case 0 : // no backup lock
					backupLockBtn.setVisibility(View.GONE);
					break;
			}
		} else {
			backupLockBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * The subtitle shows the attempt number followed by a suffix string for that count, so
	 * attempCount 3 shows "3" plus R.string.count3; 0 or anything above 5 clears it.
	 */
	private void setTitle() {
		if (titleSub != null) {
		LOGD(TAG, "setTitle()  :"+attempCount);
		switch (attempCount) {
			case 0 :
				titleSub.setText("");
			break;
			
			case 1 :
				String count = getResources().getString(R.string.count);
				titleSub.setText(String.valueOf(attempCount)+count);
			break;
			
			case 2 : 
				String count2 = getResources().getString(R.string.count2);
				titleSub.setText(String.valueOf(attempCount)+count2);
			break;
			
			case 3 : 
				String count3 = getResources().getString(R.string.count3);
				titleSub.setText(String.valueOf(attempCount)+count3);
			break;
	
			case 4 :
				String count4 = getResources().getString(R.string.count4);
				titleSub.setText(String.valueOf(attempCount)+count4);
			break;
	
			case 5 :
				String count5 = getResources().getString(R.string.count5);
				titleSub.setText(String.valueOf(attempCount)+count5);
			break;
	
			default :
				titleSub.setText("");
			break;
		}
		}
	}

	/**
	 * Counterpart of setFingerScanPauseMode: re-takes the performance lock, re-arms the 2-minute
	 * timer and, when templates exist, clears isPause and requests at once without onResume's 300
	 * ms delay.
	 */
	private void setFingerScanResumeMode() {
		mPerf.perfLockAcquire(CPU_CONTROL_TIMER,
				new int[] { 1796 });
		if (mCPUHandler.hasMessages(MSG_FORCE_FINISH)) {
			mCPUHandler.removeMessages(MSG_FORCE_FINISH);
		}
		mCPUHandler.sendEmptyMessageDelayed(MSG_FORCE_FINISH,
				FORCE_FINISH_TIMER);
		if (managedCursor != null && managedCursor.getCount() != 0) {
			isPause = false;
			requestVerify();
		} else {
			setResultAndFinish(RESULT.NOT_FOUND_TEMPLATE);
		}
		SystemProperties.set(KEY_RUNNING_UI, "1");
	}
	
	/**
	 * Stops scanning without leaving the activity: cancels the request, releases the lock, removes
	 * the force-finish and keyguard messages and sets KEY_RUNNING_UI to 0.
	 */
	private void setFingerScanPauseMode() {
		Log.v(TAG, "setFingerScanPauseMode() attempCount :" + attempCount);
		if (requester != null && requester.cancel()) {
			requester = null;
		}

		if (mPerf != null) {
			mPerf.perfLockRelease();
		}
		if (mCPUHandler.hasMessages(MSG_FORCE_FINISH)) {
			mCPUHandler.removeMessages(MSG_FORCE_FINISH);
		}

		if (SendMessageHandler.hasMessages(MSG_REQUEST_LOCKSCEEN_DELAY)) {
			SendMessageHandler.removeMessages(MSG_REQUEST_LOCKSCEEN_DELAY);
		}
		SystemProperties.set(KEY_RUNNING_UI, "0");
	}

	/**
	 * Writes exactly the keys that onCreate reads back on recreation, so a rename on either side
	 * loses that value.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		LOGD(TAG, "onSaveInstanceState() ");
		super.onSaveInstanceState(outState);
		outState.putInt("MODE", currentVerifyMode);
		outState.putBoolean(KEY_MODE_SECRET, mSecret);
		outState.putBoolean(KEY_MODE_LAUCHER, mLauncher);
		outState.putInt(KEY_ICON_IMAGE, mIconImage);
		outState.putInt("attempCount", attempCount);
		outState.putInt("mFailCount", mFailCount);
	}

	/**
	 * Recorded by onResume before stopping navigation and restored by onPause's worker thread.
	 */
	private int mCurrentNaviMode;

	private SoundPool mVerufySound;
	private int mSound;

	/**
	 * Caches the window manager, turns on touch mode and sets flipState from the Hall sensor; on a
	 * RemoteException flipState keeps its previous value.
	 */
	private void setCurrentFlipState()
	{
		if(winManager == null) {
			winManager = IWindowManager.Stub.asInterface(ServiceManager.getService(Context.WINDOW_SERVICE));
		}

		try {

				winManager.setInTouchMode(true);
				int lidState = winManager.getHallICState();
				if (lidState == LID_CLOSED) {
					flipState = FLIP_CLOSED;
				} else {
					flipState = FLIP_OPEN;
				}

				LOGD(TAG, "flipState = " + flipState);
			} catch (RemoteException e) {
		}
	}

	//////////////////////////////////////////////////////////////
	//  DB / NTemplate Sync                                                                       //
	//////////////////////////////////////////////////////////////
	private boolean setSyncDBNTemplate() {
	    // Compares up to 10 sensor slots against up to 10 provider rows; dbFingerprints starts
	    // filled with -1 so unused slots never match a real index.
	    int[] matchFingerprints = new int[10];
	    int[]  dbFingerprints = new int[10];
	    fingerprintHandler.getEnrolledFingerList(matchFingerprints, 10);
	    Arrays.fill(dbFingerprints, -1);
	   
	    if (managedCursor != null) {
	        int dbcount = 0;
	        
	        if (managedCursor.moveToFirst()) {
	            int fingerPositionIndex = managedCursor.getColumnIndex("_finger_index");
	                        	
	            do {
	                int index = managedCursor.getInt(fingerPositionIndex);
	                dbFingerprints[dbcount] = index;
	                dbcount ++;
	            
	            } while (managedCursor.moveToNext());
	        }

	        // delete enrolled templates that have no DB entry
	        for(int templateCnt=0; templateCnt<10; templateCnt++)  {
	            boolean isSameIndex = false;

	            // Slots holding -1 are skipped as empty. Example: sensor slots {0, 2, -1, ...}
	            // against provider rows {0} delete template 2 and keep template 0.
	            if (matchFingerprints[templateCnt] == -1) continue;
	            
	            for (int dbCnt=0; dbCnt<10; dbCnt++) {
	                if ( dbFingerprints[dbCnt] == matchFingerprints[templateCnt])   {   
	                    isSameIndex = true;
	                    break;
	                }
	            }
	            
	            if (isSameIndex == false) {
	                fingerprintHandler.requestDeleteTemplate(matchFingerprints[templateCnt]);	              
	            }
	        }	             	    
	         
	        // Returns true whenever the cursor exists, whether or not anything was deleted.
	        return true;
	    } else
	        return false;
	}
	
	/**
	 * Equal counts are taken as in step without comparing indices; otherwise setSyncDBNTemplate
	 * reconciles them. It returns false when the cursor or sensor handler is missing, which makes
	 * OnVerify drop the result.
	 */
	private boolean syncDBNTemplate() {
	    boolean status = false;
	    if (managedCursor != null && fingerprintHandler != null) {
	        int dbCount = managedCursor.getCount();
	        int templateCount = fingerprintHandler.getTemplateCount();

	        Log.d(TAG, "templateCount : " + templateCount + " dbCount : " +dbCount);
	        
	        if (dbCount == templateCount)
	            status = true;
	        else {
	            status = setSyncDBNTemplate();
	        }
	    }
	    return status;
	}
	
	//////////////////////////////////////////////////////////////
	//  At The End Step, Broadcasting The Result of FingerScan. //
	//////////////////////////////////////////////////////////////
	String ACTION_FINGERSCAN_VERIFY_RESULT =  "com.almero.intent.action.FINGERSCAN_VERIFY_RESULT";
	String KEY_VERIFY_RESULT = "fingerscanVerifyResult";
	
	/**
	 * Sends the result as an int extra in a broadcast with no target package.
	 */
	private void broadcastVerifyResult(int Result) {
	    Intent intent = new Intent(ACTION_FINGERSCAN_VERIFY_RESULT);
	    intent.putExtra(KEY_VERIFY_RESULT, Result);
	    sendBroadcast(intent);
	}

}
