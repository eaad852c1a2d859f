package com.almero.app.fingerscan;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
