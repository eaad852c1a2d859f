/*
 * Routes a request to re-register, improve or delete one hand's fingerprints through verification,
 * option dialogs and the registration screen, with the hand chosen by the mode extra. onCreate
 * reads the mode and the current left/right registration state. It then shows the options dialog,
 * shows a delete-only list when launched from bumper off, or starts FingerScanVerifyActivity with
 * a request code. onActivityResult maps each request code and verify result to the next step:
 * starting FingerScanRegisterActivity with a new mode, showing the recognition-rate dialog, or
 * removing that hand's prints. The two check methods count stored templates per hand and share the
 * remaining counts with the dialog and the saved state, while bumper-off broadcasts and the bumper
 * state checked on resume end the screen with RESULT_CANCELED.
 */
package com.almero.app.fingerscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.crucialtec.biometric.FingerprintHandler;
import com.almero.app.fingerscan.utils.FingerScanUtil;

import java.util.ArrayList;

/**
 * <br> Class Name   : FingerScanAddRegisterActivity
 * <br> Description  : 지문추가 등록 화면 Activity
 *
 * <br>
 */
public class FingerScanAddRegisterActivity extends Activity {

    private final String TAG = FingerScanAddRegisterActivity.class.getSimpleName();

    /**
     * Thin wrappers so each log call in this class goes through FingerScanUtil's LOGD, LOGV and
     * LOGE with the given tag.
     */
    private final void LOGD(String tag, String string) { FingerScanUtil.LOGD(tag, string);}
    private final void LOGV(String tag, String string) { FingerScanUtil.LOGV(tag, string);}
    private final void LOGE(String tag, String string) { FingerScanUtil.LOGE(tag, string);}

    /**
     * Intent extra key holding the mode; read in onCreate and written on every Intent to
     * FingerScanRegisterActivity, so both screens must use the same string.
     */
    private final String KEY_MODE_TYPE = "key_Mode_type";
    private final String PACKAGE_NAME = "com.almero.app.fingerscan";
    private final String ACTIVITY_SETTINGS_RESET_REGISTER = "com.almero.app.fingerscan.FingerScanResetActivity";

    /**
     * Entry modes 15 and 16 are the only modes the dialogs act on; the left/right choice made here
     * is carried in mMode through every later step.
     */
    private final int TYPE_SETTINGS_ADD_REGISTER_LEFT =  15;           //지문 왼손등록
    private final int TYPE_SETTINGS_ADD_REGISTER_RIGHT =  16;          //지문 오른손등록
    /**
     * Modes 31 to 34 are never entered here; they are only put on the Intent to
     * FingerScanRegisterActivity to say whether it re-registers or improves one hand.
     */
    private final int TYPE_SETTINGS_NEW_REGISTER_LEFT = 31;            // 지문 새로 등록 왼손
    private final int TYPE_SETTINGS_NEW_REGISTER_RIGHT = 32;           // 지문 새로 등록 오른손
    private final int TYPE_SETTINGS_RECOGNITION_RATE_LEFT = 33;        // 지문 등록 인식률향상 왼손
    private final int TYPE_SETTINGS_RECOGNITION_RATE_RIGHT = 34;       // 지문 등록 인식률향상 오른손

    /**
     * 35 is also tested as a request code in onActivityResult, where only RESULT_OK leads to
     * removing the left-hand prints.
     */
    private final int TYPE_SETTINGS_REMOVE_REGISTER_LEFT = 35;        // 지문 삭제 왼손등록
    private final int TYPE_SETTINGS_REMOVE_REGISTER_RIGHT = 36;        // 지문 삭제 오른손등록
    /**
     * Values compared with the result of checkFingerScanLeftRight; 3 means both hands are
     * registered, which the delete path requires when another app uses fingerprints.
     */
    private final int NOT_FINGERPRINT = 0;     //등록된 지문이 없는경우
    private final int LEFT_FINGERPRINT = 1;    // 왼손 지문이 등록 된경우
    private final int RIGHT_FINGERPRINT = 2;   // 오른손 지문이 등록 된경우
    private final int LEFT_RIGHT_FINGERPRINT = 3; // 왼손 오른손 지문이 등록 된경우
    /**
     * 0 is the default mode when the Intent has no mode extra, which sends onCreate to the
     * new-registration branch; 20 is the mode that branch hands to FingerScanRegisterActivity.
     */
    private final int TYPE_ACCESS_OTHER_APP = 0;  // 지문왼손등록,지문오른손등록 이외로 접근시
    private final int TYPE_ACCESS_OTHER_APP_ADD_REGISTER = 20; // 추가등록 으로 접근시 ( 지문왼손등록,지문오른손등록)
    /**
     * Result code from FingerScanVerifyActivity taken as a passed verification; the delete
     * branches also accept the platform RESULT_OK.
     */
    private final int RESULT_VERIFY_OK = 31;

    /**
     * Request codes given to startActivityForResult; onActivityResult relies on them alone to know
     * which step and which hand a returned result belongs to.
     */
    private final int REQUEST_VERIFY_REGISTER_LEFT =  50;              //지문 왼손등록 verify request code
    private final int REQUEST_VERIFY_REGISTER_RIGHT =  51;             //지문 오른손등록 verify request code
    private final int REQUEST_VERIFY_NEW_REGISTER_LEFT = 52;           // 지문 새로 등록 왼손 verify request code
    private final int REQUEST_VERIFY_NEW_REGISTER_RIGHT = 53;          // 지문 새로 등록 오른손 verify request code
    private final int REQUEST_VERIFY_RECOGNITION_RATE_LEFT = 54;       // 지문 등록 인식률향상 왼손 verify request code
    private final int REQUEST_VERIFY_RECOGNITION_RATE_RIGHT = 55;      // 지문 등록 인식률향상 오른손 verify request code
    private final int REQUEST_VERIFY_REMOVE_LEFT = 56;                 // 지문 삭제 verify request code
    private final int REQUEST_VERIFY_REMOVE_RIGHT = 57;                // 지문 삭제 verify request code
    /**
     * This code has no branch of its own in onActivityResult, so any return from that registration
     * falls to the final else and finishes.
     */
    private final int REQUEST_ADD_ENROL = 23;                          // 지문 새로등록할때 request code
    /**
     * Ids passed to showDialog; onCreateDialog builds one dialog per id.
     */
    private final int DIALOG_CHOOSE_FINGER_SCAN = 0;                   // 지문 옵션 설정 다이얼로그
    private final int DIALOG_MAX_RECOGNITION_RATE = 1;                 // 최대 등록 확인 다이얼로그
    private final int DIALOG_RECOGNITION_RATE = 2;                     // 지문 등록 인식률 향상 다이얼로그
    private final int DIALOG_USED_KEYGUARD = 3;                        // 지문 삭제 안내 다이얼로그

    /**
     * Also the split point for _finger_index: values 0 to 4 count as left-hand templates and 5 and
     * above as right-hand ones.
     */
    private final int FINGER_MAX_COUNT = 5;            // 한 손에 등록 가능한 최대 지문 갯수

    private Context mContext;
    private int mMode;
    private FingerScanUtil mFingerUtil;
    /**
     * Free slots per hand, set by the check methods as FINGER_MAX_COUNT minus the counted
     * templates, shown in the recognition-rate message and kept across recreation.
     */
    private int leftRemainCount = 0;
    private int rightRemainCount = 0;

    /**
     * Extra read only when the chosen hand already has prints; when true, onCreate offers the
     * delete-only list and onResume skips its bumper-off exit.
     */
    private final String KEY_FROM_BUMPER_OFF = "key_from_bumper_off";
    private boolean mFromBumperOff;
    /**
     * Dialog id for the single-item delete list shown when the screen is opened from bumper off.
     */
    private final int DIALOG_JUST_DELETE = 4;

    /**
     * Registered in onResume and unregistered in onPause, so it can only end the screen while it
     * is in the foreground.
     */
    BroadcastReceiver mBumperStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            LOGV(TAG,"intent.getAction() - "+intent.getAction());
            // Only this action ends the screen; any other action delivered through the bumper
            // filter is just logged. This path does not look at mFromBumperOff.
            if(intent.getAction().equals("com.almero.app.fingerscan.bumper.test.off")){
                interrupted();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before any content is set, because requestWindowFeature throws once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mContext = this;
        // Created before the saved-state branch because onResume, the dialogs and onActivityResult
        // all use mFingerUtil whichever path runs.
        mFingerUtil = new FingerScanUtil(mContext);
        // On recreation only the fields are restored and nothing is launched again, so a recreated
        // screen does not repeat its first step.
        if(savedInstanceState != null){
            LOGV(TAG, "savedInstanceState != null ");

            mMode = savedInstanceState.getInt("MODE");
            leftRemainCount = savedInstanceState.getInt("leftRemainCount");
            rightRemainCount = savedInstanceState.getInt("rightRemainCount");
            mFromBumperOff = savedInstanceState.getBoolean("isFromBumperOff");
        }else{
            LOGV(TAG,  "savedInstanceState == null ");
            // A missing extra yields TYPE_ACCESS_OTHER_APP (0), which takes the last else branch.
            mMode = getIntent().getIntExtra(KEY_MODE_TYPE, TYPE_ACCESS_OTHER_APP);
            LOGV(TAG, " onCreate()    mode : " +mMode);
            // Example: with mode 15 and a result of 1 or 3, the left hand already has prints, so
            // options are offered. With 0 or 2, the user must verify first and is then sent to
            // add-registration.
            int mFingerPrint = mFingerUtil.checkFingerScanLeftRight(this);
            Intent intent = null;
            if(mMode == TYPE_SETTINGS_ADD_REGISTER_LEFT){ // 지문왼손등록
                if(mFingerPrint == LEFT_FINGERPRINT || mFingerPrint == LEFT_RIGHT_FINGERPRINT){
                    mFromBumperOff = getIntent().getBooleanExtra(KEY_FROM_BUMPER_OFF, false);
                    // When the bumper-off flag is set, the delete-only list replaces the
                    // three-option list.
                    if(mFromBumperOff){
                        showDialog(DIALOG_JUST_DELETE);
                    }else{
                        showDialog(DIALOG_CHOOSE_FINGER_SCAN);
                    }
                }else {
                    // No left prints yet: verification comes first, and a RESULT_VERIFY_OK under
                    // REQUEST_VERIFY_REGISTER_LEFT then opens registration in mode 15.
                    intent = new Intent();
                    intent.setClass(this, FingerScanVerifyActivity.class);
                    startActivityForResult(intent, REQUEST_VERIFY_REGISTER_LEFT);
                }
            }else if(mMode == TYPE_SETTINGS_ADD_REGISTER_RIGHT){ //지문 오른손등록
                // Same flow as the left branch, with RIGHT_FINGERPRINT or LEFT_RIGHT_FINGERPRINT
                // as the already-registered states and request code 51.
                if(mFingerPrint == RIGHT_FINGERPRINT || mFingerPrint == LEFT_RIGHT_FINGERPRINT){
                    mFromBumperOff = getIntent().getBooleanExtra(KEY_FROM_BUMPER_OFF, false);
                    if(mFromBumperOff){
                        showDialog(DIALOG_JUST_DELETE);
                    }else{
                        showDialog(DIALOG_CHOOSE_FINGER_SCAN);
                    }
                }else{
                    intent = new Intent();
                    intent.setClass(this, FingerScanVerifyActivity.class);
                    startActivityForResult(intent, REQUEST_VERIFY_REGISTER_RIGHT);
                }
            }else{ //지문등록 메인으로 부터 새로등록시 접근
                // Any mode other than 15 or 16 skips verification and goes straight to
                // registration in mode 20.
                intent = new Intent(this, FingerScanRegisterActivity.class);
                intent.putExtra(KEY_MODE_TYPE, TYPE_ACCESS_OTHER_APP_ADD_REGISTER);
                startActivityForResult(intent, REQUEST_ADD_ENROL);
            }


        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	LOGD(TAG, "onActivityResult() ");
        Intent intent = null;
        // Each branch routes on the request code first, then the result code. Every outcome starts
        // the next screen and finishes, shows a dialog, or just finishes.
        if (requestCode == REQUEST_VERIFY_REGISTER_LEFT) {
            switch (resultCode) {
                // Verification passed: hand off to registration with the matching mode and finish,
                // so this screen is removed once registration starts.
                case RESULT_VERIFY_OK:
                    LOGV(TAG, "onActivityResult()REQUEST_VERIFY_REGISTER_LEFT OK");
                    intent = new Intent();
                    intent.setClass(this, FingerScanRegisterActivity.class);
                    intent.putExtra(KEY_MODE_TYPE, TYPE_SETTINGS_ADD_REGISTER_LEFT);
                    startActivity(intent);
                    finish();
                    break;
                // RESULT_CANCELED and any other result code simply end the screen.
                case RESULT_CANCELED:
                default:
                    finish();
                    break;
            }
        }else if (requestCode == REQUEST_VERIFY_REGISTER_RIGHT) {//지문2등록
            switch (resultCode) {
                case RESULT_VERIFY_OK:
                    LOGV(TAG, "onActivityResult()REQUEST_VERIFY_REGISTER_RIGHT OK");
                    intent = new Intent();
                    intent.setClass(this, FingerScanRegisterActivity.class);
                    intent.putExtra(KEY_MODE_TYPE, TYPE_SETTINGS_ADD_REGISTER_RIGHT);
                    startActivity(intent);
                    finish();
                    break;
                case RESULT_CANCELED:
                default:
                    finish();
                    break;
            }
        }else if (requestCode == REQUEST_VERIFY_NEW_REGISTER_LEFT) {//지문 새로등록( 왼손 )
            // Re-registration after passing verification: mode 31 tells the registration screen to
            // register the left hand anew.
            switch (resultCode) {
                case RESULT_VERIFY_OK:
                    LOGV(TAG, "onActivityResult()REQUEST_VERIFY_NEW_REGISTER_LEFT OK");
                    intent = new Intent();
                    intent.setClass(this, FingerScanRegisterActivity.class);
                    intent.putExtra(KEY_MODE_TYPE, TYPE_SETTINGS_NEW_REGISTER_LEFT);
                    startActivity(intent);
                    finish();
                    break;
                case RESULT_CANCELED:
                default:
                    finish();
                    break;
            }
        }else if (requestCode == REQUEST_VERIFY_NEW_REGISTER_RIGHT) {//지문 새로등록( 오른손 )
            switch (resultCode) {
                case RESULT_VERIFY_OK:
                    LOGV(TAG, "onActivityResult()REQUEST_VERIFY_NEW_REGISTER_RIGHT OK");
                    intent = new Intent();
                    intent.setClass(this, FingerScanRegisterActivity.class);
                    intent.putExtra(KEY_MODE_TYPE, TYPE_SETTINGS_NEW_REGISTER_RIGHT);
                    startActivity(intent);
                    finish();
                    break;
                case RESULT_CANCELED:
                default:
                    finish();
                    break;
            }
        }else if (requestCode == REQUEST_VERIFY_RECOGNITION_RATE_LEFT) {//지문 등록 인식률 향상 ( 왼손 )
            // Unlike the other verify branches, this one stays open and shows
            // DIALOG_RECOGNITION_RATE, whose OK button starts registration in mode 33 or 34.
            switch (resultCode) {
                case RESULT_VERIFY_OK:
                    LOGV(TAG, "onActivityResult()REQUEST_VERIFY_RECOGNITION_RATE_LEFT OK");
                    showDialog(DIALOG_RECOGNITION_RATE);
                    break;
                case RESULT_CANCELED:
                default:
                    finish();
                    break;
            }
        }else if (requestCode == REQUEST_VERIFY_RECOGNITION_RATE_RIGHT) {//지문 등록 인식률 향상 ( 오른손 )
            switch (resultCode) {
                case RESULT_VERIFY_OK:
                    LOGV(TAG, "onActivityResult()REQUEST_VERIFY_RECOGNITION_RATE_RIGHT OK");
                    showDialog(DIALOG_RECOGNITION_RATE);
                    break;
                case RESULT_CANCELED:
                default:
                    finish();
                    break;
            }
        }else if (requestCode == REQUEST_VERIFY_REMOVE_LEFT) {//지문 삭제( 왼손 )
            // Deletion accepts both RESULT_OK and RESULT_VERIFY_OK. These request codes are also
            // the ones the delete-only list passes to runKeyguardConfirmation.
            switch (resultCode) {
                case RESULT_OK: // 인증성공
                case RESULT_VERIFY_OK: //인증실패후 인증성공
                    LOGV(TAG, "onActivityResult()REQUEST_VERIFY_REMOVE_LEFT OK");
                    // The toast appears only when removeFingerPrintLeft reports true; the screen
                    // finishes either way.
                    if(mFingerUtil.removeFingerPrintLeft()){
                        Toast.makeText(mFingerUtil.getAlmeroContext(mContext), R.string.toast_remove, Toast.LENGTH_SHORT).show();
                    }
                    finish();
                    break;
                case RESULT_CANCELED:
                default:
                    finish();
                    break;
            }
        }else if (requestCode == REQUEST_VERIFY_REMOVE_RIGHT) {//지문 삭제( 오른손 )
            switch (resultCode) {
                case RESULT_OK: // 인증성공
                case RESULT_VERIFY_OK: //인증실패후 인증성공
                    LOGV(TAG, "onActivityResult()REQUEST_VERIFY_REMOVE_RIGHT OK");
                    // Right-hand counterpart: removal by removeFingerPrintRight, a toast only on
                    // true, and finish in every case.
                    if(mFingerUtil.removeFingerPrintRight()){
                        Toast.makeText(mFingerUtil.getAlmeroContext(mContext), R.string.toast_remove, Toast.LENGTH_SHORT).show();
                    }
                    finish();
                    break;
                case RESULT_CANCELED:
                default:
                    finish();
                    break;
            }
        }else if (requestCode == TYPE_SETTINGS_REMOVE_REGISTER_LEFT) {//지문 삭제( 왼손 )
            LOGD(TAG, "requestCode " + requestCode + ", resultCode " + resultCode);
            switch (resultCode) {
            case RESULT_OK: // 인증성공
                if(mFingerUtil.removeFingerPrintLeft()){
                    Toast.makeText(mFingerUtil.getAlmeroContext(mContext), R.string.toast_remove, Toast.LENGTH_SHORT).show();
                }
                finish();
                break;
            case RESULT_CANCELED:
            default:
                finish();
                break;
            }
        }else {
            finish();
        }
    }

    /**
     * showDialog calls this only the first time each id is shown and then reuses the built dialog,
     * so values read here, such as the remaining count in the recognition-rate message, are fixed
     * at first creation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder;
        switch(id){
            case DIALOG_CHOOSE_FINGER_SCAN:
            	LOGD(TAG, "onCreateDialog() DIALOG_CHOOSE_FINGER_SCAN ");

                // Items come from the choose_fingerscan array; the click handler treats index 0 as
                // re-register, 1 as improve recognition and 2 as delete, so the array order must
                // match.
                final String[] mChooseFingerItem = getResources().getStringArray(R.array.choose_fingerscan);

                builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);

                builder.setTitle(R.string.popup_fingerprint_options);
                builder.setItems(mChooseFingerItem, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        Intent intent = null;
                        LOGV(TAG,"onClick() item :"+item+"   ,MODE : "+mMode);
                        switch(item){
                            // Re-register: verify first, then onActivityResult opens registration
                            // in mode 31 or 32.
                            case 0:
                                if(mMode == TYPE_SETTINGS_ADD_REGISTER_LEFT){
                                    LOGV(TAG,"TYPE_SETTINGS_NEW_REGISTER_LEFT");
                                    intent = new Intent();
                                    intent.setClass(FingerScanAddRegisterActivity.this, FingerScanVerifyActivity.class);
                                    startActivityForResult(intent, REQUEST_VERIFY_NEW_REGISTER_LEFT);
                                    dialog.dismiss();
                                }else if(mMode == TYPE_SETTINGS_ADD_REGISTER_RIGHT){
                                    LOGV(TAG,"TYPE_SETTINGS_NEW_REGISTER_RIGHT");
                                    intent = new Intent();
                                    intent.setClass(FingerScanAddRegisterActivity.this, FingerScanVerifyActivity.class);
                                    startActivityForResult(intent, REQUEST_VERIFY_NEW_REGISTER_RIGHT);
                                    dialog.dismiss();
                                }
                                break;
                            // Improve recognition: when that hand already holds FINGER_MAX_COUNT
                            // templates, the max dialog offers re-registration instead; otherwise
                            // verification starts with code 54 or 55.
                            case 1:
                                if(mMode == TYPE_SETTINGS_ADD_REGISTER_LEFT){
                                    LOGV(TAG,"TYPE_SETTINGS_RECOGNITION_RATE_LEFT");
                                    // checkFullLeftFingerPrint also refreshes leftRemainCount as a
                                    // side effect.
                                    if(checkFullLeftFingerPrint()){
                                        showDialog(DIALOG_MAX_RECOGNITION_RATE);
                                    }else{
                                        intent = new Intent();
                                        intent.setClass(FingerScanAddRegisterActivity.this, FingerScanVerifyActivity.class);
                                        startActivityForResult(intent, REQUEST_VERIFY_RECOGNITION_RATE_LEFT);

                                    }
                                }else if(mMode == TYPE_SETTINGS_ADD_REGISTER_RIGHT){
                                    LOGV(TAG,"TYPE_SETTINGS_NEW_REGISTER_RIGHT");
                                    if(checkFullRightFingerPrint()){
                                        showDialog(DIALOG_MAX_RECOGNITION_RATE);
                                    }else{
                                        dialog.dismiss();
                                        intent = new Intent();
                                        intent.setClass(FingerScanAddRegisterActivity.this, FingerScanVerifyActivity.class);
                                        startActivityForResult(intent, REQUEST_VERIFY_RECOGNITION_RATE_RIGHT);
                                    }
                                }
                                break;
                            case 2:
                                // Example: a left/right result of 1 with usedOtherApp true shows
                                // the DIALOG_USED_KEYGUARD notice instead of deleting, while a
                                // result of 3 proceeds to verification.
                                boolean usedOtherApp = mFingerUtil.checkFingerScanUsedApp(mContext);
                                int mFingerPrint = mFingerUtil.checkFingerScanLeftRight(mContext);
                                //다른 앱에서 사용중이고 왼,오른손이 모두 등록되어 있지 않으면

                                if ((!(mFingerPrint == LEFT_RIGHT_FINGERPRINT)) && usedOtherApp) {
                                    LOGV(TAG, "!LEFT_RIGHT_FINGERPRINT && usedOtherApp true ");
                                    dialog.dismiss();
                                    showDialog(DIALOG_USED_KEYGUARD);
                                } else {
                                    // Deletion also goes through verification, under
                                    // REQUEST_VERIFY_REMOVE_LEFT or REQUEST_VERIFY_REMOVE_RIGHT.
                                    if(mMode == TYPE_SETTINGS_ADD_REGISTER_LEFT){
                                        LOGV(TAG,"TYPE_SETTINGS_REMOVE_REGISTER_LEFT");
                                        dialog.dismiss();
                                        intent = new Intent();
                                        intent.setClass(FingerScanAddRegisterActivity.this, FingerScanVerifyActivity.class);
                                        startActivityForResult(intent, REQUEST_VERIFY_REMOVE_LEFT);
                                    }else if(mMode == TYPE_SETTINGS_ADD_REGISTER_RIGHT){
                                        LOGV(TAG,"TYPE_SETTINGS_REMOVE_REGISTER_RIGHT");
                                        dialog.dismiss();
                                        intent = new Intent();
                                        intent.setClass(FingerScanAddRegisterActivity.this, FingerScanVerifyActivity.class);
                                        startActivityForResult(intent, REQUEST_VERIFY_REMOVE_RIGHT);
                                    }
                                }
                                break;
                            default:
                                break;
                        }


                    }
                });

                // Cancelling the list, for example with the back key, finishes the whole screen,
                // since the activity sets no content of its own under the dialog.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                    	LOGV(TAG, "onCancel() ");
                        dialog.dismiss();
                        finish();
                    }
                });

                dialog = builder.create();
                break;

            // Shown when the chosen hand is full: OK ends the screen, and the negative button
            // restarts the re-register flow through verification with code 52 or 53.
            case DIALOG_MAX_RECOGNITION_RATE:
                builder = new AlertDialog.Builder(mContext, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                builder.setTitle(mContext.getString(R.string.popup_improve_recognition_rate_title));
                builder.setMessage(mContext.getString(R.string.popup_max_recognition_rate_sub));
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
                // This button does not finish; the screen stays to receive the verification result
                // in onActivityResult.
                builder.setNegativeButton(R.string.popup_max_recognition_rate_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent ;
                        if(mMode == TYPE_SETTINGS_ADD_REGISTER_LEFT){ //지문(왼손)
                            intent = new Intent();
                            intent.setClass(FingerScanAddRegisterActivity.this, FingerScanVerifyActivity.class);
                            startActivityForResult(intent, REQUEST_VERIFY_NEW_REGISTER_LEFT);
                        }else if(mMode == TYPE_SETTINGS_ADD_REGISTER_RIGHT){ //지문2(오른손)
                            intent = new Intent();
                            intent.setClass(FingerScanAddRegisterActivity.this, FingerScanVerifyActivity.class);
                            startActivityForResult(intent, REQUEST_VERIFY_NEW_REGISTER_RIGHT);
                        }
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        finish();
                    }
                });
                dialog = builder.create();
                break;
            // Built after verification for improving recognition; each branch first calls its
            // check method to refresh the remaining count that fills the message.
            case DIALOG_RECOGNITION_RATE:
                String message ;
                if(mMode == TYPE_SETTINGS_ADD_REGISTER_LEFT){//지문
                    checkFullLeftFingerPrint();
                    // Example: left templates at indices 0, 1 and 2 give leftRemainCount 5 - 3 =
                    // 2, which is formatted into popup_improve_recognition_rate_sub.
                    message = getString(R.string.popup_improve_recognition_rate_sub, leftRemainCount);
                }else if(mMode == TYPE_SETTINGS_ADD_REGISTER_RIGHT){//지문2
                    checkFullRightFingerPrint();
                    message = getString(R.string.popup_improve_recognition_rate_sub, rightRemainCount);
                }else{ //지문등록 메뉴에서 진입시
                    checkFullLeftFingerPrint();
                    message = getString(R.string.popup_improve_recognition_rate_sub, leftRemainCount);
                }

                builder = new AlertDialog.Builder(mContext, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                builder.setTitle(mContext.getString(R.string.popup_improve_recognition_rate_title));
                builder.setMessage(message);
                // OK starts registration in mode 33 or 34 and finishes; verification has already
                // passed, so no further verify step follows.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                        Intent intent;
                        if(mMode == TYPE_SETTINGS_ADD_REGISTER_LEFT){ //지문(왼손)
                            intent = new Intent();
                            intent.setClass(FingerScanAddRegisterActivity.this, FingerScanRegisterActivity.class);
                            intent.putExtra(KEY_MODE_TYPE, TYPE_SETTINGS_RECOGNITION_RATE_LEFT);
                            startActivity(intent);
                            finish();
                        }else if(mMode == TYPE_SETTINGS_ADD_REGISTER_RIGHT){ //지문2(오른손)
                            intent = new Intent();
                            intent.setClass(FingerScanAddRegisterActivity.this, FingerScanRegisterActivity.class);
                            intent.putExtra(KEY_MODE_TYPE, TYPE_SETTINGS_RECOGNITION_RATE_RIGHT);
                            startActivity(intent);
                            finish();
                        }
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        finish();
                    }
                });
                dialog = builder.create();
                break;
            // Notice shown when deletion is refused; both OK and cancel end the screen.
            case DIALOG_USED_KEYGUARD:
                String message2 = mContext.getString(R.string.popup_remove_msg);
                builder = new AlertDialog.Builder(mContext, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                builder.setTitle(mContext.getString(R.string.popup_remove_title));
                builder.setMessage(message2);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        finish();
                    }
                });
                dialog = builder.create();
                break;
                // Delete-only list for the bumper-off entry. It applies the same other-app check
                // as item 2 of the options list, but confirms through runKeyguardConfirmation
                // instead of FingerScanVerifyActivity.
                case DIALOG_JUST_DELETE:
                	LOGD(TAG, "onCreateDialog() DIALOG_JUST_DELETE ");

                    final String[] mDelete = {getResources().getString(R.string.fingerscan_dlg_delete)};

                    builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);

                    builder.setTitle(R.string.popup_fingerprint_options);
                    builder.setItems(mDelete, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            boolean usedOtherApp = mFingerUtil.checkFingerScanUsedApp(mContext);
                            int mFingerPrint = mFingerUtil.checkFingerScanLeftRight(mContext);
                            //다른 앱에서 사용중이고 왼,오른손이 모두 등록되어 있지 않으면

                            if ((!(mFingerPrint == LEFT_RIGHT_FINGERPRINT)) && usedOtherApp) {
                                LOGV(TAG, "!LEFT_RIGHT_FINGERPRINT && usedOtherApp true ");
                                dialog.dismiss();
                                showDialog(DIALOG_USED_KEYGUARD);
                            } else {
                                if(mMode == TYPE_SETTINGS_ADD_REGISTER_LEFT){
                                    LOGV(TAG,"TYPE_SETTINGS_REMOVE_REGISTER_LEFT");
                                    mFingerUtil.runKeyguardConfirmation(mContext, REQUEST_VERIFY_REMOVE_LEFT,false, 0, false);
                                }else if(mMode == TYPE_SETTINGS_ADD_REGISTER_RIGHT){
                                    LOGV(TAG,"TYPE_SETTINGS_REMOVE_REGISTER_RIGHT");
                                    mFingerUtil.runKeyguardConfirmation(mContext, REQUEST_VERIFY_REMOVE_RIGHT,false, 0, false);
                                }
                            }
                        }
                    });

                    // As with the options list, cancelling finishes the screen.
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                        	LOGV(TAG, "onCancel() ");
                            dialog.dismiss();
                            finish();
                        }
                    });

                    dialog = builder.create();
                    break;
        }
        return dialog;
    }

    /**
     * Counts every stored template whose _finger_index is below FINGER_MAX_COUNT as left-hand,
     * sets leftRemainCount to the free slots, and returns true only when exactly five were
     * counted.
     */
    public boolean checkFullLeftFingerPrint(){
    	LOGD(TAG, "checkFullLeftFingerPrint() ");
        // The query has no selection, so every template row is read and the hand is decided by
        // index alone; _type and _component_name are fetched but not read.
        Cursor cursor = mContext.getContentResolver().query(
                FingerprintHandler.TEMPLATE_URI, 
                new String[] { 
                        "_type",
                        "_finger_index",
                        "_component_name"},
                null,
                null,
                null);

        ArrayList<String> mFingerList = new ArrayList<String>();
        // A null cursor counts as zero templates, giving leftRemainCount 5 and a false return.
        if(cursor != null){
            if(cursor.moveToFirst()){
                do{
                    int fingerIndex = cursor.getInt(
                            cursor.getColumnIndex("_finger_index"));
                    // Each row is counted as it comes, so two rows with the same index count
                    // twice. Example: indices 0, 3, 4 and 7 give three left entries,
                    // leftRemainCount 2, and false.
                    if(fingerIndex < FINGER_MAX_COUNT){
                        mFingerList.add(String.valueOf(fingerIndex));
                        LOGV(TAG, "FINGER_INDEX :: " + fingerIndex);
                    }
                }while(cursor.moveToNext());
            }
            // Closed after the loop inside the null check, on every path that has a cursor.
            cursor.close();
        }
        leftRemainCount = FINGER_MAX_COUNT - mFingerList.size();
        
        return (mFingerList.size() == FINGER_MAX_COUNT);
    }
    /**
     * Mirror of checkFullLeftFingerPrint for indices FINGER_MAX_COUNT and above, writing
     * rightRemainCount instead.
     */
    public boolean checkFullRightFingerPrint(){
        LOGD(TAG, "checkFullRightFingerPrint() ");
        Cursor cursor = mContext.getContentResolver().query(
                FingerprintHandler.TEMPLATE_URI, 
                new String[] { 
                        "_type",
                        "_finger_index",
                        "_component_name"},
                null,
                null,
                null);

        ArrayList<String> mFingerList = new ArrayList<String>();
        if(cursor != null){
            if(cursor.moveToFirst()){
                do{
                    int fingerIndex = cursor.getInt(
                            cursor.getColumnIndex("_finger_index"));
                    // Example: indices 5 to 9 give five entries, rightRemainCount 0 and a true
                    // return, which leads the options list to DIALOG_MAX_RECOGNITION_RATE.
                    if(fingerIndex >= FINGER_MAX_COUNT){
                        mFingerList.add(String.valueOf(fingerIndex));
                        LOGV(TAG, "FINGER_INDEX :: " + fingerIndex);
                    }
                }while(cursor.moveToNext());
            }
            cursor.close();
        }
        rightRemainCount = FINGER_MAX_COUNT - mFingerList.size();
        
        return (mFingerList.size() == FINGER_MAX_COUNT);
    }


    /**
     * Back sets RESULT_CANCELED before finishing, so a caller waiting for a result sees a cancel.
     */
    @Override
    public void onBackPressed(){
    	LOGD(TAG, "onBackPressed()");
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Keys here must match those read in onCreate's saved-state branch; the super call keeps the
     * framework's own saved state, including managed dialogs.
     */
    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        LOGD(TAG, "onSaveInstanceState()");
        outState.putInt("MODE", mMode);
        outState.putInt("leftRemainCount", leftRemainCount);
        outState.putInt("rightRemainCount", rightRemainCount);
        outState.putBoolean("isFromBumperOff", mFromBumperOff);

    }

    /**
     * Runs on every return to the foreground, so a screen resumed after the bumper was switched
     * off closes unless it was opened from bumper off.
     */
    @Override
    protected void onResume(){
        super.onResume();
        int state = mFingerUtil.getFingerScanBumperState(mContext);
        // bumper 상태가 off(0)이면 종료
        if(state == mFingerUtil.BUMPER_STATE_OFF && mFromBumperOff == false){
            interrupted();
        }
        // The receiver is registered even right after interrupted() is called; finish() still lets
        // onPause run and unregister it, keeping the pair balanced.
        registerReceiver(mBumperStateReceiver, mFingerUtil.getBumperIntentFilter());
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Must pair with the registerReceiver in onResume, since unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        unregisterReceiver(mBumperStateReceiver);
    }

    /**
     * Shared bumper-off exit used by the receiver and onResume: set RESULT_CANCELED, then finish.
     */
    public void interrupted(){
        LOGV(TAG,"interrupted() - Activity.RESULT_CANCELED");
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
}
