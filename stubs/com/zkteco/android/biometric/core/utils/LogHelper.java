// Stand-in for the ZKTeco biometric SDK, which no registry serves (see README): its log levels.
package com.zkteco.android.biometric.core.utils;

public class LogHelper {
    private static int level;
    private static int ndkLevel;

    public static void setLevel(int level) {
        LogHelper.level = level;
    }

    public static void setNDKLogLevel(int level) {
        ndkLevel = level;
    }
}
