/*
 * Stand-in for the vendor members of the window manager service (host platform code) that the app
 * calls; not its maker's code. Android 15's IWindowManager lacks them. The host has no flip cover,
 * so its hall sensor reads absent (-1).
 */
package com.almero.stubs;

import android.os.IBinder;
import android.os.RemoteException;

public interface IWindowManager {

    int HALL_ABSENT = -1;

    void setInTouchMode(boolean inTouch) throws RemoteException;

    int getHallICState() throws RemoteException;

    class Stub implements IWindowManager {

        public static IWindowManager asInterface(IBinder binder) {
            return new Stub();
        }

        /** Touch mode is the host's own; nothing to set. */
        public void setInTouchMode(boolean inTouch) {
        }

        public int getHallICState() {
            return HALL_ABSENT;
        }
    }
}
