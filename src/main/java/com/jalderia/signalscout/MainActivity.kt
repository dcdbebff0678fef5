/*
 * Requests any missing runtime permissions on creation, then starts one coroutine per
 * ScanRepository flow, and each of them redraws every view on any emission. Start/Stop uses the
 * repository's scanning flag to choose between stopping ScanService, starting it in the foreground
 * or asking for permissions again. The button label changes only when a render sees that flag
 * change. Clear goes straight to the repository, and the screen updates through the same
 * collectors. Cancelling the scope in onDestroy ends all collection.
 */
package com.jalderia.signalscout

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import com.jalderia.signalscout.data.ScanRepository
import com.jalderia.signalscout.data.Sighting
import com.jalderia.signalscout.scan.ScanService
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The main screen: scan state, Start/Stop and Clear, and what [ScanRepository] holds (the live
 * table, the threat log and the known cameras), rendered while the activity lives.
 */
class MainActivity : Activity() {

    /**
     * Runs on the main thread, so collectors may touch views directly.
     */
    private val scope = MainScope()
    private lateinit var status: TextView
    private lateinit var startStop: Button
    private lateinit var sightings: TextView
    private lateinit var log: TextView
    private lateinit var cameras: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        status = findViewById(R.id.status)
        startStop = findViewById(R.id.start_stop)
        sightings = findViewById(R.id.sightings)
        log = findViewById(R.id.log)
        cameras = findViewById(R.id.cameras)

        startStop.setOnClickListener { toggleScan() }
        findViewById<Button>(R.id.clear).setOnClickListener { ScanRepository.clear() }

        missingPermissions().takeIf { it.isNotEmpty() }?.let { requestPermissions(it, REQUEST_PERMISSIONS) }
        // render reads every flow's current value rather than the emitted one, so whichever flow
        // fires last, the screen matches the repository as a whole.
        with(ScanRepository) { listOf(scanning, location, sightings, log, knownCameras) }
            .forEach { flow -> scope.launch { flow.collect { render() } } }
    }

    override fun onDestroy() {
        // Cancelled before super, so no collector renders into a destroyed activity.
        scope.cancel()
        super.onDestroy()
    }

    /** The runtime permissions that ScanService checks and that are not granted yet. */
    private fun missingPermissions(): Array<String> = listOfNotNull(
        Manifest.permission.BLUETOOTH_SCAN.takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.S },
        Manifest.permission.ACCESS_FINE_LOCATION,
        // Fine location is only granted when coarse is asked for with it.
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.POST_NOTIFICATIONS.takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU },
    ).filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }.toTypedArray()

    private fun toggleScan() {
        val service = Intent(this, ScanService::class.java)
        val missing = missingPermissions()
        when {
            // Checked first, so Stop still works if a permission was revoked in the meantime.
            ScanRepository.scanning.value -> stopService(service)
            missing.isEmpty() -> startForegroundService(service)
            else -> requestPermissions(missing, REQUEST_PERMISSIONS)
        }
    }

    /**
     * Example status line: "Scanning · location 40.00000, -105.00000 · 3 known cameras".
     */
    private fun render() {
        val scanning = ScanRepository.scanning.value
        val known = ScanRepository.knownCameras.value
        startStop.text = if (scanning) "Stop" else "Start"
        status.text = listOf(
            if (scanning) "Scanning" else "Not scanning",
            ScanRepository.location.value?.let { "location ${at(it.first, it.second)}" } ?: "no location",
            "${known.size} known cameras",
        ).joinToString(" · ")

        // An approxMeters of -1.0 means there is no estimate, so it is left out. A null vendor is
        // dropped by listOfNotNull, and each reason goes on its own indented line.
        sightings.text = section("Live table", ScanRepository.sightings.value) { s ->
            listOfNotNull(
                "${s.confidence} ${s.score}",
                s.label,
                s.vendor,
                s.source.name,
                "${s.rssi} dBm",
                s.approxMeters.takeIf { it != -1.0 }?.let { "~%.1f m".format(it) },
            ).joinToString(" · ") + s.reasons.joinToString("") { "\n  $it" }
        }
        // A position is shown only when both lat and lon are non-null.
        log.text = section("Threat log", ScanRepository.log.value) { s ->
            listOfNotNull(
                s.label,
                s.confidence.name,
                s.lat?.let { lat -> s.lon?.let { lon -> "seen at ${at(lat, lon)}" } },
            ).joinToString(" · ")
        }
        // A null operator reads "Unknown operator", and a null type or direction is dropped.
        cameras.text = section("Known cameras", known) { c ->
            listOfNotNull(c.operator ?: "Unknown operator", c.type, c.direction?.let { "facing $it" }, at(c.lat, c.lon))
                .joinToString(" · ")
        }
    }

    /**
     * An empty list gives just the header, e.g. "Live table (0)".
     */
    private fun <T> section(title: String, items: List<T>, line: (T) -> String): String =
        "$title (${items.size})" + items.joinToString("") { "\n" + line(it) }

    /** Its name, or its id when unnamed. */
    private val Sighting.label get() = name?.takeIf { it.isNotBlank() } ?: id

    /**
     * Five decimals is about a metre of latitude.
     */
    private fun at(lat: Double, lon: Double) = "%.5f, %.5f".format(lat, lon)

    private companion object {
        const val REQUEST_PERMISSIONS = 1
    }
}
