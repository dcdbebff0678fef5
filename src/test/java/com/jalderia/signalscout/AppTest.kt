/*
 * Robolectric tests that drive the app end to end. MainActivity is built and tapped, and
 * ScanService is created from the intent the activity started. BLE results, Wi-Fi results and GPS
 * fixes are then fed in through shadows, and the tests check ScanRepository, the rendered text,
 * speech and notifications. ScanRepository is shared state, so reset clears it before every test,
 * and tearDown destroys any service and stops any Overpass stub. Helpers idle the main looper
 * after each step, and await also polls in real time for work that completes outside it, such as
 * the stub's HTTP answers.
 */
package com.jalderia.signalscout

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.net.wifi.WifiSsid
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.widget.TextView
import com.jalderia.signalscout.alert.Alerter
import com.jalderia.signalscout.data.Confidence
import com.jalderia.signalscout.data.ScanRepository
import com.jalderia.signalscout.data.Sighting
import com.jalderia.signalscout.data.Source
import com.jalderia.signalscout.detect.DetectionEngine
import com.jalderia.signalscout.scan.ScanService
import com.sun.net.httpserver.HttpServer
import java.net.URL
import java.nio.file.Path
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowTextToSpeech
import stubs.OverpassStub

@RunWith(RobolectricTestRunner::class)
class AppTest {

    private val app = RuntimeEnvironment.getApplication()
    private val nm get() = app.getSystemService(NotificationManager::class.java)
    private var service: ServiceController<ScanService>? = null
    private var overpass: HttpServer? = null
    /**
     * Counts the fixes sent: fix uses it to space their clock times, and a retry loop uses it to
     * nudge latitude.
     */
    private var fixes = 0

    /**
     * Without this, sightings, the threat log and known cameras from an earlier test would leak
     * into the next.
     */
    @Before fun reset() {
        ScanRepository.clear()
        ScanRepository.setKnownCameras(emptyList())
    }

    @After fun tearDown() {
        // Null when no scan was started or when the test has already destroyed the service.
        service?.destroy()
        overpass?.stop(0)
    }

    // --- from MainActivity ---------------------------------------------------

    @Test fun openingTheAppShowsNotScanningAndAsksForPermissions() {
        val activity = open()
        assertTrue(activity.text(R.id.status).startsWith("Not scanning"))
        assertEquals("Start", activity.text(R.id.start_stop))
        // Nothing is granted here, so the tap asks for permissions and starts no service.
        activity.tap(R.id.start_stop)
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        // BLUETOOTH_SCAN is requested only from SDK 31 and POST_NOTIFICATIONS only from SDK 33, so
        // this holds only when tests run at 33 or higher.
        assertTrue(asked.containsAll(listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)))
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test fun startShowsTheOngoingNotificationAndStopEndsTheScan() {
        val activity = startScan()
        val ongoing = shadowOf(service!!.get()).lastForegroundNotification
        assertEquals("Scanning", ongoing.title())
        assertEquals(ScanService.CHANNEL_ID, ongoing.channelId)
        assertTrue(activity.text(R.id.status).startsWith("Scanning"))
        assertEquals("Stop", activity.text(R.id.start_stop))

        activity.tap(R.id.start_stop)
        // The shadow only records the stop. The controller's destroy runs onDestroy, and idle lets
        // the repository update reach the screen.
        assertEquals(ScanService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service!!.destroy().also { service = null }
        idle()
        assertFalse(ScanRepository.scanning.value)
        assertTrue(shadowOf(btAdapter().bluetoothLeScanner).scanCallbacks.isEmpty())
        assertEquals("Start", activity.text(R.id.start_stop))
    }

    @Test fun bleThreatIsListedLoggedSpokenAndNotifiedOnce() {
        val activity = startScan()
        val tts = initSpeech()
        // single() also asserts that the service registered exactly one BLE callback.
        val callback = shadowOf(btAdapter().bluetoothLeScanner).scanCallbacks.single()
        val plain = bleResult("11:22:33:44:55:66", adv(name = "Phone"))
        // The prefix is the weak generic-vendor one (20) and the name matches Flock (40). Together
        // with the XUNTONG serial, the engine must reach CONFIRMED.
        val flock = bleResult("58:8E:81:12:34:56", adv(name = "FLOCK", xuntong = "TN123456"))
        // The Flock device arrives twice, so the assertions below check that logging, speech and
        // the alert each happen once.
        for (r in listOf(plain, flock, flock)) callback.onScanResult(1, r)
        idle()

        val seen = ScanRepository.sightings.value
        assertEquals(Confidence.NONE, seen.single { it.id == plain.device.address }.confidence)
        val hit = seen.single { it.id == flock.device.address }
        assertEquals(Confidence.CONFIRMED, hit.confidence)
        assertEquals("XUNTONG", hit.vendor)
        assertTrue(hit.reasons.toString(), hit.reasons.any { it.contains("serial TN123456") })
        // -61 dBm is the RSSI that bleResult gives every result.
        assertTrue(activity.text(R.id.sightings).contains("CONFIRMED ${hit.score} · FLOCK · XUNTONG · BLE · -61 dBm"))
        assertTrue(activity.text(R.id.log).contains("FLOCK · CONFIRMED"))
        assertEquals(listOf("Warning. Flock camera detected nearby."), tts.spokenTextList)
        assertEquals(1, alerts().count { it.title() == "Flock camera detected" })
        // There is only one alert in total, so the plain phone raised none.
        assertEquals(1, alerts().size)
    }

    @Test fun wifiThreatIsRecordedSpokenAndNotifiedAndANetworkWithNoCueIsNot() {
        startScan()
        val tts = initSpeech()
        val wifi = app.getSystemService(WifiManager::class.java)
        // Only the first SSID contains a Flock name. The second has no cue and must not reach the
        // table at all, unlike a plain BLE device, which is kept with NONE.
        shadowOf(wifi).setScanResults(listOf(ap("Flock-1A2B", "aa:bb:cc:00:11:22"), ap("HomeNet", "aa:bb:cc:00:11:33")))
        app.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        idle()

        val wifiSeen = ScanRepository.sightings.value.filter { it.source == Source.WIFI }
        assertEquals(listOf("aa:bb:cc:00:11:22"), wifiSeen.map { it.id })
        assertEquals("Flock-1A2B", wifiSeen[0].name)
        assertTrue(wifiSeen[0].isThreat)
        assertEquals("Warning. Flock camera access point detected.", tts.lastSpokenText)
        assertTrue(alerts().any { it.title() == "Flock AP detected" })
    }

    @Test fun clearEmptiesTheLiveTableAndKeepsTheThreatLog() {
        val activity = startScan()
        shadowOf(btAdapter().bluetoothLeScanner).scanCallbacks.single()
            .onScanResult(1, bleResult("58:8E:81:AB:CD:EF", adv(name = "Penguin-7", xuntong = "TN999999")))
        idle()
        activity.tap(R.id.clear)
        assertTrue(ScanRepository.sightings.value.isEmpty())
        assertEquals("Live table (0)", activity.text(R.id.sightings))
        assertTrue(activity.text(R.id.log).contains("Penguin-7 · CONFIRMED"))
    }

    @Test fun aFixLoadsTheMappedCamerasInRangeAndAFailedFetchIsTriedAgainAndKeepsThem() {
        // No server answers the first fetch: a later fix nearby tries again.
        val activity = startScan()
        // No stub is running yet, so the fetch for this fix fails and is logged.
        fix(40.0, -105.0)
        awaitLog("failed")
        // Clears that failure so that the later awaitLog("failed") waits for a new one.
        ShadowLog.clear()
        overpass = startOverpass()
        // Each try moves 0.0001° north per fix sent (about 11 m), so it is a new position. It
        // repeats until the cameras arrive or 10 s pass.
        await { fix(40.0 + fixes * 0.0001, -105.0); ScanRepository.knownCameras.value.isNotEmpty() }
        // Ids and their order come from stubs/cameras.tsv, as the stub answers them.
        assertEquals(listOf("node/101", "node/102", "way/201"), ScanRepository.knownCameras.value.map { it.id })
        val shown = activity.text(R.id.cameras)
        assertTrue(shown, shown.startsWith("Known cameras (3)"))
        assertTrue(shown, shown.contains("Flock Safety · ALPR · facing 180 · 40.00300, -105.00000"))
        assertTrue(activity.text(R.id.status).contains("3 known cameras"))

        // No server answers the refetch 10 km on: the cameras stay.
        overpass!!.stop(0).also { overpass = null }
        // 0.09° of latitude is about 10 km from the earlier fixes.
        fix(40.09, -105.0)
        awaitLog("failed")
        idle()
        assertEquals(3, ScanRepository.knownCameras.value.size)
    }

    @Test fun approachingAMappedCameraIsSpokenAndNotifiedOnceWhileHeadingAwayIsNot() {
        overpass = startOverpass()
        startScan()
        val tts = initSpeech()
        fix(39.9999, -105.0, bearing = 180f, speed = 10f)
        awaitCameras()
        fix(40.0, -105.0, bearing = 180f, speed = 10f)    // node/101 is behind
        assertTrue(tts.spokenTextList.isEmpty())

        // Now heading north toward the camera; two fixes still give one spoken line and one alert.
        fix(40.0001, -105.0, bearing = 0f, speed = 10f)
        fix(40.0002, -105.0, bearing = 0f, speed = 10f)
        assertEquals(listOf("Heads up. Flock Safety camera ahead, about 1050 feet."), tts.spokenTextList)
        assertEquals(1, alerts().count { it.title() == "Camera ahead" })
    }

    // --- the rules underneath --------------------------------------------------

    @Test fun weights() {
        // A weight of 20 on its own stays below a threat.
        val generic = DetectionEngine.fromBle(bleResult("58:8E:81:00:00:01", adv()), 0)
        assertEquals(Confidence.POSSIBLE, generic.confidence)
        assertEquals(listOf("MAC prefix 58:8E:81 on Flock list (generic vendor, weak)"), generic.reasons)
        // The lowercase address still matches because bleResult uppercases it, and the reason
        // shows the prefix in upper case.
        val strong = DetectionEngine.fromBle(bleResult("b4:1e:52:00:00:01", adv(name = "fs ext battery")), 0)
        assertEquals(Confidence.CONFIRMED, strong.confidence)
        assertTrue(strong.reasons.contains("MAC prefix B4:1E:52 on Flock list"))
        // A name cue alone (40) reaches LIKELY.
        assertEquals(Confidence.LIKELY, DetectionEngine.fromBle(bleResult("00:11:22:33:44:55", adv(name = "Pigvision")), 0).confidence)
        // From API 33 the SSID text comes quoted.
        val quoted = DetectionEngine.fromWifi(ap("flock-9", "00:11:22:33:44:56"), 0)
        assertEquals("flock-9", quoted.name)
        assertEquals(Confidence.LIKELY, quoted.confidence)
    }

    @Test fun recordKeepsTheBestScoreAndLogsTheTransitionIntoThreatOnce() {
        // record returns true only when an id first becomes a threat. A score of 10 is not a
        // threat and 45 is. A later 10 does not lower the kept best, and 50 comes when the id is
        // already a threat.
        assertFalse(ScanRepository.record(sighting("rec-1", 10)))
        assertTrue(ScanRepository.record(sighting("rec-1", 45)))
        assertFalse(ScanRepository.record(sighting("rec-1", 10)))
        assertFalse(ScanRepository.record(sighting("rec-1", 50)))
        assertTrue(ScanRepository.record(sighting("rec-2", 45)))   // forces a publish
        val merged = ScanRepository.sightings.value.single { it.id == "rec-1" }
        // The merged entry carries the best score, 50, with LIKELY, and the log holds rec-1 once.
        assertEquals(50 to Confidence.LIKELY, merged.score to merged.confidence)
        assertEquals(1, ScanRepository.log.value.count { it.id == "rec-1" })
    }

    @Test fun alerterDoesNotRepeatAKeyWithinItsCooldown() {
        // Keys "a" and "b" have separate cooldowns, so only the repeat of "a" is dropped.
        val alerter = Alerter(app).also { it.start() }
        val tts = initSpeech()
        alerter.announce("a", "one")
        alerter.announce("a", "two")
        alerter.announce("b", "three")
        assertEquals(listOf("one", "three"), tts.spokenTextList)
    }

    @Test fun approxMeters() {
        // An RSSI of 0 yields -1.0, the no-estimate value that render leaves out; -79 dBm yields
        // 10 m.
        assertEquals(-1.0, sighting("m", 0, rssi = 0).approxMeters, 0.0)
        assertEquals(10.0, sighting("m", 0, rssi = -79).approxMeters, 0.01)
    }

    // --- helpers --------------------------------------------------------------

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun open(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Idles after the click so that launched renders and queued work run before the assertions.
     */
    private fun MainActivity.tap(id: Int) {
        findViewById<TextView>(id).performClick()
        idle()
    }

    private fun btAdapter() = app.getSystemService(BluetoothManager::class.java).adapter

    /** Grants the permissions and Bluetooth, taps Start, and creates the service from its intent. */
    private fun startScan(): MainActivity {
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS,
        )
        shadowOf(btAdapter()).setEnabled(true)
        val activity = open()
        activity.tap(R.id.start_stop)
        // Robolectric records the started intent but does not create the service, so the test does
        // it, with flags 0 and start id 1.
        service = Robolectric.buildService(ScanService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        idle()
        return activity
    }

    /**
     * Takes the most recent TextToSpeech, so it must follow startScan or Alerter.start. It then
     * reports a successful init, which the shadow does not do by itself.
     */
    private fun initSpeech() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        .also { it.onInitListener.onInit(TextToSpeech.SUCCESS) }

    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()

    private fun alerts() = shadowOf(nm).allNotifications.filter { it.channelId == ScanService.CHANNEL_ALERT_ID }

    /**
     * Raw advertising data, where each field is length, type and payload, and the length counts
     * the type byte. Flags (0x01) come first, then the complete local name (0x09), then
     * manufacturer data (0xFF). The company id 0x09C8 is written little-endian as C8 09, hence the
     * +3, so "TN123456" gives length 11. Lengths count characters, so names must be ASCII.
     */
    private fun adv(name: String? = null, xuntong: String? = null): ByteArray {
        var bytes = byteArrayOf(0x02, 0x01, 0x06)
        if (name != null) bytes += byteArrayOf((name.length + 1).toByte(), 0x09) + name.toByteArray()
        if (xuntong != null) bytes += byteArrayOf((xuntong.length + 3).toByte(), 0xFF.toByte(), 0xC8.toByte(), 0x09) + xuntong.toByteArray()
        return bytes
    }

    /**
     * The public ScanResult constructor used here is deprecated.
     */
    @Suppress("DEPRECATION")
    private fun bleResult(mac: String, adv: ByteArray) =
        ScanResult(btAdapter().getRemoteDevice(mac.uppercase()), ScanRecord.parseFromBytes(adv), -61, SystemClock.elapsedRealtimeNanos())

    private fun ap(ssid: String, bssid: String) = android.net.wifi.ScanResult().apply {
        setWifiSsid(WifiSsid.fromBytes(ssid.toByteArray()))
        BSSID = bssid
        level = -55
    }

    /**
     * Confidence comes from the engine's own thresholds, so score and confidence agree as they do
     * in the app.
     */
    private fun sighting(id: String, score: Int, rssi: Int = -70) = Sighting(
        id, Source.BLE, null, null, rssi, score, DetectionEngine.confidenceOf(score), listOf("score $score"),
        System.currentTimeMillis(), System.currentTimeMillis(),
    )

    /**
     * The port is read from the URL in the signalscout.overpass.url system property.
     */
    private fun startOverpass() = OverpassStub.start(URL(System.getProperty("signalscout.overpass.url")).port, Path.of("stubs/cameras.tsv"))

    /** A GPS fix, each 3 s after the last so the 2 s update interval lets it through. */
    private fun fix(lat: Double, lon: Double, bearing: Float? = null, speed: Float? = null) {
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lon
            bearing?.let { this.bearing = it }
            speed?.let { this.speed = it }
            time = System.currentTimeMillis()
            // The clock does not move between fixes, so the offset grows with the counter: the
            // third fix sent is 9 s ahead.
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() + ++fixes * 3_000_000_000L
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        idle()
    }

    private fun awaitCameras() = await { ScanRepository.knownCameras.value.isNotEmpty() }

    private fun awaitLog(text: String) = await { ShadowLog.getLogsForTag("OverpassClient").any { it.msg.contains(text) } }

    /**
     * Polls every 20 ms for up to 10 s of real time, then checks done once more in the assertion
     * and idles.
     */
    private fun await(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue("timed out", done())
        idle()
    }
}
