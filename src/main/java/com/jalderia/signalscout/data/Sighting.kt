package com.jalderia.signalscout.data

/**
 * A single observed over-the-air device.
 */
data class Sighting(
    /** Stable device id. */
    val id: String,
    val source: Source,

    /** Best name we have: advertised BLE name or Wi-Fi SSID. May be null/hidden. */
    val name: String?,
    /** Vendor, if known. */
    val vendor: String?,

    val rssi: Int,
    val score: Int,
    /** Stored alongside [score] so the record is self-contained. */
    val confidence: Confidence,
    /** Human-readable reasons for the score. */
    val reasons: List<String>,

    val firstSeen: Long,
    val lastSeen: Long,

    // Where it was seen (device lat/lon logged when first captured). Nullable
    // when no location was available.
    val lat: Double? = null,
    val lon: Double? = null,
) {
    /** Whether this device counts as a threat. */
    val isThreat: Boolean get() = confidence == Confidence.CONFIRMED || confidence == Confidence.LIKELY

    /**
     * Rough distance from RSSI using a log-distance path-loss model.
     *
     * NOT a calibrated distance — heavily affected by orientation, body
     * blockage, and multipath. Use as a coarse range/trend only.
     */
    val approxMeters: Double get() {
        // An RSSI of exactly 0 is treated as no reading and yields -1 instead of a distance.
        if (rssi == 0) return -1.0
        val txRssi = -59.0            // assumed RSSI @ 1m
        val pathLossExp = 2.0         // free-space; real env tends higher
        // Example: rssi -79 gives 10^((-59+79)/20) = 10 m; rssi -59 gives 1 m.
        return Math.pow(10.0, (txRssi - rssi) / (10.0 * pathLossExp))
    }
}
