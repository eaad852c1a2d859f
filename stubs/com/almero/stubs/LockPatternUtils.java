/*
 * Stand-in for the Android 4.2 and vendor members of LockPatternUtils (host platform code) that the
 * app calls; not its maker's code. Android 15's class of that name lacks them. The screen lock is
 * kept in Settings.Secure under this class's own keys, so a run can set one: KEY_QUALITY holds a
 * DevicePolicyManager password quality, or QUALITY_FINGERPRINT for the fingerprint lock.
 */
package com.almero.stubs;

import android.app.admin.DevicePolicyManager;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

public class LockPatternUtils {

    public static final int QUALITY_FINGERPRINT = 16384;

    public static final String KEY_QUALITY = "lockstub_password_quality";
    public static final String KEY_DISABLED = "lockstub_disabled";
    public static final String KEY_PATTERN_EVER_CHOSEN = "lockstub_pattern_ever_chosen";
    public static final String KEY_PERMANENTLY_LOCKED = "lockstub_permanently_locked";

    private final ContentResolver mResolver;

    public LockPatternUtils(Context context) {
        mResolver = context.getContentResolver();
    }

    private int get(String key) {
        return Settings.Secure.getInt(mResolver, key, 0);
    }

    public int getKeyguardStoredPasswordQuality() {
        return get(KEY_QUALITY);
    }

    public boolean isSecure() {
        return getKeyguardStoredPasswordQuality() != DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
    }

    public boolean isLockPatternEnabled() {
        return getKeyguardStoredPasswordQuality() == DevicePolicyManager.PASSWORD_QUALITY_SOMETHING;
    }

    public boolean isLockPasswordEnabled() {
        int quality = getKeyguardStoredPasswordQuality();
        return quality >= DevicePolicyManager.PASSWORD_QUALITY_NUMERIC
                && quality <= DevicePolicyManager.PASSWORD_QUALITY_COMPLEX;
    }

    public boolean isLockFingerprintEnabled() {
        return getKeyguardStoredPasswordQuality() == QUALITY_FINGERPRINT;
    }

    public boolean usingBiometricWeak() {
        return getKeyguardStoredPasswordQuality() == DevicePolicyManager.PASSWORD_QUALITY_BIOMETRIC_WEAK;
    }

    /** Face unlock is not installed on the host. */
    public boolean isBiometricWeakInstalled() {
        return false;
    }

    /** Face unlock's temporary gallery: there is none on the host. */
    public void deleteTempGallery() {
    }

    public boolean isPermanentlyLocked() {
        return get(KEY_PERMANENTLY_LOCKED) != 0;
    }

    public boolean isPatternEverChosen() {
        return get(KEY_PATTERN_EVER_CHOSEN) != 0;
    }

    public void clearLock(boolean isFallback) {
        Settings.Secure.putInt(mResolver, KEY_QUALITY, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
    }

    public boolean isLockScreenDisabled() {
        return !isSecure() && get(KEY_DISABLED) != 0;
    }

    public void setLockScreenDisabled(boolean disabled) {
        Settings.Secure.putInt(mResolver, KEY_DISABLED, disabled ? 1 : 0);
    }
}
