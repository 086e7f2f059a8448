// Stand-in for the ZKTeco biometric SDK, which no registry serves (see README).
package com.zkteco.android.biometric.module.fingerprintreader;

public interface FingerprintExceptionListener {
    /** The USB device was lost during capture. */
    void onDeviceException();
}
