/*
 * Stand-in for Android 4.2's credential store (host platform code); not its maker's code. No
 * credentials are installed on the host, so it is empty.
 */
package android.security;

public class KeyStore {

    public static KeyStore getInstance() {
        return new KeyStore();
    }

    public boolean isEmpty() {
        return true;
    }
}
