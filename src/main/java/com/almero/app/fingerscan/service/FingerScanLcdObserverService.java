/*
 * Keeps the fingerprint sensor following the screen state. On creation it turns the sensor on
 * through FingerScanUtil, then listens for screen-on and screen-off broadcasts for as long as the
 * service lives. Screen on calls enableSensorwithsetNaviMode again, and screen off calls
 * enableSensor with false. The mFirstBoot flag is shared between creation and the receiver.
 */
package com.almero.app.fingerscan.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.almero.app.fingerscan.utils.FingerScanUtil;

public class FingerScanLcdObserverService extends Service {
    private final String TAG = "FingerScanLcdObserverService";
    
    /**
     * True only until the first onCreate finishes. Because it is cleared before the receiver is
     * registered, every screen-on broadcast passes false.
     */
    private boolean mFirstBoot = true;
    private FingerScanUtil mFingerUtil;

    private static final void LOGD(String tag, String message) {
        FingerScanUtil.LOGD(tag, message);
    }

    private static final void LOGV(String tag, String message) {
        FingerScanUtil.LOGV(tag, message);
    }

    private static final void LOGE(String tag, String message) {
        FingerScanUtil.LOGE(tag, message);
    }

    /**
     * Returning null means clients cannot bind, so the service runs only when started.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        LOGD(TAG, "onCreate = " + mFirstBoot);
        
        mFingerUtil = new FingerScanUtil(this);
        Context context = getApplicationContext();
        
        mFingerUtil.enableSensorwithsetNaviMode(context, true, mFirstBoot);
        
        if ( mFirstBoot )
            mFirstBoot = false;
        
        IntentFilter screenOnfilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenOnfilter.addAction(Intent.ACTION_SCREEN_OFF);

        // The receiver is registered at runtime here and released in onDestroy, so these two calls
        // must stay paired on the same instance.
        registerReceiver(mReceiver, screenOnfilter);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }
    
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                LOGD(TAG, "mFirstBoot = " + mFirstBoot);
                mFingerUtil.enableSensorwithsetNaviMode(context, true, mFirstBoot);
            }
            else if ( Intent.ACTION_SCREEN_OFF.equals(action))
                mFingerUtil.enableSensor(context, false);
        }
    };
}
