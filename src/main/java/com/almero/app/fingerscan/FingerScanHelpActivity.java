/*
 * Shows a fingerprint-scan help guide as a dialog of four pages, each with a title, a message and
 * a looping image sequence. The mode comes from the launching intent or from saved state, and it
 * decides whether closing the guide starts FingerScanRegisterActivity. Prev and Next change mPage
 * and call setPages, which clamps the page, updates the text and buttons, and hands that page's
 * drawable row to an ImageLoadingTask that fills the ViewFlipper frame by frame. While the
 * activity is resumed, a bumper-off state or broadcast ends it with RESULT_BUMPER_OFF, except in
 * help mode.
 */
package com.almero.app.fingerscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.almero.app.fingerscan.utils.FingerScanUtil;

/**
 * Keeps only the page and the mode as navigation state; init rebuilds the views whenever the
 * dialog layout has to be inflated again.
 */
public class FingerScanHelpActivity extends Activity {

    private final String TAG = FingerScanHelpActivity.class.getSimpleName();
    private Context mContext = null;
    private FingerScanUtil mFingerUtil = null;

    /**
     * Intent extra key that is read for the mode at start and passed on to
     * FingerScanRegisterActivity, so both sides must use the same string.
     */
    private final String KEY_MODE_TYPE = "key_Mode_type";
    /**
     * Modes 10 and 11 send the user on to registration when the guide closes; mode 14 is exempt
     * from the bumper check in onResume.
     */
    private final int TYPE_SETTINGS_REGISTER = 10;
    private final int TYPE_SETTINGS_REGISTER_FOR_3RD_PARTY = 11;
    private final int TYPE_SETTINGS_HELP = 14;    
    
    /**
     * Number of guide pages; helpImgSet and both string arrays need at least this many entries,
     * since setPages indexes all three with mPage.
     */
    private final int MAX_PAGE_NUM = 4;
    /**
     * Current page, kept in 0..MAX_PAGE_NUM-1 by setPages after each Prev or Next step, and saved
     * across recreation.
     */
    private int mPage = 0;
    private int mMode = 0;
    /**
     * Set in onCreateDialog; setPages resizes its window, so the dialog must exist before the
     * first setPages call, which onShow guarantees.
     */
    private Dialog mDialog;
    private Button mBtnLeft, mBtnRight;
    /**
     * Inflated help layout that becomes the dialog's content view; init replaces it so that a
     * newly built dialog gets fresh views.
     */
    private View dialogCustomSub;
    private final int DIALOG_SHOW_HELP = 0;
    private String[] mStrTopTitle;
    private String[] mStrTopMsg;
    private TextView mTopTit, mTopMsg;
    private ViewFlipper mViewFlipper;
    private ScrollView mScroll;
    /**
     * Load for the current page, kept so that a page change can cancel the previous one.
     */
    private ImageLoadingTask mImageLoadingTask;

    /**
     * One row of frame drawables per page, in play order; the rows hold 9, 14, 12 and 11 frames,
     * and the row count matches MAX_PAGE_NUM.
     */
    private Integer[][] helpImgSet = {
        {R.drawable.fingerprint_help1_1, R.drawable.fingerprint_help1_2, R.drawable.fingerprint_help1_3, R.drawable.fingerprint_help1_4,
                R.drawable.fingerprint_help1_5, R.drawable.fingerprint_help1_6, R.drawable.fingerprint_help1_7, R.drawable.fingerprint_help1_8,
                R.drawable.fingerprint_help1_9},
        {R.drawable.fingerprint_help2_1, R.drawable.fingerprint_help2_2, R.drawable.fingerprint_help2_3, R.drawable.fingerprint_help2_4,
                R.drawable.fingerprint_help2_5, R.drawable.fingerprint_help2_6, R.drawable.fingerprint_help2_7, R.drawable.fingerprint_help2_8,
                R.drawable.fingerprint_help2_9, R.drawable.fingerprint_help2_10, R.drawable.fingerprint_help2_11, R.drawable.fingerprint_help2_12,
                R.drawable.fingerprint_help2_13, R.drawable.fingerprint_help2_14},
        {R.drawable.fingerprint_help3_1, R.drawable.fingerprint_help3_2, R.drawable.fingerprint_help3_3, R.drawable.fingerprint_help3_4,
                R.drawable.fingerprint_help3_5, R.drawable.fingerprint_help3_6, R.drawable.fingerprint_help3_7, R.drawable.fingerprint_help3_8,
                R.drawable.fingerprint_help3_9, R.drawable.fingerprint_help3_10, R.drawable.fingerprint_help3_11, R.drawable.fingerprint_help3_12},
        {R.drawable.fingerprint_help4_1, R.drawable.fingerprint_help4_2, R.drawable.fingerprint_help4_3, R.drawable.fingerprint_help4_4,
                R.drawable.fingerprint_help4_5, R.drawable.fingerprint_help4_6, R.drawable.fingerprint_help4_7, R.drawable.fingerprint_help4_8, 
                R.drawable.fingerprint_help4_9, R.drawable.fingerprint_help4_10, R.drawable.fingerprint_help4_11}
    };

    /**
     * These wrappers forward to the static loggers in FingerScanUtil, taking the tag explicitly.
     */
    private final void LOGD(String TAG, String msg) {
        FingerScanUtil.LOGD(TAG, msg);
    }

    private final void LOGV(String TAG, String msg) {
        FingerScanUtil.LOGV(TAG, msg);
    }

    private final void LOGE(String TAG, String msg) {
        FingerScanUtil.LOGE(TAG, msg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LOGD(TAG, "onCreate()");
        mContext = this;
        mFingerUtil = new FingerScanUtil(mContext);
        // A restored instance takes page and mode from the bundle and rebuilds the views, but does
        // not call showDialog itself: the Activity restores the saved dialog.
        if (savedInstanceState != null) {
            LOGD(TAG, "savedInstanceState!=null");
            mPage = savedInstanceState.getInt("PAGE");
            mMode = savedInstanceState.getInt("MODE");
            init();
        } else {
            LOGD(TAG, "savedInstanceState==null");
            // A launch without the extra falls back to TYPE_ACCESS_OTHER_APP (0), which neither
            // opens registration on close nor skips the bumper check.
            mMode = getIntent().getIntExtra(KEY_MODE_TYPE, TYPE_ACCESS_OTHER_APP);
            LOGV(TAG, " onCreate()    mode : " + mMode);

            init();
            // init must run first, because onCreateDialog uses dialogCustomSub as the dialog's
            // view.
            showDialog(DIALOG_SHOW_HELP);
        }

    }

    /**
     * Inflates a new help layout and looks up the views that setPages writes to; the string arrays
     * are reloaded from resources so they follow the current configuration.
     */
    private void init() {
        dialogCustomSub = getLayoutInflater().inflate(R.layout.layout_help,
                null);

        mStrTopTitle = getResources().getStringArray(R.array.top_msg_title);
        mStrTopMsg = getResources().getStringArray(R.array.top_msg);
        mScroll = (ScrollView) dialogCustomSub.findViewById(R.id.bottom_msg_scroll);
        mTopTit = (TextView) dialogCustomSub.findViewById(R.id.guide_title);
        mTopMsg = (TextView) dialogCustomSub.findViewById(R.id.guide_msg);
        mViewFlipper = (ViewFlipper) dialogCustomSub.findViewById(R.id.flipper);

    }

    @Override
    protected Dialog onCreateDialog(int aIdentifier) {
        // Only DIALOG_SHOW_HELP builds a dialog; any other id returns null.
        switch (aIdentifier) {
            case DIALOG_SHOW_HELP:
                LOGD(TAG, "onCreateDialog() " + "DIALOG_SHOW_EMPTY_DATA ");
                mDialog = new AlertDialog.Builder(mContext, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                        .setView(dialogCustomSub)
                        .setTitle(R.string.fingerscan_help)
                        .setCancelable(true)
                        .setNegativeButton(R.string.prev, null)
                        .setPositiveButton(R.string.next, null)
                        .setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mMode == TYPE_SETTINGS_REGISTER || mMode == TYPE_SETTINGS_REGISTER_FOR_3RD_PARTY){
                                    Intent intent = new Intent();
                                    intent.setClass(FingerScanHelpActivity.this, FingerScanRegisterActivity.class);
                                    intent.putExtra(KEY_MODE_TYPE, mMode);
                                    startActivity(intent);
                                }
                                setResult(Activity.RESULT_CANCELED);
                                dialog.dismiss();
                                finish();
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                LOGD(TAG, "onCancel() ");
                                if (mMode == TYPE_SETTINGS_REGISTER || mMode == TYPE_SETTINGS_REGISTER_FOR_3RD_PARTY) {
                                    Intent intent = new Intent();
                                    intent.setClass(FingerScanHelpActivity.this, FingerScanRegisterActivity.class);
                                    intent.putExtra(KEY_MODE_TYPE, mMode);
                                    startActivity(intent);
                                }
                                setResult(Activity.RESULT_CANCELED);
                                dialog.dismiss();
                                finish();
                            }
                        })
                        .create();

                // Touching outside the dialog also cancels it, so that path ends in onCancel
                // above.
                mDialog.setCanceledOnTouchOutside(true);

                mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        // The buttons are fetched once the dialog is shown, because AlertDialog
                        // creates them only then; replacing their View listeners keeps Prev and
                        // Next from dismissing the dialog, as the builder's DialogInterface
                        // listeners would.
                        mBtnLeft = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                        mBtnRight = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);

                        mBtnLeft.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mPage--;
                                setPages();
                            }
                        });
                        mBtnRight.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mPage++;
                                setPages();
                            }
                        });
                        // Draws the current page once on show, which after a rotation or restore
                        // is the saved mPage rather than the first page.
                        setPages();
                    }
                });
                break;
            default:
                mDialog = null;
                break;
        }
        return mDialog;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // These keys must match the ones read in onCreate.
        savedInstanceState.putInt("PAGE", mPage);
        savedInstanceState.putInt("MODE", mMode);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // removeDialog discards the cached dialog so that onCreateDialog runs again with the
        // layout freshly inflated by init; mPage is kept, so the guide reopens on the same page.
        removeDialog(DIALOG_SHOW_HELP);
        init();
        showDialog(DIALOG_SHOW_HELP);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A bumper that is already off on resume ends the activity at once, unless the mode is
        // TYPE_SETTINGS_HELP, which stays open.
        if (mFingerUtil.getFingerScanBumperState(mContext) == mFingerUtil.BUMPER_STATE_OFF &&
                mMode != TYPE_SETTINGS_HELP) {
            interrupted();
        }
        // Registered here and unregistered in onPause, so broadcasts are handled only while the
        // activity is in the foreground.
        registerReceiver(mBumperStateReceiver, mFingerUtil.getBumperIntentFilter());
    }

    @Override
    protected void onPause() {
        super.onPause(); 
        unregisterReceiver(mBumperStateReceiver);       
    }

    /**
     * Scales dp by display density and adds 0.5 before truncating, which rounds to the nearest
     * pixel: 614 dp at density 1.5 gives 921.5, so 921 px.
     */
    public int convertDpToPixel(float dp) {
        float scale = getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }
    
    public void setPages() {
        LOGD(TAG, "setPages(): " + mPage);
        boolean isLand = mContext.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        // In landscape the dialog gets a fixed 614 dp width; in portrait it wraps its content.
        int width = (isLand) ? convertDpToPixel(614) : LayoutParams.WRAP_CONTENT;
        int height = LayoutParams.WRAP_CONTENT;
        mDialog.getWindow().setLayout(width, height);
        // Each page starts with its message scrolled to the top.
        mScroll.setScrollY(0);
        // Clamping keeps mPage a valid index even if a click arrives past either end; for example,
        // page 3 plus one Next gives 4, which is reset to 3.
        if (mPage < 0) {
            mPage = 0;
        } else if (mPage >= MAX_PAGE_NUM) {
            mPage = MAX_PAGE_NUM - 1;
        }
        mTopTit.setText(mStrTopTitle[mPage]);
        mTopMsg.setText(mStrTopMsg[mPage]);
        
        // Prev is off on the first page and Next on the last, so the buttons themselves normally
        // keep mPage in range.
        if (mPage == 0) {
            mBtnLeft.setEnabled(false);
        } else {
            mBtnLeft.setEnabled(true);
        }
        if (mPage == MAX_PAGE_NUM - 1) {
            mBtnRight.setEnabled(false);
        } else {
            mBtnRight.setEnabled(true);
        }        
        setImage(mPage);
    }

    private void setImage(int aPage) {
        LOGD(TAG, "setImage() page :" + aPage);
        // Old frames are removed and any earlier load is cancelled before the new page's frames
        // start arriving, so frames from two pages never mix.
        mViewFlipper.clearAnimation();
        mViewFlipper.removeAllViews();
        if (mImageLoadingTask != null) {
            mImageLoadingTask.cancel(true);
        }
        mImageLoadingTask = new ImageLoadingTask();
        mImageLoadingTask.execute(helpImgSet[aPage]);
    }

    /**
     * Builds one ImageView per drawable id in doInBackground and publishes each, so
     * onProgressUpdate adds them to the flipper on the UI thread in order; the cancel check
     * between frames stops a superseded load early.
     */
    public class ImageLoadingTask extends AsyncTask<Integer, ImageView, Boolean> {

        @Override
        protected Boolean doInBackground(Integer... params) {
            for (Integer resourceId : params) {
                if (isCancelled()) {
                    return false;
                }
                ImageView imageView = new ImageView(mContext);
                imageView.setBackgroundResource(resourceId);
                publishProgress(imageView);
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(ImageView... imageView) {
            super.onProgressUpdate(imageView);
            // A frame queued before the task was cancelled belongs to the page left behind.
            if (isCancelled()) {
                return;
            }
            mViewFlipper.addView(imageView[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Flipping starts only after every frame is in place and shows one frame per 200 ms;
            // with 9 frames, a full loop of page one takes 1.8 s.
            if (result == true) {
                mViewFlipper.setFlipInterval(200);
                mViewFlipper.startFlipping();
            }
        }
    }
    
    /**
     * Ends the guide when the bumper-off broadcast arrives while the receiver is registered; other
     * actions are ignored.
     */
    BroadcastReceiver mBumperStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LOGV(TAG, "intent.getAction() - " + intent.getAction());
            String action = intent.getAction();
            if (action.equals("com.almero.app.fingerscan.bumper.test.off")) {
                interrupted();
            }
        }
    };

    private final int TYPE_ACCESS_OTHER_APP = 0;

    /**
     * Reports RESULT_BUMPER_OFF to the caller and finishes; shared by the onResume check and the
     * receiver.
     */
    public void interrupted() {
        LOGV(TAG, "interrupted() - FingerScanUtil.RESULT_BUMPER_OFF");
        setResult(FingerScanUtil.RESULT_BUMPER_OFF);
        finish();
    }
    
}
