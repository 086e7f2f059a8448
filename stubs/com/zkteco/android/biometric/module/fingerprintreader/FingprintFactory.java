// Stand-in for the ZKTeco biometric SDK, which no registry serves (see README).
package com.zkteco.android.biometric.module.fingerprintreader;

import android.content.Context;
import com.zkteco.android.biometric.core.device.TransportType;
import java.util.Map;

public class FingprintFactory {
    /** A sensor for the USB device whose ids are the params "param.key.vid" and "param.key.pid". */
    public static FingerprintSensor createFingerprintSensor(
            Context context, TransportType type, Map<String, Object> params) {
        return new FingerprintSensor(
                context, (Integer) params.get("param.key.vid"), (Integer) params.get("param.key.pid"));
    }

    public static void destroy(FingerprintSensor sensor) {
        sensor.stopCapture(0);
    }
}
