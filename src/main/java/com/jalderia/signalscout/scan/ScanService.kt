/*
 * Runs a foreground service that listens for Bluetooth LE advertisements and Wi-Fi scan results
 * and hands each one to DetectionEngine. It also follows location fixes to load known camera
 * positions and warn when one is near. Signals that ScanRepository.record accepts are spoken
 * through Alerter and posted as high-priority notifications. onCreate gets the system services,
 * onStartCommand starts the BLE scan, the Wi-Fi scan loop and location updates, and onDestroy
 * undoes them. The Wi-Fi loop, location callbacks and proximity state all run on the main looper,
 * and the one background fetch posts back to it.
 */
package com.jalderia.signalscout.scan

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope

import com.jalderia.signalscout.MainActivity
import com.jalderia.signalscout.R
import com.jalderia.signalscout.alert.Alerter
import com.jalderia.signalscout.data.ScanRepository
import com.jalderia.signalscout.detect.DetectionEngine
import com.jalderia.signalscout.map.OverpassClient

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Foreground service that scans BLE + Wi-Fi for Flock cameras, while
 * also tracking location so it can:
 *  - pull nearby known camera positions via Overpass and
 *  - voice-alert when you're approaching one.
 */
class ScanService : LifecycleService() {

    /**
     * Main-thread handler that drives the repeating Wi-Fi scan; the coroutine fetch also posts
     * through it so that lastFetchLocation is only written on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var scanner: BluetoothLeScanner? = null
    private var wifiManager: WifiManager? = null
    private var locationManager: LocationManager? = null
    private lateinit var alerter: Alerter

    private var lastFix: Location? = null
    private var lastFetchLocation: Location? = null
    /**
     * Camera ids already announced in the current visit; checkProximity adds to it and removes
     * from it so each camera speaks once per approach.
     */
    private val announcedCameras = mutableSetOf<String>()

    override fun onCreate() {
        super.onCreate()
        createChannels()
        alerter = Alerter(this).also { it.start() }
        val bm = getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        // Stays null when Bluetooth is off or missing at creation, and then startBle and stopBle
        // do nothing until the service is created again.
        scanner = bm?.adapter?.takeIf { it.isEnabled }?.bluetoothLeScanner
        wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        locationManager = getSystemService(Context.LOCATION_SERVICE) as? LocationManager
    }

    /**
     * May run more than once for one service instance, once per start request; each run starts the
     * foreground notification and all three sources.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        startForeground(NOTIF_ID, buildNotification("Scanning", "Listening for nearby radios"))
        ScanRepository.setScanning(true)
        startBle()
        startWifi()
        startLocation()
        // START_STICKY lets the system recreate the service after killing it, calling this again
        // with a null intent.
        return START_STICKY
    }

    override fun onDestroy() {
        ScanRepository.setScanning(false)
        stopBle()
        // runCatching covers the case where onStartCommand never ran, because unregistering a
        // receiver that was never registered throws.
        runCatching { unregisterReceiver(wifiReceiver) }
        // Removing every callback stops the self-rescheduling Wi-Fi runnable.
        handler.removeCallbacksAndMessages(null)
        runCatching { locationManager?.removeUpdates(locationListener) }
        alerter.shutdown()
        super.onDestroy()
    }

    // --- BLE -----------------------------------------------------------------

    private val bleCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) = handleBle(result)
        override fun onBatchScanResults(results: MutableList<ScanResult>) =
            results.forEach(::handleBle)
    }

    /**
     * BLE results are not filtered by score here, so it is up to ScanRepository.record whether a
     * signal counts; only accepted signals speak and notify.
     */
    private fun handleBle(result: ScanResult) {
        val signal = DetectionEngine.fromBle(result, System.currentTimeMillis())
        if (ScanRepository.record(signal)) {
            // A blank or null device name falls back to a generic label for the notification text;
            // the spoken warning is fixed text.
            val label = signal.name?.takeIf { it.isNotBlank() } ?: "surveillance device"
            alerter.announce(signal.id, "Warning. Flock camera detected nearby.")
            notifyAlert("Flock camera detected", "$label · ${signal.rssi} dBm")
        }
    }

    /**
     * Low-latency, aggressive matching and all-matches callbacks report every advertisement at
     * once instead of batching them, using more power.
     */
    private fun startBle() {
        if (!hasPerm(bluetoothScanPermission())) return
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setReportDelay(0L)
            .apply {
                // Non-legacy mode and all supported PHYs also pick up extended advertisements.
                setLegacy(false)
                setPhy(ScanSettings.PHY_LE_ALL_SUPPORTED)
                setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            }
            .build()
        // Passing null filters reports every advertiser nearby; runCatching absorbs exceptions
        // thrown by the stack.
        runCatching { scanner?.startScan(null, settings, bleCallback) }
    }

    private fun stopBle() {
        // stopScan needs the same permission as startScan, so without it the call is skipped.
        if (!hasPerm(bluetoothScanPermission())) return
        runCatching { scanner?.stopScan(bleCallback) }
    }

    /**
     * From Android 12 BLE scanning has its own permission; older versions tie it to fine location.
     */
    private fun bluetoothScanPermission(): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Manifest.permission.BLUETOOTH_SCAN
        else Manifest.permission.ACCESS_FINE_LOCATION

    // --- Wi-Fi ---------------------------------------------------------------

    private val wifiReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Reading Wi-Fi scan results needs fine location, so without it the broadcast is
            // ignored.
            if (!hasPerm(Manifest.permission.ACCESS_FINE_LOCATION)) return
            @Suppress("DEPRECATION")
            val results = runCatching { wifiManager?.scanResults }.getOrNull() ?: return
            val now = System.currentTimeMillis()
            for (ap in results) {
                val signal = DetectionEngine.fromWifi(ap, now)
                // Only access points with a positive score reach record, and record must also
                // accept them before any alert.
                if (signal.score > 0 && ScanRepository.record(signal)) {
                    alerter.announce(signal.id, "Warning. Flock camera access point detected.")
                    notifyAlert("Flock AP detected", "${signal.name} · ${signal.rssi} dBm")
                }
            }
        }
    }

    private fun startWifi() {
        val filter = IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(wifiReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(wifiReceiver, filter)
        }
        // The runnable posts itself again after each scan, so Wi-Fi is scanned every 35 seconds
        // until onDestroy clears the handler.
        handler.post(object : Runnable {
            override fun run() {
                runCatching {
                    @Suppress("DEPRECATION")
                    wifiManager?.startScan()
                }
                handler.postDelayed(this, WIFI_INTERVAL_MS)
            }
        })
    }

    // --- Location + camera map -----------------------------------------------

    private val locationListener = LocationListener { loc ->
        onLocation(loc)
    }

    private fun startLocation() {
        if (!hasPerm(Manifest.permission.ACCESS_FINE_LOCATION)) return
        val lm = locationManager ?: return
        // GPS reports at most every 2 s and only after 5 m of movement; the network provider is
        // coarser, at 5 s and 20 m. Each request is wrapped so a missing provider does not stop
        // the other.
        runCatching { lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000L, 5f, locationListener) }
        runCatching { lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000L, 20f, locationListener) }
    }

    private fun onLocation(loc: Location) {
        lastFix = loc
        ScanRepository.setLocation(loc.latitude, loc.longitude)

        // Refresh the known-camera set when we move far enough from the last fetch.
        val needsFetch = lastFetchLocation?.distanceTo(loc)?.let { it > REFETCH_DISTANCE_M } ?: true
        if (needsFetch) {
            // The fetch location is stored before the fetch runs, so fixes during it start no
            // other fetch. A failed or empty fetch clears it, and the next fix tries again.
            lastFetchLocation = loc
            fetchKnownCameras(loc.latitude, loc.longitude)
        }
        checkProximity(loc)
    }

    /**
     * The fetch radius of 15 km is wider than the 8 km refetch distance, so the area around the
     * user stays covered between fetches.
     */
    private fun fetchKnownCameras(lat: Double, lon: Double) {
        lifecycleScope.launch(Dispatchers.IO) {
            val cams = OverpassClient.fetchAround(lat, lon, radiusMeters = 15_000)
            // An empty result clears lastFetchLocation on the main thread, so the next location
            // fix fetches again.
            if (cams.isNotEmpty()) ScanRepository.setKnownCameras(cams) else handler.post { lastFetchLocation = null }
        }
    }

    /**
     * Cameras within 400 m alert once; the id is cleared only beyond 800 m. Between the two
     * nothing changes, so jitter near the edge does not repeat the warning.
     */
    private fun checkProximity(loc: Location) {
        val known = ScanRepository.knownCameras.value
        if (known.isEmpty()) return
        for (cam in known) {
            val dist = haversine(loc.latitude, loc.longitude, cam.lat, cam.lon)
            if (dist <= ALERT_RADIUS_M) {
                // Only alert if we're roughly heading toward it.
                val bearingFrom = bearing(loc.latitude, loc.longitude, cam.lat, cam.lon)
                // Location speed is in metres per second, so the heading check applies only above
                // 5 m/s (18 km/h) with a valid bearing; when slower, every nearby camera alerts
                // whatever the direction.
                if (loc.hasBearing() && loc.hasSpeed() && loc.speed > 5f) {
                    val diff = angleDiff(loc.bearing.toDouble(), bearingFrom)
                    // Skipping here leaves the id out of announcedCameras, so the camera can still
                    // alert if the user turns toward it.
                    if (diff > 70) continue
                }
                if (announcedCameras.add(cam.id)) {
                    // Converts metres to feet and rounds down to a multiple of 50: 123 m gives
                    // 403.5 ft, toInt 403, /50 gives 8, times 50 gives 400 ft.
                    val ft = (dist * 3.28084).toInt() / 50 * 50
                    val label = cam.operator ?: "ALPR"
                    alerter.announce(cam.id, "Heads up. $label camera ahead, about $ft feet.")
                    notifyAlert("Camera ahead", "$label · ~$ft ft · tap for map")
                }
            } else if (dist > ALERT_RADIUS_M * 2) {
                // Left the area; allow a future re-alert.
                announcedCameras.remove(cam.id)
            }
        }
    }

    // --- Geo math (no external deps) -----------------------------------------

    private fun haversine(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        // Mean Earth radius in metres, so the result is a great-circle distance in metres; 0.001
        // degrees of latitude gives about 111 m.
        val r = 6_371_000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(dLon / 2) * sin(dLon / 2)
        return r * 2 * atan2(sqrt(a), sqrt(1 - a))
    }

    private fun bearing(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLon = Math.toRadians(lon2 - lon1)
        val y = sin(dLon) * cos(Math.toRadians(lat2))
        val x = cos(Math.toRadians(lat1)) * sin(Math.toRadians(lat2)) -
            sin(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * cos(dLon)
        // atan2 gives -180 to 180 degrees; adding 360 and taking the remainder maps it to 0..360,
        // so -90 becomes 270 (due west).
        return (Math.toDegrees(atan2(y, x)) + 360) % 360
    }

    private fun angleDiff(a: Double, b: Double): Double {
        // Returns the smaller angle between two headings: a=350, b=10 gives 340, which is over
        // 180, so 20.
        val d = abs(a - b) % 360
        return if (d > 180) 360 - d else d
    }

    // --- Notifications -------------------------------------------------------

    private fun createChannels() {
        // Creating a channel that already exists does not reset user settings, so this is harmless
        // on every onCreate.
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Scanning", NotificationManager.IMPORTANCE_LOW)
                .apply { description = "Ongoing radio scan" }
        )
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ALERT_ID, "Camera alerts", NotificationManager.IMPORTANCE_HIGH)
                .apply { description = "Fires when a camera is detected or you approach a mapped one"; enableVibration(true) }
        )
    }

    private fun buildNotification(title: String, text: String): Notification {
        // Request code 0 keeps this tap intent apart from the alert intent, which uses 1.
        val tap = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title).setContentText(text)
            .setSmallIcon(R.drawable.ic_scan).setOngoing(true)
            .setContentIntent(tap).build()
    }

    private fun notifyAlert(title: String, text: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !hasPerm(Manifest.permission.POST_NOTIFICATIONS)) return
        val tap = PendingIntent.getActivity(
            this, 1, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val n = NotificationCompat.Builder(this, CHANNEL_ALERT_ID)
            .setContentTitle(title).setContentText(text)
            .setSmallIcon(R.drawable.ic_scan)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_NAVIGATION)
            .setAutoCancel(true)
            .setContentIntent(tap).build()
        // The id comes from the text, so an alert with identical text replaces the earlier one and
        // different text adds a new notification.
        getSystemService(NotificationManager::class.java).notify(text.hashCode(), n)
    }

    private fun hasPerm(p: String) =
        ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED

    companion object {
        const val CHANNEL_ID = "scan"
        const val CHANNEL_ALERT_ID = "alerts"
        const val NOTIF_ID = 1
        /**
         * Gap between Wi-Fi scan requests in milliseconds.
         */
        private const val WIFI_INTERVAL_MS = 35_000L
        private const val REFETCH_DISTANCE_M = 8_000.0
        /**
         * Proximity alert radius in metres; twice this value is the distance where an announced
         * camera resets.
         */
        const val ALERT_RADIUS_M = 400.0
    }
}
