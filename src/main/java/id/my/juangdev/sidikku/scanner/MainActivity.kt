/*
 * Hosts a WebView that shows one fixed origin and gives the page a JavaScript bridge for taking a
 * fingerprint image from a USB OTG reader. A bridge call picks the reader by USB vendor ID. A
 * ZKTeco device is opened and read on a background thread, after the USB permission broadcast if
 * permission is still needed. A DigitalPersona device is read through the Fingerprint library,
 * which reports to two main-looper handlers. Every outcome goes through sendToWeb as a JSON string
 * passed to window.__receiveAndroidFingerprint. For ZKTeco, a per-attempt AtomicBoolean and a
 * timeout on mainHandler let only the first of success, error, disconnect or timeout reach the
 * page, and zkLock guards the shared sensor.
 */
package id.my.juangdev.sidikku.scanner

import android.Manifest
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import asia.kanopi.uareu4500library.Fingerprint
import com.zkteco.android.biometric.core.device.TransportType
import com.zkteco.android.biometric.core.utils.LogHelper
import com.zkteco.android.biometric.core.utils.ToolUtils
import com.zkteco.android.biometric.module.fingerprintreader.FingerprintCaptureListener
import com.zkteco.android.biometric.module.fingerprintreader.FingerprintSensor
import com.zkteco.android.biometric.module.fingerprintreader.FingprintFactory
import com.zkteco.android.biometric.module.fingerprintreader.exception.FingerprintException
import java.io.ByteArrayOutputStream
import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    private lateinit var webView: WebView
    /**
     * DigitalPersona reader, recreated on each scan; it is turned off before any new attempt and
     * in onDestroy.
     */
    private var fingerprint: Fingerprint? = null
    /**
     * Read and cleared only while holding zkLock, so each sensor is torn down at most once, even
     * when several threads call stopZktecoSensor.
     */
    private var zkSensor: FingerprintSensor? = null
    private val zkLock = Any()
    /**
     * Replaced per attempt in startZktecoCapture, so each capture sends at most one result to the
     * page.
     */
    private var zkCaptureHandled = AtomicBoolean(false)
    /**
     * The timeout posted for the current ZKTeco attempt; cancelZkTimeout removes it from
     * mainHandler and clears it.
     */
    private var zkTimeoutRunnable: Runnable? = null
    /**
     * Device awaiting the USB permission answer; used when the broadcast carries no EXTRA_DEVICE,
     * and cleared on every answer.
     */
    private var pendingZkDevice: UsbDevice? = null
    /**
     * Lets onDestroy unregister only a receiver that onCreate actually registered.
     */
    private var usbReceiverRegistered = false
    private val mainHandler = Handler(Looper.getMainLooper())

    companion object {
        private const val TARGET_URL = "https://scanner.example"
        private const val ACTION_USB_PERMISSION = "id.my.juangdev.sidikku.scanner.USB_PERMISSION"
        // 20 000 ms, the 20 seconds named in the timeout message sent to the page.
        private const val ZK_CAPTURE_TIMEOUT_MS = 20_000L
        // Matched against UsbDevice.vendorId in captureFingerprint.
        private const val VID_DIGITAL_PERSONA = 1466
        private const val VID_ZKTECO = 6997
    }

    /**
     * The result callbacks are empty; onCreate launches these only when the permission is not yet
     * granted.
     */
    private val cameraPermLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    private val notifPermLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    /**
     * Receives the user's answer to the dialog opened by requestUsbPermission and starts the
     * ZKTeco capture only when access was granted.
     */
    private val usbPermissionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null || intent.action != ACTION_USB_PERMISSION) return
            val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
            } ?: pendingZkDevice
            pendingZkDevice = null
            val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
            // A denial, or an answer with no device at all, goes to the page as a failure so it
            // can offer a retry.
            if (granted && device != null) {
                startZktecoCapture(device)
            } else {
                sendToWeb(
                    false,
                    null,
                    "Izin USB OTG ditolak. Tekan Ambil Scan lagi lalu pilih Izinkan pada dialog USB.",
                )
            }
        }
    }

    /**
     * Registered as "RajaAndroidScanner". JavaScript calls arrive off the UI thread, so the work
     * moves to runOnUiThread, where webView.url may be read.
     */
    inner class AndroidScannerBridge {
        @JavascriptInterface
        fun captureFingerprint() {
            runOnUiThread {
                // Only the page's own origin may scan; a page navigated to elsewhere gets nothing.
                if (!isTargetOrigin(webView.url?.let(Uri::parse))) return@runOnUiThread
                try {
                    // Removes the previous attempt's timeout so it cannot fire during this one.
                    cancelZkTimeout()
                    // Ends any earlier ZKTeco attempt, so its late callbacks report nothing.
                    zkCaptureHandled.set(true)
                    // Stops a DigitalPersona scan that may still be running; a failure here must
                    // not block the new attempt.
                    try { fingerprint?.turnOffReader() } catch (_: Throwable) {}

                    val usbManager = getSystemService(Context.USB_SERVICE) as UsbManager
                    val list = usbManager.deviceList.values
                    // If both readers are plugged in, ZKTeco wins because it is checked first in
                    // the when below.
                    val zk = list.firstOrNull { it.vendorId == VID_ZKTECO }
                    val dp = list.firstOrNull { it.vendorId == VID_DIGITAL_PERSONA }

                    when {
                        zk != null -> {
                            if (usbManager.hasPermission(zk)) {
                                startZktecoCapture(zk)
                            } else {
                                requestUsbPermission(usbManager, zk)
                            }
                        }
                        dp != null -> {
                            // Teardown runs on its own thread because stopZktecoSensor may wait on
                            // zkLock and on device calls.
                            Thread { stopZktecoSensor() }.start()
                            // Results come back as messages to imageHandler and statusHandler,
                            // both on the main looper.
                            fingerprint = Fingerprint()
                            fingerprint?.scan(
                                this@MainActivity,
                                imageHandler,
                                statusHandler,
                            )
                        }
                        else -> {
                            Thread { stopZktecoSensor() }.start()
                            sendToWeb(
                                false,
                                null,
                                "Alat scanner belum terdeteksi di USB OTG. Colokkan DigitalPersona 4500 atau ZKTeco (ZK7500/ZK4500/Live20R) lalu coba lagi.",
                            )
                        }
                    }
                } catch (t: Throwable) {
                    // Any failure while listing devices or starting a scan is reported, using the
                    // exception message when there is one.
                    sendToWeb(
                        false,
                        null,
                        t.message ?: "Gagal menghubungkan ke alat fingerprint USB OTG.",
                    )
                }
            }
        }
    }

    /**
     * Stores the device for the receiver's fallback and then asks the system. The answer returns
     * as an ACTION_USB_PERMISSION broadcast that setPackage limits to this app. FLAG_MUTABLE on
     * Android 12+ lets the system add the device and granted extras. Request code 0 with
     * FLAG_UPDATE_CURRENT reuses one PendingIntent across attempts.
     */
    private fun requestUsbPermission(usbManager: UsbManager, device: UsbDevice) {
        pendingZkDevice = device
        val intent = Intent(ACTION_USB_PERMISSION).setPackage(packageName)
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        val pi = PendingIntent.getBroadcast(this, 0, intent, flags)
        usbManager.requestPermission(device, pi)
    }

    private fun cancelZkTimeout() {
        zkTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        zkTimeoutRunnable = null
    }

    /**
     * Takes and clears the sensor under the lock, then stops, closes and destroys it. Each step
     * swallows its own exception, so a failed stop still lets close and destroy run. With no
     * sensor it returns at once.
     */
    private fun stopZktecoSensor() {
        synchronized(zkLock) {
            val s = zkSensor ?: return
            zkSensor = null
            try {
                s.stopCapture(0)
            } catch (_: Throwable) {}
            try {
                s.close(0)
            } catch (_: Throwable) {}
            try {
                FingprintFactory.destroy(s)
            } catch (_: Throwable) {}
        }
    }

    private fun startZktecoCapture(device: UsbDevice) {
        // A fresh flag for this attempt. Older attempts' callbacks keep the flag they captured,
        // which captureFingerprint has already set to true.
        zkCaptureHandled = AtomicBoolean(false)
        // This attempt's callbacks keep its own flag and timeout.
        val zkCaptureHandled = zkCaptureHandled
        cancelZkTimeout()
        // Runs on the main thread after 20 s. It reports only if compareAndSet wins, that is, if
        // no image, disconnect or setup error was reported first.
        val zkTimeout = Runnable {
            if (zkCaptureHandled.compareAndSet(false, true)) {
                Thread { stopZktecoSensor() }.start()
                sendToWeb(
                    false,
                    null,
                    "Waktu tunggu habis (20 detik). Tempelkan jari di sensor ZKTeco lalu tekan Ambil Scan lagi.",
                )
            }
        }
        zkTimeoutRunnable = zkTimeout
        mainHandler.postDelayed(zkTimeout, ZK_CAPTURE_TIMEOUT_MS)

        // All device I/O runs here, off the main thread.
        Thread {
            try {
                // Closes any sensor left from an earlier attempt before a new one is created.
                stopZktecoSensor()
                LogHelper.setLevel(Log.WARN)
                LogHelper.setNDKLogLevel(Log.ASSERT)
                // The vendor and product IDs select which attached USB device the factory binds
                // to.
                val params = HashMap<String, Any>().apply {
                    put("param.key.vid", device.vendorId)
                    put("param.key.pid", device.productId)
                }
                val sensor = FingprintFactory.createFingerprintSensor(
                    applicationContext,
                    TransportType.USB,
                    params,
                )
                // Published before opening so that a concurrent stop from the timeout or onDestroy
                // can still close a sensor that is only half opened.
                synchronized(zkLock) {
                    zkSensor = sensor
                }
                // Fall back to a rebooting open, then to opening by the USB device itself.
                try {
                    sensor.open(0)
                } catch (_: FingerprintException) {
                    try {
                        sensor.openAndReboot(0)
                    } catch (_: FingerprintException) {
                        sensor.open(device)
                    }
                }
                // Channel 0, the same index passed to open, startCapture and stopZktecoSensor.
                sensor.setFingerprintCaptureListener(
                    0,
                    object : FingerprintCaptureListener {
                    override fun captureOK(fpImage: ByteArray?) {
                        // Empty frames are ignored without setting the flag, so capture keeps
                        // waiting for a real image or the timeout.
                        if (fpImage == null || fpImage.isEmpty()) return
                        if (!zkCaptureHandled.compareAndSet(false, true)) return
                        mainHandler.removeCallbacks(zkTimeout)
                        try {
                            // The raw greyscale buffer is rendered with the sensor's own
                            // dimensions and then PNG-encoded; a null bitmap leaves pngBytes
                            // empty.
                            val imgWidth = sensor.imageWidth
                            val imgHeight = sensor.imageHeight
                            val bitmap = ToolUtils.renderCroppedGreyScaleBitmap(
                                fpImage,
                                imgWidth,
                                imgHeight,
                            )
                            val pngBytes = ByteArrayOutputStream().use { baos ->
                                bitmap?.compress(Bitmap.CompressFormat.PNG, 100, baos)
                                bitmap?.recycle()
                                baos.toByteArray()
                            }
                            if (pngBytes.isNotEmpty()) {
                                val b64 = Base64.encodeToString(pngBytes, Base64.NO_WRAP)
                                sendToWeb(true, "data:image/png;base64,$b64", null)
                            } else {
                                sendToWeb(
                                    false,
                                    null,
                                    "Gambar sidik jari dari ZKTeco kosong.",
                                )
                            }
                        } catch (t: Throwable) {
                            sendToWeb(
                                false,
                                null,
                                t.message ?: "Gagal memproses gambar dari ZKTeco.",
                            )
                        } finally {
                            // After one image the sensor is always released, whether encoding
                            // succeeded or threw, on a new thread rather than inside this
                            // callback.
                            Thread { stopZktecoSensor() }.start()
                        }
                    }

                    // Capture and extract errors are not forwarded; the page then hears from the
                    // timeout, the exception listener or a setup failure.
                    override fun captureError(e: FingerprintException?) {}

                    override fun extractOK(fpTemplate: ByteArray?) {}

                    override fun extractError(errorCode: Int) {}
                })
                // Fires on a device-level failure during capture; the page is told the OTG link
                // dropped, unless another outcome already won.
                sensor.SetFingerprintExceptionListener {
                    if (zkCaptureHandled.compareAndSet(false, true)) {
                        mainHandler.removeCallbacks(zkTimeout)
                        Thread { stopZktecoSensor() }.start()
                        sendToWeb(
                            false,
                            null,
                            "Koneksi USB OTG ke ZKTeco terputus. Cabut dan colok ulang kabel OTG.",
                        )
                    }
                }
                // Starts delivery to the listener above; this thread then ends.
                sensor.startCapture(0)
            } catch (t: Throwable) {
                // Setup failed before any result was sent. Teardown runs inline since this is
                // already a background thread. The product ID is shown as four hex digits, for
                // example 288 as 0x0120.
                if (zkCaptureHandled.compareAndSet(false, true)) {
                    mainHandler.removeCallbacks(zkTimeout)
                    stopZktecoSensor()
                    sendToWeb(
                        false,
                        null,
                        "Gagal membaca scanner ZKTeco (${String.format("0x%04X", device.productId)}): ${t.message ?: t.javaClass.simpleName}",
                    )
                }
            }
        }.start()
    }

    /**
     * Image result from the DigitalPersona library. A missing "status" defaults to -1 and counts
     * as failure; only status 0 with non-empty bytes becomes a JPEG data URL.
     */
    private val imageHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            val status = msg.data.getInt("status", -1)
            if (status == 0) {
                val imgBytes = msg.data.getByteArray("img")
                if (imgBytes != null && imgBytes.isNotEmpty()) {
                    val b64 = Base64.encodeToString(imgBytes, Base64.NO_WRAP)
                    sendToWeb(true, "data:image/jpeg;base64,$b64")
                } else {
                    sendToWeb(false, null, "Data gambar sidik jari kosong.")
                }
            } else {
                sendToWeb(
                    false,
                    null,
                    msg.data.getString("errorMessage")
                        ?: "Gagal membaca sidik jari dari alat OTG.",
                )
            }
        }
    }

    /**
     * Status updates from the DigitalPersona library. A missing "status" defaults to 1, so only an
     * explicit -1 is reported and all other statuses are ignored.
     */
    private val statusHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            val status = msg.data.getInt("status", 1)
            if (status == -1) {
                sendToWeb(
                    false,
                    null,
                    msg.data.getString("errorMessage")
                        ?: "Alat U.are.U 4500 belum terhubung di USB OTG.",
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED
        ) {
            cameraPermLauncher.launch(Manifest.permission.CAMERA)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) {
                notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        // Registered before any permission request can be made. RECEIVER_NOT_EXPORTED on Android
        // 13+ means only broadcasts from inside the app reach it.
        val usbFilter = IntentFilter(ACTION_USB_PERMISSION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(usbPermissionReceiver, usbFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(usbPermissionReceiver, usbFilter)
        }
        usbReceiverRegistered = true

        webView = WebView(this)
        setContentView(webView)

        // JavaScript must be on for the bridge and for evaluateJavascript; file access is off.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.mediaPlaybackRequiresUserGesture = false
        webView.settings.allowFileAccess = false
        webView.addJavascriptInterface(AndroidScannerBridge(), "RajaAndroidScanner")
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = object : WebChromeClient() {
            // Grants every requested resource, such as camera, to the target origin only, and
            // denies all other origins.
            override fun onPermissionRequest(request: PermissionRequest) {
                runOnUiThread {
                    if (isTargetOrigin(request.origin)) {
                        request.grant(request.resources)
                    } else {
                        request.deny()
                    }
                }
            }
        }
        webView.loadUrl(TARGET_URL)
    }

    private fun isTargetOrigin(origin: Uri?): Boolean {
        if (origin == null) return false
        val target = Uri.parse(TARGET_URL)
        return origin.scheme.equals(target.scheme, ignoreCase = true) &&
            origin.host.equals(target.host, ignoreCase = true) &&
            origin.port == target.port
    }

    override fun onDestroy() {
        super.onDestroy()
        // Keeps a pending timeout from reporting into a destroyed activity.
        cancelZkTimeout()
        if (usbReceiverRegistered) {
            try {
                unregisterReceiver(usbPermissionReceiver)
            } catch (_: Throwable) {}
            usbReceiverRegistered = false
        }
        try {
            fingerprint?.turnOffReader()
        } catch (_: Throwable) {}
        // Sensor teardown runs on a background thread so onDestroy does not wait on zkLock or the
        // device.
        Thread { stopZktecoSensor() }.start()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Guards against a back press before onCreate has assigned webView.
        if (::webView.isInitialized && webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Callable from any thread. The payload is serialized and then quoted as a JavaScript string
     * literal, so the page receives text such as "{\"ok\":false,\"message\":\"x\"}" and must parse
     * it. Null image or message keys are omitted.
     */
    private fun sendToWeb(
        ok: Boolean,
        imageDataUrl: String? = null,
        message: String? = null,
    ) {
        val payload = JSONObject()
        payload.put("ok", ok)
        if (imageDataUrl != null) payload.put("image", imageDataUrl)
        if (message != null) payload.put("message", message)
        val json = JSONObject.quote(payload.toString())
        runOnUiThread {
            // A result is kept from any page of another origin.
            if (!isTargetOrigin(webView.url?.let(Uri::parse))) return@runOnUiThread
            // The && guard skips the call when the page has not defined the receiver function.
            webView.evaluateJavascript(
                "window.__receiveAndroidFingerprint && window.__receiveAndroidFingerprint($json);",
                null,
            )
        }
    }
}
