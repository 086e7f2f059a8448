// Stand-in for the ZKTeco biometric SDK, which no registry serves (see README).
package com.zkteco.android.biometric.module.fingerprintreader.exception;

public class FingerprintException extends Exception {
    public FingerprintException(String message) {
        super(message);
    }
}
