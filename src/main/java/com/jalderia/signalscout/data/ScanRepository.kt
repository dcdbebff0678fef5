package com.jalderia.signalscout.data

import com.jalderia.signalscout.detect.DetectionEngine
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Simple shared store the scanner writes into and the UI observes.
 * Single source of truth per scan session.
 */
object ScanRepository {
    private val devices = ConcurrentHashMap<String, Sighting>()

    private val _sightings = MutableStateFlow<List<Sighting>>(emptyList())
    val sightings: StateFlow<List<Sighting>> = _sightings

    // Community-map "known fixed cameras" overlaid on the scan (not live detections).
    private val _knownCameras = MutableStateFlow<List<KnownCamera>>(emptyList())
    val knownCameras: StateFlow<List<KnownCamera>> = _knownCameras

    // Last known device location, stamped onto each sighting.
    private val _location = MutableStateFlow<Pair<Double, Double>?>(null)
    val location: StateFlow<Pair<Double, Double>?> = _location

    // Whether a scan is currently running.
    private val _scanning = MutableStateFlow(false)
    val scanning: StateFlow<Boolean> = _scanning

    // Log of sightings that newly became threats (in detection order), separate from
    // the live table and capped at the last 500. Survives devices aging out via devices.removeIf.
    private val _log = MutableStateFlow<List<Sighting>>(emptyList())
    val log: StateFlow<List<Sighting>> = _log

    // Throttle publication: downsample the StateFlow + stale sweep to ~4/sec.
    // The merge/confidence work still runs on every record(); only the
    // re-sort+filter+emit is throttled.
    private const val PUBLISH_INTERVAL_MS = 250L
    @Volatile private var lastPublish = 0L
    fun setScanning(on: Boolean) { _scanning.value = on }
    fun setLocation(lat: Double, lon: Double) { _location.value = lat to lon }
    fun setKnownCameras(list: List<KnownCamera>) { _knownCameras.value = list }

    // Devices unheard for this long age out of the live table.
    private const val STALE_MS = 60_000L

    /**
     * Merge a fresh reading. Score & reasons accumulate — the best score seen is kept.
     * Returns true if this reading made the device a threat for the first time.
     */
    fun record(s: Sighting): Boolean {
        // Read and write of the map are not one atomic step, so concurrent record() calls for one
        // id can lose a merge.
        val prev = devices[s.id]
        val loc = _location.value
        val merged = if (prev == null) {
            // First sighting: stamp where we were when it was seen.
            s.copy(lat = loc?.first, lon = loc?.second)
        } else {
            // Score never decreases; a weaker later reading keeps the earlier score and
            // confidence.
            val score = maxOf(prev.score, s.score)
            prev.copy(
                score = score,
                rssi = s.rssi, // live value
                name = s.name ?: prev.name,
                vendor = s.vendor ?: prev.vendor,
                confidence = DetectionEngine.confidenceOf(score),
                reasons = (prev.reasons + s.reasons).distinct(),
                lastSeen = s.lastSeen,
                // Keep the FIRST fix where it was seen; don't drift as we move.
                lat = prev.lat ?: loc?.first,
                lon = prev.lon ?: loc?.second,
            )
        }
        devices[s.id] = merged

        // True only on the transition into threat, so a device already logged is not logged or
        // forced again.
        val newThreat = merged.isThreat && (prev == null || !prev.isThreat)
        // takeLast(500) keeps the newest 500; the 501st threat drops the oldest entry.
        if (newThreat) _log.update { (it + merged).takeLast(500) }
        // Publish a new threat immediately; throttle routine refreshes.
        publish(force = newThreat)
        return newThreat
    }

    /** Re-sort + stale-filter + emit. Throttled unless [force]d (new threat). */
    private fun publish(force: Boolean = false) {
        val now = System.currentTimeMillis()
        // With a 250 ms interval, readings at 0, 100 and 260 ms publish at 0 and 260 only; the 100
        // ms merge waits for the next publish.
        if (!force && now - lastPublish < PUBLISH_INTERVAL_MS) return
        lastPublish = now
        val cutoff = System.currentTimeMillis() - STALE_MS
        // Stale removal only happens during publish, so devices age out at most one publish late,
        // and a forced publish sweeps immediately.
        devices.entries.removeIf { it.value.lastSeen < cutoff }   // aged out of range
        _sightings.value = devices.values.sortedWith(
            compareByDescending<Sighting> { it.score }.thenByDescending { it.rssi }
        )
    }

    /**
     * Forced so the UI empties at once; the threat log and known cameras are left untouched.
     */
    fun clear() { devices.clear(); publish(force = true) }
}
