/*
 * Runs fingerprint verification as a started service, driven by three intent actions: a
 * verification request, a lock-screen swipe test and a cancel. Each request supplies a callback
 * Messenger. Sensor callbacks from the fingerprint handler are turned into Message codes (finger
 * present, scanning, scanned, process, result, finger leave) and sent to it. A system property
 * marks a non-lock-screen request as running, so a second such request is turned away with
 * USER_CANCEL while one is active. initFingerprint powers the sensor, enables image capture and
 * takes a performance lock; releaseFingerprint undoes these. onDestroy chooses which final result,
 * if any, to report from the lock-screen flags.
 */
package com.almero.app.fingerscan.service;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.util.Log;
import android.widget.Toast;

import com.crucialtec.biometric.FingerprintHandler;
import com.crucialtec.biometric.FingerprintHandler.OnSwipeTestEventListener;
import com.crucialtec.biometric.FingerprintHandler.OnVerifyEventListener;
import com.crucialtec.biometric.FingerprintHandler.RESULT;
import com.crucialtec.biometric.FingerprintHandler.Requester;
import com.almero.app.fingerscan.R;
import com.almero.app.fingerscan.utils.FingerScanUtil;

import org.codeaurora.Performance;

public class BTPService extends Service implements OnVerifyEventListener, OnSwipeTestEventListener{

	private final String TAG = BTPService.class.getSimpleName();
	/**
	 * These are the what codes the client receives. PUBLISH_VERIFY carries the RESULT ordinal in
	 * arg1 and, for verification, the matched finger index in arg2.
	 */
	private final int PUBLISH_FINGER_PRESENT   = 0x1000;// 4096
	private final int PUBLISH_FINGER_SCANNING  = 0x1001;
	private final int PUBLISH_FINGER_SCANNED   = 0x1002;
	private final int PUBLISH_PROCESS          = 0x1003;
	private final int PUBLISH_VERIFY           = 0x1004;
	private final int PUBLISH_FINGER_LEAVE     = 0x1008;
	private final int RESULT_IGNORE_NOTIFY     = -50020;
	/**
	 * Timeout passed to perfLockAcquire each time initFingerprint runs.
	 */
	private final int CPU_CONTROL_TIMER    = 120000;
	private FingerprintHandler fingerprintHandler;
	private final String ACTION_VERIFICATION = "btp.intent.action.verification";
	private final String ACTION_LOCKSCREEN_VERIFICATION = "btp.intent.action.lockscreen.verification";
	private final String ACTION_CANCEL = "btp.intent.action.cancel";
	private Requester requester = null;
	private Messenger messenger = null;
	private Messenger backUpMessenger = null;
	private FingerScanUtil mFingerUtil;
	private Context mContext;
	/**
	 * A single alpha-only image buffer the handler fills during capture. The same instance is
	 * reused across requests and placed in every scanning and scanned bundle.
	 */
	private Bitmap capturedBitmap = Bitmap.createBitmap(500, 500, Config.ALPHA_8);
	/**
	 * Set true only when isRunning finds the service property at "1". onDestroy uses it to report
	 * RETRY_SECRET_MODE.
	 */
	private boolean isRunningState = false;
	/**
	 * Both properties hold "1" while active. This service writes only the service key; the UI key
	 * is only read.
	 */
	String KEY_RUNNING_SERVICE  ="persist.finger.running.service";
	String KEY_RUNNING_UI  ="persist.finger.running.ui";
	/**
	 * lockFingerService marks a lock-screen request, and FingerService is always set to its
	 * opposite. lockServiceStop comes from the cancel intent's lock-screen extra.
	 */
	boolean lockFingerService=false;
	boolean lockServiceStop=false;
	boolean FingerService=false;

    private Performance mPerf;

	private final void LOGD(String tag, String msg) {
		FingerScanUtil.LOGD(tag, msg);
	}

	private final void LOGV(String tag, String msg) {
		FingerScanUtil.LOGV(tag, msg);
	}

	private final void LOGE(String tag, String msg) {
		FingerScanUtil.LOGE(tag, msg);
	}

	@Override
	public void onCreate() {
		LOGD(TAG, "onCreate()");
		super.onCreate();
		mContext = this;
		mFingerUtil = new FingerScanUtil(mContext);
		isRunningState = false;
		mPerf = new Performance();
		LOGE(TAG, "onCreate() new Performance()");
	}

	@Override
	public void onDestroy() {
		LOGD(TAG, "onDestroy() :"+isRunningState);
		LOGE(TAG, "onDestroy() lockFingerService :"+lockFingerService);
		LOGE(TAG, "onDestroy() lockServiceStop :"+lockServiceStop);
		LOGE(TAG, "onDestroy() FingerService :"+FingerService);
		// The branches are checked in order and the first match wins. Case 1, a lock-screen
		// request with a lock-screen cancel: release quietly. Case 2, a lock-screen request
		// without that cancel: report RETRY. Case 3, a normal request cancelled from the lock
		// screen: report RETRY. Case 4, a rejected busy request: report RETRY_SECRET_MODE.
		// Otherwise: just clear the property.
		if(lockFingerService && lockServiceStop){
			SystemProperties.set(KEY_RUNNING_SERVICE, "0");
			releaseFingerprint();
		}else if(lockFingerService && !lockServiceStop){
			LOGD(TAG, "onDestroy() lockServic  RETRY" );
			Message message = Message.obtain(null, PUBLISH_VERIFY);
			message.arg1 = RESULT.RETRY.ordinal();
			LOGD(TAG, "onDestroy() RETRY " + message.arg1);
			sendMessage(message);
			releaseFingerprint();
		}else if( !lockFingerService && FingerService && lockServiceStop){
			Message message = Message.obtain(null, PUBLISH_VERIFY);
			message.arg1 = RESULT.RETRY.ordinal();
			LOGD(TAG, "onDestroy() RETRY " + message.arg1);
			sendMessage(message);
			releaseFingerprint();
		}else if(isRunningState){
			Log.v(TAG, "isRunningState " + isRunningState);
			isRunningState = false;
			SystemProperties.set(KEY_RUNNING_SERVICE, "0");
			Message message = Message.obtain(null, PUBLISH_VERIFY);
			message.arg1 = RESULT.RETRY_SECRET_MODE.ordinal();
			LOGD(TAG, "onDestroy() secretMode " + message.arg1);
			if(messenger != null){
				try {
					messenger.send(message);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			releaseFingerprint();
		}else{
			SystemProperties.set(KEY_RUNNING_SERVICE, "0");
			releaseFingerprint();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		LOGD(TAG, "onBind()");
		// Binding is not offered; clients talk only through start intents and the Messenger they
		// pass in.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		LOGD(TAG, "onStartCommand() = " + (intent != null ? intent.getAction() : null));

		if(intent != null){

			// Cancel releases the performance lock, clears the running property and records
			// whether the lock screen asked for the stop. The requester is dropped only if
			// cancel() succeeds.
			if(ACTION_CANCEL.equals(intent.getAction())){

                /*Performance Lock release*/
                if(mPerf != null){
                    mPerf.perfLockRelease();
                }

				SystemProperties.set(KEY_RUNNING_SERVICE, "0");
				lockServiceStop = intent.getBooleanExtra("lockscreen_cancelservice", false);
				if(requester != null){
					if(requester.cancel()){
						requester = null;
					}
				}
				return START_REDELIVER_INTENT;

			}else if(ACTION_VERIFICATION.equals(intent.getAction())){

				// Template sync needs a handler left over from an earlier request. A DB_COUNT of
				// -1 means the caller sent no database state.
				if(fingerprintHandler != null){
					int dbCount = intent.getIntExtra("DB_COUNT", -1);
					if(dbCount != -1){
						int[] dbEnrolIndex = intent.getIntArrayExtra("DB_FINGER_ARRAY");

						boolean ret = syncDBNTemplate(dbEnrolIndex, dbCount);
						if(!ret){
							return START_REDELIVER_INTENT;
						}
					}
				}

				// keep the previous messenger so it can be restored if this request is rejected
				backUpMessenger = messenger;
				// The new caller's Messenger is installed before the busy check, so a USER_CANCEL
				// rejection reaches the new caller. The previous Messenger is restored afterwards.
				messenger = intent.getParcelableExtra("callbackMessenger");
				
				lockFingerService = intent.getBooleanExtra("lockscreen_fingerservice", false); 
				LOGE(TAG, "lockFingerService:"+lockFingerService);
				if(lockFingerService)FingerService=false;
				else FingerService=true;

				if(!lockFingerService){
					// Only non-lock-screen requests are checked for a busy service or UI.
					// Lock-screen requests always proceed.
					if(isRunning()){
						KeyguardManager km;
						km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
						// The busy toast is skipped while the keyguard restricts input. The
						// USER_CANCEL message is still sent.
						boolean checkLockScreen = km.inKeyguardRestrictedInputMode();
						if(!checkLockScreen){
							Toast.makeText(mFingerUtil.getAlmeroContext(mContext), getResources().getString(R.string.txt_is_running_service), Toast.LENGTH_LONG).show();
						}
						Message message = Message.obtain(null, PUBLISH_VERIFY);
						message.arg1 = RESULT.USER_CANCEL.ordinal();
						sendMessage(message);
						messenger = backUpMessenger;
						return START_REDELIVER_INTENT;
					}
				}

				// Every accepted request builds a fresh handler and acquires the performance lock
				// again.
				initFingerprint();

				if(!lockFingerService){SystemProperties.set(KEY_RUNNING_SERVICE, "1");}
				if(messenger != null){
					// Verification starts only when a Messenger is present. If the handler returns
					// no requester, UNKNOWN_ERROR is reported right away.
					requester = fingerprintHandler.requestVerify(this, capturedBitmap);
					if(requester == null){
						Message message = Message.obtain(null, PUBLISH_VERIFY);
						message.arg1 = RESULT.UNKNOWN_ERROR.ordinal();
						sendMessage(message);
					}
				}
				return START_REDELIVER_INTENT;

			}else if(ACTION_LOCKSCREEN_VERIFICATION.equals(intent.getAction())){
				
				// The lock-screen action always forces lockFingerService to true, which leaves
				// FingerService false.
				lockFingerService = true;
				if(lockFingerService)FingerService=false;
				else FingerService=true;

				LOGV(TAG, "LockScreen Verify");
				
				// Any pending request is cancelled first. The performance lock is released here
				// because initFingerprint acquires it again.
				if(requester != null && requester.cancel()) requester = null;
				mPerf.perfLockRelease();
					initFingerprint();
					
				messenger = intent.getParcelableExtra("callbackMessenger");

				if(messenger != null){
					LOGV(TAG, "Call request verify");
					// This starts a swipe test rather than a verify, so its results arrive through
					// OnSwipeTest with no finger index.
					requester = fingerprintHandler.requestSwipeTest(this, capturedBitmap);
				}

				return START_REDELIVER_INTENT;
			}
		}

		// Reached for a null intent or an unknown action. The service stops itself only when no
		// client Messenger is registered.
		if(messenger == null){
            SystemProperties.set(KEY_RUNNING_SERVICE, "0");
			stopSelf();
		}

		return START_NOT_STICKY;
	}

    /**
     * Removes sensor templates the database does not know about. The handler fills up to 10
     * enrolled indices, with -1 marking an empty slot. Example: sensor [2,5,-1,...] and database
     * [2,...] deletes template 5. dbEnrolIndex must have at least 10 entries.
     */
    private boolean setSyncDBNTemplate(int[] dbEnrolIndex){
		int[] matchedFingerprints = new int[10];

		fingerprintHandler.getEnrolledFingerList(matchedFingerprints, 10);
		for (int templateCnt = 0; templateCnt < 10;templateCnt++) {

			boolean bExist = false;
            if(matchedFingerprints[templateCnt] != -1){
                for (int dbCnt = 0; dbCnt < 10;dbCnt++) {
                    if (dbEnrolIndex[dbCnt] == matchedFingerprints[templateCnt]) {
                        bExist = true;
                        break;
                    }
                }
                if(!bExist){
                    fingerprintHandler.requestDeleteTemplate(matchedFingerprints[templateCnt]);
                }
            }
		}

		return true;
	}

	/**
	 * Only the counts are compared, so equal counts skip the sync even if the indices differ.
	 * After a sync the requester reference is cleared.
	 */
	private boolean syncDBNTemplate(int[] dbEnrolIndex, int dbCount){
		boolean bTemp = true;

		int templateCount = fingerprintHandler.getTemplateCount();
		Log.d(TAG, "templateCount : " + templateCount + " dbCount : "+ dbCount);

		if(dbCount == templateCount){
			bTemp = true;
		}else{

			bTemp = setSyncDBNTemplate(dbEnrolIndex);
			requester = null;
		}

		return bTemp;
	}

    /**
     * The service key is checked before the UI key. Example: service "1" gives true with
     * isRunningState true. Service "0" and UI "1" gives true with isRunningState false. Both "0"
     * gives false.
     */
    private boolean isRunning(){
	
        boolean ret = false;
        String isRunningService = SystemProperties.get(KEY_RUNNING_SERVICE, "0");
        String isRunningUi = SystemProperties.get(KEY_RUNNING_UI, "0");

		LOGV(TAG, "TEST isRunningService :" + isRunningService);
		LOGV(TAG, "TEST isRunningUi :" + isRunningUi);

		if(isRunningService.equals("1")) {
			ret = true;
			isRunningState = true;
			Log.v(TAG, "return true");
		}else if(isRunningUi.equals("1")){
			ret = true;
			isRunningState = false;
		}else{
			ret = false;
			Log.v(TAG, "return false");
		}
		return ret;
    }

	private void initFingerprint(){
		/*Create FingerPrint Class*/
		fingerprintHandler = new FingerprintHandler(this);

		/*Sensor ON */
		if(FingerprintHandler.sensorStatus() != true){
			LOGD(TAG, "Turn on the Sensor in BTPService");
			FingerprintHandler.enableSensor();
		}

        /*Set Capture Mode*/
		FingerprintHandler.setImageCaptureMode(true);

        /*Performance Lock*/
        mPerf.perfLockAcquire(CPU_CONTROL_TIMER, new int[]{1796});
        LOGE(TAG, "perfLockAcquire set");
	}

	private void releaseFingerprint(){
		// The requester is cleared only when cancel() succeeds; otherwise the reference is kept.
		if(requester != null){
			if(requester.cancel()){
				requester = null;
			}
		}

		if(fingerprintHandler != null){
			LOGV(TAG, "fingerprintHandler is not null!!");

			/*Set Capture Mode*/
			FingerprintHandler.setImageCaptureMode(false);
			
            // After capture mode is turned off, the utility reapplies the current navigation mode.
            mFingerUtil.setCurrentNaviMode(this);

			fingerprintHandler = null;
		}
        
        /*Performance Lock release*/
        if(mPerf != null){
            mPerf.perfLockRelease();
        }
	}

	@Override
	public void OnFingerPresent() {
		LOGD(TAG, "OnFingerPresent()");
		// Progress callbacks are forwarded only while a request is active. A cleared requester
		// silences them.
		if (requester != null) {
			Message message = Message.obtain(null, PUBLISH_FINGER_PRESENT);
			sendMessage(message);
		}
	}

	@Override
	public void OnFingerCaptureInit() {
	}

	@Override
	public void OnFingerScanning(int percent_step, int process_percent) {
		LOGD(TAG, "OnFingerScanning()");
		if (requester != null) {
			Bundle bundle = new Bundle();
			bundle.putParcelable("capturedBitmap", capturedBitmap);
			// The two progress values travel as the x and y of a Point. OnFingerScanned packs its
			// four metrics into a Rect's left, top, right and bottom, and clients must unpack them
			// the same way.
			bundle.putParcelable("point", new Point(percent_step, process_percent));
			Message message = Message.obtain(null, PUBLISH_FINGER_SCANNING, bundle);
			sendMessage(message);
		}
	}

	@Override
	public void OnFingerScanned(int finger_area, int middle, int average,
			int stable) {

		LOGD(TAG, "OnFingerScanned()");
		if (requester != null) {
			Bundle bundle = new Bundle();
			bundle.putParcelable("capturedBitmap", capturedBitmap);
			bundle.putParcelable("rect", new Rect(finger_area, middle, average,stable));
			Message message = Message.obtain(null, PUBLISH_FINGER_SCANNED, bundle);
			sendMessage(message);
		}
	}

	@Override
	public void OnProcess() {
		LOGD(TAG, "OnProcess()");
		if (requester != null) {
			Message message = Message.obtain(null, PUBLISH_PROCESS);
			sendMessage(message);
		}
	}

	/**
	 * Unlike the other callbacks, this one sends whenever a Messenger exists, even with no active
	 * request.
	 */
	public void OnFingerLeave() {
		LOGD(TAG, "OnFingerLeave()");
		Message message = Message.obtain(null, PUBLISH_FINGER_LEAVE);
		sendMessage(message);
	}

	@Override
	public void OnVerify(RESULT verifyResult, int fingerIndex) {
		LOGD(TAG, "OnVerify()");
		LOGD(TAG, "fingerIndex = " + fingerIndex);
		LOGD(TAG, "result = " +verifyResult);
        // IGNORE_NOTIFY restarts verification without telling the client. Any other result is sent
        // once and then the requester is cleared, so later callbacks are dropped.
        if(verifyResult == RESULT.IGNORE_NOTIFY){
            LOGD(TAG, "Ignore response!!");
            requester = fingerprintHandler.requestVerify(this, capturedBitmap);
        } else if(requester != null){
            Message message = Message.obtain(null, PUBLISH_VERIFY);
            message.arg1 = verifyResult.ordinal();
            message.arg2 = fingerIndex;
            sendMessage(message);
            requester = null;
            LOGD(TAG, "Send Msg = " + message.arg1 + " Arg2 = " + message.arg2);
        }
	}


	@Override
	public void OnSwipeTest(RESULT verifyResult) {
		LOGD(TAG, "OnSwipeTest = " + verifyResult);
		
		// Same restart rule as OnVerify. arg2 is never set here, so it stays 0.
		if(verifyResult == RESULT.IGNORE_NOTIFY){
            LOGD(TAG, "Ignore response!!");
            requester = fingerprintHandler.requestSwipeTest(this, capturedBitmap);
        } else if(requester != null){
            Message message = Message.obtain(null, PUBLISH_VERIFY);
            message.arg1 = verifyResult.ordinal();
            sendMessage(message);
            requester = null;
            LOGD(TAG, "Send Msg = " + message.arg1 + " Arg2 = " + message.arg2);
        }	
	}

	/**
	 * Messages are dropped silently when no Messenger is set. A RemoteException from a dead client
	 * is only printed.
	 */
	private void sendMessage(Message message) {
		LOGD(TAG, "sendMessage()  message :" + message);
		if(messenger == null) return;
		try {
			messenger.send(message);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
}
