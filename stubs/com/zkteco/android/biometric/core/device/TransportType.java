// Stand-in for the ZKTeco biometric SDK, which no registry serves (see README): how a sensor is reached.
package com.zkteco.android.biometric.core.device;

public enum TransportType {
    USB
}
