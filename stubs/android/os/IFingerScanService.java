/*
 * Stand-in for the platform's fingerscan system service (host platform code); not its maker's code.
 * The host runs no factory test, so onTestCode() is false. asInterface answers even for the null
 * binder that ServiceManager gives here.
 */
package android.os;

public interface IFingerScanService {

    boolean onTestCode() throws RemoteException;

    class Stub implements IFingerScanService {

        public static IFingerScanService asInterface(IBinder binder) {
            return new Stub();
        }

        public boolean onTestCode() {
            return false;
        }
    }
}
