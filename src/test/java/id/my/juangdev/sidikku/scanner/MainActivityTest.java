/*
 * Drives MainActivity under Robolectric with the helpers of Start. Each test plugs fake USB
 * readers in, sets the static finger fields that FingerprintSensor and Fingerprint read, and
 * launches the activity. It then presses scan through the JavaScript bridge and parses the JSON
 * result the activity evaluates in the WebView. Those static fields and the ActivityCompat
 * permission delegate outlive a test, so they are reset around each one. FingerprintSensor
 * captures on real threads named "ZKTeco capture", so several tests watch the set of live threads
 * and sleep in real time rather than only advancing the main looper.
 */
package id.my.juangdev.sidikku.scanner;

import static id.my.juangdev.sidikku.scanner.Start.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import androidx.core.app.ActivityCompat;
import asia.kanopi.uareu4500library.Fingerprint;
import com.zkteco.android.biometric.module.fingerprintreader.FingerprintSensor;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Must equal the action MainActivity registers its receiver for and puts in its permission
     * PendingIntent. opensScannerPage checks for the receiver, and answerUsbPermission looks the
     * PendingIntent up by this action.
     */
    private static final String USB_PERMISSION = "id.my.juangdev.sidikku.scanner.USB_PERMISSION";
    /** A finger 300 by 400, each row as grey as its number. */
    private final byte[] finger = new byte[300 * 400];

    {
        // i / 300 is the row, and the byte cast keeps its low 8 bits. So rows 0 to 255 hold 0 to
        // 255, rows 256 to 399 start over at 0 to 143, and pixel (7, 5) is grey 5.
        for (int i = 0; i < finger.length; i++) finger[i] = (byte) (i / 300);
    }

    /**
     * The finger fields are static and survive between tests. Null means no finger, so a reader
     * thread left running by an earlier test never delivers into this one.
     */
    @Before
    public void noFinger() {
        FingerprintSensor.finger = null;
        Fingerprint.finger = null;
    }

    /**
     * The delegate is static in ActivityCompat; left in place it would take over the permission
     * requests of every later test.
     */
    @After
    public void noDelegate() {
        ActivityCompat.setPermissionCompatDelegate(null);
    }

    /** Reads the image that the page got, which has the finger's size. */
    private static BufferedImage image(JSONObject answer, String type) throws Exception {
        assertTrue(answer.toString(), answer.getBoolean("ok"));
        String prefix = "data:image/" + type + ";base64,";
        assertTrue(answer.getString("image").startsWith(prefix));
        String base64 = answer.getString("image").substring(prefix.length());
        // ImageIO.read gives null when no installed reader knows the bytes, so a body in another
        // format fails at the size check below.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
        assertEquals(300, image.getWidth());
        assertEquals(400, image.getHeight());
        return image;
    }

    /**
     * Only the start of the message is compared, so text appended after it does not matter; the
     * whole message serves as the failure text.
     */
    private static void assertMessage(String start, JSONObject answer) throws Exception {
        assertFalse(answer.getBoolean("ok"));
        assertTrue(answer.getString("message"), answer.getString("message").startsWith(start));
    }

    private static Set<Thread> captureThreads() {
        // Thread.getAllStackTraces lists only live threads, so a capture thread drops out of this
        // set once its loop returns, which lets tests wait for a capture to stop.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("ZKTeco capture")).collect(Collectors.toSet());
    }

    /** Presses scan and waits until the ZKTeco stand-in captures, as a user waits for the reader. */
    private static void scanUntilCapturing(MainActivity activity) throws InterruptedException {
        // Taken before scanning, so the loop below ends only when a thread appears that did not
        // exist before; if capture never starts it waits forever. Without this wait a test could
        // unplug the reader or place a finger before capture has begun.
        Set<Thread> earlier = captureThreads();
        scan(activity);
        while (earlier.containsAll(captureThreads())) Thread.sleep(10);
    }

    /** The system's answer to a USB permission request. */
    private static void answerUsbPermission(Activity activity, UsbDevice device, boolean granted)
            throws Exception {
        // FLAG_NO_CREATE finds, without creating one, the broadcast PendingIntent for this action
        // and package with request code 0. Null means the activity never asked for USB permission.
        PendingIntent request = PendingIntent.getBroadcast(activity, 0,
                new Intent(USB_PERMISSION).setPackage(activity.getPackageName()),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        assertNotNull("no USB permission request", request);
        // The fill-in intent adds the device and the grant flag, the extras the system's answer
        // carries. Sending it reaches the receiver the activity registered for USB_PERMISSION.
        request.send(activity, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    }

    @Test
    public void opensScannerPage() throws Exception {
        List<String> asked = new ArrayList<>();
        // Returning true claims the request, so no dialog or result follows; the names are only
        // recorded for the check below.
        ActivityCompat.setPermissionCompatDelegate(new ActivityCompat.PermissionCompatDelegate() {
            @Override
            public boolean requestPermissions(Activity activity, String[] permissions, int code) {
                asked.addAll(Arrays.asList(permissions));
                return true;
            }

            @Override
            public boolean onActivityResult(Activity activity, int code, int result, Intent data) {
                return false;
            }
        });
        MainActivity activity = launch().get();

        // Both runtime permissions are asked for at launch, camera first, whether in one request
        // or in two.
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS), asked);
        // Launch must already have registered the USB permission receiver, before any scan asks
        // for permission.
        assertTrue(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent(USB_PERMISSION)));
        WebView webView = webView(activity);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        // File access stays off while JavaScript and DOM storage are on.
        assertFalse(webView.getSettings().getAllowFileAccess());
        // The page reaches the activity only through this interface name, which Start.scan uses
        // too.
        assertTrue(shadowOf(webView).getJavascriptInterface("RajaAndroidScanner")
                instanceof MainActivity.AndroidScannerBridge);
        assertEquals("https://scanner.example", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void zktecoScanSendsPngOfTheFinger() throws Exception {
        // Fingerprint also has a finger and both readers are attached, yet a PNG is expected.
        // Fingerprint only yields JPEG, so this shows that the VID_ZKTECO reader is chosen when
        // both are plugged in.
        Fingerprint.finger = finger;
        attach(VID_DIGITAL_PERSONA, true);
        attach(VID_ZKTECO, true);
        MainActivity activity = launch().get();
        // Taken before the scan, so the wait below covers the capture thread this scan starts.
        Set<Thread> earlier = captureThreads();
        scanUntilCapturing(activity);
        // The page leaves its origin while capture still waits for a finger, so the frame
        // delivered next must not reach this other page.
        webView(activity).loadUrl("https://other.example");
        // Only now is there a finger, so the running capture delivers it. The loop then waits
        // until that capture thread has ended, since the device stays attached and only a stop
        // ends it.
        FingerprintSensor.finger = finger;
        while (!earlier.containsAll(captureThreads())) Thread.sleep(10);
        // Runs whatever the capture posted to the main thread, so any answer would have been
        // evaluated by now.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("another origin got the finger", shadowOf(webView(activity)).getLastEvaluatedJavascript());

        webView(activity).loadUrl("https://scanner.example");
        // The finger is still set, so this second scan captures at once.
        scan(activity);

        // PNG is lossless, so row 5's byte comes back exactly: 0x05 in red, green and blue with
        // full alpha gives 0xFF050505.
        assertEquals(0xFF050505, image(answer(activity), "png").getRGB(7, 5));
    }

    @Test
    public void zktecoAsksUsbPermission() throws Exception {
        FingerprintSensor.finger = finger;
        // Not permitted yet, so the scan has to ask for USB permission.
        UsbDevice zk = attach(VID_ZKTECO, false);
        MainActivity granted = launch().get();
        scan(granted);
        // Granted in the USB manager before the broadcast, as the system does.
        // FingerprintSensor.open checks hasPermission and would otherwise throw.
        shadowOf(usbManager()).addOrUpdateUsbDevice(zk, true);
        answerUsbPermission(granted, zk, true);
        image(answer(granted), "png");

        // Same device with permission taken back, so the next activity must ask again, and this
        // time the answer is a refusal.
        shadowOf(usbManager()).revokePermission(zk, granted.getPackageName());
        MainActivity denied = launch().get();
        scan(denied);
        answerUsbPermission(denied, zk, false);
        assertMessage("Izin USB OTG ditolak.", answer(denied));
    }

    @Test
    public void zktecoErrorsReachThePage() throws Exception {
        UsbDevice zk = attach(VID_ZKTECO, false);
        MainActivity unopened = launch().get();
        scan(unopened);
        // The broadcast says granted but the USB manager still refuses. FingerprintSensor.open
        // therefore throws "USB permission denied", and the page message ends with that text.
        answerUsbPermission(unopened, zk, true);
        assertMessage("Gagal membaca scanner ZKTeco (0x0120): USB permission denied", answer(unopened));

        // With permission in place, capture starts. Unplugging during capture makes the capture
        // thread find no device and call the exception listener.
        shadowOf(usbManager()).addOrUpdateUsbDevice(zk, true);
        MainActivity unplugged = launch().get();
        scanUntilCapturing(unplugged);
        shadowOf(usbManager()).removeUsbDevice(zk);
        assertMessage("Koneksi USB OTG ke ZKTeco terputus.", answer(unplugged));

        // Re-plugged with permission but with no finger set, so only the activity's own time limit
        // can end this scan.
        attach(VID_ZKTECO, true);
        MainActivity timedOut = launch().get();
        scan(timedOut);
        // idleFor moves the main looper's clock without real waiting. At 19,999 ms nothing has
        // been sent, and the next millisecond fires the 20-second limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(19_999));
        assertNull(shadowOf(webView(timedOut)).getLastEvaluatedJavascript());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertMessage("Waktu tunggu habis (20 detik).", answer(timedOut));
    }

    @Test
    public void digitalPersonaScanSendsJpegOfTheFinger() throws Exception {
        Fingerprint.finger = finger;
        attach(VID_DIGITAL_PERSONA, true);
        MainActivity activity = launch().get();
        scan(activity);
        // Only the size is checked, since JPEG is lossy and grey values may shift.
        image(answer(activity), "jpeg");
    }

    @Test
    public void digitalPersonaErrorReachesThePage() throws Exception {
        // Attached without permission, so Fingerprint.scan reports at once on the status handler,
        // and its text opens the page's message.
        attach(VID_DIGITAL_PERSONA, false);
        MainActivity activity = launch().get();
        scan(activity);
        assertMessage("No USB permission for the U.are.U 4500.", answer(activity));
    }

    @Test
    public void noReaderIsReported() throws Exception {
        MainActivity activity = launch().get();
        // No reader is attached, yet a page of another origin gets no answer at all, not even the
        // no-reader one.
        webView(activity).loadUrl("https://other.example");
        scan(activity);
        assertNull("another origin scanned", shadowOf(webView(activity)).getLastEvaluatedJavascript());

        webView(activity).loadUrl("https://scanner.example");
        scan(activity);
        assertMessage("Alat scanner belum terdeteksi di USB OTG.", answer(activity));
    }

    @Test
    public void pagePermissionsOnlyForItsOwnOrigin() throws Exception {
        MainActivity activity = launch().get();
        // Both requests ask for camera and microphone; only the origin differs.
        Request own = new Request("https://scanner.example");
        Request other = new Request("https://other.example");
        // The chrome client is called directly, as the WebView would call it when a page asks for
        // media.
        shadowOf(webView(activity)).getWebChromeClient().onPermissionRequest(own);
        shadowOf(webView(activity)).getWebChromeClient().onPermissionRequest(other);

        // The own origin gets exactly the resources it asked for and is not denied; the other is
        // denied and gets nothing.
        assertArrayEquals(own.getResources(), own.granted);
        assertFalse(own.denied);
        assertNull(other.granted);
        assertTrue(other.denied);
    }

    @Test
    public void backGoesBackInThePageThenLeaves() throws Exception {
        MainActivity activity = launch().get();
        // With history, a back press goes back one page and the activity stays.
        shadowOf(webView(activity)).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // Without history, a back press finishes the activity.
        shadowOf(webView(activity)).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closeStopsReadersAndReceiver() throws Exception {
        UsbDevice zk = attach(VID_ZKTECO, true);
        ActivityController<MainActivity> zkteco = launch();
        scanUntilCapturing(zkteco.get());
        zkteco.destroy();
        // Destroy also unregisters the USB permission receiver.
        assertFalse(shadowOf(zkteco.get().getApplication()).hasReceiverForIntent(new Intent(USB_PERMISSION)));

        // Removed so the next activity uses the VID_DIGITAL_PERSONA reader, since the VID_ZKTECO
        // one wins when both are attached. A capture still running for the destroyed activity
        // would now also see the unplugging and report it.
        shadowOf(usbManager()).removeUsbDevice(zk);
        attach(VID_DIGITAL_PERSONA, true);
        ActivityController<MainActivity> digitalPersona = launch();
        scan(digitalPersona.get());
        digitalPersona.destroy();

        // Fingers appear only after both activities are destroyed, so any reader still scanning
        // would deliver now.
        FingerprintSensor.finger = finger;
        Fingerprint.finger = finger;
        // Real time lets capture threads, which poll every 50 ms, go round several times. The 20
        // seconds of looper time also fire any pending time limit.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // Neither page got anything after destroy: no frame, no error and no timeout.
        assertNull(shadowOf(webView(zkteco.get())).getLastEvaluatedJavascript());
        assertNull(shadowOf(webView(digitalPersona.get())).getLastEvaluatedJavascript());
    }

    /** A page's request for the camera and microphone. */
    private static class Request extends PermissionRequest {
        private final Uri origin;
        /**
         * Null until grant is called; denied stays false until deny is called.
         */
        String[] granted;
        boolean denied;

        Request(String origin) {
            this.origin = Uri.parse(origin);
        }

        @Override
        public Uri getOrigin() {
            return origin;
        }

        @Override
        public String[] getResources() {
            // A fresh array on each call, so the test compares contents with assertArrayEquals
            // rather than identity.
            return new String[] {RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE};
        }

        @Override
        public void grant(String[] resources) {
            granted = resources;
        }

        @Override
        public void deny() {
            denied = true;
        }
    }
}
