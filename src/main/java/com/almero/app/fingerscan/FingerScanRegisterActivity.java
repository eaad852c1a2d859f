/*
 * Runs a four-step fingerprint enrollment screen. Each step asks fingerprintHandler.requestEnrol
 * to capture into capturedBitmap, with this activity as the listener. OnEnrol then raises
 * enrolCount, redraws the four step images through setMode and requests the next step; a failure
 * shows a hint and retries the same step. onResume turns on image capture, a performance lock and
 * a two-minute inactivity finish timer, and onPause or setFingerScanPauseMode turn them off, so
 * capture runs only while the screen is in front and enrollment is unfinished. After the fourth
 * success, the OK button either sends the user to FingerScanChooseLockGeneric for a backup lock or
 * writes the template row through insertDB, while some cancel paths call RollbackFingerPrint. A
 * watched cursor on the template table lets the handler's templates that have no database row be
 * deleted.
 */
package com.almero.app.fingerscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.text.SpannableStringBuilder;
import android.util.Log;
import com.almero.stubs.IWindowManager;
import com.almero.stubs.RearTouch;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.crucialtec.biometric.FingerprintHandler;
import com.almero.app.fingerscan.utils.FingerScanUtil;

import java.util.ArrayList;
import java.util.Arrays;

import org.codeaurora.Performance;

/**
 * Acts as the click listener for its cancel, help and OK buttons and as the enrollment listener
 * handed to every requestEnrol call.
 */
public class FingerScanRegisterActivity extends Activity implements View.OnClickListener, FingerprintHandler.OnEnrolEventListener {
    private final String TAG = FingerScanRegisterActivity.class.getSimpleName();

    /**
     * Intent extra keys; KEY_MODE_TYPE and KEY_INDEX are also forwarded to the activities this
     * screen starts.
     */
    private final String KEY_MODE_TYPE = "key_Mode_type";
    private final String KEY_INDEX = "finger_Index";
    private final String KEY_CALLING_LOCKSCREEN = "CallingLockScreen";

    /**
     * Entry modes read from KEY_MODE_TYPE into mMode. setMode folds 11 into 10 and 20 into 0 for
     * currentRegisterMode, but mMode keeps the raw value, and the OK, result and cancel branches
     * test mMode.
     */
    private final int TYPE_SETTINGS_REGISTER = 10;
    private final int TYPE_SETTINGS_REGISTER_FOR_3RD_PARTY = 11;
    private final int TYPE_SETTINGS_ADD_REGISTER_LEFT = 15;
    private final int TYPE_SETTINGS_ADD_REGISTER_RIGHT = 16;
    private final int TYPE_SETTINGS_NEW_REGISTER_LEFT = 31;
    private final int TYPE_SETTINGS_NEW_REGISTER_RIGHT = 32;
    private final int TYPE_SETTINGS_RECOGNITION_RATE_LEFT = 33;
    private final int TYPE_SETTINGS_RECOGNITION_RATE_RIGHT = 34;
    private final int TYPE_GOOGLE_ACCOUNT_NEW_REGISTER = 37;
    private final int TYPE_SETTINGS_HELP = 14;
    private final int TYPE_ACCESS_OTHER_APP = 0;
    private final int TYPE_ACCESS_OTHER_APP_ADD_REGISTER = 20;

    /**
     * Step-display codes, also passed to setMode; they change only prompt text, step images and
     * buttons, never currentRegisterMode or fingerIndex. MISSMATCH and FAIL set only the two
     * prompt lines.
     */
    private final int TYPE_CHECK_REGISTER_ONE = 100;
    private final int TYPE_CHECK_REGISTER_TWO = 101;
    private final int TYPE_CHECK_REGISTER_THREE = 102;
    private final int TYPE_CHECK_REGISTER_MISSMATCH = 104;
    private final int TYPE_CHECK_REGISTER_FAIL = 105;
    private final int TYPE_CHECK_REGISTER_NONE = 108;
    private final int TYPE_CHECK_REGISTER_FOUR = 200;

    /**
     * Request code for FingerScanCancelRegisterDialog, which onBackPressed starts once all four
     * steps are done.
     */
    private final int REQUEST_CANCEL_REGISTER_DLG = 70;

    /**
     * Normalized mode that initFingersScanRegister feeds back to setMode after the error or retry
     * dialog; stays -1 until setMode sees an entry mode.
     */
    private int currentRegisterMode = -1;

    /**
     * Raw entry mode from the intent, defaulting to TYPE_ACCESS_OTHER_APP (0).
     * setImage(ANIM_START) replays it through setMode to restore the prompt after each success or
     * failure picture.
     */
    private int mMode = -1;

    /**
     * Used as the request code for FingerScanChooseLockGeneric, not as a result code; REQUEST_HELP
     * is the request code for help opened from either dialog.
     */
    private final int RESULT_FINGER_SCAN_BACKUP_LOCK = 20;
    private final int REQUEST_HELP = 21;
    public final String MINIMUM_QUALITY_KEY = "minimum_quality";

    private final int INVALID_POSITION = -1;

    private Context mContext;
    private FingerScanUtil mFingerUtil;
    private TextView registerTV, registerTVSub;
    private ImageView checkIV_1, checkIV_2, checkIV_3, checkIV_4;
    private ImageView successIV;
    private ImageView fingerprintBG;
    private View dividerView;
    private Button cancelBtn, helpBtn, okBtn;
    private Dialog retryDialog;

    /**
     * Timings are in milliseconds: the performance lock is held for ten minutes, and the screen
     * finishes after two minutes without OnFingerPresent. Worked: a touch at 1:30 moves the finish
     * to 3:30.
     */
    private final int CPU_CONTROL_TIMER = 600000;
    private final int FORCE_FINISH_TIMER = 120000;
    private final int MSG_CPU_CONTROL = 0;
    private final int MSG_FORCE_FINISH = 1;
    private final int MSG_FORCE_FINISH_RESTART = 2;
    /**
     * Template slot being enrolled: 0 to 4 from checkLeftFingerScanRegister, 5 to 9 from
     * checkRightFingerScanRegister, or fixed at 0 or 5 by the new-register modes. It stays -1 if
     * no check ran or no slot was free. This is the value requestEnrol, insertDB and the
     * backup-lock intent receive.
     */
    private int fingerIndex = -1;

    private SoundPool mEnrolSound;
    private int mSound;

    /**
     * enrolCount counts accepted steps (0 to 4) and picks the next step to request; count counts
     * enrollment callbacks for the retry limit in OnEnrol, and IGNORE_NOTIFY takes its increment
     * back.
     */
    private int enrolCount = 0;
    /**
     * Handle of the pending capture request; every path that stops capture cancels it, and it is
     * cleared only when cancel() returns true.
     */
    private FingerprintHandler fingerprintHandler = null;
    private FingerprintHandler.Requester requester = null;
    /**
     * Long-lived cursor over the template table that contentObserver is attached to; closed in
     * onDestroy. insertDB uses a separate local cursor of the same name.
     */
    private Cursor managedCursor = null;
    private int count = 0;
    private boolean isPause = false;
    /**
     * 500 by 500 buffer with one byte per pixel, handed to every requestEnrol call;
     * OnFingerScanned keeps an ARGB_8888 copy in copyCapturedBitmap. onDestroy recycles both.
     */
    private Bitmap capturedBitmap = Bitmap.createBitmap(500, 500, Bitmap.Config.ALPHA_8);
    private Bitmap copyCapturedBitmap = null;

    /**
     * Picture states for setImage: scan animation, success picture, and failure picture with its
     * detail.
     */
    private final int ANIM_START = 1;
    private final int SUCCESS_IMG = 2;
    private final int FAIL_IMG = 3;

    private ImageView imageFailBg;
    private ImageView imageScanAnimView;
    private ImageView imageFailDetail;
    /**
     * Posted on SendMassgeHandler to bring the scan animation back one second after a success or
     * two seconds after a failure.
     */
    private final int MSG_SUCCESS_1SEC = 11;
    private final int MSG_FAIL_2SEC = 12;

    /**
     * Navigation mode read in onResume before stopNaviMode and handed back to startNaviMode in
     * onPause.
     */
    private int mCurrentNaviMode;
    private AnimationDrawable scanFrame;
    private IWindowManager winManager;
    private String ACTION_LID_SWITCH = "android.intent.action.LID_STATE";

    /**
     * Lid state, true when open; setCurrentFlipState reads it from getHallICState and mReceiver
     * updates it from lid broadcasts.
     */
    private boolean flipState;
    private final boolean FLIP_OPEN = true;
    private final boolean FLIP_CLOSED = false;

    private IntentFilter filter;
    private Uri CONTENT_URI = Uri.parse("content://com.almero.app.secret.settings/table_secret_mode_settings");
    private Window mWindos;
    private Performance mPerf;

    private void LOGD(String tag, String msg) {
        FingerScanUtil.LOGD(tag, msg);
    }

    private void LOGV(String tag, String msg) {
        FingerScanUtil.LOGV(tag, msg);
    }

    private void LOGE(String tag, String msg) {
        FingerScanUtil.LOGE(tag, msg);
    }

    /**
     * Reads the sticky battery broadcast; with a null receiver, registerReceiver returns the last
     * such intent without registering anything. Only AC and USB count, so wireless charging or a
     * missing extra (-1) gives false.
     */
    public boolean isConnected(Context context) {
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        return plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.layout_register);
        setTitle(R.string.fingerscan_register);

        LOGD(TAG, "onCreate() ");

        mContext = this;
        mFingerUtil = new FingerScanUtil(mContext);

        // Views must be bound before setMode runs below, because every setMode branch writes to
        // them.
        registerTV = (TextView)findViewById(R.id.register_tv);
        registerTVSub = (TextView)findViewById(R.id.register_tv_sub);
        checkIV_1 = (ImageView)findViewById(R.id.register_check_1_iv);
        checkIV_2 = (ImageView)findViewById(R.id.register_check_2_iv);
        checkIV_3 = (ImageView)findViewById(R.id.register_check_3_iv);
        checkIV_4 = (ImageView)findViewById(R.id.register_check_4_iv);

        successIV = (ImageView)findViewById(R.id.register_success_iv);
        dividerView = findViewById(R.id.divider_view);
        fingerprintBG = (ImageView)findViewById(R.id.register_scan_bg);
        imageScanAnimView = (ImageView) findViewById(R.id.register_scan_anim);

        imageFailBg = (ImageView) findViewById(R.id.fingerprint_fail_bg);
        imageFailDetail =(ImageView) findViewById(R.id.fingerprint_fail_detail);

        cancelBtn = (Button)findViewById(R.id.button_cancel);
        cancelBtn.setOnClickListener(this);
        helpBtn = (Button)findViewById(R.id.button_help);
        okBtn = (Button)findViewById(R.id.button_ok);
        okBtn.setOnClickListener(this);

        // Single-stream pool; the loaded sound plays on each accepted step when the sound setting
        // is on.
        mEnrolSound = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
        mSound = mEnrolSound.load(getApplicationContext(), R.raw.va_ele_result, 1);

        // Created before the backup-lock check below, which deletes templates through it.
        fingerprintHandler = new FingerprintHandler(this);
        registerContentObserver();

        // A backup-lock result of 0 wipes every stored template and its row before enrollment
        // starts.
        int result = mFingerUtil.getFingerScanBackupLock(this);
        if(result == 0) {
            LOGV(TAG, " getFingerScanBackupLock X ");
            removeFingerPrint();
        }
        mPerf = new Performance();
        mWindos = this.getWindow();

        // Stored in a static field of FingerScanUtil, so the flag is visible beyond this screen.
        boolean callingPackageLockScreen = getIntent().getBooleanExtra(KEY_CALLING_LOCKSCREEN, false);
        FingerScanUtil.callingLockScreen = callingPackageLockScreen;

        LOGV(TAG, "FingerScanUtil.callingLockScreen" + FingerScanUtil.callingLockScreen);

        // setMode sets currentRegisterMode and, for most entry modes, picks fingerIndex from the
        // stored indices.
        mMode = getIntent().getIntExtra(KEY_MODE_TYPE, TYPE_ACCESS_OTHER_APP);
        setMode(mMode);

        LOGV(TAG, "mMode : " + mMode);

        // Created before any step so the cancel paths can call RollbackFingerPrint; onDestroy
        // deletes the rollback file.
        fingerprintHandler.CreateFingerPrintRollback();
        count = 0;

        enrolCount = 0;

        // Resets the step images and starts the animation; the first capture request is made in
        // onResume, not here.
        drawEnrolStepImageView(0);

        setImage(ANIM_START);
        setCurrentFlipState();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.button_cancel:
            LOGV(TAG, "button_cancel  ");
            setResult(RESULT_CANCELED);
            finish();
            break;

        case R.id.button_help:
            LOGV(TAG, "button_help");
            // The listener is dropped so repeated taps cannot start several help screens; onResume
            // attaches it again on return.
            helpBtn.setOnClickListener(null);
            Intent helpIntent = new Intent(this, FingerScanHelpActivity.class);
            helpIntent.putExtra(KEY_MODE_TYPE, TYPE_SETTINGS_HELP);
            startActivity(helpIntent);
            break;

        case R.id.button_ok:
            LOGV(TAG, "button_ok");

            // New-register modes write this slot's row and then delete every other stored slot, so
            // left keeps only 0 and right keeps only 5. They then fall into the else branch below,
            // where the second insertDB finds the row and updates it.
            if(mMode == TYPE_SETTINGS_NEW_REGISTER_LEFT) {
                LOGV(TAG, "TYPE_SETTINGS_NEW_REGISTER_LEFT update success  : ");
                insertDB();
                removeLeftRecognitionRate();
            }else if(mMode == TYPE_SETTINGS_NEW_REGISTER_RIGHT) {
                LOGV(TAG, "TYPE_SETTINGS_NEW_REGISTER_RIGHT update success  : ");
                insertDB();
                removeRightRecognitionRate();
            }

            // These modes need a backup lock first: the row is written only when
            // FingerScanChooseLockGeneric returns RESULT_OK in onActivityResult. The other modes
            // store the row and finish at once.
            if(mMode == TYPE_SETTINGS_REGISTER || mMode == TYPE_ACCESS_OTHER_APP ||
                mMode == TYPE_GOOGLE_ACCOUNT_NEW_REGISTER || mMode == TYPE_SETTINGS_REGISTER_FOR_3RD_PARTY) {
                String FINGERPRINT_BACKUP_LOCK_FALLBACK = "fingerscan_backup_lock_fallback";
                String CONFIRM_CREDENTIALS = "confirm_credentials";
                Intent intent = new Intent().setClass(this, FingerScanChooseLockGeneric.class);
                intent.putExtra(FINGERPRINT_BACKUP_LOCK_FALLBACK, true);
                intent.putExtra(CONFIRM_CREDENTIALS, false);
                intent.putExtra(KEY_MODE_TYPE, mMode);
                intent.putExtra(KEY_INDEX, fingerIndex);
                // The chooser gets the raw mode and the slot; its result comes back under
                // RESULT_FINGER_SCAN_BACKUP_LOCK.
                startActivityForResult(intent, RESULT_FINGER_SCAN_BACKUP_LOCK);
            } else {
                insertDB();
                setResult(RESULT_OK);
                finish();
            }
            break;
        default:
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LOGD(TAG, "onActivityResult() resultCode :" + resultCode + "  requestCode :" + requestCode);

        // Result of the cancel confirmation shown after step four. OK rolls back unless the raw
        // mode is 10 or 0, so 11 and 20 do roll back, then finishes. CANCELED keeps the finished
        // screen, where capture stays off because enrolCount is 4.
        if (requestCode == REQUEST_CANCEL_REGISTER_DLG) {
            switch (resultCode) {
            case RESULT_OK:
                LOGV(TAG, "onActivityResult() OK  mMode :" + mMode);
                if(mMode != TYPE_SETTINGS_REGISTER && mMode != TYPE_ACCESS_OTHER_APP) {
                    fingerprintHandler.RollbackFingerPrint();
                }
                setResult(RESULT_CANCELED);
                finish();
                break;

            case RESULT_CANCELED:
                LOGV(TAG, "onActivityResult() CANCELED : ");
                break;
            }
        } else if (requestCode == RESULT_FINGER_SCAN_BACKUP_LOCK) {
            switch (resultCode) {

            case RESULT_OK:
                LOGV(TAG, "onActivityResult() OK");
                insertDB();

                // This mode also deletes every stored slot above 0, leaving only slot 0, which
                // setMode assigned to it. Example: stored 0, 2 and 6 leaves only 0.
                if(mMode == TYPE_GOOGLE_ACCOUNT_NEW_REGISTER) {
                    ArrayList<String> indexArray = mFingerUtil.getFingerScanIndexArray(mContext);
                    int index;

                    for(int i=0; i<indexArray.size(); i++) {
                        index= Integer.parseInt(indexArray.get(i));
                        LOGV(TAG, "index : " +index + " , i :" + i);
                        if(index > 0 ) {
                            removeFingerPrintIndex(index);
                        }
                    }
                }

                // The success screen is started with the raw mode before this screen finishes.
                Intent intent = new Intent();
                intent.setClass(this, FingerScanSuccessRegisterActivity.class);
                intent.putExtra(KEY_MODE_TYPE, mMode);
                startActivity(intent);

                setResult(RESULT_OK);
                finish();
                break;

            case RESULT_CANCELED:
                LOGV(TAG, "onActivityResult() CANCELED : ");
                // Only this mode calls RollbackFingerPrint when the backup lock is cancelled.
                if(mMode == TYPE_GOOGLE_ACCOUNT_NEW_REGISTER) {
                    fingerprintHandler.RollbackFingerPrint();
                }
                setResult(RESULT_CANCELED);
                finish();
                break;

            // The child returned RESULT_BUMPER_OFF, the same code interrupted() uses, so the
            // just-enrolled template is removed and the code is passed up.
            case FingerScanUtil.RESULT_BUMPER_OFF:
                LOGV(TAG, "onActivityResult() RESULT_BUMPER_OFF : ");
                removeFingerPrintIndex(fingerIndex);
                setResult(FingerScanUtil.RESULT_BUMPER_OFF);
                finish();
                break;
            }
        } else if (requestCode == REQUEST_HELP) {
            // Both results reset the counters and step images. onResume runs after this and
            // requests step 0, because the dialog that opened help was dismissed.
            LOGV(TAG, "onActivityResult() REQUEST_HELP ");
            switch (resultCode) {

            case RESULT_OK:
            case RESULT_CANCELED:
                count = 0;
                enrolCount = 0;
                drawEnrolStepImageView(0);
                setImage(ANIM_START);
                break;
            }
        }
    }

    /**
     * Restart used by the error and retry dialogs. setMode with the normalized mode restores the
     * prompt and, for modes that check slots, recomputes fingerIndex. The counters and step images
     * then go back to zero, and step 0 is requested directly, because closing a dialog does not
     * run onResume.
     */
    private void initFingersScanRegister() {
        setMode(currentRegisterMode);
        LOGV(TAG, " initFingersScanRegister()    currentMode : " + currentRegisterMode);
        count = 0;
        enrolCount = 0;
        drawEnrolStepImageView(0);
        handleEnrolStep(0);
        setImage(ANIM_START);
    }

    @Override
    protected void onDestroy() {
        LOGD(TAG, "onDestroy()");
        // The rollback file is deleted on every exit, so rollback is possible only while this
        // screen lives; BackupFingerPrint then runs whatever the outcome.
        fingerprintHandler.DeleteRollbackFile();
        mEnrolSound.release();

        if (fingerprintHandler != null) {
            fingerprintHandler.BackupFingerPrint();
        }

        // The observer is detached before the cursor is closed, so no change is reported on a
        // closed cursor.
        if(managedCursor != null) {
            managedCursor.unregisterContentObserver(contentObserver);
            managedCursor.close();
            managedCursor = null;
        }

        if (capturedBitmap != null) {
            if(!capturedBitmap.isRecycled()) {
                capturedBitmap.recycle();
            }
            capturedBitmap = null;
        }

        if (copyCapturedBitmap != null) {
            if(!copyCapturedBitmap.isRecycled()) {
                copyCapturedBitmap.recycle();
            }
            copyCapturedBitmap = null;
        }

        if (requester != null) {
            if(requester.cancel()) {
                requester = null;
            }
        }

        // Clears the view backgrounds so the views stop referencing the animation and failure
        // drawables.
        if(imageScanAnimView != null) {
            imageScanAnimView.setBackground(null);
        }

        if(scanFrame != null) {
            scanFrame = null;
        }

        if(imageFailBg != null) {
            imageFailBg.setBackground(null);
        }

        if(imageFailDetail != null) {
            imageFailDetail.setBackground(null);
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LOGD(TAG, "onResume()");

        // Navigation mode is saved and stopped while this screen is in front; onPause starts it
        // again with the saved value.
        mCurrentNaviMode = FingerprintHandler.currentNaviMode();
        FingerprintHandler.stopNaviMode();
        helpBtn.setOnClickListener(this);

        // With the bumper off, the screen ends with RESULT_BUMPER_OFF. finish() does not return
        // early, so the rest of onResume still runs and registers the receivers that onPause
        // unregisters.
        int state = mFingerUtil.getFingerScanBumperState(mContext);
        if(state == mFingerUtil.BUMPER_STATE_OFF) {
            interrupted();
        }

        // Registered on every resume because onPause unregisters it unconditionally.
        registerReceiver(mBumperStateReceiver, mFingerUtil.getBumperIntentFilter());

        // Touch mode is forced on; a RemoteException is ignored.
        winManager = IWindowManager.Stub.asInterface(ServiceManager.getService("window"));
        try {
            winManager.setInTouchMode(true);
        } catch (RemoteException e) {
        }

        // Rear touch is disabled for this window while in front; onPause and
        // setFingerScanPauseMode turn it back on.
        RearTouch.setRearTouchDisable(mWindos, true);

        // With all four steps done, only pause mode is applied, so returning to a finished screen
        // never restarts capture. Otherwise the performance lock, the two-minute finish timer and
        // image capture mode start.
        if(enrolCount == 4) {
            setFingerScanPauseMode();
        } else {
            mPerf.perfLockAcquire(CPU_CONTROL_TIMER, new int[]{0x00000704});
            mHandler.sendEmptyMessageDelayed(MSG_FORCE_FINISH, FORCE_FINISH_TIMER);
            FingerprintHandler.setImageCaptureMode(true);
            fingerprintHandler.SetADCValues(16, 21, 44);
        }

        if(isPause) {
            isPause = false;
        }

        // The filter is built once and reused across resumes.
        if(filter == null) {
            filter = new IntentFilter();
        }

        filter.addAction(ACTION_LID_SWITCH);
        registerReceiver(mReceiver, filter);

        // While the retry dialog is up, no capture is requested, and its buttons restart through
        // initFingersScanRegister. Otherwise the current step is requested, for example step 2
        // after two accepted steps.
        if(retryDialog != null) {
            if(!retryDialog.isShowing())
                handleEnrolStep(enrolCount);
        }else {
            handleEnrolStep(enrolCount);
        }
    }

    @Override
    protected void onPause() {
        LOGD(TAG, "onPause()");
        super.onPause();
        // Undoes onResume: both receivers are unregistered, the pending capture is cancelled, rear
        // touch and capture mode are restored, the lock is released, the finish timer is removed
        // and navigation mode is restored.
        unregisterReceiver(mBumperStateReceiver);
        isPause = true;

        if (requester != null) {
            if(requester.cancel()) {
                requester = null;
            }
        }

        RearTouch.setRearTouchDisable(mWindos, false);
        FingerprintHandler.setImageCaptureMode(false);

        if(mPerf != null) {
            mPerf.perfLockRelease();
        }

        if(mHandler.hasMessages(MSG_FORCE_FINISH)) {
            mHandler.removeMessages(MSG_FORCE_FINISH);
        }
        FingerprintHandler.startNaviMode(mCurrentNaviMode);
        unregisterReceiver(mReceiver);
    }

    /**
     * Maps 0 to 3 accepted steps to the step-image codes. Step 4 has no case here; OnEnrol sets
     * TYPE_CHECK_REGISTER_FOUR itself.
     */
    private void drawEnrolStepImageView(int step) {
        LOGD(TAG, "drawEnrolStepImageView() step: " + step);
        switch (step) {
        case 0:
            setMode(TYPE_CHECK_REGISTER_NONE);
            break;

        case 1:
            setMode(TYPE_CHECK_REGISTER_ONE);
            break;

        case 2:
            setMode(TYPE_CHECK_REGISTER_TWO);
            break;

        case 3:
            setMode(TYPE_CHECK_REGISTER_THREE);
            break;
        }
    }

    /**
     * Its Handler is created with the activity, on the main thread, so onChange runs there. When
     * requery() fails, the cursor is closed and a fresh one is registered, which moves this
     * observer to the new cursor. In both cases the template store is then synced with the rows.
     */
    private ContentObserver contentObserver = new ContentObserver(new Handler()) {
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if(managedCursor != null) {
                if(!managedCursor.requery()) {
                    managedCursor.unregisterContentObserver(this);
                    managedCursor.close();
                    registerContentObserver();
                }

            } else if (managedCursor == null) {
                LOGE(TAG, "======================== null ======================");
            }

            updateFingerDrawable();
        }
    };

    /**
     * Replaces managedCursor with a new query over all template rows; a null cursor leaves nothing
     * observed, and later syncs return false.
     */
    private void registerContentObserver() {
        LOGD(TAG, "registerContentObserver()");
        String[] projection = { "_type", "_finger_index", "_component_name" };

        managedCursor = getContentResolver().query(FingerprintHandler.TEMPLATE_URI,
                projection, null, null, null);

        if (managedCursor != null) {
            managedCursor.registerContentObserver(contentObserver);
        }
    }

    /**
     * Runs the sync and, when it succeeds and the cursor has rows, looks up the three column
     * positions and logs them.
     */
    private void updateFingerDrawable() {
        LOGD(TAG, "updateFingerDrawable()");
        if (syncDBNTemplate()) {
            int typeIndex = INVALID_POSITION, fingerPositionIndex = INVALID_POSITION, componentNameIndex = INVALID_POSITION;

            if (managedCursor != null && managedCursor.moveToFirst()) {
                typeIndex = managedCursor.getColumnIndex("_type");
                fingerPositionIndex = managedCursor.getColumnIndex("_finger_index");
                componentNameIndex = managedCursor.getColumnIndex("_component_name");

                LOGV(TAG, "typeIndex: " + typeIndex + "  , fingerPositionIndex : " + fingerPositionIndex + "  componentNameIndex :" + componentNameIndex);
                while (managedCursor.moveToNext()) {
                }
            }
        }
    }

    /**
     * Collects up to ten template indices from the handler and up to ten _finger_index values from
     * the cursor, then deletes every template whose index has no row. Rows without a template are
     * left alone. Example: templates {0, 5} and rows {0} delete template 5. Returns false only
     * when the cursor is null.
     */
    private boolean setSyncDBNTemplate() {
        int dbcount = 0;
        int [] matchFingerprints = new int[10];
        int [] dbFingerprints = new int[10];
        fingerprintHandler.getEnrolledFingerList(matchFingerprints, 10);
        // Unfilled row slots become -1 so they never match a real index; template slots holding -1
        // are skipped below.
        Arrays.fill(dbFingerprints, -1);

        if(managedCursor != null) {
            if(managedCursor.moveToFirst()) {
                int index = INVALID_POSITION;
                int fingerPositionIndex = managedCursor.getColumnIndex("_finger_index");
                do {
                    index = managedCursor.getInt(fingerPositionIndex);
                    dbFingerprints[dbcount]= index;
                    dbcount++;
                } while (managedCursor.moveToNext());
            }

            for(int idxCnt = 0; idxCnt<10; idxCnt++){
                Log.d(TAG, "template finger index : " + matchFingerprints[idxCnt] + "  db finger index : " + dbFingerprints[idxCnt]);
            }

            // Delete templates that have no matching row in the database
            for(int templateCnt=0; templateCnt<10; templateCnt++) {
                boolean isSameIndex = false ;
                if(matchFingerprints[templateCnt] != -1) {
                    for(int dbCnt=0; dbCnt<10; dbCnt++) {
                        if(dbFingerprints[dbCnt] == matchFingerprints[templateCnt]) {
                            isSameIndex = true;
                            break;
                        }
                    }

                    if(!isSameIndex) {
                        fingerprintHandler.requestDeleteTemplate(matchFingerprints[templateCnt]);
                    }
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Equal counts are taken as in sync with no per-index comparison; only a count difference runs
     * setSyncDBNTemplate. Returns false when the cursor or handler is missing.
     */
    private boolean syncDBNTemplate() {
        boolean status = false;

        if(managedCursor != null && fingerprintHandler != null) {
            int dbCount = managedCursor.getCount();
            int templateCount = fingerprintHandler.getTemplateCount();
            Log.d(TAG, "templateCount : " + templateCount + " dbCount : " + dbCount);

            if(dbCount == templateCount) {
                status = true;
            } else {
                status = setSyncDBNTemplate();
            }
        }
        return status;
    }

    /**
     * Steps 0 to 3 each start one capture into capturedBitmap and store the request in requester.
     * Step 4 and above request nothing and return false, which is how the fourth success ends
     * capture. The return value tells whether a request was obtained.
     */
    private boolean handleEnrolStep(int step) {
        boolean enrolStarted;
        LOGD(TAG, "handleEnrolStep() step : " + step + "  ,fingerIndex" + fingerIndex);

        switch (step) {
        case 0:
        case 1:
        case 2:
        case 3:
            requester = fingerprintHandler.requestEnrol(fingerIndex, step, this, capturedBitmap);
            enrolStarted = (requester != null) ? true : false;
            break;

        default:
            enrolStarted = false;
        }

        return enrolStarted;
    }

    @Override
    public void OnFingerCaptureInit() {

    }

    @Override
    public void OnFingerPresent() {
        LOGD(TAG, "OnFingerScanning() ");
        // Each touch pushes the two-minute finish timer back through MSG_FORCE_FINISH_RESTART.
        mHandler.sendEmptyMessage(MSG_FORCE_FINISH_RESTART);
    }

    @Override
    public void OnFingerScanning(int x, int y) {
        LOGD(TAG, "OnFingerScanning() ");

    }

    @Override
    public void OnFingerScanned(int left, int top, int right, int bottom) {
        LOGD(TAG, "OnFingerScanned() ");
        // Keeps a mutable ARGB_8888 copy of the capture buffer after each scan, replacing the
        // previous copy.
        copyCapturedBitmap = capturedBitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    @Override
    public void OnFingerLeave() {

    }

    @Override
    public void OnProcess() {
        LOGD(TAG, "OnProcess() ");
    }

    /**
     * Drives the step machine for every result. Worked run: four successes in a row give count 4
     * and enrolCount 1, 2, 3, 4. Steps 1 to 3 are requested in turn, the fourth call requests
     * nothing, and setMode(TYPE_CHECK_REGISTER_FOUR) shows OK and enters pause mode.
     */
    @Override
    public void OnEnrol(FingerprintHandler.RESULT result) {
        count++;
        LOGD(TAG, "OnEnrol() count:  " + count);

        // An invalid file format stops the run: no capture is requested, and the dialog's buttons
        // restart from step 0 or open help.
        if (result == FingerprintHandler.RESULT.EINVALID_FILE_FORMAT) {
            LOGE(TAG, "EINVALID_FILE_FORMAT ");
            showErrorDialog();

        } else if (result == FingerprintHandler.RESULT.SUCCESS) {
            LOGV(TAG, "SUCCESS ");
            if(SendMassgeHandler != null) {
                SendMassgeHandler.removeMessages(MSG_SUCCESS_1SEC);
                SendMassgeHandler.removeMessages(MSG_FAIL_2SEC);
                // After one second the image goes back to the scan animation, and
                // setImage(ANIM_START) also restores the prompt text through setMode(mMode).
                SendMassgeHandler.sendEmptyMessageDelayed(MSG_SUCCESS_1SEC, 1000);
            }

            setImage(SUCCESS_IMG);
            enrolCount++;

            // For 4, drawEnrolStepImageView changes nothing and handleEnrolStep(4) requests
            // nothing.
            if (enrolCount <= 4) {
                drawEnrolStepImageView(enrolCount);
                handleEnrolStep(enrolCount);

                if(mFingerUtil.getFingerScanSound(this)) {
                    mEnrolSound.play(mSound, 1, 1, 0, 0, 1);
                }

                // At the last step both pending picture timers are removed, so the success picture
                // stays and setMode(mMode) does not reset the prompt.
                if (enrolCount == 4) {
                    LOGV(TAG, "OnEnrol() enrolCount:  " + enrolCount);
                    LOGV(TAG, "OnEnrol() fingerIndex:  " + fingerIndex);
                    if(SendMassgeHandler != null) {
                        SendMassgeHandler.removeMessages(MSG_SUCCESS_1SEC);
                        SendMassgeHandler.removeMessages(MSG_FAIL_2SEC);
                    }
                    setMode(TYPE_CHECK_REGISTER_FOUR);
                }
            }

        } else {
            // The failure picture is set before the result type is checked.
            setImage(FAIL_IMG);
            LOGV(TAG, "FAIL ");

            // IGNORE_NOTIFY takes back the count increment and asks for the same step again, with
            // no hint or timer. Example: count 3 goes to 4 on entry and back to 3 here.
            if (result == FingerprintHandler.RESULT.IGNORE_NOTIFY) {
                LOGV(TAG, "OnEnrol() RESULT.IGNORE_NOTIFY");
                if(count > 0) {
                    count--;
                }
                handleEnrolStep(enrolCount);
            } else {
                LOGV(TAG, "OnEnrol() count:  " + count + "   ,currentRegisterMode :" + currentRegisterMode);

                // count goes up once for every non-ignored callback, successes included. It is
                // cleared only in onCreate, by initFingersScanRegister or on return from help, so
                // a failure on or after the tenth attempt of a run opens the retry dialog. No
                // capture is requested at that point; the dialog's buttons restart from step 0.
                if (count >= 10) {
                    failedMaxRegisterDlg();
                } else {
                    // The failure hint stays for two seconds; then MSG_FAIL_2SEC restores the scan
                    // animation and, through setMode(mMode), the normal prompt.
                    if(SendMassgeHandler != null) {
                        SendMassgeHandler.removeMessages(MSG_SUCCESS_1SEC);
                        SendMassgeHandler.removeMessages(MSG_FAIL_2SEC);
                        SendMassgeHandler.sendEmptyMessageDelayed(MSG_FAIL_2SEC, 2000);
                    }

                    SpannableStringBuilder messageFail = new SpannableStringBuilder();
                    messageFail.delete( 0, messageFail.length() );

                    int msgTitleId = -1;
                    int msgSubId = -1;
                    int imgId = -1;
                    LOGV(TAG, "Fail Result :  " + result);
                    // Each result maps to a title, a subtitle and a detail picture. Several
                    // results share the skewness texts and the first picture; ALREADY_ENROLLED
                    // shows the mismatch texts.
                    switch (result) {

                    case SWIPE_TOO_FAST:
                        msgTitleId = R.string.txt_verify_error_toofast;
                        msgSubId = R.string.txt_verify_error_toofast_sub;
                        imgId = R.drawable.fingerprint_fail_03;
                        break;

                    case SWIPE_TOO_SLOW:
                        msgTitleId = R.string.txt_verify_error_tooslow;
                        msgSubId = R.string.txt_verify_error_tooslow_sub;
                        imgId = R.drawable.fingerprint_fail_05;
                        break;

                    case SHORT_SWIPE:
                        msgTitleId = R.string.txt_verify_error_short;
                        msgSubId = R.string.txt_verify_error_short_sub;
                        imgId = R.drawable.fingerprint_fail_02;
                        break;

                    case OUT_OF_SKEWNESS:
                        msgTitleId = R.string.txt_verify_error_skewness;
                        msgSubId = R.string.txt_verify_error_skewness_sub;
                        imgId = R.drawable.fingerprint_fail_01;
                        break;

                    case ALIGN_CENTER:
                        msgTitleId = R.string.txt_verify_error_align_center;
                        msgSubId = R.string.txt_verify_error_align_center_sub;
                        imgId = R.drawable.fingerprint_fail_04;
                        break;

                    case INVALID_FINGERPRINT:
                        msgTitleId = R.string.txt_verify_error_skewness;
                        msgSubId = R.string.txt_verify_error_skewness_sub;
                        imgId = R.drawable.fingerprint_fail_01;
                        break;

                    case IO_EXCEPTION:
                        msgTitleId = R.string.txt_verify_error_skewness;
                        msgSubId = R.string.txt_verify_error_skewness_sub;
                        imgId = R.drawable.fingerprint_fail_01;
                        break;

                    case OUT_OF_MEMORY:
                        msgTitleId = R.string.txt_verify_error_skewness;
                        msgSubId = R.string.txt_verify_error_skewness_sub;
                        imgId = R.drawable.fingerprint_fail_01;
                        break;

                    case ALREADY_ENROLLED:
                        msgTitleId = R.string.txt_verify_error_mismatch;
                        msgSubId = R.string.txt_verify_error_mismatch_sub;
                        imgId = R.drawable.fingerprint_fail_01;
                        break;

                    case DIFFERENT_FINGER:
                        msgTitleId = R.string.txt_verify_error_skewness;
                        msgSubId = R.string.txt_verify_error_skewness_sub;
                        imgId = R.drawable.fingerprint_fail_01;
                        break;

                    case IGNORE_NOTIFY:
                        break;

                    default:
                        msgTitleId = R.string.txt_verify_error_skewness;
                        msgSubId = R.string.txt_verify_error_skewness_sub;
                        imgId = R.drawable.fingerprint_fail_01;
                        break;
                    }

                    registerTV.setText(msgTitleId);
                    registerTVSub.setText(msgSubId);
                    imageFailDetail.setImageResource(imgId);
                    // The same step is requested again, so a failure never advances enrolCount.
                    handleEnrolStep(enrolCount);
                }
            }
        }
    }

    /**
     * Capture is cancelled first. With all four steps done, the user must confirm through
     * FingerScanCancelRegisterDialog, handled under REQUEST_CANCEL_REGISTER_DLG. Before that, the
     * screen just finishes with whatever result was last set, RESULT_CANCELED by default.
     */
    @Override
    public void onBackPressed() {
        LOGD(TAG, "onBackPressed()");

        if (requester != null) {
            if(requester.cancel()) {
                requester = null;
            }
        }

        if (enrolCount == 4) {
            Intent intent = new Intent();
            intent.putExtra(KEY_MODE_TYPE, mMode);
            intent.setClass(this, FingerScanCancelRegisterDialog.class);
            startActivityForResult(intent, REQUEST_CANCEL_REGISTER_DLG);
        } else {
            finish();
        }
    }

    /**
     * Handles two kinds of code. Entry modes set currentRegisterMode, reset the prompt and
     * buttons, and choose fingerIndex: the checks pick the lowest free slot, and the new-register
     * modes fix 0 or 5. Step codes change only prompt text, step images and buttons. Because
     * setImage(ANIM_START) calls this with mMode, the slot checks run again after every result
     * picture.
     */
    public void setMode(int type) {
        LOGD(TAG, "setMode = " + type);

        switch (type) {
        case TYPE_SETTINGS_REGISTER:
        case TYPE_SETTINGS_REGISTER_FOR_3RD_PARTY:
            currentRegisterMode = TYPE_SETTINGS_REGISTER;
            checkLeftFingerScanRegister();
            registerTV.setText(R.string.txt_register_try_scan);
            registerTVSub.setText(R.string.txt_register_try_scan_sub);
            successIV.setVisibility(View.GONE);
            cancelBtn.setVisibility(View.VISIBLE);
            helpBtn.setVisibility(View.VISIBLE);
            helpBtn.setEnabled(true);
            okBtn.setVisibility(View.GONE);
            break;

        case TYPE_SETTINGS_ADD_REGISTER_LEFT:
            currentRegisterMode = TYPE_SETTINGS_ADD_REGISTER_LEFT;
            checkLeftFingerScanRegister();
            registerTV.setText(R.string.txt_register_try_scan);
            registerTVSub.setText(R.string.txt_register_try_scan_sub);
            successIV.setVisibility(View.GONE);
            cancelBtn.setVisibility(View.VISIBLE);
            helpBtn.setVisibility(View.VISIBLE);
            helpBtn.setEnabled(true);
            okBtn.setVisibility(View.GONE);
            break;

        case TYPE_SETTINGS_ADD_REGISTER_RIGHT:
            currentRegisterMode = TYPE_SETTINGS_ADD_REGISTER_RIGHT;
            checkRightFingerScanRegister();
            registerTV.setText(R.string.txt_register_try_scan);
            registerTVSub.setText(R.string.txt_register_try_scan_sub);
            successIV.setVisibility(View.GONE);
            cancelBtn.setVisibility(View.VISIBLE);
            helpBtn.setVisibility(View.VISIBLE);
            helpBtn.setEnabled(true);
            okBtn.setVisibility(View.GONE);
            break;

        case TYPE_SETTINGS_NEW_REGISTER_LEFT:
            currentRegisterMode = TYPE_SETTINGS_NEW_REGISTER_LEFT;
            fingerIndex = 0;

            registerTV.setText(R.string.txt_register_try_scan);
            registerTVSub.setText(R.string.txt_register_try_scan_sub);
            successIV.setVisibility(View.GONE);
            cancelBtn.setVisibility(View.VISIBLE);
            helpBtn.setVisibility(View.VISIBLE);
            helpBtn.setEnabled(true);
            okBtn.setVisibility(View.GONE);
            break;

        case TYPE_SETTINGS_NEW_REGISTER_RIGHT:
            currentRegisterMode = TYPE_SETTINGS_NEW_REGISTER_RIGHT;
            fingerIndex = 5 ;

            registerTV.setText(R.string.txt_register_try_scan);
            registerTVSub.setText(R.string.txt_register_try_scan_sub);
            successIV.setVisibility(View.GONE);
            cancelBtn.setVisibility(View.VISIBLE);
            helpBtn.setVisibility(View.VISIBLE);
            helpBtn.setEnabled(true);
            okBtn.setVisibility(View.GONE);
            break;

        case TYPE_SETTINGS_RECOGNITION_RATE_LEFT:
            // Only the left recognition-rate mode also changes the window title.
            setTitle(R.string.popup_improve_recognition_rate_title);
            currentRegisterMode = TYPE_SETTINGS_RECOGNITION_RATE_LEFT;
            checkLeftFingerScanRegister();
            registerTV.setText(R.string.txt_improve_recognition_rate);
            registerTVSub.setText(R.string.txt_improve_recognition_rate_sub);
            successIV.setVisibility(View.GONE);
            cancelBtn.setVisibility(View.VISIBLE);
            helpBtn.setVisibility(View.VISIBLE);
            helpBtn.setEnabled(true);
            okBtn.setVisibility(View.GONE);
            break;

        case TYPE_SETTINGS_RECOGNITION_RATE_RIGHT:
            currentRegisterMode = TYPE_SETTINGS_RECOGNITION_RATE_RIGHT;
            checkRightFingerScanRegister();
            registerTV.setText(R.string.txt_improve_recognition_rate);
            registerTVSub.setText(R.string.txt_improve_recognition_rate_sub);
            successIV.setVisibility(View.GONE);
            cancelBtn.setVisibility(View.VISIBLE);
            helpBtn.setVisibility(View.VISIBLE);
            helpBtn.setEnabled(true);
            okBtn.setVisibility(View.GONE);
            break;

        case TYPE_GOOGLE_ACCOUNT_NEW_REGISTER:
            currentRegisterMode = TYPE_GOOGLE_ACCOUNT_NEW_REGISTER;
            fingerIndex = 0;
            registerTV.setText(R.string.txt_register_try_scan);
            registerTVSub.setText(R.string.txt_register_try_scan_sub);
            successIV.setVisibility(View.GONE);
            cancelBtn.setVisibility(View.VISIBLE);
            helpBtn.setVisibility(View.VISIBLE);
            helpBtn.setEnabled(true);
            okBtn.setVisibility(View.GONE);
            break;

        case TYPE_ACCESS_OTHER_APP:
        case TYPE_ACCESS_OTHER_APP_ADD_REGISTER:
            currentRegisterMode = TYPE_ACCESS_OTHER_APP;
            checkLeftFingerScanRegister();
            registerTV.setText(R.string.txt_register_try_scan);
            registerTVSub.setText(R.string.txt_register_try_scan_sub);
            successIV.setVisibility(View.GONE);
            cancelBtn.setVisibility(View.VISIBLE);
            helpBtn.setVisibility(View.VISIBLE);
            helpBtn.setEnabled(true);
            okBtn.setVisibility(View.GONE);
            break;

        case TYPE_CHECK_REGISTER_NONE:
            checkIV_1.setImageResource(R.drawable.fingerprint_add_nor_num01);
            checkIV_2.setImageResource(R.drawable.fingerprint_add_nor_num02);
            checkIV_3.setImageResource(R.drawable.fingerprint_add_nor_num03);
            checkIV_4.setImageResource(R.drawable.fingerprint_add_nor_num04);
            break;

        case TYPE_CHECK_REGISTER_ONE:
            registerTV.setText(R.string.txt_register_try_scan_success_title);
            registerTVSub.setText("");
            checkIV_1.setImageResource(R.drawable.fingerprint_add_num01);
            checkIV_2.setImageResource(R.drawable.fingerprint_add_nor_num02);
            checkIV_3.setImageResource(R.drawable.fingerprint_add_nor_num03);
            checkIV_4.setImageResource(R.drawable.fingerprint_add_nor_num04);
            cancelBtn.setVisibility(View.VISIBLE);
            helpBtn.setVisibility(View.VISIBLE);
            helpBtn.setEnabled(true);
            okBtn.setVisibility(View.GONE);
            break;

        case TYPE_CHECK_REGISTER_TWO:
            registerTV.setText(R.string.txt_register_try_scan_success_title);
            registerTVSub.setText("");
            checkIV_1.setImageResource(R.drawable.fingerprint_add_num01);
            checkIV_2.setImageResource(R.drawable.fingerprint_add_num02);
            checkIV_3.setImageResource(R.drawable.fingerprint_add_nor_num03);
            checkIV_4.setImageResource(R.drawable.fingerprint_add_nor_num04);
            cancelBtn.setVisibility(View.VISIBLE);
            helpBtn.setVisibility(View.VISIBLE);
            helpBtn.setEnabled(true);
            okBtn.setVisibility(View.GONE);
            break;

        case TYPE_CHECK_REGISTER_THREE:
            registerTV.setText(R.string.txt_register_try_scan_success_title);
            registerTVSub.setText("");
            checkIV_1.setImageResource(R.drawable.fingerprint_add_num01);
            checkIV_2.setImageResource(R.drawable.fingerprint_add_num02);
            checkIV_3.setImageResource(R.drawable.fingerprint_add_num03);
            checkIV_4.setImageResource(R.drawable.fingerprint_add_nor_num04);
            cancelBtn.setVisibility(View.VISIBLE);
            helpBtn.setVisibility(View.VISIBLE);
            helpBtn.setEnabled(true);
            okBtn.setVisibility(View.GONE);
            break;

        case TYPE_CHECK_REGISTER_FOUR:
            // Modes 10, 11 and 37 show the success title with a subtitle; every other mode shows
            // the popup success title alone. OK then replaces cancel and help, and pause mode
            // stops capture.
            if(mMode == TYPE_SETTINGS_REGISTER || mMode == TYPE_GOOGLE_ACCOUNT_NEW_REGISTER
                || mMode == TYPE_SETTINGS_REGISTER_FOR_3RD_PARTY) {
                registerTV.setText(R.string.txt_register_try_scan_success_title);
                registerTVSub.setText(R.string.txt_register_try_scan_success_sub);
            } else {
                registerTV.setText(R.string.popup_register_success_message_title);
                registerTVSub.setText("");
            }
            checkIV_1.setImageResource(R.drawable.fingerprint_add_num01);
            checkIV_2.setImageResource(R.drawable.fingerprint_add_num02);
            checkIV_3.setImageResource(R.drawable.fingerprint_add_num03);
            checkIV_4.setImageResource(R.drawable.fingerprint_add_num04);
            successIV.setVisibility(View.VISIBLE);

            cancelBtn.setVisibility(View.GONE);
            helpBtn.setVisibility(View.GONE);
            dividerView.setVisibility(View.GONE);
            okBtn.setVisibility(View.VISIBLE);
            setFingerScanPauseMode();
            break;

        case TYPE_CHECK_REGISTER_MISSMATCH:
            registerTV.setText(R.string.txt_register_mismatch);
            registerTVSub.setText(R.string.txt_register_mismatch_sub);
            break;

        case TYPE_CHECK_REGISTER_FAIL:

            registerTV.setText(R.string.txt_register_fail);
            registerTVSub.setText(R.string.txt_register_fail_sub);
            break;
        }
    }

    /**
     * Switches among the scan animation, the success background and the failure pictures by
     * toggling four views. ANIM_START stops the previous animation, loads the animation resource
     * as a fresh background each time, and replays mMode through setMode to restore the prompt.
     */
    private void setImage(int type) {
        LOGD(TAG, "setImage() type :" + type);

        switch (type) {
        case ANIM_START:
            fingerprintBG.setVisibility(View.GONE);
            imageScanAnimView.setVisibility(View.VISIBLE);
            imageFailBg.setVisibility(View.GONE);
            imageFailDetail.setVisibility(View.GONE);
            if(scanFrame != null) {
                scanFrame.stop();
            }
            imageScanAnimView.setBackgroundResource(R.anim.enrol_anim);
            // getBackground is read after setBackgroundResource to obtain the new
            // AnimationDrawable that start() runs.
            scanFrame = (AnimationDrawable) imageScanAnimView.getBackground();
            scanFrame.start();
            setMode(mMode);
            break;

        case SUCCESS_IMG:
            fingerprintBG.setVisibility(View.VISIBLE);
            imageScanAnimView.setVisibility(View.GONE);
            imageFailBg.setVisibility(View.GONE);
            imageFailDetail.setVisibility(View.GONE);
            if(scanFrame != null) {
                scanFrame.stop();
            }
            break;

        case FAIL_IMG:
            fingerprintBG.setVisibility(View.GONE);
            imageScanAnimView.setVisibility(View.GONE);
            imageFailBg.setVisibility(View.VISIBLE);
            imageFailDetail.setVisibility(View.VISIBLE);
            if(scanFrame != null) {
                scanFrame.stop();
            }
            break;
        }
    }

    /**
     * Shown for an invalid file format. OK and cancel restart from step 0 at once. Help opens
     * FingerScanHelpActivity for a result, and REQUEST_HELP resets the counters on return before
     * onResume requests step 0.
     */
    public void showErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.popup_register_fail_title);
        builder.setMessage(R.string.popup_register_fail_invalid_msg);
        builder.setPositiveButton(R.string.btn_fingerscan_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LOGV(TAG, "showErrorDialog() ok");
                initFingersScanRegister();
                dialog.dismiss();
            }
        })

        .setNegativeButton(R.string.fingerscan_help, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                LOGV(TAG, "showErrorDialog() help");
                Intent helpIntent = new Intent();
                helpIntent.setClass(mContext, FingerScanHelpActivity.class);
                startActivityForResult(helpIntent, REQUEST_HELP);

                dialog.dismiss();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                LOGV(TAG, "showErrorDialog() cancel");
                initFingersScanRegister();
                dialog.dismiss();
            }
        });

        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Retry-limit dialog, kept in retryDialog, which onResume checks so no capture starts behind
     * it. While charging over AC or USB, an extra custom view is added. OK and cancel restart from
     * step 0, and help goes through REQUEST_HELP like the error dialog.
     */
    public void failedMaxRegisterDlg() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        if(isConnected(mContext)) {
            View dialog_custom_sub = this.getLayoutInflater().inflate(R.layout.layout_register_usb_dialog, null);
            builder.setView(dialog_custom_sub);
        }

        builder.setTitle(mContext.getString(R.string.popup_register_fail_title));
        builder.setMessage(mContext.getString(R.string.popup_register_fail_message));
        builder.setPositiveButton(R.string.btn_fingerscan_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                initFingersScanRegister();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.fingerscan_help, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LOGV(TAG, "onListItemClick() fingerscan_help_settings");

                Intent helpIntent = new Intent();
                helpIntent.setClass(mContext, FingerScanHelpActivity.class);
                startActivityForResult(helpIntent, REQUEST_HELP);

                dialog.dismiss();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                initFingersScanRegister();
                dialog.dismiss();
            }
        });

        retryDialog = builder.create();
        retryDialog.show();
        // mWindos stays the activity's window, so onPause and setFingerScanPauseMode still clear it.
        RearTouch.setRearTouchDisable(retryDialog.getWindow(), true);
    }

    /**
     * The row is deleted only when the handler reports the template deleted, so a failed delete
     * leaves both in place.
     */
    public void removeFingerPrintIndex(int index) {
        LOGD(TAG, "removeFingerPrintIndex() index :" + index);
        if (!fingerprintHandler.requestDeleteTemplate(index)) {
            LOGV(TAG, "DIALOG_ITEM_REMOVE fingerIndex : " + index);
        } else {
            LOGV(TAG, "requestDeleteTemplate = true   getContentResolver().delete");
            getContentResolver().delete(ContentUris.withAppendedId(FingerprintHandler.TEMPLATE_URI, index), null, null);
        }
    }

    /**
     * Deletes every stored index, template first and row second, as removeFingerPrintIndex does;
     * the indices arrive as strings and are parsed one by one.
     */
    public void removeFingerPrint() {
        LOGD(TAG, "removeFingerPrint() ");

        ArrayList<String> indexArray = mFingerUtil.getFingerScanIndexArray(mContext);

        int index;

        for(int i=0; i<indexArray.size(); i++) {
            index= Integer.parseInt(indexArray.get(i));
            LOGV(TAG, "index: " +index);

            LOGV(TAG, "DIALOG_ITEM_REMOVE fingerIndex : " + index);
            if (!fingerprintHandler.requestDeleteTemplate(index)) {
                LOGV(TAG, "requestDeleteTemplate = false");
            } else {
                LOGV(TAG, "requestDeleteTemplate = true   getContentResolver().delete");
                getContentResolver().delete(ContentUris.withAppendedId(FingerprintHandler.TEMPLATE_URI, index), null, null);
            }
        }
    }

    /**
     * Keeps slot 0, the slot TYPE_SETTINGS_NEW_REGISTER_LEFT enrolled, and deletes stored slots 1
     * to 9. Example: stored 0, 3 and 7 leaves 0.
     */
    public void removeLeftRecognitionRate() {
        LOGD(TAG, "removeLeftRecognitionRate() ");

        ArrayList<String> indexArray = mFingerUtil.getFingerScanIndexArray(mContext);

        int index;

        for(int i=0; i<indexArray.size(); i++) {
            index= Integer.parseInt(indexArray.get(i));
            LOGV(TAG, "index : " +index + " , i :" + i);
            if(index > 0 && index < 10) {
                removeFingerPrintIndex(index);
            }
        }
    }

    /**
     * Keeps slot 5, the slot TYPE_SETTINGS_NEW_REGISTER_RIGHT enrolled, and deletes stored slots 0
     * to 4 and 6 to 9. Example: stored 1, 5 and 8 leaves 5.
     */
    public void removeRightRecognitionRate() {
        LOGD(TAG, "removeRightRecognitionRate() ");

        ArrayList<String> indexArray = mFingerUtil.getFingerScanIndexArray(mContext);

        int index;

        for(int i=0; i<indexArray.size(); i++) {
            index= Integer.parseInt(indexArray.get(i));
            LOGV(TAG, "index : " +index + " , i :" + i);

            if((index >=0 && index < 5) || (index > 5 && index < 10)) {
                removeFingerPrintIndex(index);
            }
        }
    }

    /**
     * Marks stored slots below 5 as used and sets fingerIndex to the lowest free one among 0 to 4.
     * Example: stored 0, 1, 3 and 6 gives 2. When all five are used, fingerIndex keeps its
     * previous value.
     */
    public void checkLeftFingerScanRegister() {
        LOGD(TAG, "checkLeftFingerScanRegister() ");
        ArrayList<String> indexArray = mFingerUtil.getFingerScanIndexArray(mContext);
        int size = 5;
        int index = INVALID_POSITION ;
        int [] fingerIndexForm = new int[size];

        for(int i=0; i<indexArray.size(); i++) {
            index= Integer.parseInt(indexArray.get(i));
            LOGV(TAG, "index : " +index + " , i :" + i);
            if(index < size) {
                fingerIndexForm[index] = 1;
            }
        }

        for(int checkIndex = 0; checkIndex<fingerIndexForm.length; checkIndex++) {
            LOGV(TAG, "checkIndex : " + checkIndex);
            if(fingerIndexForm[checkIndex] == 0) {
                LOGV(TAG, "fingerIndexForm[checkIndex] == 0  :" + checkIndex);
                fingerIndex = checkIndex;
                break;
            }
        }

        if (fingerIndex == -1) {
            LOGV(TAG, "MAX LEFT INDEX");
        }
        LOGV(TAG, "fingerIndex:" +fingerIndex);
    }

    /**
     * Does the same for 5 to 9: each stored index of 5 or more marks position index minus 5, and
     * the lowest free position plus 5 becomes fingerIndex. Example: stored 2, 5 and 6 gives 7.
     */
    public void checkRightFingerScanRegister() {
        LOGD(TAG, "checRightFingerScanRegister() ");
        ArrayList<String> indexArray = mFingerUtil.getFingerScanIndexArray(mContext);
        int size = 5;
        int index = INVALID_POSITION ;
        int [] fingerIndexForm = new int[size];

        for(int i=0; i<indexArray.size(); i++) {
            index= Integer.parseInt(indexArray.get(i));
            LOGV(TAG, "index : " +index +  " , i :" + i);
            if(index >= size) {
                fingerIndexForm[index-size] = 1;
            }
        }

        for(int checkIndex = 0; checkIndex<fingerIndexForm.length; checkIndex++) {
            LOGV(TAG, "checkIndex : " + checkIndex);
            if(fingerIndexForm[checkIndex] == 0) {
                LOGV(TAG, "fingerIndexForm[checkIndex] == 0  :" + checkIndex + size);
                fingerIndex = checkIndex + size;
                break;
            }
        }

        if (fingerIndex == -1) {
            LOGV(TAG, "MAX RIGHT INDEX");
        }
        LOGV(TAG, "fingerIndex:" +fingerIndex);
    }

    /**
     * Main-thread timers. MSG_CPU_CONTROL releases and retakes the performance lock and posts
     * itself again every ten minutes. MSG_FORCE_FINISH ends the screen, and
     * MSG_FORCE_FINISH_RESTART moves the pending finish two minutes ahead.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch(msg.what) {
            case MSG_CPU_CONTROL:
                if (mPerf == null) {
                    mPerf = new Performance();
                }
                mPerf.perfLockRelease();
                mPerf.perfLockAcquire(CPU_CONTROL_TIMER, new int[]{0x00000704});
                this.sendEmptyMessageDelayed(MSG_CPU_CONTROL, CPU_CONTROL_TIMER);
                break;

            case MSG_FORCE_FINISH:
                finish();
                break;

            case MSG_FORCE_FINISH_RESTART:
                mHandler.removeMessages(MSG_FORCE_FINISH);
                mHandler.sendEmptyMessageDelayed(MSG_FORCE_FINISH, FORCE_FINISH_TIMER);
                break;
            }
        }
    };

    /**
     * Both messages bring back the scan animation; only the delay they were posted with differs.
     */
    private Handler SendMassgeHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch(msg.what) {

            case MSG_SUCCESS_1SEC:
                LOGD(TAG, "MSG_SUCCESS_1SEC");
                setImage(ANIM_START);
                break;
            case MSG_FAIL_2SEC:
                LOGD(TAG, "MSG_FAIL_2SEC");
                setImage(ANIM_START);
                break;
            }
        }
    };

    /**
     * Stops capture but keeps the screen: the pending request is cancelled, rear touch is
     * re-enabled, capture mode is turned off, the lock is released and the finish timer is
     * removed, so the two-minute timer cannot close a finished screen. Navigation mode and
     * receivers are left to onPause.
     */
    private void setFingerScanPauseMode() {
        LOGV(TAG, "setFingerScanPauseMode() ");

        if (requester != null) {
            if(requester.cancel()) {
                requester = null;
            }
        }
        RearTouch.setRearTouchDisable(mWindos, false);
        FingerprintHandler.setImageCaptureMode(false);
        if(mPerf != null) {
            mPerf.perfLockRelease();
        }

        if(mHandler.hasMessages(MSG_FORCE_FINISH)) {
            mHandler.removeMessages(MSG_FORCE_FINISH);
        }
    }

    /**
     * Lid broadcasts: closed, or no value extra, cancels the pending capture; open requests the
     * current step again, which requests nothing once enrolCount is 4. Registered only between
     * onResume and onPause.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(ACTION_LID_SWITCH.equals(intent.getAction())) {
                flipState = intent.getBooleanExtra("value", FLIP_CLOSED);
                LOGD(TAG, " onReceive()   ACTION_LID_SWITCH = " + flipState);

                if(!flipState) {
                    if (requester != null) {
                        if(requester.cancel()) {
                            requester = null;
                        }
                    }
                } else {
                    handleEnrolStep(enrolCount);
                }
            }
        }
    };

    /**
     * Called from onCreate before onResume fetches the window manager, so it looks the service up
     * itself. Hall state 0 means closed; on a RemoteException, flipState keeps its value.
     */
    private void setCurrentFlipState() {
        if(winManager == null) {
            winManager = IWindowManager.Stub.asInterface(ServiceManager.getService("window"));
        }

        try {
            int lidState = winManager.getHallICState();
            if(lidState == 0) {
                flipState = FLIP_CLOSED;
            } else {
                flipState = FLIP_OPEN;
            }

            LOGD(TAG, "flipState = " + flipState);
        } catch (RemoteException e) {
        }
    }

    /**
     * Writes the row for fingerIndex with _type 1: an existing row is updated, otherwise one is
     * inserted at the id URI. Returns the updated row count, 1 for a successful insert, or 0. The
     * cursor is local, shadows the field and is closed before returning, so the observed cursor is
     * untouched.
     */
    private int insertDB() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("_type", 1);

        Cursor managedCursor = mContext.getContentResolver().query(FingerprintHandler.TEMPLATE_URI,
                new String[] { "_type", "_finger_index", "_component_name" },
                "_finger_index=?",
                new String[]{ String.valueOf(fingerIndex) }, null);

        int isInsert = 0;

        if (managedCursor != null && managedCursor.getCount() != 0) {
            LOGE(TAG, "managedCursor.getCount() != 0");
            isInsert = getContentResolver().update(ContentUris.withAppendedId(FingerprintHandler.TEMPLATE_URI, fingerIndex), contentValues,
                    "_finger_index=?", new String[] { String.valueOf(fingerIndex) });
        } else {
            LOGE(TAG, "managedCursor == null || managedCursor.getCount() == 0");
            Uri uri = ContentUris.withAppendedId(FingerprintHandler.TEMPLATE_URI, fingerIndex);
            Uri row = getContentResolver().insert(uri, contentValues);
            if (row != null) {
                isInsert = 1;
            }
        }

        if (managedCursor != null) {
            managedCursor.close();
        }
        return isInsert;
    }

    /**
     * Any broadcast matching the bumper filter ends the screen with RESULT_BUMPER_OFF.
     */
    BroadcastReceiver mBumperStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            LOGV(TAG, "intent.getAction() - " + intent.getAction());
            interrupted();
            finish();
        }
    };

    /**
     * The caller receives RESULT_BUMPER_OFF as the result code. Called from onResume when the
     * bumper is off and from mBumperStateReceiver.
     */
    public void interrupted() {
        LOGV(TAG, "interrupted() - FingerScanUtil.RESULT_BUMPER_OFF");
        setResult(FingerScanUtil.RESULT_BUMPER_OFF);
        finish();
    }
}
