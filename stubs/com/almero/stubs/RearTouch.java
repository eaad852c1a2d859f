/*
 * Stand-in for the vendor's rear touch pad controls (a device), which its platform put on Window and
 * DevicePolicyManager; not its maker's code. The host has no rear touch pad, so they do nothing.
 */
package com.almero.stubs;

import android.app.admin.DevicePolicyManager;
import android.view.Window;

public final class RearTouch {

    private RearTouch() {
    }

    public static void setRearTouchDisable(Window window, boolean disable) {
    }

    public static void setTouchMode(DevicePolicyManager dpm, int type, int mode) {
    }
}
