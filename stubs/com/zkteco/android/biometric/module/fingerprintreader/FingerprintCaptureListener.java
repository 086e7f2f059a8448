// Stand-in for the ZKTeco biometric SDK, which no registry serves (see README).
package com.zkteco.android.biometric.module.fingerprintreader;

import com.zkteco.android.biometric.module.fingerprintreader.exception.FingerprintException;

public interface FingerprintCaptureListener {
    /** A frame: raw 8-bit grey bytes of the sensor's image width by height. */
    void captureOK(byte[] fpImage);

    void captureError(FingerprintException e);

    void extractOK(byte[] fpTemplate);

    void extractError(int errorCode);
}
