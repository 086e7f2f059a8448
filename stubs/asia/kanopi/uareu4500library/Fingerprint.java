// Stand-in for the U.are.U 4500 library, which no registry serves (see README), and for the reader
// itself: the finger on the reader is the static member "finger", raw 8-bit grey bytes of
// IMAGE_WIDTH by IMAGE_HEIGHT, or null for no finger. The start and the tests set it.
package asia.kanopi.uareu4500library;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import java.io.ByteArrayOutputStream;

public class Fingerprint {
    public static final int IMAGE_WIDTH = 300;
    public static final int IMAGE_HEIGHT = 400;
    public static volatile byte[] finger;
    private static final int VENDOR_ID = 1466;

    private volatile boolean scanning;

    private static UsbDevice reader(UsbManager usbManager) {
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == VENDOR_ID) return device;
        }
        return null;
    }

    private static void send(Handler handler, int status, String errorMessage, byte[] img) {
        Bundle data = new Bundle();
        data.putInt("status", status);
        data.putString("errorMessage", errorMessage);
        data.putByteArray("img", img);
        Message message = handler.obtainMessage();
        message.setData(data);
        handler.sendMessage(message);
    }

    /** Waits off the main thread for a finger and sends it to imageHandler as a JPEG. */
    public void scan(Context context, Handler imageHandler, Handler statusHandler) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice device = reader(usbManager);
        if (device == null || !usbManager.hasPermission(device)) {
            String error = device == null ? "No U.are.U 4500 found." : "No USB permission for the U.are.U 4500.";
            send(statusHandler, -1, error, null);
            return;
        }
        scanning = true;
        new Thread(() -> {
            while (scanning) {
                if (reader(usbManager) == null) {
                    send(imageHandler, -1, "The U.are.U 4500 was disconnected.", null);
                    return;
                }
                byte[] grey = finger;
                if (grey != null) {
                    int[] pixels = new int[IMAGE_WIDTH * IMAGE_HEIGHT];
                    for (int i = 0; i < pixels.length; i++) {
                        pixels[i] = 0xFF000000 | (grey[i] & 0xFF) * 0x010101;
                    }
                    Bitmap bitmap = Bitmap.createBitmap(
                            pixels, IMAGE_WIDTH, IMAGE_HEIGHT, Bitmap.Config.ARGB_8888);
                    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
                    if (scanning) send(imageHandler, 0, null, jpeg.toByteArray());
                    return;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }).start();
    }

    public void turnOffReader() {
        scanning = false;
    }
}
