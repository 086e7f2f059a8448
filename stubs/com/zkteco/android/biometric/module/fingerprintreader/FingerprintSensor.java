// Stand-in for the ZKTeco biometric SDK, which no registry serves (see README), and for the reader
// itself: the finger on the reader is the static member "finger", raw 8-bit grey bytes of
// IMAGE_WIDTH by IMAGE_HEIGHT, or null for no finger. The start and the tests set it.
package com.zkteco.android.biometric.module.fingerprintreader;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import com.zkteco.android.biometric.module.fingerprintreader.exception.FingerprintException;

public class FingerprintSensor {
    public static final int IMAGE_WIDTH = 300;
    public static final int IMAGE_HEIGHT = 400;
    public static volatile byte[] finger;

    private final UsbManager usbManager;
    private final int vendorId;
    private final int productId;
    private volatile boolean opened;
    private volatile Thread captureThread;
    private FingerprintCaptureListener captureListener;
    private FingerprintExceptionListener exceptionListener;

    FingerprintSensor(Context context, int vendorId, int productId) {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.vendorId = vendorId;
        this.productId = productId;
    }

    private UsbDevice attached() {
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == vendorId && device.getProductId() == productId) return device;
        }
        return null;
    }

    public void open(int index) throws FingerprintException {
        open(attached());
    }

    public void openAndReboot(int index) throws FingerprintException {
        open(index);
    }

    public void open(UsbDevice device) throws FingerprintException {
        if (!usbManager.getDeviceList().containsValue(device)) {
            throw new FingerprintException("USB device not found");
        }
        if (!usbManager.hasPermission(device)) throw new FingerprintException("USB permission denied");
        opened = true;
    }

    public void close(int index) {
        stopCapture(index);
        opened = false;
    }

    public int getImageWidth() {
        return IMAGE_WIDTH;
    }

    public int getImageHeight() {
        return IMAGE_HEIGHT;
    }

    public void setFingerprintCaptureListener(int index, FingerprintCaptureListener listener) {
        captureListener = listener;
    }

    public void SetFingerprintExceptionListener(FingerprintExceptionListener listener) {
        exceptionListener = listener;
    }

    /** Hands each frame with a finger on it to the capture listener, on a thread of its own. */
    public void startCapture(int index) throws FingerprintException {
        if (!opened) throw new FingerprintException("Sensor not opened");
        Thread thread = new Thread(() -> {
            while (captureThread == Thread.currentThread()) {
                if (attached() == null) {
                    captureThread = null;
                    if (exceptionListener != null) exceptionListener.onDeviceException();
                    return;
                }
                byte[] image = finger;
                if (image != null && captureListener != null) captureListener.captureOK(image.clone());
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "ZKTeco capture");
        captureThread = thread;
        thread.start();
    }

    public void stopCapture(int index) {
        captureThread = null;
    }
}
