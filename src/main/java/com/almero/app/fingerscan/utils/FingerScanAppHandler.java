/*
 * Holds one FingerprintHandler built from the given context and hands it out, building a new one
 * on demand whenever the field has been cleared.
 */
package com.almero.app.fingerscan.utils;

import android.content.Context;
import android.util.Log;

import com.crucialtec.biometric.FingerprintHandler;

public class FingerScanAppHandler {
    private static final String TAG = FingerScanAppHandler.class.getSimpleName();
    public static final boolean DEBUG = true;

    public Context mContext;

    FingerprintHandler fingerHandler;

    public FingerScanAppHandler(Context context) {
        if(DEBUG) Log.v(TAG, "FingerScanAppHandler()");
        this.mContext = context;

        // The field has no initializer, so this check always passes and each new instance builds
        // its own FingerprintHandler.
        if(fingerHandler == null) {
            if(DEBUG) Log.v(TAG, "fingerHandler == null");
            fingerHandler = new FingerprintHandler(context, false);
        }
    }

    public FingerprintHandler getFingerHandler() {
        if(DEBUG) Log.v(TAG, "getFingerHandler()  fingerHandler :"+fingerHandler);
        // Rebuilds from mContext after setFingerHandler was called with null.
        if(fingerHandler == null) {
            if(DEBUG) Log.v(TAG, "fingerHandler == null");
            fingerHandler = new FingerprintHandler(mContext, false);
        }
        return fingerHandler;
    }

    public void setFingerHandler(FingerprintHandler handler) {
        if(DEBUG) Log.v(TAG, "setFingerHandler()");
        this.fingerHandler = handler;
    }
}
