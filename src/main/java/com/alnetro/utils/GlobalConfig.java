package com.alnetro.utils;

/** Process-wide settings. */
public final class GlobalConfig {
    /** Test hook: milliseconds the Iceberg file iterator sleeps before each step; 0 skips it. */
    public static int s_forTestIcebergFileSleepMs = 0;

    private GlobalConfig() {
    }
}
