// The start: does the Android host's part under Robolectric, and holds what the tests share with it.
// mvn -q test -Dtest=Start -Dreader=zkteco|digitalpersona|none [-Dfinger=FILE] (see README)
package id.my.juangdev.sidikku.scanner;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import asia.kanopi.uareu4500library.Fingerprint;
import com.zkteco.android.biometric.module.fingerprintreader.FingerprintSensor;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Vendor ids for attach. VID_DIGITAL_PERSONA equals the id Fingerprint searches for, while
     * FingerprintSensor matches the vendor and product ids it is created with.
     */
    static final int VID_ZKTECO = 6997;
    static final int VID_DIGITAL_PERSONA = 1466;

    @Test
    public void start() throws Exception {
        // With no finger property, both readers see no finger, and a scan ends only by error or
        // time limit. A file must hold at least 300 by 400 raw grey bytes, as the readers read
        // that many.
        String file = System.getProperty("finger");
        byte[] finger = file == null ? null : Files.readAllBytes(Paths.get(file));
        FingerprintSensor.finger = finger;
        Fingerprint.finger = finger;
        // Any value other than the two reader names attaches nothing, the same as none.
        String reader = System.getProperty("reader", "none");
        // Attached with permission, so no USB permission request has to be answered.
        if (reader.equals("zkteco")) attach(VID_ZKTECO, true);
        if (reader.equals("digitalpersona")) attach(VID_DIGITAL_PERSONA, true);
        MainActivity activity = launch().get();
        scan(activity);
        // Prints the JSON the page received: ok with an image data URL, or not ok with a message.
        System.out.println(answer(activity));
    }

    /** Starts the launcher activity that the manifest names, as Android does. */
    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> launch() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<MainActivity> activity =
                (Class<MainActivity>) Class.forName(intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume and makes it visible, so its
        // WebView is in place when this returns.
        return Robolectric.buildActivity(activity, intent).setup();
    }

    static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /** Plugs a reader into the USB OTG port. */
    static UsbDevice attach(int vendorId, boolean permission) {
        // The name carries the vendor id, so the two readers get distinct device names. 0x0120 is
        // the product id that FingerprintSensor matches on together with the vendor id.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/" + vendorId, vendorId, 0x0120,
                0, 0, 0, null, null, "1", new UsbConfiguration[0], null, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        // The flag decides whether the USB manager reports permission for this package.
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    static WebView webView(MainActivity activity) {
        // Assumes the WebView is the first child of the content view; anything else there fails
        // the cast.
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) content.getChildAt(0);
    }

    /** Presses the page's scan button. */
    static void scan(MainActivity activity) {
        // Calls the bridge straight from the test's thread, as page JavaScript would.
        Object bridge = shadowOf(webView(activity)).getJavascriptInterface("RajaAndroidScanner");
        ((MainActivity.AndroidScannerBridge) bridge).captureFingerprint();
    }

    /** Runs the main looper in step with real time until the page has its answer, and returns it. */
    static JSONObject answer(MainActivity activity) throws Exception {
        String script;
        // Each round sleeps 20 ms of real time for the reader threads, then advances the main
        // looper by the same 20 ms, so a 20-second time limit takes about 1000 rounds. There is no
        // cap, so a page that never gets an answer hangs the caller.
        while ((script = shadowOf(webView(activity)).getLastEvaluatedJavascript()) == null) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // The argument is a JSON string literal holding JSON. For a script ending in
        // Fingerprint("{\"ok\":false}"), nextValue reads the literal up to its closing quote and
        // ignores the ")". It gives the text {"ok":false}, which is then parsed into the object.
        String argument = script.substring(script.indexOf("Fingerprint(") + "Fingerprint(".length());
        return new JSONObject((String) new JSONTokener(argument).nextValue());
    }
}
