// Stand-in for the ZKTeco biometric SDK, which no registry serves (see README): it writes no log,
// so the levels are taken and have nothing to set.
package com.zkteco.android.biometric.core.utils;

public class LogHelper {
    public static void setLevel(int level) {}

    public static void setNDKLogLevel(int level) {}
}
