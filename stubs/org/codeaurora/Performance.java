/*
 * Stand-in for the platform's CPU boost lock (host platform code); not its maker's code. The host
 * has no CPU to boost, so acquire and release do nothing.
 */
package org.codeaurora;

public class Performance {

    public void perfLockAcquire(int duration, int... list) {
    }

    public void perfLockRelease() {
    }
}
