/*
 * Stand-in for Android 4.2's libcore boolean holder (host platform code); not its maker's code.
 */
package libcore.util;

public final class MutableBoolean {

    public boolean value;

    public MutableBoolean(boolean value) {
        this.value = value;
    }
}
